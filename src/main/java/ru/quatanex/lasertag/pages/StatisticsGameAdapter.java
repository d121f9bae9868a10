/*
 * Lists saved games on the statistics page. Each row shows a game's title, creation time, player
 * count and up to four team color swatches. Games are read through the activity's database helper
 * on first use and then cached. notifyDataSetChanged drops the cache, so the next call reloads
 * them.
 */
package ru.quatanex.lasertag.pages;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.lasertag.MainActivity;
import ru.quatanex.lasertag.R;
import ru.quatanex.lasertag.data.Game;
import ru.quatanex.lasertag.data.Player;
import ru.quatanex.lasertag.data.TagerParameters;

public class StatisticsGameAdapter extends BaseAdapter {
    private MainActivity _context;
    private LayoutInflater _lInflater;
    private List<Game> games;

    /**
     * Formats as day.month.year with 24-hour hours and minutes.
     */
    private final DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    public StatisticsGameAdapter(MainActivity context) {
        _context = context;
        _lInflater = LayoutInflater.from(context);
    }

    public List<Game> getGames() {
        // Loads lazily and caches the list; every later call reuses the same list until
        // notifyDataSetChanged clears it.
        if (games == null)
            games = _context.getHelper().getGameDaoRe().queryForAll();
        return games;
    }

    @Override
    public int getCount() {
        return getGames().size();
    }

    @Override
    public Game getItem(int position) {
        return getGames().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the game's stored id rather than the position.
        return getGames().get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {

            convertView = _lInflater.inflate(R.layout.row_statistics_game, parent, false);
            FontHelper.applyFont(_context, convertView, "fonts/roboto_light.ttf");
        }

        Game game = getItem(position);

        ((TextView) convertView.findViewById(R.id.row_statistics_game_name)).setText(game.getTitle());
        ((TextView) convertView.findViewById(R.id.row_statistics_game_date)).setText(df.format(game.getCreateDate()));

        ((TextView) convertView.findViewById(R.id.row_statistics_game_players_count)).setText(String.valueOf(game.getPlayers().size()));

        // Collects distinct team colors in the order they first appear: players with colors 2, 1,
        // 2 give [2, 1].
        List<Integer> teams = new ArrayList<>();
        for (Player tp : game.getPlayers()) {
            int color = tp.getParameterValue(TagerParameters.ParameterTypes.TeamColor);
            if (!teams.contains(color))
                teams.add(color);
        }

        // The four swatches show the first four distinct teams. With [2, 1], swatches 3 and 4 are
        // transparent, and a fifth team is never shown.
        convertView.findViewById(R.id.row_statistics_game_teams_1).setBackgroundColor(teams.size() > 0 ? TagersAdapter.getTeamColor(teams.get(0), _context) : Color.TRANSPARENT);
        convertView.findViewById(R.id.row_statistics_game_teams_2).setBackgroundColor(teams.size() > 1 ? TagersAdapter.getTeamColor(teams.get(1), _context) : Color.TRANSPARENT);
        convertView.findViewById(R.id.row_statistics_game_teams_3).setBackgroundColor(teams.size() > 2 ? TagersAdapter.getTeamColor(teams.get(2), _context) : Color.TRANSPARENT);
        convertView.findViewById(R.id.row_statistics_game_teams_4).setBackgroundColor(teams.size() > 3 ? TagersAdapter.getTeamColor(teams.get(3), _context) : Color.TRANSPARENT);

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Clearing the cache before notifying makes the list's next getCount reload the games from
        // the database.
        games = null;
        super.notifyDataSetChanged();
    }
}
