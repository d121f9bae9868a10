/*
 * Talks to a tagger over the Bluetooth command channel it inherits from Tager. Parameters are
 * written with command 0x29, which waits for an acknowledgement, and read with command 0x2A, whose
 * reply carries the value from byte 4 onward, low byte first. ReadStatValues uses the same read
 * command to collect per-player hit counts and game totals. It stores them on the Player and its
 * GunshotWound rows and reports progress after each request. The configuration, sound and
 * character hooks send nothing and only report full progress.
 */
package ru.quatanex.lasertag.data;

import android.bluetooth.BluetoothDevice;

import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.ForeignCollection;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import ru.quatanex.commonlib.system.Action;
import ru.quatanex.lasertag.MainActivity;

public class Tager_7Gen extends Tager {
    public Tager_7Gen(MainActivity activity, BluetoothDevice device)
    {
        super(activity, device);
    }

    @Override
    protected void WriteParameter(TagerParameter parameter) throws IOException, BTDevice.TimeoutException, BTDevice.UnknownAnswerException, BTDevice.NACKException {
        // A parameter type with address 0 is skipped, so nothing is sent for it and the device
        // cannot answer with an error.
        if(parameter.getParameterType().getAddress() == 0)
            return;

        // The value is laid out little-endian so the low byte comes first; for example 300
        // (0x012C) becomes 2C 01 00 00, and only the first one or two of these bytes are sent.
        byte[] valueBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(parameter.getValue()).array();

        switch (parameter.getParameterType().getParamSize())
        {
            case BYTE:
                // The payload is the address, a zero byte, the length 1, a zero byte, then the
                // data; a BYTE parameter keeps only the low byte, so a value of 300 would be
                // written as 44.
                SendCommandACK((byte) 0x29, new byte[] { parameter.getParameterType().getAddress(), (byte)0, (byte) 1, (byte) 0, valueBytes[0] });
                break;
            case WORD:
                SendCommandACK((byte) 0x29, new byte[] { parameter.getParameterType().getAddress(), (byte)0, (byte) 2, (byte) 0, valueBytes[0], valueBytes[1]  });
                break;
            // Sizes other than BYTE and WORD send nothing.
            default:
                break;
        }
    }

    @Override
    protected void ReadParameter(TagerParameter parameter) throws IOException, BTDevice.TimeoutException, BTDevice.UnknownAnswerException {
        if(parameter.getParameterType().getAddress() == 0)
            return;

        byte[] res = null;
        switch (parameter.getParameterType().getParamSize())
        {
            case BYTE:
                // Requests one byte at the parameter's address; the value sits at index 4 of the
                // reply.
                res = SendCommand((byte) 0x2A, new byte[] { parameter.getParameterType().getAddress(), (byte)0, (byte) 1, (byte) 0 });
                // The byte is zero-extended by the three padding bytes, so a reply byte of 0xFF
                // gives 255, not -1.
                parameter.setValue(ByteBuffer.wrap(new byte[] { res[4], (byte)0, (byte)0, (byte)0 }).order(ByteOrder.LITTLE_ENDIAN).getInt());
                break;
            case WORD:
                res = SendCommand((byte) 0x2A, new byte[] { parameter.getParameterType().getAddress(), (byte)0, (byte) 2, (byte) 0 });
                // The two reply bytes are combined low byte first, so 2C 01 gives 300.
                parameter.setValue(ByteBuffer.wrap(new byte[] { res[4], res[5], (byte)0, (byte)0 }).order(ByteOrder.LITTLE_ENDIAN).getInt());
                break;
            default:
                break;
        }
    }

