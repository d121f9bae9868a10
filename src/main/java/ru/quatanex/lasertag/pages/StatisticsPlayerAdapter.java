/*
 * Backs the player list of one game: each row shows a player's number, team color, tager type,
 * name and statistics. The players are copied from the game into an array on first use. That array
 * serves count, item and id lookups until `notifyDataSetChanged` clears it, and the next lookup
 * reloads it from the game.
 */
package ru.quatanex.lasertag.pages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.lasertag.MainActivity;
import ru.quatanex.lasertag.R;
import ru.quatanex.lasertag.data.Game;
import ru.quatanex.lasertag.data.Player;
import ru.quatanex.lasertag.data.TagerGroup;
import ru.quatanex.lasertag.data.TagerParameters;

public class StatisticsPlayerAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private MainActivity context;
    private Game game;
    private Player[] players;

    public StatisticsPlayerAdapter(MainActivity mContext, Game game) {
        this.context = mContext;
        this.layoutInflater = LayoutInflater.from(mContext);
        this.game = game;
    }

    public Player[] getPlayers() {
        if (players == null) {
            // The array is built lazily and reused on later calls; only `notifyDataSetChanged`
            // forces a rebuild.
            players = game.getPlayers().toArray(new Player[0]);
        }
        return players;
    }

    @Override
    public int getCount() {
        return getPlayers().length;
    }

    @Override
    public Player getItem(int i) {
        return getPlayers()[i];
    }

    @Override
    public long getItemId(int i) {
        // The row id is the player's database id.
        return getPlayers()[i].getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null){
            // A row is inflated and given fonts only when there is no recycled view. A font
            // failure is printed and the row is still returned.
            view = layoutInflater.inflate(R.layout.row_statistics_player, viewGroup, false);
            try {
                FontHelper.applyFont(context, view, "fonts/roboto_light.ttf");
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        Player player = getItem(i);

        //Номер
        ((TextView) view.findViewById(R.id.row_statistics_id)).setText(String.valueOf(player.getParameterValue(TagerParameters.ParameterTypes.ID)));
        //Цвет команды
        view.findViewById(R.id.row_statistics_team_color).setBackgroundColor(TagersAdapter.getTeamColor(player.getPreset(), context));
        //Тип тагера
        int tagerType = player.getParameterValue(TagerParameters.ParameterTypes.TagerType);
        ((TextView) view.findViewById(R.id.row_statistics_type)).setText(TagerGroup.getTagerGroupByID(tagerType).name);
        //Имя игрока
        ((TextView) view.findViewById(R.id.row_statistics_player)).setText(player.getName());

        ((TextView) view.findViewById(R.id.row_statistics_rating)).setText(String.valueOf(player.getStRating()));
        ((TextView) view.findViewById(R.id.row_statistics_accuracy)).setText(String.format("%.2f%%", player.getStAccuracy()));
        ((TextView) view.findViewById(R.id.row_statistics_shots_count)).setText(String.valueOf(player.getFireCount()));
        ((TextView) view.findViewById(R.id.row_statistics_frags)).setText(String.valueOf(player.getStFrags() != null ? player.getStFrags().intValue() : 0));
        ((TextView) view.findViewById(R.id.row_statistics_deaths_count)).setText(String.valueOf(player.getKilled()));

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // The cached array is dropped before notifying, so the redrawn rows read a fresh player
        // list.
        players = null;
        super.notifyDataSetChanged();
    }

}
