/*
 * Abstract Bluetooth tagger that moves parameter presets, statistics, sounds and character sets
 * between the app and the device. Each public operation calls Connect first and Disconnect in a
 * finally block, so the link is closed even when a step throws. Subclasses supply the wire
 * protocol for single parameters, statistics, character sets and the final step after a
 * configuration write. Progress goes to an Action<Double> callback as increments, each a fraction
 * of the whole job. A device whose Bluetooth name is "lw_zombie", in any letter case, gets a
 * shorter fixed parameter list.
 */
package ru.quatanex.lasertag.data;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.quatanex.commonlib.system.Action;
import ru.quatanex.commonlib.system.CustomApplication;
import ru.quatanex.lasertag.MainActivity;
import ru.quatanex.lasertag.R;

public abstract class Tager extends BTDevice {

    /**
     * Working preset, empty at construction; ReadConfiguration fills it and WriteConfiguration
     * sends it.
     */
    private TagerParameters mParameters;

    public String mNamePlayer;

    public Tager(MainActivity context, BluetoothDevice btDevice) {
        super(context, btDevice);
        mParameters = new TagerParameters(context.getHelper().getTagerParametersDao());
    }
    public TagerParameters getParameters() {
        return mParameters;
    }

    public Integer getParameterValue(TagerParameters.ParameterTypes parameterType)
    {
        return getParameters().getParameter(parameterType).getValue();
    }

    public TagerGroup getTagerGroup(){
        // The TagerType parameter's value selects the group; an unknown id falls back to group 0.
        return TagerGroup.getTagerGroupByID(getParameters().getParameter(TagerParameters.ParameterTypes.TagerType).getValue());
    }

    public String getTypeName(){

        // The name is lowercased first, so "LW_Zombie" also matches.
        if(getBtDevice().getName().toLowerCase().equals("lw_zombie"))
            return "Zombie";
        else
            return getTagerGroup().name;
    }

    /**
     * Splits progress into equal slices. For a zombie device with 7 parameters, partCount is 8:
     * one slice for connecting and one per parameter, which adds up to 1. For other devices with n
     * parameter types, partCount is n + 2, and the extra slice goes to afterWriteConfiguration.
     */
    public void WriteConfiguration(final Action<Double> onPartProcess) throws IOException, TimeoutException, UnknownAnswerException, NACKException {

        try {

            Connect();

            List<TagerParameters.ParameterTypes> writeParams = new ArrayList<>();
            double partCount;

            if (getBtDevice().getName().toLowerCase().equals("lw_zombie") ) {
                writeParams.add(TagerParameters.ParameterTypes.Health);
                writeParams.add(TagerParameters.ParameterTypes.Damage);
                writeParams.add(TagerParameters.ParameterTypes.Invulnerability);
                writeParams.add(TagerParameters.ParameterTypes.RegenerationInterval);
                writeParams.add(TagerParameters.ParameterTypes.AutorespawnTime);
                writeParams.add(TagerParameters.ParameterTypes.BacklightLevel);
                writeParams.add(TagerParameters.ParameterTypes.ImpulsePeriod);
                partCount = writeParams.size() + 1;
            }
            else {
                // Arrays.asList returns a fixed-size list, which is fine here because nothing is
                // added to it afterwards.
                writeParams = Arrays.asList(TagerParameters.ParameterTypes.values());
                partCount = writeParams.size() + 1 + 1;
            }

            onPartProcess.doAction(1 / partCount);

            final double eachSize = 1 / partCount;

            for (TagerParameters.ParameterTypes param : writeParams) {
                TagerParameter p = getParameters().getParameter(param);

                // ImpulsePeriod is not sent to non-zombie devices, but its progress slice is still
                // reported so the total still reaches 1.
                if (!getBtDevice().getName().toLowerCase().equals("lw_zombie") && param == TagerParameters.ParameterTypes.ImpulsePeriod){
                    onPartProcess.doAction(eachSize);
                    continue;
                }

                try {
                    Log.d(Tager.class.getCanonicalName(),
                            String.format("Записи параметра %s [%d]", param.toString(), p.getValue()));

                    WriteParameter(p);
                }
                catch (Exception exWrite){
                    Log.e(Tager.class.getCanonicalName(),
                            String.format("Ошибка при записи параметра %s в тагера", param.toString()),exWrite);
                    // Rethrowing aborts the remaining writes and afterWriteConfiguration. The
                    // finally block still disconnects.
                    throw exWrite;
                }

                onPartProcess.doAction(eachSize);
            }

            // The subclass reports fractions of its own work between 0 and 1, and these are scaled
            // into the last slice. For example, with partCount 10, a report of 0.5 becomes 0.05.
            afterWriteConfiguration(new Action<Double>() {
                @Override
                public void doAction(Double partSize) {
                    onPartProcess.doAction(partSize * eachSize);
                }
            });

        } finally {
            Disconnect();
        }


    }

