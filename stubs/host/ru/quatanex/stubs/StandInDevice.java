package ru.quatanex.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for a laser-tag rifle or headband on the other end of a Bluetooth serial link (the host
 * has no such device). It answers BTDevice's frames, each as it is written to the socket,
 * [command, length lo, length hi, parameters, checksum]:
 * 0x10 info (version, serial); 0x29 / 0x2A write / read memory [offset16, size16, data]
 * (generation 7 keeps its parameters there by address, its hit counters at offsets 0..127, and an
 * empty 0x2A reads its five history counters in turn); 43 demo shot; 44 sound packet;
 * generation 8 and later: the Tager_8Gen table (0x30..0x35); boot mode (version's middle digits
 * 00): 0x18 / 0x28 flash / EEPROM geometry, 0x19 flash page, 0x29 EEPROM page, 0x16 done.
 * A bad checksum or a command it does not know is answered 'n', everything written with 'y'.
 */
public class StandInDevice {

    public enum Fault { SILENT, NOISE_IN, NOISE_OUT }

    public final String name;
    public final String address;
    private final int version;
    private final long serial;

    public byte[] memory = new byte[0x400];
    /** Generation 8: parameters by number, and what the rifle kept (0x34). */
    public final Map<Integer, Integer> parameters = new TreeMap<>();
    public final Map<Integer, Integer> kept = new TreeMap<>();
    public final int[] hits = new int[128];
    public final int[] frags = new int[128];
    /** Fire count, deaths, medicine, ammo, game time in minutes. */
    public final int[] counters = new int[5];
    public final Map<Integer, byte[]> sounds = new TreeMap<>();
    /** Slot -> [sound, then parameter number and value pairs]. */
    public final Map<Integer, int[]> characters = new TreeMap<>();
    public int demoShots;
    public byte[] flash = new byte[0];
    private int flashPageSize, eepromPageSize;
    public boolean flashed;
    private final Map<Byte, Fault> faults = new HashMap<>();

    private ByteArrayOutputStream soundInProgress;
    private int historyRead;

    /** version as shown by the app, e.g. 70512 for 7.05.12; 80003 is generation 8 in boot mode. */
    public StandInDevice(String name, String address, int version, long serial) {
        this.name = name;
        this.address = address;
        this.version = version;
        this.serial = serial;
    }

    private int generation() {
        return version / 10000;
    }

    private boolean inBoot() {
        return version % 10000 / 100 == 0;
    }

    /** Boot mode: page counts and sizes; flash starts zeroed so that padding shows. */
    public StandInDevice bootGeometry(int flashPages, int flashPageSize, int eepromPages, int eepromPageSize) {
        this.flash = new byte[flashPages * flashPageSize];
        this.flashPageSize = flashPageSize;
        this.memory = new byte[eepromPages * eepromPageSize];
        this.eepromPageSize = eepromPageSize;
        return this;
    }

    /**
     * From now on frames of this command are dropped (SILENT), arrive with a flipped bit and are
     * NACKed (NOISE_IN), or are answered with a wrong checksum (NOISE_OUT); null heals it.
     */
    public void fail(int command, Fault fault) {
        if (fault == null) faults.remove((byte) command);
        else faults.put((byte) command, fault);
    }

    /** Generation 7 memory, little-endian: a parameter's value at its address. */
    public int peek(int at, int size) {
        int value = 0;
        for (int i = 0; i < size; i++) value |= (memory[at + i] & 0xFF) << (8 * i);
        return value;
    }

    public void poke(int at, int size, int value) {
        for (int i = 0; i < size; i++) memory[at + i] = (byte) (value >> (8 * i));
    }

    public void setStatistics(int playerId, int hitsCount, int fragsCount) {
        hits[playerId] = hitsCount;
        frags[playerId] = fragsCount;
        memory[playerId] = (byte) hitsCount;
    }

