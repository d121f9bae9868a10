/*
 * Lists stored games and drives the create, rename and delete flows through a chain of dialogs
 * that share the `workGame` and `isRename` fields. The add button stores a new `Game` with a dated
 * default title and opens the name dialog. OK there leads to the device selection dialog, and
 * confirming that shows a `ProgressDialog` with this fragment as its target. The fragment
 * implements that dialog's background-work interface: `execute` reads statistics from the checked
 * tagers and `afterExecute` opens the last listed game. A long press picks a game for the rename
 * or delete actions.
 */
package ru.quatanex.lasertag.pages;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import ru.quatanex.commonlib.system.Action;
import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.lasertag.MainActivity;
import ru.quatanex.lasertag.R;
import ru.quatanex.lasertag.data.Game;
import ru.quatanex.lasertag.data.Tager;
import ru.quatanex.lasertag.dialogs.ActionsDialog;
import ru.quatanex.lasertag.dialogs.ConfirmDialog;
import ru.quatanex.lasertag.dialogs.DiscoveryDialog;
import ru.quatanex.lasertag.dialogs.EnterStringDialog;
import ru.quatanex.lasertag.dialogs.ProgressDialog;

/**
 * Фрагмент вывода списка статистики игр.
 */
public class StatisticsGamesFragment extends Fragment implements View.OnClickListener, ProgressDialog.DoBackgroundWork {

    /**
     * Адаптер списка игр.
     */
    private StatisticsGameAdapter mStatisticsGameAdapter;
    /**
     * Диалоговое окно ввода имени игры.
     */
    private EnterStringDialog gameDialog;
    /**
     * Диалоговое окно дополнительных действий с играми.
     */
    private ActionsDialog actionsDialog;
    /**
     * Дилогового окно выбора устройств для загрузки статистики.
     */
    private DiscoveryDialog discoveryDialog;
    /**
     * Диалоговое окно подтверждения удаления игры.
     */
    private ConfirmDialog deleteConfirmDialog;
    /**
     * Текущая обрабатываемая игра.
     */
    private Game workGame;
    /**
     * Шаблон даты для отображения в названии игры.
     */
    private final DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    /**
     * Признак переименования.
     */
    private boolean isRename = false;

    //region Dialog interactions

    private EnterStringDialog.Interactions gameDialogInteractions = new EnterStringDialog.Interactions() {
        @Override
        public String getTitle() {
            return getString(R.string.dialog_statistics_game_title);
        }

        @Override
        public String getHint() {
            return getString(R.string.dialog_statistics_game_hint);
        }

        @Override
        public String getInitialValue() {
            // For a new game this is the generated default title; for a rename it is the stored
            // title.
            return workGame.getTitle();
        }

        @Override
        public String getOkActionTitle() {
            // The button reads as "next" for a new game, because the device selection dialog
            // follows, and as a plain OK for a rename.
            return getString(isRename ? R.string.dialog_statistics_game_action_ok : R.string.dialog_statistics_game_action_next);
        }

        @Override
        public String getCancelActionTitle() {
            return getString(R.string.dialog_statistics_game_action_cancel);
        }

        @Override
        public void onOkAction(String value) {
            workGame.setTitle(value);
            if (isRename) {
                // Only the rename path saves the changed title here and refreshes the list.
                getActivityDB().getHelper().getGameDaoRe().createOrUpdate(workGame);
                mStatisticsGameAdapter.notifyDataSetChanged();
            } else {
                // A new game goes on to choosing devices; the statistics download starts only when
                // that dialog is confirmed.
                discoveryDialog.show(getActivityDB());
            }
            // The flag is reset, so the next time the dialog opens without `showRenameGame` it
            // works in new-game mode.
            isRename = false;
        }

        @Override
        public void onCancelAction() {
            // Only a freshly created game is discarded; cancelling a rename keeps it
            if (!isRename) {
                // `onClick` already saved the new game, so cancelling must delete that row and
                // drop the reference.
                getActivityDB().getHelper().getGameDaoRe().delete(workGame);
                workGame = null;
            }
            isRename = false;
        }
    };

    private ActionsDialog.Interactions actionsDialogInteractions = new ActionsDialog.Interactions() {
        @Override
        public void onEditAction() {
            showRenameGame();
        }

        @Override
        public void onDeleteAction() {
            // The confirm dialog acts on `workGame`, which the long-press handler set before the
            // actions dialog opened.
            deleteConfirmDialog.show(getActivity());
        }
    };