    protected abstract void afterWriteConfiguration(Action<Double> onPartProcess) throws IOException, TimeoutException, UnknownAnswerException, NACKException;

    /**
     * Reads into mParameters and renames the preset with a localized title. It reports no progress
     * and saves nothing to the database. Zombie devices read the same seven parameters used for
     * writing; other devices read every type except ImpulsePeriod. Any read failure is logged and
     * rethrown.
     */
    public void ReadConfiguration() throws IOException, TimeoutException, UnknownAnswerException {
        try {
            Connect();

            getParameters().setTitle(CustomApplication.getAppContext().getResources().getString(R.string.preset_title_read_parameters));

            List<TagerParameters.ParameterTypes> readParams = new ArrayList<>();

            if (getBtDevice().getName().toLowerCase().equals("lw_zombie") ) {
                readParams.add(TagerParameters.ParameterTypes.Health);
                readParams.add(TagerParameters.ParameterTypes.Damage);
                readParams.add(TagerParameters.ParameterTypes.Invulnerability);
                readParams.add(TagerParameters.ParameterTypes.RegenerationInterval);
                readParams.add(TagerParameters.ParameterTypes.AutorespawnTime);
                readParams.add(TagerParameters.ParameterTypes.BacklightLevel);
                readParams.add(TagerParameters.ParameterTypes.ImpulsePeriod);

                for (TagerParameters.ParameterTypes param : readParams) {
                    TagerParameter p = getParameters().getParameter(param);

                    try {
                        ReadParameter(p);
                        Log.d(Tager.class.getCanonicalName(),
                                String.format("прочитан параметр %s [%d]", param.toString(), p.getValue()));
                    }
                    catch (Exception exRead){
                        Log.e(Tager.class.getCanonicalName(),
                                String.format("Ошибка при чтении параметра %s из тагера", param.toString()),exRead);
                        throw exRead;
                    }
                }
            }
            else {

                for (TagerParameters.ParameterTypes param : TagerParameters.ParameterTypes.values()) {
                    TagerParameter p = getParameters().getParameter(param);

                    if (!getBtDevice().getName().toLowerCase().equals("lw_zombie") && param == TagerParameters.ParameterTypes.ImpulsePeriod)
                        continue;

                    try {
                        ReadParameter(p);
                        Log.d(Tager.class.getCanonicalName(),
                                String.format("прочитан параметр %s [%d]", param.toString(), p.getValue()));
                    }
                    catch (Exception exRead){
                        Log.e(Tager.class.getCanonicalName(),
                                String.format("Ошибка при чтении параметра %s из тагера", param.toString()),exRead);
                        throw exRead;
                    }
                }
            }
        } finally {
            Disconnect();
        }

    }

    /**
     * ReadStatValues runs first and receives the number of parameter types so it can size its own
     * progress slices. The count it returns plus that number of types sets partCount. Each
     * parameter is then read into the player's preset, which is marked Statistics, and saved right
     * away. The preset and the player are saved last.
     */
    public void ReadStatistics(Player player, MainActivity context, final Action<Double> onPartProcess) throws IOException, TimeoutException, UnknownAnswerException {

        try {
            Connect();

            int statValuesCount = ReadStatValues(player, context, onPartProcess,TagerParameters.ParameterTypes.values().length);

            double partCount = statValuesCount + TagerParameters.ParameterTypes.values().length;

            final double eachSize = 1 / partCount;

            TagerParameters preset = player.getPreset();
            preset.setPresetType(TagerParameters.PresetType.Statistics);

            for (final TagerParameters.ParameterTypes param : TagerParameters.ParameterTypes.values()) {
                try {

                    TagerParameter p = preset.getParameter(param);

                    ReadParameter(p);
                    context.getHelper().getTagerParameterDaoRe().createOrUpdate(p);

                    onPartProcess.doAction(eachSize);
                } catch (Exception e) {
                    Log.e(Tager.class.getCanonicalName(),
                            String.format("Ошибка при считывании параметра %s",param.toString()),e);
                }
            }

            context.getHelper().getTagerParametersDaoRe().createOrUpdate(preset);
            context.getHelper().getPlayerDaoRe().createOrUpdate(player);

        } finally {
            Disconnect();
        }
    }