    @Override
    protected int ReadStatValues(Player player, MainActivity activity, Action<Double> callback, int playersCount)  throws IOException, BTDevice.TimeoutException, BTDevice.UnknownAnswerException {
        // Each step is a share of playersCount plus this method's own 134 steps, so the caller can
        // spread one bar over all players; the steps here are 1 before the loop, 128 in it and 5
        // after it.
        double progress = 1.0 / (playersCount + 128 + 6);

        ForeignCollection<GunshotWound> gunshotWounds = player.getGunshotWounds();
        callback.doAction(progress);

        // Each player ID from 0 to 127 gets one GunshotWound row holding how many hits this tagger
        // took from that ID.
        for (int i = 0; i < 128; i++){
            GunshotWound wound = null;
            // Searches the player's stored wounds for this ID. The iterable holds a database
            // cursor, so it is closed in finally even when the search breaks early or throws; a
            // failure to close is only logged.
            CloseableWrappedIterable<GunshotWound> closeableIterable = gunshotWounds.getWrappedIterable();
            try{
                for (GunshotWound gw : closeableIterable) {
                    if (wound == null && gw.getPlayerID() == i) {
                        wound = gw;
                        break;
                    }
                }
            }finally{
                try {
                    closeableIterable.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // There is no stored row for this ID yet, so a new one is added to the player's
            // collection and linked to the player and ID before it is saved below.
            if (wound == null) {
                wound = new GunshotWound();
                gunshotWounds.add(wound);
                wound.setPlayer(player);
                wound.setPlayerID(i);
            }

            // кол-во полученных повреждений от игрока с ID = i
            byte[] data = SendCommand((byte) 0x2A, new byte[] { (byte) i, (byte)0, (byte) 1, (byte) 0 });
            wound.setShotsCount(ByteBuffer.wrap(new byte[] { data[4], (byte)0, (byte)0, (byte)0 }).order(ByteOrder.LITTLE_ENDIAN).getInt());

            // createOrUpdate inserts new rows and updates existing ones, so repeated reads of the
            // same player keep one row per player ID.
            activity.getHelper().getGunshotWoundDaoRe().createOrUpdate(wound);

            callback.doAction(progress);
        }

        // История огня
        byte[] fireData = SendCommand((byte) 0x2A, new byte[] { });
        player.setFireCount(ByteBuffer.wrap(new byte[] { fireData[4], fireData[5], (byte)0, (byte)0 }).order(ByteOrder.LITTLE_ENDIAN).getInt());
        callback.doAction(progress);

        // История убийств
        byte[] killedData = SendCommand((byte) 0x2A, new byte[] { });
        player.setKilled(ByteBuffer.wrap(new byte[] { killedData[4], killedData[5], (byte)0, (byte)0 }).order(ByteOrder.LITTLE_ENDIAN).getInt());
        callback.doAction(progress);

        // История полученных аптечек
        byte[] medicineData = SendCommand((byte) 0x2A, new byte[] { });
        player.setMedicine(ByteBuffer.wrap(new byte[] { medicineData[4], medicineData[5], (byte)0, (byte)0 }).order(ByteOrder.LITTLE_ENDIAN).getInt());
        callback.doAction(progress);

        // История расхода боеприпасов
        byte[] ammoData = SendCommand((byte) 0x2A, new byte[] { });
        player.setAmmo(ByteBuffer.wrap(new byte[] { ammoData[4], ammoData[5], (byte)0, (byte)0 }).order(ByteOrder.LITTLE_ENDIAN).getInt());
        callback.doAction(progress);

        // Игровое время на момент последней игры
        byte[] timeData = SendCommand((byte) 0x2A, new byte[] { });
        // The minutes come in three bytes: index 5 is the low byte, index 6 the middle and index 4
        // the high, and 0xFF in the high byte counts as 0. For example FF 2C 01 gives 44 + 256 =
        // 300 minutes, stored as a Date 18,000,000 ms after the epoch.
        byte b1 = timeData[5];
        byte b2 = timeData[6];
        byte b3 = timeData[4]; if (b3 == (byte)0xFF) b3 = 0;
        int minute = ((b1 & 0xFF) + (b2 & 0xFF) * 0x100 + (b3 & 0xFF) * 0x10000);
        player.setGameTime(new Date(minute * 60 * 1000));
        callback.doAction(progress);

        // Returns the number of progress steps reported here, matching the 134 used in the step
        // size above.
        return 128 + 6;
    }

    @Override
    protected void afterWriteConfiguration(Action<Double> callback) throws IOException, BTDevice.TimeoutException, BTDevice.UnknownAnswerException, BTDevice.NACKException {
        // Nothing is sent after configuration for this model; the callback is only told the work
        // is complete.
        callback.doAction(1.0);
    }

    @Override
    public void WriteSounds(List<byte[]> sounds, Action<Double> callback) throws IOException, BTDevice.TimeoutException, BTDevice.UnknownAnswerException, BTDevice.NACKException {
        // The sound list is ignored and full progress is reported at once.
        callback.doAction(1.0);
    }

    @Override
    protected void onWriteCharacters(Action<Double> callback, List<TagerParameters> tagerParams) throws IOException, BTDevice.TimeoutException, BTDevice.UnknownAnswerException, BTDevice.NACKException {
        // The character parameters are ignored and full progress is reported at once.
        callback.doAction(1.0);
    }
}
