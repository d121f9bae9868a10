/*
 * Runs the Bluetooth device classes against StandInDevice objects, either added to StandInRadio or
 * inherited as rifle7, rifle8, zombie and headband. It covers discovery, configuration write and
 * read-back, statistics stored as Game, Player and GunshotWound rows, sound and character upload,
 * flashing from Intel HEX text, and how NACK, garbled answers and silence end a job. Long jobs
 * report progress through onProgress, which adds each part into progress[0]. takeProgress returns
 * the sum and resets it, so each job's total can be checked on its own.
 */
package ru.quatanex.lasertag.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.quatanex.commonlib.system.Action;
import ru.quatanex.lasertag.AppHost;
import ru.quatanex.lasertag.MainActivity;
import ru.quatanex.lasertag.data.TagerParameters.ParameterTypes;
import ru.quatanex.stubs.StandInDevice;
import ru.quatanex.stubs.StandInRadio;

public class DevicesTest extends AppHost {

    /**
     * A one-element array, so that the lambda below can update the sum.
     */
    private final double[] progress = {0};
    private final Action<Double> onProgress = part -> progress[0] += part;

    /**
     * Gets the adapter's BluetoothDevice for the device's address and sets its name through the
     * Robolectric shadow, so the classes see the device's name.
     */
    private static BluetoothDevice inRange(StandInDevice device) {
        BluetoothDevice bt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.address);
        shadowOf(bt).setName(device.name);
        return bt;
    }

    private Tager tager(StandInDevice device) {
        BluetoothDevice bt = inRange(device);
        // Only the exact name "lw_rifle" gets a Tager_7Gen; every other name gets a Tager_8Gen.
        return device.name.equals("lw_rifle") ? new Tager_7Gen(activity, bt) : new Tager_8Gen(activity, bt);
    }

    private double takeProgress() {
        double p = progress[0];
        progress[0] = 0;
        return p;
    }

    @Test
    public void searchFindsTheDevicesAsTheirClasses() {
        StandInRadio.addDevice(new StandInDevice("phone", "00:00:00:00:00:01", 0, 1));
        StandInRadio.addDevice(new StandInDevice("LW_Rifle_V8", "00:00:00:00:08:01", 80512, 8003));
        // The Bluetooth and location permissions are granted and the adapter enabled before
        // startDiscovery is called.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        List<String> heard = new ArrayList<>();
        activity.startDiscovery(new MainActivity.OnDiscoveryListener() {
            public void OnStarted() { heard.add("started"); }
            public void OnFoundNew(BTDevice device) { heard.add(device.getClass().getSimpleName()); }
            public void OnFinished() { heard.add("finished"); }
        });
        // Running the looper delivers the queued discovery callbacks, so the list is complete
        // before it is compared.
        idle();
        // Five devices are reported as classes between started and finished; the phone adds no
        // entry. Four of them are tagers; the Headset_9Gen is not.
        assertEquals(Arrays.asList("started", "Tager_7Gen", "Tager_8Gen", "Tager_8Gen", "Headset_9Gen", "Tager_8Gen", "finished"), heard);
        assertEquals(5, activity.getBTDevices().size());
        assertEquals(4, activity.getTagers().size());
    }

    @Test
    public void configurationIsWrittenAndReadBack() throws Exception {
        for (StandInDevice d : new StandInDevice[]{rifle7, rifle8, zombie}) {
            Tager t = tager(d);
            // The same four values are written to each device; only what the read-back shows
            // differs between them.
            t.getParameters().getParameter(ParameterTypes.Health).setValue(321);
            t.getParameters().getParameter(ParameterTypes.FireRate).setValue(600);
            t.getParameters().getParameter(ParameterTypes.ShockTime).setValue(40000);
            t.getParameters().getParameter(ParameterTypes.ImpulsePeriod).setValue(2000);
            t.WriteConfiguration(onProgress);
            // Each write reports parts that add up to 1.0; the device name in the message shows
            // which device failed.
            assertEquals(d.name, 1.0, takeProgress(), 1e-9);

            // A new Tager for the same device, so the values read come from the device and not
            // from the object that wrote them.
            Tager read = tager(d);
            read.ReadConfiguration();
            assertEquals(321, (int) read.getParameterValue(ParameterTypes.Health));
            // The zombie's list leaves the fire rate alone; only the zombie gets an impulse period.
            assertEquals(d == zombie ? 500 : 600, (int) read.getParameterValue(ParameterTypes.FireRate));
            assertEquals(d == zombie ? 2000 : 1000, (int) read.getParameterValue(ParameterTypes.ImpulsePeriod));
        }
        assertEquals(321, rifle7.peek(0xC6, 2));
        // Each value is read from rifle7's memory as two bytes; 40000 is above 255 and needs both.
        assertEquals(40000, rifle7.peek(0xD6, 2));
        assertEquals(40000, (int) rifle8.parameters.get(15));
        // After the write, rifle8 and zombie must hold equal parameters and kept maps.
        assertEquals(rifle8.parameters, rifle8.kept);
        assertEquals(zombie.parameters, zombie.kept);
        // zombie's parameter numbers must be exactly this list, in this order.
        assertEquals(Arrays.asList(3, 10, 16, 0x1D, 0x1E, 0x28, 0x2D), new ArrayList<>(zombie.parameters.keySet()));
    }

    @Test
    public void statisticsLandInPlayersAndWounds() throws Exception {
        StandInDevice r7 = rifle7, r8 = rifle8;
        // rifle7 gets ID 5 through its memory and rifle8 gets ID 6 through parameter 1, as the
        // players map keyed by ID shows below.
        r7.poke(0xC0, 1, 5);
        // Going by the assertions, setStatistics takes the other player's ID, shots and frags:
        // rifle7 records 3 shots and 0 frags from player 6.
        r7.setStatistics(6, 3, 0);
        // Five counters each: fire count, killed, medicine, ammo and game time in minutes, so 200
        // becomes 200 * 60000 ms.
        System.arraycopy(new int[]{100, 2, 1, 90, 200}, 0, r7.counters, 0, 5);
        r8.parameters.put(1, 6);
        r8.setStatistics(5, 4, 2);
        System.arraycopy(new int[]{80, 3, 0, 70, 45}, 0, r8.counters, 0, 5);
        ArrayList<Tager> tagers = new ArrayList<>(Arrays.asList(tager(r7), tager(r8)));

        DB db = activity.getHelper();
        Game game = new Game(db.getGameDao());
        game.setTitle("Игра");
        game.setCreateDate(new Date());
        // The game is stored before the statistics are read, so it has an ID for the players to
        // link to.
        db.getGameDaoRe().create(game);
        game.readStatistics(activity, tagers, onProgress);
        // Two tagers each report 1.0, so the total is 2.0.
        assertEquals(2.0, takeProgress(), 1e-9);

        Game stored = db.getGameDaoRe().queryForId(game.getId());
        Map<Integer, Player> players = new TreeMap<>();
        for (Player p : stored.getPlayers()) players.put(p.getParameterValue(ParameterTypes.ID), p);
        assertEquals(2, players.size());
        Player p5 = players.get(5), p6 = players.get(6);
        assertEquals(Arrays.asList(100, 2, 1, 90), Arrays.asList(p5.getFireCount(), p5.getKilled(), p5.getMedicine(), p5.getAmmo()));
        assertEquals(200 * 60000L, p5.getGameTime().getTime());
        assertEquals(Arrays.asList(80, 3, 0, 70), Arrays.asList(p6.getFireCount(), p6.getKilled(), p6.getMedicine(), p6.getAmmo()));
        assertEquals(45 * 60000L, p6.getGameTime().getTime());
        // Player 5 gets 128 wound rows, all zero except the row for player 6.
        assertEquals(128, p5.getGunshotWounds().size());
        for (GunshotWound w : p5.getGunshotWounds())
            assertEquals(w.getPlayerID() == 6 ? 3 : 0, (int) w.getShotsCount());
        for (GunshotWound w : p6.getGunshotWounds()) {
            assertEquals(w.getPlayerID() == 5 ? 4 : 0, (int) w.getShotsCount());
            assertEquals(w.getPlayerID() == 5 ? 2 : 0, (int) w.getFragsCount());
        }
    }

    @Test
    public void soundsAndCharactersArriveWhole() throws Exception {
        StandInDevice r8 = rifle8;
        Tager t = tager(r8);
        byte[] a = new byte[600], b = new byte[256], c = {1, 2, 3};
        // a holds 600 bytes of i * 7 truncated to a byte, b holds 256 bytes of 0x55, and c holds 3
        // bytes. Each must arrive unchanged.
        for (int i = 0; i < a.length; i++) a[i] = (byte) (i * 7);
        Arrays.fill(b, (byte) 0x55);
        t.WriteSounds(Arrays.asList(a, b, c), onProgress);
        assertEquals(1.0, takeProgress(), 1e-9);
        // The device numbers sounds from 1, in the order they were given.
        assertEquals(3, r8.sounds.size());
        assertArrayEquals(a, r8.sounds.get(1));
        assertArrayEquals(b, r8.sounds.get(2));
        assertArrayEquals(c, r8.sounds.get(3));

        List<TagerParameters> characters = TagerParameters.GetAllCharacters(activity.getHelper());
        // Turning off the second character's damage shows whether unused parameters are left out
        // of what is sent.
        characters.get(1).getParameter(ParameterTypes.Damage).setIsInUsed(false);
        t.WriteCharacters(characters, onProgress);
        assertEquals(1.0, takeProgress(), 1e-9);
        assertEquals(characters.size(), r8.characters.size());
        for (int slot = 1; slot <= characters.size(); slot++) {
            Map<Integer, Integer> sent = new TreeMap<>();
            int sound = 0xFF;
            // Expected record: the sound number, or 0xFF when none is in use, plus every used
            // parameter with a number of 0 or more as a number-to-value pair.
            for (TagerParameter p : characters.get(slot - 1).getParameters()) {
                if (!p.getIsInUsed()) continue;
                if (p.getParameterType() == ParameterTypes.SoundEventNumber) sound = p.getValue();
                else if (p.getParameterType().getParamNumber() >= 0) sent.put((int) p.getParameterType().getParamNumber(), p.getValue());
            }
            int[] kept = r8.characters.get(slot);
            Map<Integer, Integer> arrived = new TreeMap<>();
            // A stored record is laid out as [sound, number, value, number, value, ...].
            for (int i = 1; i < kept.length; i += 2) arrived.put(kept[i], kept[i + 1]);
            assertEquals(sound, kept[0]);
            assertEquals(sent, arrived);
        }
        // The first two characters use the same parameters but for the second one's damage.
        assertEquals(r8.characters.get(1).length - 2, r8.characters.get(2).length);
    }

    /**
     * Builds one Intel HEX record: ':' followed by the byte count, 16-bit address, record type,
     * data bytes and a checksum. The checksum is the two's complement of the byte sum. Adding the
     * whole address instead of its low byte does not change the sum modulo 256. Example:
     * hexRecord(0, 1) gives a sum of 1 and -1 & 0xFF = 0xFF, so ":00000001FF".
     */
    private static String hexRecord(int address, int type, int... data) {
        StringBuilder line = new StringBuilder(String.format(":%02X%04X%02X", data.length, address, type));
        int sum = data.length + (address >> 8) + address + type;
        for (int d : data) {
            line.append(String.format("%02X", d));
            sum += d;
        }
        return line.append(String.format("%02X", -sum & 0xFF)).toString();
    }

    @Test
    public void flashingWritesEveryPagePaddedWith0xFF() throws Exception {
        StandInDevice band = headband;
        Headset_9Gen headset = new Headset_9Gen(activity, inRange(band));
        // ReadInfo must show the headband in boot mode, with version 9.00.01 and serial 9001.
        headset.ReadInfo();
        assertTrue(headset.isInBoot());
        assertEquals("9.00.01", headset.getFirmwareVersion());
        assertEquals("9001", headset.getSerialNumber());

        int[] code = new int[20], eeprom = {9, 8, 7, 6, 5};
        for (int i = 0; i < code.length; i++) code[i] = i + 1;
        // Code bytes 1 to 16 are at address 0 and 17 to 20 at address 16. A type-4 record then
        // sets the upper address to 0x00F0, and the five eeprom bytes follow at offset 0 of that
        // range. A type-1 record ends the file.
        String hex = String.join("\n", hexRecord(0, 0, Arrays.copyOf(code, 16)), hexRecord(16, 0, 17, 18, 19, 20),
                hexRecord(0, 4, 0x00, 0xF0), hexRecord(0, 0, eeprom), hexRecord(0, 1));
        Firmware firmware = new Firmware();
        // The HEX text is put straight into Firmware's private data field by reflection, so the
        // update needs no download.
        ReflectionHelpers.setField(firmware, "data", hex.getBytes());
        headset.setFirmwareForUpdate(firmware);
        headset.UpdateFirmware(activity.getHelper(), onProgress);
        assertEquals(1.0, takeProgress(), 1e-9);
        assertTrue(band.flashed);

        // The expected images are all 0xFF except the written bytes: flash starts with 1 to 20 and
        // memory with 9, 8, 7, 6, 5.
        byte[] flash = new byte[band.flash.length], memory = new byte[band.memory.length];
        Arrays.fill(flash, (byte) 0xFF);
        Arrays.fill(memory, (byte) 0xFF);
        for (int i = 0; i < code.length; i++) flash[i] = (byte) code[i];
        for (int i = 0; i < eeprom.length; i++) memory[i] = (byte) eeprom[i];
        assertArrayEquals(flash, band.flash);
        assertArrayEquals(memory, band.memory);
    }

    @Test
    public void nackBadChecksumAndSilenceFailTheJob() throws Exception {
        StandInDevice r7 = rifle7;
        Tager t = tager(r7);
        // A clean demo is command 43 and counts one shot.
        t.sendDemo();
        assertEquals(1, r7.demoShots);

        // With NOISE_IN on command 43 the device answers 'n' and does not shoot: the count stays
        // at 1.
        r7.fail(43, StandInDevice.Fault.NOISE_IN);
        try {
            t.sendDemo();
            fail();
        } catch (BTDevice.NACKException e) {
            assertEquals('n', e.answer);
        }
        assertEquals(1, r7.demoShots);
        // The rifle shot, but its answer came back garbled.
        r7.fail(43, StandInDevice.Fault.NOISE_OUT);
        try {
            t.sendDemo();
            fail();
        } catch (BTDevice.UnknownAnswerException e) {
            assertEquals(43, e.command);
        }
        // With SILENT there is no answer, and the call ends in a TimeoutException for command 43.
        r7.fail(43, StandInDevice.Fault.SILENT);
        try {
            t.sendDemo();
            fail();
        } catch (BTDevice.TimeoutException e) {
            assertEquals(43, e.command);
        }
        // Each failure closed its link: the next demo goes through.
        r7.fail(43, null);
        t.sendDemo();
        // Three shots: the first demo, the one whose answer was garbled, and this one.
        assertEquals(3, r7.demoShots);
    }
}