    protected abstract void ReadParameter(TagerParameter p) throws IOException, TimeoutException, UnknownAnswerException;

    protected abstract void WriteParameter(TagerParameter p) throws IOException, TimeoutException, UnknownAnswerException, NACKException;

    /**
     * Must return how many statistic values it read, because ReadStatistics adds that count to the
     * parameter count to derive its progress slices.
     */
    protected abstract int ReadStatValues(Player player, MainActivity context, final Action<Double> onPartProcess, int beforePartCount) throws IOException, TimeoutException, UnknownAnswerException;


    /**
     * Sends command code 43 with a fixed 3-byte payload and waits for an acknowledgement.
     */
    public void sendDemo() throws IOException, TimeoutException, UnknownAnswerException, NACKException {

        try {
            Connect();

            byte[] command = new byte[3];
            command[0] = 21;
            command[1] = 0;
            command[2] = 0;

            SendCommandACK((byte) 43, command);

        } finally {
            Disconnect();
        }
    }

    /**
     * Progress is split into one slice for connecting plus one per sound; each sound's slice is
     * then divided among its packets.
     */
    public void WriteSounds(List<byte[]> sounds, final Action<Double> onPartProcess) throws IOException, TimeoutException, UnknownAnswerException, NACKException {
        try {
            final double eachSize = 1 / (double) (sounds.size() + 1);

            Connect();
            onPartProcess.doAction(eachSize);

            // The 1-based sound index goes into one byte, so only its low 8 bits are sent.
            for (short idx = 1; idx <= sounds.size(); idx++) {
                byte[] sound = sounds.get(idx - 1);

                // each sound is sent in packets of up to 256 bytes
                double packetCountDouble =  Math.ceil(sound.length / 256d);
                // For a 600-byte sound, ceil(600 / 256) gives 3 packets of 256, 256 and 88 bytes.
                // A zero-length sound gives 0 packets, so nothing is sent and no progress is
                // reported for it.
                int packetCount = (int)packetCountDouble;

                final double eachSoundPacketSize = eachSize / packetCount;

                for (int packetNumber = 1; packetNumber <= packetCount; packetNumber++) {

                    int currentRangeStart = (packetNumber - 1) * 256;
                    int currentRangeCount = Math.min(256, sound.length - currentRangeStart);

                    // The packet layout is index (1 byte), packet count (2 bytes, little-endian),
                    // packet number (2 bytes, little-endian), then the data bytes.
                    byte[] command = new byte[currentRangeCount + 5];
                    command[0] = (byte) idx;

                    ByteBuffer b = ByteBuffer.allocate(4);
                    b.order(ByteOrder.LITTLE_ENDIAN);
                    b.putInt(packetCount).position(0);
                    // The int is written little-endian, so copying its first 2 bytes keeps the low
                    // 16 bits; a packet count of 3 becomes 0x03 0x00.
                    b.get(command, 1, 2);

                    ByteBuffer s = ByteBuffer.allocate(4);
                    s.order(ByteOrder.LITTLE_ENDIAN);
                    s.putInt(packetNumber).position(0);
                    s.get(command, 3, 2);

                    System.arraycopy(sound, currentRangeStart, command, 5, currentRangeCount);
                    SendCommandACK((byte) 44, command);

                    onPartProcess.doAction(eachSoundPacketSize);

                }

            }
        } finally {
            Disconnect();
        }
    }

    /**
     * Reports the connecting slice of 1/(n + 1) for n characters, then onWriteCharacters reports
     * the rest.
     */
    public void WriteCharacters(List<TagerParameters> chars, final Action<Double> onPartProcess) throws IOException, TimeoutException, UnknownAnswerException, NACKException {
        try {
            final double eachSize = 1 / (double) (chars.size() + 1);
            Connect();
            onPartProcess.doAction(eachSize);
            onWriteCharacters(onPartProcess,chars);
        } finally {
            Disconnect();
        }
    }

    protected abstract void onWriteCharacters(Action<Double> onPartProcess, List<TagerParameters> chars) throws NACKException, UnknownAnswerException, TimeoutException, IOException;

}
