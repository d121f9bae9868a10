/*
 * One row per shooter a player was hit by: the owning Player through a foreign key, the shooter's
 * ID and the counts. getPlayer refreshes a Player read only as a foreign id before returning it.
 * getShotPlayer walks from that player to its game's players to find the one whose ID parameter
 * equals playerID.
 */
package ru.quatanex.lasertag.data;

import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The shots (and frags) a player took from the shooter whose tager ID is playerID.
 */
@DatabaseTable(tableName = GunshotWound.ENTITY_NAME)
public class GunshotWound extends BaseDaoEnabled<GunshotWound, Long> {
    public final static String ENTITY_NAME = "gunshotWound";
    public final static String FIELD_FK_PLAYER = "player";
    public final static String FIELD_PLAYER_ID = "playerID";
    public final static String FIELD_SHOTS_COUNT = "shotsCount";
    public final static String FIELD_FRAGS_COUNT = "fragsCount";

    @DatabaseField(columnName = "_id", generatedId = true)
    private Long id;

    /**
     * Foreign key to the player who took the hits; a row read back holds only that player's id
     * until getPlayer refreshes it.
     */
    @DatabaseField(columnName = FIELD_FK_PLAYER, foreign = true)
    private Player player;

    /**
     * Matched against each player's ID parameter value, not against a Player row id.
     */
    @DatabaseField(columnName = FIELD_PLAYER_ID)
    private Integer playerID;

    @DatabaseField(columnName = FIELD_SHOTS_COUNT)
    private Integer shotsCount;

    @DatabaseField(columnName = FIELD_FRAGS_COUNT)
    private Integer fragsCount;

    public GunshotWound() {
    }

    public Player getPlayer() {
        Player.refreshIfNeeded(player);
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public Integer getPlayerID() {
        return playerID;
    }

    public void setPlayerID(Integer playerID) {
        this.playerID = playerID;
    }

    public Integer getShotsCount() {
        return shotsCount;
    }

    public void setShotsCount(Integer shotsCount) {
        this.shotsCount = shotsCount;
    }

    public Integer getFragsCount() {
        return fragsCount;
    }

    public void setFragsCount(Integer fragsCount) {
        this.fragsCount = fragsCount;
    }

    /**
     * The player of the same game whose ID parameter is playerID, or null when no such player was
     * read.
     */
    public Player getShotPlayer() {
        // getWrappedIterable opens a database cursor over the lazy collection; closing it in
        // finally means the early return from the loop does not leave it open.
        CloseableWrappedIterable<Player> players = getPlayer().getGame().getPlayers().getWrappedIterable();
        try {
            for (Player p : players) {
                // Integer.equals compares values, so the match holds for IDs of any size, and a
                // null playerID never matches.
                if (p.getParameterValue(TagerParameters.ParameterTypes.ID).equals(playerID))
                    return p;
            }
        } finally {
            try {
                // A failure to close is only printed and does not replace the method's result.
                players.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
