/*
 * Shows the statistics of one saved laser-tag game: summed ratings per team as a circle diagram
 * with a four-slot legend, the holders of six medals, and a list of players. onCreate loads the
 * game by ID through the activity's database helper, so the fragment needs the argument set by
 * getInstance. updateInterface rebuilds every view from mGame. It runs when the view is created,
 * after statistics are read from the checked taggers, after a player is deleted and after a player
 * is renamed. A long-pressed player is kept in selectedPlayer, and the action, rename and delete
 * dialogs act on that player.
 */
package ru.quatanex.lasertag.pages;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.quatanex.commonlib.Components.CircleDiagram;
import ru.quatanex.commonlib.system.Action;
import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.lasertag.MainActivity;
import ru.quatanex.lasertag.R;
import ru.quatanex.lasertag.data.Game;
import ru.quatanex.lasertag.data.Player;
import ru.quatanex.lasertag.data.Tager;
import ru.quatanex.lasertag.data.TagerParameters;
import ru.quatanex.lasertag.dialogs.ActionsDialog;
import ru.quatanex.lasertag.dialogs.ConfirmDialog;
import ru.quatanex.lasertag.dialogs.DiscoveryDialog;
import ru.quatanex.lasertag.dialogs.EnterStringDialog;
import ru.quatanex.lasertag.dialogs.MessageDialog;
import ru.quatanex.lasertag.dialogs.ProgressDialog;
import ru.quatanex.lasertag.popup.SharePopup;

/**
 * Implements ProgressDialog.DoBackgroundWork so that readStatistics can hand this fragment to a
 * ProgressDialog as its target; execute does the reading and afterExecute refreshes the views.
 */
public class StatisticsGameFragment extends Fragment implements ProgressDialog.DoBackgroundWork {

    /**
     * Every view update reads from this game, so it must be loaded before onCreateView builds the
     * adapter and share popup.
     */
    private Game mGame;
    /**
     * Set on a long press just before the actions dialog opens; the rename and delete callbacks
     * both read it.
     */
    private Player selectedPlayer;
    SharePopup sharePopup;
    protected static final String PARAM_GAME_ID = "gameID";
    private StatisticsPlayerAdapter mStatisticsPlayerAdapter;
    /**
     * Rebuilt on each updateInterface, with one arc per team that has at least one player.
     */
    private CircleDiagram.ArcDescription mRatingDescription[];
    /**
     * Indexed by team color 0..3. A null slot means no player has that color, which is not the
     * same as a team whose ratings sum to 0.
     */
    Double teamRatings[] = new Double[]{null, null, null, null};
    /**
     * Index of the team with the highest summed rating; its color tints the diagram's center text.
     */
    int ratingMaxValueTeam;
    /**
     * Highest summed team rating, shown as the diagram's center text; it is reset to null at the
     * start of each update.
     */
    Double ratingMaxValue;
    private EnterStringDialog renameDialog;
    private DiscoveryDialog discoveryDialog;
    private ConfirmDialog deleteConfirmDialog;
    private ActionsDialog actionsDialog;