    /**
     * The socket's output stream: each whole frame written is answered at once into the socket's
     * input pipe, as the write returns (BTDevice then finds the answer on its first look).
     */
    PipedOutputStream link(final OutputStream answers) {
        historyRead = 0;
        return new PipedOutputStream() {
            private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public synchronized void write(byte[] b, int off, int len) throws IOException {
                pending.write(b, off, len);
                byte[] all = pending.toByteArray();
                int used = 0;
                while (all.length - used >= 3 && all.length - used >= 3 + ((all[used + 1] & 0xFF) | (all[used + 2] & 0xFF) << 8)) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(all, used, all.length - used));
                    frame(in, answers);
                    used = all.length - in.available();
                }
                pending.reset();
                pending.write(all, used, all.length - used);
            }
        };
    }

    private void frame(DataInputStream in, OutputStream out) throws IOException {
        byte command = in.readByte();
        int lo = in.readUnsignedByte(), hi = in.readUnsignedByte();
        byte[] body = new byte[lo | hi << 8];
        in.readFully(body);
        Fault fault = faults.get(command);
        if (fault == Fault.SILENT) return;
        if (fault == Fault.NOISE_IN) body[0] ^= 0x01;
        byte crc = (byte) (0xFF ^ command ^ lo ^ hi);
        for (byte b : body) crc ^= b;
        byte[] answer = null;
        try {
            if (crc == 0 && body.length > 0) answer = answer(command, Arrays.copyOf(body, body.length - 1));
        } catch (RuntimeException malformed) {
        }
        if (answer == null) answer = new byte[]{'n'};

        byte[] frame = new byte[answer.length + 4];
        frame[0] = command;
        frame[1] = (byte) (answer.length + 1);
        frame[2] = (byte) ((answer.length + 1) >> 8);
        System.arraycopy(answer, 0, frame, 3, answer.length);
        byte sum = (byte) 0xFF;
        for (int i = 0; i < frame.length - 1; i++) sum ^= frame[i];
        frame[frame.length - 1] = (byte) (fault == Fault.NOISE_OUT ? ~sum : sum);
        out.write(frame);
        out.flush();
    }

    private static final byte[] ACK = {'y'};

    private static byte[] done(ByteBuffer a) {
        return Arrays.copyOf(a.array(), a.position());
    }

    /** The answer's parameters, or null for a NACK. */
    private byte[] answer(byte command, byte[] p) {
        ByteBuffer in = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer a = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        if (command == 0x10)
            return done(a.put(new byte[3]).putShort((short) (version - 60000)).putInt((int) serial));
        if (command == 0x29 && p.length >= 4) {
            int at = in.getShort() & 0xFFFF, size = in.getShort() & 0xFFFF;
            if (at + size > memory.length || p.length < 4 + size) return null;
            System.arraycopy(p, 4, memory, at, size);
            return ACK;
        }
        if (inBoot()) {
            switch (command) {
                case 0x18:
                    return done(a.putInt(flash.length / flashPageSize).putInt(flashPageSize));
                case 0x28:
                    return done(a.putInt(memory.length / eepromPageSize).putInt(eepromPageSize));
                case 0x19:
                    int page = in.getInt();
                    if (p.length != 4 + flashPageSize || page < 0 || (page + 1) * flashPageSize > flash.length) return null;
                    System.arraycopy(p, 4, flash, page * flashPageSize, flashPageSize);
                    return ACK;
                case 0x16:
                    flashed = true;
                    return ACK;
            }
            return null;
        }
        switch (command) {
            case 0x2A:
                if (p.length == 0) {
                    // Generation 7 history in turn: the value in bytes 4-5; game time as high, low, middle.
                    int v = counters[historyRead % 5];
                    a.putInt(0);
                    if (historyRead++ % 5 == 4) a.put((byte) (v >> 16)).put((byte) v).put((byte) (v >> 8));
                    else a.putShort((short) v);
                    return done(a);
                }
                if (p.length < 4) return null;
                int at = in.getShort() & 0xFFFF, size = in.getShort() & 0xFFFF;
                if (at + size > memory.length) return null;
                byte[] read = Arrays.copyOf(p, 4 + size);
                System.arraycopy(memory, at, read, 4, size);
                return read;
            case 43:
                demoShots++;
                return ACK;
            case 44:
                int idx = in.get() & 0xFF, count = in.getShort() & 0xFFFF, number = in.getShort() & 0xFFFF;
                if (number == 1) soundInProgress = new ByteArrayOutputStream();
                else if (soundInProgress == null) return null;
                soundInProgress.write(p, 5, p.length - 5);
                if (number == count) sounds.put(idx, soundInProgress.toByteArray());
                return ACK;
        }
        if (generation() < 8) return null;
        switch (command) {
            case 0x30:
                int number = in.getShort() & 0xFFFF;
                return done(a.putShort((short) number).putShort(parameters.getOrDefault(number, 0).shortValue()));
            case 0x31:
                parameters.put(in.getShort() & 0xFFFF, in.getShort() & 0xFFFF);
                return ACK;
            case 0x32:
                int id = in.get() & 0x7F;
                return done(a.put((byte) id).putShort((short) hits[id]).putShort((short) frags[id]));
            case 0x33:
                int n = in.get() % 5;
                return done(a.put((byte) n).putInt(counters[n]));
            case 0x34:
                kept.clear();
                kept.putAll(parameters);
                return ACK;
            case 0x35:
                int slot = in.get() & 0xFF, sound = in.get() & 0xFF;
                int[] character = new int[1 + 2 * (in.get() & 0xFF)];
                character[0] = sound;
                for (int i = 1; i < character.length; i++) character[i] = in.getShort() & 0xFFFF;
                characters.put(slot, character);
                return ACK;
        }
        return null;
    }
}
