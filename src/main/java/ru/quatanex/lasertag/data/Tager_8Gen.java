/*
 * Exchanges request frames with a generation 8 device through the base class's SendCommand and
 * SendCommandACK: frame builds little-endian requests and read checks and wraps the answers.
 * Parameter reads and writes go one parameter at a time, and nothing is sent for a parameter type
 * with a negative number. ReadStatValues reads 128 per-player hit records and then five counters,
 * saving each hit record and reporting a progress step after each request. afterWriteConfiguration
 * sends the keep command, and onWriteCharacters sends one character frame per slot.
 */
package ru.quatanex.lasertag.data;

import android.bluetooth.BluetoothDevice;

import com.j256.ormlite.dao.ForeignCollection;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.quatanex.commonlib.system.Action;
import ru.quatanex.lasertag.MainActivity;

/**
 * Generation 8 rifles and zombies (lw_rifle_v8, lw_zombie). A parameter is addressed by its
 * paramNumber; a negative number means the device has no such parameter. Commands, all numbers
 * little-endian:
 * <pre>
 * 0x30 read parameter     [number16]           answer [number16, value16]
 * 0x31 write parameter    [number16, value16]  answer 'y'
 * 0x32 read player hits   [player id]          answer [player id, hits16, frags16]
 * 0x33 read counter       [n]                  answer [n, value32]; n: 0 fire count, 1 deaths,
 *                                              2 medicine, 3 ammo, 4 game time in minutes
 * 0x34 keep configuration []                   answer 'y'
 * 0x35 write character    [slot, sound, count, count x (number16, value16)]  answer 'y';
 *                         slots from 1, sound 0xFF: none
 * </pre>
 */
public class Tager_8Gen extends Tager {

    private static final byte READ_PARAMETER = 0x30;
    private static final byte WRITE_PARAMETER = 0x31;
    private static final byte READ_HITS = 0x32;
    private static final byte READ_COUNTER = 0x33;
    private static final byte KEEP_CONFIGURATION = 0x34;
    private static final byte WRITE_CHARACTER = 0x35;

    public Tager_8Gen(MainActivity activity, BluetoothDevice device)
    {
        super(activity, device);
    }

