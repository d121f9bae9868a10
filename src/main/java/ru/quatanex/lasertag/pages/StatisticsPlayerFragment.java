/*
 * Shows one player's detailed statistics and medals, loading the player by the id passed in the
 * fragment arguments. A tap on the back control pops the back stack. A long press opens rename and
 * delete actions. Renaming saves the player and updates the title. Deleting removes the player,
 * asks the game to update its statistics fields, and leaves the page. Numeric values are shortened
 * with K and M suffixes by `getValueInPow`.
 */
package ru.quatanex.lasertag.pages;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.lasertag.MainActivity;
import ru.quatanex.lasertag.R;
import ru.quatanex.lasertag.data.Game;
import ru.quatanex.lasertag.data.Player;
import ru.quatanex.lasertag.data.TagerParameters;
import ru.quatanex.lasertag.dialogs.ActionsDialog;
import ru.quatanex.lasertag.dialogs.ConfirmDialog;
import ru.quatanex.lasertag.dialogs.EnterStringDialog;

public class StatisticsPlayerFragment extends Fragment {
    protected static final String PARAM_PLAYER_ID = "playerID";

    private Player mPlayer;
    private ActionsDialog actionsDialog;
    private ConfirmDialog deleteConfirmDialog;
    private EnterStringDialog renameDialog;

    /**
     * The id is stored in the arguments bundle, where `onCreate` reads it, instead of being passed
     * to a constructor.
     */
    public static StatisticsPlayerFragment getInstance(long PlayerID) {
        StatisticsPlayerFragment fragment = new StatisticsPlayerFragment();

        Bundle args = new Bundle();
        args.putLong(PARAM_PLAYER_ID, PlayerID);

        fragment.setArguments(args);
        return fragment;
    }

    //region Диалогги

    private ActionsDialog.Interactions actionsDialogInteractions = new ActionsDialog.Interactions() {
        @Override
        public void onEditAction() {
            renameDialog.show(getActivityDB());
        }

        @Override
        public void onDeleteAction() {
            deleteConfirmDialog.show(getActivityDB());
        }
    };

