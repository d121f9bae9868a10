/*
 * Lists the sound events of a sound preset and plays their clips. Each row pairs a string resource
 * with a WAV asset name from soundsTable. updateRawData starts a background thread that reads
 * every asset under the current preset folder and passes it through getData, which keeps only the
 * sample bytes. The thread stores each result by row index and refreshes the list on the UI thread
 * after each file. Rows whose clip is not loaded or was rejected show "-" as their duration, and
 * playSound plays nothing for them. Changing the preset index restarts the loading with a fresh
 * list.
 */
package ru.quatanex.lasertag.pages;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.lasertag.MainActivity;
import ru.quatanex.lasertag.R;

public class SoundAdapter extends BaseAdapter {

    /**
     * Location of one RIFF chunk. Address is the offset of its eight-byte header, a four-character
     * name followed by a little-endian size, so the chunk body starts at Address + 8 and runs Size
     * bytes.
     */
    class Subchunk {
        public String Name;
        public int Address;
        public int Size;
    }

    private MainActivity _context;
    private LayoutInflater _lInflater;
    private final DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    private Thread rawDataThread;

    /**
     * Holds one entry per soundsTable row, in the same order. An entry is null while its clip is
     * loading, or when the clip failed to read or parse.
     */
    private ArrayList<byte[]> rawData = new ArrayList<>();

    /**
     * Selects the asset folder sounds/<index>/; it starts at 1.
     */
    private int presetSoundIdx;

    /**
     * Clip data is padded up to a multiple of this many bytes; see getData.
     */
    public static final int PageSize = 256;

    /**
     * Связь наименование события -> имя файла
     */
    public static Pair[] soundsTable =
        { new Pair<>(R.string.sound_event_description_001, "01sndNewGame.wav"),
          new Pair<>(R.string.sound_event_description_002, "02sndStartGame.wav"),
          new Pair<>(R.string.sound_event_description_003, "03sndTimeOver.wav"),
          new Pair<>(R.string.sound_event_description_004, "04sndSpecialForces.wav"),
          new Pair<>(R.string.sound_event_description_005, "05sndBlood.wav"),
          new Pair<>(R.string.sound_event_description_006, "06sndFire.wav"),
          new Pair<>(R.string.sound_event_description_007, "07sndSilentFire.wav"),
          new Pair<>(R.string.sound_event_description_008, "08sndHotFire.wav"),
          new Pair<>(R.string.sound_event_description_009, "09sndMisfire.wav"),
          new Pair<>(R.string.sound_event_description_010, "10sndMiss.wav"),
          new Pair<>(R.string.sound_event_description_011, "11sndFiringMode.wav"),
          new Pair<>(R.string.sound_event_description_012, "12sndStartReload.wav"),
          new Pair<>(R.string.sound_event_description_013, "13sndEndReload.wav"),
          new Pair<>(R.string.sound_event_description_014, "14sndLastClip.wav"),
          new Pair<>(R.string.sound_event_description_015, "15sndStuned.wav"),
          new Pair<>(R.string.sound_event_description_016, "16sndBleeding.wav"),
          new Pair<>(R.string.sound_event_description_017, "17sndHited.wav"),
          new Pair<>(R.string.sound_event_description_018, "18sndSniper.wav"),
          new Pair<>(R.string.sound_event_description_019, "19sndNeadHelp.wav"),
          new Pair<>(R.string.sound_event_description_020, "20sndKilled.wav"),
          new Pair<>(R.string.sound_event_description_021, "21sndKilledByZombi.wav"),
          new Pair<>(R.string.sound_event_description_022, "22sndBandage.wav"),
          new Pair<>(R.string.sound_event_description_023, "23sndMedic.wav"),
          new Pair<>(R.string.sound_event_description_024, "24sndReheneration.wav"),
          new Pair<>(R.string.sound_event_description_025, "25sndSupport.wav"),
          new Pair<>(R.string.sound_event_description_026, "26sndAmmo.wav"),
          new Pair<>(R.string.sound_event_description_027, "27sndDisarmed.wav"),
          new Pair<>(R.string.sound_event_description_028, "28sndDoubleHealth.wav"),
          new Pair<>(R.string.sound_event_description_029, "29sndArmyDoctor.wav"),
          new Pair<>(R.string.sound_event_description_030, "30sndAnomal.wav"),
          new Pair<>(R.string.sound_event_description_031, "31sndRadiation.wav"),
          new Pair<>(R.string.sound_event_description_032, "32sndBombDeact.wav"),
          new Pair<>(R.string.sound_event_description_033, "33sndPoint.wav"),
          new Pair<>(R.string.sound_event_description_034, "34sndTerminator.wav"),
          new Pair<>(R.string.sound_event_description_035, "35sndLastHero.wav"),
          new Pair<>(R.string.sound_event_description_036, "36sndZombi.wav"),
          new Pair<>(R.string.sound_event_description_037, "37sndClowl.wav"),
          new Pair<>(R.string.sound_event_description_038, "38sndAkumGood.wav"),
          new Pair<>(R.string.sound_event_description_039, "39sndAkumBad.wav"),
          new Pair<>(R.string.sound_event_description_040, "40sndTicker.wav"),
          new Pair<>(R.string.sound_event_description_041, "41sndError.wav"),
          new Pair<>(R.string.sound_event_description_042, "42sndStartRecovery.wav"),
          new Pair<>(R.string.sound_event_description_043, "43sndHilRPower.wav"),
          new Pair<>(R.string.sound_event_description_044, "44sndLowlRPower.wav"),
          new Pair<>(R.string.sound_event_description_045, "45sndPause.wav"),
          new Pair<>(R.string.sound_event_description_046, "46sndRed.wav"),
          new Pair<>(R.string.sound_event_description_047, "47sndBlue.wav"),
          new Pair<>(R.string.sound_event_description_048, "48sndYellow.wav"),
          new Pair<>(R.string.sound_event_description_049, "49sndGreen.wav"),
          new Pair<>(R.string.sound_event_description_050, "50sndGrenadeFire.wav"),
          new Pair<>(R.string.sound_event_description_051, "51sndGrenadeLoaded.wav"),
          new Pair<>(R.string.sound_event_description_052, "52sndGredageExplosion.wav"),
          new Pair<>(R.string.sound_event_description_053, "53sndScout.wav"),
          new Pair<>(R.string.sound_event_description_054, "54sndAdminMode.wav"),
          new Pair<>(R.string.sound_event_description_055, "55sndSettingWrited.wav"),
          new Pair<>(R.string.sound_event_description_056, "56sndStatisticReaded.wav"),
          new Pair<>(R.string.sound_event_description_057, "57sndStatisticCleared.wav"),
          new Pair<>(R.string.sound_event_description_058, "58sndRoundTimerON.wav"),
          new Pair<>(R.string.sound_event_description_059, "59snd10minLeft.wav"),
          new Pair<>(R.string.sound_event_description_060, "60snd5minLeft.wav"),
          new Pair<>(R.string.sound_event_description_061, "61snd1minLeft.wav"),
    };