    /**
     * Stores the game ID in the arguments bundle, which onCreate reads back to load the game.
     */
    public static StatisticsGameFragment getInstance(long gameID) {
        Bundle args = new Bundle();
        args.putLong(PARAM_GAME_ID, gameID);
        StatisticsGameFragment fragment = new StatisticsGameFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Casts the host activity, so the fragment must be attached to a MainActivity or this throws
     * ClassCastException.
     */
    public MainActivity getActivityDB() {
        return (MainActivity) getActivity();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments, mGame stays null.
        if (getArguments() != null) {
            long gameID = getArguments().getLong(PARAM_GAME_ID);
            mGame = getActivityDB().getHelper().getGameDaoRe().queryForId(gameID);
        }

        // The interaction objects are field initializers, so they already exist when onCreate
        // wires them into the dialogs.
        actionsDialog = new ActionsDialog();
        actionsDialog.setInteractions(actionsDialogInteractions);

        discoveryDialog = new DiscoveryDialog();
        discoveryDialog.setInteractions(discoveryDialogInteractions);

        deleteConfirmDialog = new ConfirmDialog();
        deleteConfirmDialog.setInteractions(deleteConfirmDialogInteractions);

        renameDialog = new EnterStringDialog();
        renameDialog.setInteractions(renameDialogInteractions);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_statistics_game, container, false);

        v.findViewById(R.id.page_statistics_game_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming the discovery dialog calls readStatistics through
                // discoveryDialogInteractions.
                discoveryDialog.show(getActivityDB());
            }
        });
        v.findViewById(R.id.page_statistics_game_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception from popping the back stack is printed and swallowed, so the back
                // button does nothing instead of crashing.
                try {
                    getFragmentManager().popBackStack();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The per-view font calls come after the call on the root view v, so they take effect over
        // whatever that call set on those views.
        FontHelper.applyFont(getActivity(), v, "fonts/roboto_light.ttf");
        FontHelper.applyFont(getActivity(), v.findViewById(R.id.page_statistics_header), "fonts/roboto_regular.ttf");
        FontHelper.applyFont(getActivity(), v.findViewById(R.id.page_statistics_game_diagram_rating_legend_title), "fonts/roboto_bold.ttf");

        FontHelper.applyFont(getActivity(), v.findViewById(R.id.page_statistics_game_medal_warrior_title), "fonts/roboto_bold.ttf");
        FontHelper.applyFont(getActivity(), v.findViewById(R.id.page_statistics_game_medal_invulnerable_title), "fonts/roboto_bold.ttf");
        FontHelper.applyFont(getActivity(), v.findViewById(R.id.page_statistics_game_medal_sniper_title), "fonts/roboto_bold.ttf");
        FontHelper.applyFont(getActivity(), v.findViewById(R.id.page_statistics_game_medal_rambo_title), "fonts/roboto_bold.ttf");
        FontHelper.applyFont(getActivity(), v.findViewById(R.id.page_statistics_game_medal_kamikaze_title), "fonts/roboto_bold.ttf");
        FontHelper.applyFont(getActivity(), v.findViewById(R.id.page_statistics_game_medal_destroyer_title), "fonts/roboto_bold.ttf");


        // Players list
        ListView playersList = (ListView) v.findViewById(R.id.page_statistics_players_list);
        // The adapter keeps this game; updateInterface only calls notifyDataSetChanged on it and
        // never builds a new one.
        mStatisticsPlayerAdapter = new StatisticsPlayerAdapter(getActivityDB(), mGame);
        playersList.setAdapter(mStatisticsPlayerAdapter);
        playersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row ID l, as the adapter reports it, is passed on as the player ID.
                openPlayer(l);
            }
        });
        playersList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The player is taken by position from the adapter. Returning true consumes the
                // long press, so no item click follows.
                selectedPlayer = (Player) adapterView.getAdapter().getItem(i);
                actionsDialog.show(getActivityDB());
                return true;
            }
        });

        sharePopup = new SharePopup(getActivityDB(), mGame);
        v.findViewById(R.id.page_statistics_game_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharePopup.show(view);
            }
        });
        return v;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getView returns the inflated view only after onCreateView has returned, so the first
        // update runs here.
        updateInterface();
    }

    /**
     * Recomputes team totals, diagram arcs, legend entries and medal names from mGame and writes
     * them into the current view. It needs getView to be non-null.
     */
    private void updateInterface() {
        int i;
        int countTeams;
        View v = getView();
        mStatisticsPlayerAdapter.notifyDataSetChanged();
        // Reset so totals from an earlier call do not carry over into this one.
        teamRatings = new Double[]{null, null, null, null};

        // Sum player ratings per team color
        for (Player player : mGame.getPlayers()) {
            // The team color indexes teamRatings directly, so it must be 0..3. Any other value
            // throws ArrayIndexOutOfBoundsException.
            int team_color = player.getParameterValue(TagerParameters.ParameterTypes.TeamColor);
            if (teamRatings[team_color] == null) teamRatings[team_color] = player.getStRating();
            else teamRatings[team_color] += player.getStRating();
        }

        // Counts the teams that have players, to size the arc array exactly.
        countTeams = 0;
        for (i = 0; i < teamRatings.length; i++)
            if (teamRatings[i] != null) countTeams++;
        mRatingDescription = new CircleDiagram.ArcDescription[countTeams];

        ratingMaxValue = null;
        for (i = 0; i < teamRatings.length; i++) {
            if (teamRatings[i] != null) {
                // countTeams is decremented before use, so arcs fill the array from the end and
                // come out in reverse team order. For example, if only teams 0 and 2 have players,
                // countTeams starts at 2, team 0 goes to slot 1 and team 2 goes to slot 0.
                countTeams--;
                mRatingDescription[countTeams] = new CircleDiagram.ArcDescription(TagersAdapter.getTeamColor(i, getActivity()), teamRatings[i].floatValue());
                // Keep a tiny non-zero arc so a team with zero rating is still drawn
                if (mRatingDescription[countTeams].value == 0) mRatingDescription[countTeams].value = 0.00001f;
                // The strict comparison keeps the lowest team index on ties. For example, totals
                // of 3.0 for team 1 and 3.0 for team 2 give ratingMaxValueTeam = 1.
                if (ratingMaxValue == null || ratingMaxValue < teamRatings[i]) {
                    ratingMaxValue = teamRatings[i];
                    ratingMaxValueTeam = i;
                }
            }
        }

        ((TextView) v.findViewById(R.id.page_statistics_game_title)).setText(mGame.getTitle());
        // Each of the four legend rows is hidden when its team is absent; otherwise it gets the
        // team color and a two-decimal total. Any comma from the locale's formatting is turned
        // into a dot, so 3.456 shows as "3.46" in every locale.
        if (teamRatings[0] == null) v.findViewById(R.id.page_statistics_game_diagram_rating_legend_1).setVisibility(View.GONE);
        else {
            v.findViewById(R.id.page_statistics_game_diagram_rating_legend_1).setVisibility(View.VISIBLE);
            v.findViewById(R.id.page_statistics_game_diagram_rating_legend_color_1).setBackgroundColor(TagersAdapter.getTeamColor(0, getActivityDB()));
            ((TextView) v.findViewById(R.id.page_statistics_game_diagram_rating_legend_text_1)).setText(String.format("%.2f", teamRatings[0]).replace(",", "."));
        }
        if (teamRatings[1] == null) v.findViewById(R.id.page_statistics_game_diagram_rating_legend_2).setVisibility(View.GONE);
        else {
            v.findViewById(R.id.page_statistics_game_diagram_rating_legend_2).setVisibility(View.VISIBLE);
            v.findViewById(R.id.page_statistics_game_diagram_rating_legend_color_2).setBackgroundColor(TagersAdapter.getTeamColor(1, getActivityDB()));
            ((TextView) v.findViewById(R.id.page_statistics_game_diagram_rating_legend_text_2)).setText(String.format("%.2f", teamRatings[1]).replace(",", "."));
        }
        if (teamRatings[2] == null) v.findViewById(R.id.page_statistics_game_diagram_rating_legend_3).setVisibility(View.GONE);
        else {
            v.findViewById(R.id.page_statistics_game_diagram_rating_legend_3).setVisibility(View.VISIBLE);
            v.findViewById(R.id.page_statistics_game_diagram_rating_legend_color_3).setBackgroundColor(TagersAdapter.getTeamColor(2, getActivityDB()));
            ((TextView) v.findViewById(R.id.page_statistics_game_diagram_rating_legend_text_3)).setText(String.format("%.2f", teamRatings[2]).replace(",", "."));
        }
        if (teamRatings[3] == null) v.findViewById(R.id.page_statistics_game_diagram_rating_legend_4).setVisibility(View.GONE);
        else {
            v.findViewById(R.id.page_statistics_game_diagram_rating_legend_4).setVisibility(View.VISIBLE);
            v.findViewById(R.id.page_statistics_game_diagram_rating_legend_color_4).setBackgroundColor(TagersAdapter.getTeamColor(3, getActivityDB()));
            ((TextView) v.findViewById(R.id.page_statistics_game_diagram_rating_legend_text_4)).setText(String.format("%.2f", teamRatings[3]).replace(",", "."));
        }

        // Each medal slot shows the name of the player the game reports for it, or stays empty
        // when there is none.
        updateMedalPlayer(v, R.id.page_statistics_game_medal_destroyer, mGame.getMedalDestroyer());
        updateMedalPlayer(v, R.id.page_statistics_game_medal_invulnerable, mGame.getMedalInvulnerable());
        updateMedalPlayer(v, R.id.page_statistics_game_medal_kamikaze, mGame.getMedalKamikaze());
        updateMedalPlayer(v, R.id.page_statistics_game_medal_rambo, mGame.getMedalRambo());
        updateMedalPlayer(v, R.id.page_statistics_game_medal_sniper, mGame.getMedalSniper());
        updateMedalPlayer(v, R.id.page_statistics_game_medal_warrior, mGame.getMedalWarrior());

        ((CircleDiagram) v.findViewById(R.id.page_statistics_game_diagram_rating)).setArcDescriptions(mRatingDescription);
        ((CircleDiagram) v.findViewById(R.id.page_statistics_game_diagram_rating)).setText(String.format("%.2f", ratingMaxValue).replace(",", "."));
        ((CircleDiagram) v.findViewById(R.id.page_statistics_game_diagram_rating)).setTextColor(TagersAdapter.getTeamColor(ratingMaxValueTeam, getActivity()));
    }

    /**
     * A null player gives empty text. Any exception while setting the text, such as a missing view
     * or one that is not a TextView, is printed and skipped, so the other medals still update.
     */
    private void updateMedalPlayer(View v, int param, Player player) {
        try {
            ((TextView) v.findViewById(param)).setText(player == null ? "" : player.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Replaces the page holder's content with the player's statistics page. Adding to the back
     * stack lets back return here, and commitAllowingStateLoss lets the commit go ahead even after
     * the activity's state has been saved.
     */
    private void openPlayer(long playerID) {
        getFragmentManager().beginTransaction()
                .replace(R.id.pageHolder, StatisticsPlayerFragment.getInstance(playerID))
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Shows a progress dialog with this fragment as its target; the reading itself happens in
     * execute.
     */
    protected void readStatistics() {
        ProgressDialog progressDialog = new ProgressDialog();
        progressDialog.setTargetFragment(this, 0);
        progressDialog.show(getActivity());
    }

    @Override
    public void execute(final Action<Double> updateProgress) {
        // Only taggers marked as checked in the activity are read.
        ArrayList<Tager> tagers = new ArrayList();
        for (Tager tager : getActivityDB().getTagers())
            if (tager.isChecked()) tagers.add(tager);

        // Each progress value from mGame.readStatistics is scaled by step before it is passed on.
        // For example, with 4 checked taggers step is 0.25, so a reported 2.0 is forwarded as 0.5.
        final double step = 1. / tagers.size();
        try {
            mGame.readStatistics(getActivityDB(), tagers, new Action<Double>() {
                @Override
                public void doAction(Double aDouble) {
                    updateProgress.doAction(aDouble * step);
                }
            });

        } catch (Exception e) {
            // Read failures are printed and shown to the user as a device-failure message instead
            // of being rethrown.
            e.printStackTrace();
            MessageDialog.ShowMessage(getActivity(), getString(R.string.message_device_failed));
        }

    }

    @Override
    public void afterExecute() {
        // Redraws with whatever statistics the read left in mGame.
        updateInterface();
    }

    private DiscoveryDialog.Interactions discoveryDialogInteractions = new DiscoveryDialog.Interactions() {
        @Override
        public void OnConfirmAction() {
            readStatistics();
        }

        @Override
        public String getNextActionName() {
            return getString(R.string.dialog_statistics_discovery_action_next);
        }

        @Override
        public void afterOnBodyViewCreated(DiscoveryDialog dialog, View view, Bundle savedInstanceState) {
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Edit opens the rename dialog and delete opens the delete confirmation; both act on
     * selectedPlayer.
     */
    private ActionsDialog.Interactions actionsDialogInteractions = new ActionsDialog.Interactions() {
        @Override
        public void onEditAction() {
            renameDialog.show(getActivity());
        }

        @Override
        public void onDeleteAction() {
            deleteConfirmDialog.show(getActivity());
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
            // Only a positive answer deletes. The game's statistics fields are updated after the
            // player row is deleted and before the redraw, so updateInterface shows the values
            // updateStatisticsFields leaves on mGame.
            if (result) {
                getActivityDB().getHelper().getPlayerDaoRe().delete(selectedPlayer);
                mGame.updateStatisticsFields(getActivityDB().getHelper(), getActivityDB());
                updateInterface();
            }
        }
    };

    private EnterStringDialog.Interactions renameDialogInteractions = new EnterStringDialog.Interactions() {
        @Override
        public String getTitle() {
            return getString(R.string.dialog_statistics_player_name_title);
        }

        @Override
        public String getHint() {
            return getString(R.string.dialog_statistics_player_name_hint);
        }

        @Override
        public String getInitialValue() {
            // Prefills the input with the long-pressed player's current name.
            return selectedPlayer.getName();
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
        public void onOkAction(String result) {
            // The new name is saved with createOrUpdate and the screen is redrawn, so the list and
            // any medal slots show the new name.
            selectedPlayer.setName(result);
            getActivityDB().getHelper().getPlayerDaoRe().createOrUpdate(selectedPlayer);
            updateInterface();
        }

        @Override
        public void onCancelAction() {
        }
    };

}