    private ConfirmDialog.Interactions deleteConfirmDialogInteractions = new ConfirmDialog.Interactions() {
        @Override
        public String getTitle() {
            return getString(R.string.dialog_confirm_delete_game_title);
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
                // After the row is deleted, the adapter is notified so the list stops showing the
                // removed game.
                getActivityDB().getHelper().getGameDaoRe().delete(workGame);
                workGame = null;
                mStatisticsGameAdapter.notifyDataSetChanged();
            }
        }
    };

    private DiscoveryDialog.Interactions discoveryDialogInteractions = new DiscoveryDialog.Interactions() {
        @Override
        public void OnConfirmAction() {
            // Confirming the device choice starts the statistics download for `workGame`.
            readStatistics();
        }

        @Override
        public String getNextActionName() {
            return getString(R.string.dialog_statistics_discovery_action_next);
        }

        @Override
        public void afterOnBodyViewCreated(DiscoveryDialog dialog, View body, Bundle savedInstanceState) {

        }
    };

    //endregion

    public MainActivity getActivityDB() {
        // Assumes the host activity is `MainActivity`, which supplies the database helper and the
        // tager list used throughout.
        return (MainActivity) getActivity();
    }

    //region Fragment system methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialogs are created once per fragment instance. Each one gets an interaction object
        // that reads and writes this fragment's fields.
        gameDialog = new EnterStringDialog();
        gameDialog.setInteractions(gameDialogInteractions);

        actionsDialog = new ActionsDialog();
        actionsDialog.setInteractions(actionsDialogInteractions);

        discoveryDialog = new DiscoveryDialog();
        discoveryDialog.setInteractions(discoveryDialogInteractions);

        deleteConfirmDialog = new ConfirmDialog();
        deleteConfirmDialog.setInteractions(deleteConfirmDialogInteractions);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_statistics_games, container, false);

        ListView list = (ListView) rootView.findViewById(R.id.page_statistics_games_list);
        // The adapter is kept in a field so the dialogs and `afterExecute` can refresh it. It is
        // assigned only here, so it is null until the view exists.
        list.setAdapter(mStatisticsGameAdapter = new StatisticsGameAdapter(getActivityDB()));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row id supplied by the adapter is used directly as the game id.
                openGame(l);
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The long-pressed game becomes `workGame` before the actions dialog opens,
                // because edit and delete both act on that field.
                workGame = (Game) adapterView.getAdapter().getItem(i);
                actionsDialog.show(getActivity());
                // Returning true consumes the long press, so the normal click that opens the game
                // does not also fire.
                return true;
            }
        });

        rootView.findViewById(R.id.page_statistics_action_add).setOnClickListener(this);

        // The light font goes on the whole tree first, then the button and header are switched to
        // the regular font; reversing the order would overwrite them.
        FontHelper.applyFont(getActivity(), rootView, "fonts/roboto_light.ttf");
        FontHelper.applyFont(getActivity(), rootView.findViewById(R.id.page_statistics_action_add), "fonts/roboto_regular.ttf");
        FontHelper.applyFont(getActivity(), rootView.findViewById(R.id.page_statistics_game_panel_header), "fonts/roboto_regular.ttf");

        return rootView;
    }

    private void openGame(long gameID) {
        FragmentManager fragmentManager = getFragmentManager();
        // The detail page replaces the page holder and is added to the back stack, so Back returns
        // to this list.
        fragmentManager.beginTransaction()
                .replace(R.id.pageHolder, StatisticsGameFragment.getInstance(gameID))
                .addToBackStack(null)
                .commit();
    }

    //endregion

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.page_statistics_action_add) {
            workGame = new Game(getActivityDB().getHelper().getGameDao());
            workGame.setCreateDate(new Date());
            // The title is the localized new-game prefix, a space, then the creation time in the
            // `dd.MM.yyyy HH:mm` pattern.
            workGame.setTitle(String.format("%s %s", getResources().getString(R.string.dialog_statistics_game_new_title), df.format(workGame.getCreateDate())));
            // The game is stored before the name dialog opens, which is why cancelling that dialog
            // deletes it.
            getActivityDB().getHelper().getGameDaoRe().createOrUpdate(workGame);
            // `isRename` is false here, so the dialog takes the new-game path.
            gameDialog.show(getActivityDB());
        }
    }

    //region ProgressDialog.DoBackgroundWork implementation

    @Override
    public void execute(final Action<Double> updateProgress) {
        ArrayList<Tager> selectedTagers = new ArrayList<Tager>();
        // Only tagers marked as checked in the activity's list are read.
        for (Tager t : getActivityDB().getTagers()) {
            if (t.isChecked()) {
                selectedTagers.add(t);
            }
        }
        // Each tager's share of the progress bar is `1/n`. With 4 tagers the step is 0.25, so a
        // reported value of 2 becomes 0.5. With no checked tagers, double division gives Infinity
        // rather than an exception.
        final double step = 1d / selectedTagers.size();
        workGame.readStatistics(getActivityDB(), selectedTagers, new Action<Double>() {
            @Override
            public void doAction(Double data) {
                updateProgress.doAction(step * data);
            }
        });
    }

    @Override
    public void afterExecute() {
        mStatisticsGameAdapter.notifyDataSetChanged();
        // The list is refreshed first so the count includes the new game, then the game at the
        // adapter's last position is opened.
        openGame(mStatisticsGameAdapter.getItemId(mStatisticsGameAdapter.getCount() - 1));
    }

    //endregion

    protected void readStatistics() {
        //Запуск процесса получения статистики
        ProgressDialog progress = new ProgressDialog();
        // The target fragment lets the progress dialog reach this fragment, which implements its
        // background-work interface.
        progress.setTargetFragment(this, 0);
        progress.show(getActivityDB());
    }

    public void showRenameGame() {
        // The flag must be set before showing the dialog, because the title, button label and OK
        // handling all read it.
        isRename = true;
        gameDialog.show(getActivity());
    }
}