    /**
     * Loading starts right away, so building the adapter already launches the reader thread for
     * preset folder 1.
     */
    public SoundAdapter(MainActivity _context) {
        this._context = _context;
        this._lInflater = LayoutInflater.from(_context);
        this.presetSoundIdx = 1;
        this.updateRawData();
    }

    public void updateRawData() {

        // A new list filled with nulls is created and published before the thread starts. The rows
        // therefore show "-" at once, and getView never reads past the list's end. The thread
        // keeps writing into this list through rawDataTmp, not through the field.
        final ArrayList<byte[]> rawDataTmp = new ArrayList<>();
        for (int i = 0; i< SoundAdapter.soundsTable.length; i++)
            rawDataTmp.add(null);
        this.rawData = rawDataTmp;
        this.notifyDataSetChanged();

        this.rawDataThread = new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is;
                byte[] buffer;
                for (int i = 0; i< SoundAdapter.soundsTable.length; i++) {
                    try {
                        is = _context.getAssets().open(String.format("sounds/%d/%s",getPresetSoundIdx(),getItem(i).second));

                        int size = is.available();
                        buffer = new byte[size];
                        BufferedInputStream bis = new BufferedInputStream(is);
                        bis.read(buffer, 0, size);
                        bis.close();
                        // A file that getData rejects leaves null in its slot, the same as a
                        // missing file.
                        rawDataTmp.set(i, SoundAdapter.this.getData(buffer));
                        // The adapter's observers must be notified on the UI thread, so each
                        // loaded clip posts its own refresh.
                        _context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    } catch (FileNotFoundException fNfE) {
                        // A missing or unreadable asset is printed, and the loop goes on to the
                        // next row.
                        fNfE.printStackTrace();
                    } catch (IOException iOE) {
                        iOE.printStackTrace();
                    }
                }
            }
        });

        rawDataThread.start();
    }

    @Override
    public int getCount() {
        return soundsTable.length;
    }

    @Override
    public Pair<Integer, String> getItem(int i) {
        return soundsTable[i];
    }

    @Override
    public long getItemId(int i) {
        // Ids are row positions, and playSound takes such a position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = this._lInflater.inflate(R.layout.row_sound, viewGroup, false);
            FontHelper.applyFont(this._context, view, "fonts/roboto_light.ttf");
        }

        // Row numbers are shown one-based.
        int id = i+1;
        Pair<Integer, String> item = getItem(i);

        TextView textView = (TextView) view.findViewById(R.id.row_sound_column_number);
        textView.setText(String.valueOf(id));

        textView = (TextView) view.findViewById(R.id.row_sound_column_event);
        textView.setText(this._context.getString(item.first));

        textView = (TextView) view.findViewById(R.id.row_sound_column_duration);
        // The clips are mono with one byte per sample, so the byte count divided by 11025 gives
        // seconds. Padding counts too: a 5000-byte clip stored as 5120 bytes shows about 0.46.
        textView.setText(this.rawData.get(i) == null ? "-" : String.format(this._context.getString(R.string.page_sounds_duration_format), 1.0 * this.rawData.get(i).length / 11025));

        return view;
    }

    /**
     * Returns null unless the buffer is RIFF/WAVE, has both an "fmt " and a "data" chunk, and
     * passes the format checks below. Otherwise it returns the data chunk's bytes, padded.
     */
    public byte[] getData(byte[] rawData) {
        String RIFF = new String(rawData, 0, 4, Charset.forName("UTF-8"));
        String WAVE = new String(rawData, 8, 4, Charset.forName("UTF-8"));
        if (!RIFF.equals("RIFF") || !WAVE.equals("WAVE")) return null;

        List<Subchunk> subChunkList = new ArrayList<>();

        // ищем подчунки
        int index = 12;
        Subchunk subchunkFMT = null;
        Subchunk subchunkDATA = null;
        // Walks the chunks from offset 12, just past the RIFF header. When a chunk name repeats,
        // the later chunk wins.
        while (index < rawData.length - 1) {
            Subchunk subchunk = new Subchunk();
            subchunk.Address = index;
            subchunk.Name = new String(rawData, index, 4, Charset.forName("UTF-8"));
            subchunk.Size = ByteBuffer.wrap(rawData, index + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            subChunkList.add(subchunk);
            // An odd-sized chunk is followed by a pad byte.
            index = index + 8 + subchunk.Size + (subchunk.Size & 1);

            if (subchunk.Name.equals("fmt "))
                subchunkFMT = subchunk;
            if (subchunk.Name.equals("data"))
                subchunkDATA = subchunk;
        }

        // Both chunks are required. Under the standard fmt layout, the checks that follow read the
        // channel count at +10, the byte rate at +16 and the bits per sample at +22. Only mono
        // 8-bit clips at 11025 bytes per second are accepted.
        if (subchunkFMT == null || subchunkDATA == null) return null;

        // проверяем формат
        // проверяем частоту дискретизаци
        // проверяем разрядность
        if (ByteBuffer.wrap(rawData, subchunkFMT.Address + 10, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() != 1
            || ByteBuffer.wrap(rawData, subchunkFMT.Address + 16, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() != 11025
            || ByteBuffer.wrap(rawData, subchunkFMT.Address + 22, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() != 8
        ) {
            return null;
        }

        // The declared data size is cut down to the bytes actually present after the chunk header,
        // so a truncated file still yields the samples it has.
        int size = subchunkDATA.Size;
        // проверяем длинну
        if (size > rawData.length - subchunkDATA.Address - 8) {
            size = rawData.length - subchunkDATA.Address - 8;
        }

        // Rounds up to a multiple of PageSize. For example, 5000 % 256 = 136, so the size becomes
        // 5000 + 256 − 136 = 5120, exactly twenty pages; a size already on a multiple is kept.
        int paddedSize = size;
        if ((size % PageSize) != 0) {
            paddedSize = size + PageSize - (size % PageSize);
        }

        byte[] data = new byte[paddedSize];

        // Bytes past the real samples are filled with 0x80, the midpoint of unsigned 8-bit PCM, so
        // the padding plays as silence.
        for (int i = 0; i < data.length; i++) {
            if (i >= size)
                data[i] = (byte) 0x80;
            else
                data[i] = rawData[subchunkDATA.Address + 8 + i];
        }

        return data;
    }

    public void playSound(long position) {
        try {

            // The index is the row id. A clip that is still loading or was rejected is null, and
            // nothing plays.
            byte[] data = rawData.get((int) position);
            if (data == null) return;

            // A MODE_STATIC track is sized to the whole clip, and the data is written before
            // play(); the track is released when its last frame has played. Any failure is
            // printed and not rethrown.
            final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 11025, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT, data.length, AudioTrack.MODE_STATIC); // length is length of the audio data
            audioTrack.write(data, 0, data.length);
            // The marker is counted in frames. With one byte per mono 8-bit frame, data.length is
            // the clip's last frame.
            audioTrack.setNotificationMarkerPosition(data.length);
            audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onMarkerReached(AudioTrack track) {
                    track.release();
                }

                @Override
                public void onPeriodicNotification(AudioTrack track) {
                }
            });
            audioTrack.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getPresetSoundIdx() {
        return presetSoundIdx;
    }

    /**
     * Discards the loaded clips and reloads all of them from the new folder. An earlier loader
     * thread is not stopped and keeps filling its own list.
     */
    public void setPresetSoundIdx(int presetSoundIdx) {
        this.presetSoundIdx = presetSoundIdx;
        this.updateRawData();
    }

    /**
     * Returns the live list, which is replaced on each reload.
     */
    public ArrayList<byte[]> getRawData() {
        return this.rawData;
    }
}