    /**
     * Little-endian order makes putShort write the low byte first, so number 0x0102 goes out as 02
     * 01, as the device expects.
     */
    private static ByteBuffer frame(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * The answer must have at least answerLength bytes, and longer answers are accepted. The
     * buffer starts at position 0, so callers read with absolute offsets that follow the answer
     * layouts in the class table.
     */
    private ByteBuffer read(byte command, byte[] parameters, int answerLength) throws IOException, BTDevice.TimeoutException, BTDevice.UnknownAnswerException {
        byte[] answer = SendCommand(command, parameters);
        // Without this check, a short answer would make the later getShort or getInt fail with a
        // buffer index error instead of a protocol exception that names the command.
        if (answer.length < answerLength) throw new UnknownAnswerException(command);
        return ByteBuffer.wrap(answer).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    protected void WriteParameter(TagerParameter parameter) throws IOException, BTDevice.TimeoutException, BTDevice.UnknownAnswerException, BTDevice.NACKException {
        short number = parameter.getParameterType().getParamNumber();
        if (number < 0)
            return;

        // shortValue keeps only the low 16 bits of the value, so 70000 is sent as 4464.
        SendCommandACK(WRITE_PARAMETER, frame(4).putShort(number).putShort(parameter.getValue().shortValue()).array());
    }

    @Override
    protected void ReadParameter(TagerParameter parameter) throws IOException, BTDevice.TimeoutException, BTDevice.UnknownAnswerException {
        short number = parameter.getParameterType().getParamNumber();
        if (number < 0)
            return;

        // The value sits after the echoed 16-bit number, at offset 2. Masking with 0xFFFF reads it
        // as unsigned, so bytes FF FF give 65535, not -1.
        parameter.setValue(read(READ_PARAMETER, frame(2).putShort(number).array(), 4).getShort(2) & 0xFFFF);
    }

    @Override
    protected int ReadStatValues(Player player, MainActivity activity, Action<Double> callback, int playersCount) throws IOException, BTDevice.TimeoutException, BTDevice.UnknownAnswerException {
        // This method reports 1 + 128 + 5 = 134 steps, and playersCount is added to the
        // denominator. With playersCount 10, each step is 1/144.
        double progress = 1.0 / (playersCount + 128 + 6);

        ForeignCollection<GunshotWound> gunshotWounds = player.getGunshotWounds();
        Map<Integer, GunshotWound> wounds = new HashMap<>();
        // putIfAbsent keeps the first stored record for each player ID, so only that record is
        // refreshed when duplicates exist.
        for (GunshotWound gw : gunshotWounds)
            wounds.putIfAbsent(gw.getPlayerID(), gw);
        callback.doAction(progress);

        // One request goes out per player ID from 0 to 127. An ID with no stored record gets a new
        // GunshotWound, which is added to the player's collection.
        for (int i = 0; i < 128; i++) {
            GunshotWound wound = wounds.get(i);
            if (wound == null) {
                wound = new GunshotWound();
                wound.setPlayer(player);
                wound.setPlayerID(i);
                gunshotWounds.add(wound);
            }

            // попадания и фраги игрока с ID = i
            ByteBuffer data = read(READ_HITS, new byte[] { (byte) i }, 5);
            // The answer is [id, hits16, frags16], so hits are at offset 1 and frags at offset 3,
            // both read as unsigned.
            wound.setShotsCount(data.getShort(1) & 0xFFFF);
            wound.setFragsCount(data.getShort(3) & 0xFFFF);

            // Each wound is saved as soon as it is read, so if a later ID throws, the records
            // already read stay saved.
            activity.getHelper().getGunshotWoundDaoRe().createOrUpdate(wound);

            callback.doAction(progress);
        }

        // выстрелы, смерти, аптечки, боеприпасы, игровое время
        int[] counters = new int[5];
        for (int n = 0; n < counters.length; n++) {
            // value32 follows the echoed counter index at offset 1 and is read as a signed int.
            counters[n] = read(READ_COUNTER, new byte[] { (byte) n }, 5).getInt(1);
            callback.doAction(progress);
        }
        player.setFireCount(counters[0]);
        player.setKilled(counters[1]);
        player.setMedicine(counters[2]);
        player.setAmmo(counters[3]);
        // The 60L makes the product a long before it can overflow an int. For example, 90 minutes
        // becomes 5,400,000 ms from the epoch.
        player.setGameTime(new Date(counters[4] * 60L * 1000));

        // This equals the number of callback calls made above.
        return 128 + 6;
    }

    /**
     * WriteConfiguration leaves a zombie no progress slot for this step.
     */
    @Override
    protected void afterWriteConfiguration(Action<Double> callback) throws IOException, BTDevice.TimeoutException, BTDevice.UnknownAnswerException, BTDevice.NACKException {
        SendCommandACK(KEEP_CONFIGURATION, new byte[0]);
        // The name is lowercased before the comparison, so "LW_Zombie" also matches. Every other
        // name reports the whole step as 1.0.
        if (!getBtDevice().getName().toLowerCase().equals("lw_zombie"))
            callback.doAction(1.0);
    }

    @Override
    protected void onWriteCharacters(Action<Double> callback, List<TagerParameters> tagerParams) throws IOException, BTDevice.TimeoutException, BTDevice.UnknownAnswerException, BTDevice.NACKException {
        // Each slot takes 1/(n + 1). With 3 slots, each reports 0.25, and 0.75 is reported here in
        // total.
        double eachSize = 1 / (double) (tagerParams.size() + 1);

        for (int slot = 1; slot <= tagerParams.size(); slot++) {
            ForeignCollection<TagerParameter> parameters = tagerParams.get(slot - 1).getParameters();
            // The capacity of 4 bytes per parameter is an upper bound. The header is slot, sound
            // 0xFF for none, and a count placeholder that is filled in after the loop.
            ByteBuffer command = frame(3 + 4 * parameters.size()).put((byte) slot).put((byte) 0xFF).put((byte) 0);
            int count = 0;
            for (TagerParameter p : parameters) {
                if (!p.getIsInUsed())
                    continue;
                // The sound event replaces header byte 1 with an absolute put, so it takes no body
                // space and is not counted. Its value is cut to one byte.
                if (p.getParameterType() == TagerParameters.ParameterTypes.SoundEventNumber)
                    command.put(1, p.getValue().byteValue());
                else if (p.getParameterType().getParamNumber() >= 0) {
                    command.putShort(p.getParameterType().getParamNumber()).putShort(p.getValue().shortValue());
                    count++;
                }
            }
            // The count is written with an absolute put because it is known only after skipped and
            // sound parameters are filtered out.
            command.put(2, (byte) count);

            // Trimming to the position drops the capacity left unused by skipped parameters. For
            // example, 5 parameters with one unused and one sound give 3 + 4·3 = 15 bytes out of
            // 23.
            SendCommandACK(WRITE_CHARACTER, Arrays.copyOf(command.array(), command.position()));
            callback.doAction(eachSize);
        }
    }
}