    private ConfirmDialog.Interactions deleteConfirmDialogInteractions = new ConfirmDialog.Interactions() {
        @Override
        public String getTitle() {
            return getString(R.string.dialog_confirm_delete_player_title);
        }

        @Override
        public String getOkActionTitle() {
            return getString(R.string.action_delete);
        }

        @Override
        public String getCancelActionTitle() {
            return getString(R.string.dialog_statistics_game_action_cancel);
        }

        @Override
        public void onActionResult(boolean result) {
            if (result) {
                // The player is deleted first, so the game's statistics update runs without that
                // player's row.
                getActivityDB().getHelper().getPlayerDaoRe().delete(mPlayer);
                mPlayer.getGame().updateStatisticsFields(getActivityDB().getHelper(), getActivityDB());
                try {
                    // The page is left because its player no longer exists. Exceptions from
                    // popping are printed, not thrown.
                    getFragmentManager().popBackStack();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private EnterStringDialog.Interactions renameDialogInteractions = new EnterStringDialog.Interactions() {
        @Override
        public String getTitle() {
            return getString(R.string.dialog_statistics_player_name_title);
        }

        @Override
        public String getOkActionTitle() {
            return getString(R.string.dialog_statistics_game_action_ok);
        }

        @Override
        public String getCancelActionTitle() {
            return getString(R.string.dialog_statistics_game_action_cancel);
        }

        @Override
        public String getHint() {
            return getString(R.string.dialog_statistics_player_name_hint);
        }

        @Override
        public String getInitialValue() {
            return mPlayer.getName();
        }

        @Override
        public void onOkAction(String value) {
            mPlayer.setName(value);
            // The new name is saved before the title is redrawn from `mPlayer`.
            getActivityDB().getHelper().getPlayerDaoRe().createOrUpdate(mPlayer);
            updateInterface();
        }

        @Override
        public void onCancelAction() {

        }
    };

    //endregion

    public MainActivity getActivityDB() {
        return (MainActivity) getActivity();
    }

    //region Fragment methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments `mPlayer` stays null, and `onCreateView` dereferences it.
        if (getArguments() != null) {
            long playerID = getArguments().getLong(PARAM_PLAYER_ID);
            mPlayer = getActivityDB().getHelper().getPlayerDaoRe().queryForId(playerID);
        }

        actionsDialog = new ActionsDialog();
        actionsDialog.setInteractions(actionsDialogInteractions);

        deleteConfirmDialog = new ConfirmDialog();
        deleteConfirmDialog.setInteractions(deleteConfirmDialogInteractions);

        renameDialog = new EnterStringDialog();
        renameDialog.setInteractions(renameDialogInteractions);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_statistics_player, container, false);

        rootView.findViewById(R.id.page_statistics_player_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    getFragmentManager().popBackStack();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // A long press on the same back control opens the edit and delete actions.
        rootView.findViewById(R.id.page_statistics_player_back).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                actionsDialog.show(getActivityDB());
                return true;
            }
        });

        // The stored damage parameter is converted to a real damage value. It feeds both the gun
        // damage cell and the damage-done cell, which is damage times hits on others: 25 × 12
        // gives 300, shown as "300.0".
        int gunDamage = TagerParameters.GetRealDamageValue(mPlayer.getParameterValue(TagerParameters.ParameterTypes.Damage));
        ((TextView) rootView.findViewById(R.id.page_statistics_player_value_rating)).setText(String.valueOf(mPlayer.getStRating()).replace(",", "."));
        ((TextView) rootView.findViewById(R.id.page_statistics_player_value_shots_count)).setText(getValueInPow(mPlayer.getFireCount().intValue()));
        ((TextView) rootView.findViewById(R.id.page_statistics_player_value_frags)).setText(getValueInPow(mPlayer.getStFrags() == null ? 0.0 : mPlayer.getStFrags().intValue()));
        ((TextView) rootView.findViewById(R.id.page_statistics_player_value_accuracy)).setText(getValueInPow(mPlayer.getStAccuracy().doubleValue()));
        ((TextView) rootView.findViewById(R.id.page_statistics_player_value_demage_get)).setText(getValueInPow(mPlayer.getStDamageGet().intValue()));
        ((TextView) rootView.findViewById(R.id.page_statistics_player_value_deaths_count)).setText(getValueInPow(mPlayer.getKilled().intValue()));
        ((TextView) rootView.findViewById(R.id.page_statistics_player_value_hited_count)).setText(getValueInPow(mPlayer.getStHittedCount().intValue()));
        ((TextView) rootView.findViewById(R.id.page_statistics_player_value_medic_count)).setText(getValueInPow(mPlayer.getMedicine().intValue()));
        ((TextView) rootView.findViewById(R.id.page_statistics_player_value_ammo_count)).setText(getValueInPow(mPlayer.getAmmo().intValue()));
        ((TextView) rootView.findViewById(R.id.page_statistics_player_value_gun_damage)).setText(getValueInPow(gunDamage));
        ((TextView) rootView.findViewById(R.id.page_statistics_player_value_damage_done)).setText(getValueInPow(gunDamage * mPlayer.getStHitsToOther().intValue()));

        Game game = mPlayer.getGame();
        // A medal is fully opaque when the game's holder of that medal has this player's id, and
        // dimmed to 0.2 otherwise.
        rootView.findViewById(R.id.page_statistics_player_medal_destroyer).setAlpha(game.getMedalDestroyer().getId().equals(mPlayer.getId()) ? 1f : 0.2f);
        rootView.findViewById(R.id.page_statistics_player_medal_invulnerable).setAlpha(game.getMedalInvulnerable().getId().equals(mPlayer.getId()) ? 1f : 0.2f);
        rootView.findViewById(R.id.page_statistics_player_medal_kamikaze).setAlpha(game.getMedalKamikaze().getId().equals(mPlayer.getId()) ? 1f : 0.2f);
        rootView.findViewById(R.id.page_statistics_player_medal_sniper).setAlpha(game.getMedalSniper().getId().equals(mPlayer.getId()) ? 1f : 0.2f);
        rootView.findViewById(R.id.page_statistics_player_medal_warrior).setAlpha(game.getMedalWarrior().getId().equals(mPlayer.getId()) ? 1f : 0.2f);
        rootView.findViewById(R.id.page_statistics_player_medal_rambo).setAlpha(game.getMedalRambo().getId().equals(mPlayer.getId()) ? 1f : 0.2f);

        FontHelper.applyFont(getActivity(), rootView, "fonts/roboto_light.ttf");

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title is set here rather than in `onCreateView`, because `updateInterface` uses
        // `getView()`, which returns the view only after `onCreateView` has returned.
        updateInterface();
    }

    //endregion

    //region Обновление интерфейса

    private void updateInterface() {
        ((TextView) getView().findViewById(R.id.page_statistics_player_title)).setText(mPlayer.getName());
    }

    //endregion

    //region Прочее

    private String getValueInPow(double value) {
        // Values below 1000 keep one decimal (42 gives "42.0"), thousands get K (1500 gives
        // "1.5K") and millions get M (2300000 gives "2.3M"). Values of 1e9 and above give an empty
        // string, and negative values fall into the first branch.
        String result;
        if (value < 1e3d) {
            result = String.format("%.1f", value);
        } else if (value < 1e6d) {
            result = String.format("%.1fK", value / 1e3d);
        } else if (value < 1e9d) {
            result = String.format("%.1fM", value / 1e6d);
        } else {
            result = "";
        }
        // `String.format` uses the default locale, which may print a comma as the decimal
        // separator, so it is replaced with a dot.
        return result.replace(",", ".");
    }

    //endregion
}
