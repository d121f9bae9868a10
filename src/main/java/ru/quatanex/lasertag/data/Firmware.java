package ru.quatanex.lasertag.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.quatanex.commonlib.system.Action;
import ru.quatanex.commonlib.system.PicFirmware;
import ru.quatanex.lasertag.R;

/**
 * ORMLite entity for one firmware of the server's catalog. Its descriptions, device types and
 * local versions are rows of their own tables keyed back to it; the HEX data is stored in the row
 * once it is downloaded.
 */
@DatabaseTable(tableName = Firmware.ENTITY_NAME)
public class Firmware extends BaseDaoEnabled<Firmware, Long> {
    public static final String ENTITY_NAME = "firmware";
    public static final String FIELD_VERSION_GENERATION = "versionGeneration";
    public static final String FIELD_VERSION_MAJOR = "versionMajor";
    public static final String FIELD_VERSION_MINOR = "versionMinor";
    public static final String FIELD_PRIVATE_TYPE_ID = "privateTypeId";
    public static final String FIELD_PUBLISH_DATE = "publishDate";
    public static final String FIELD_SERVER_ID = "serverId";
    public static final String FIELD_FILE_NAME = "fileName";
    public static final String FIELD_FILE_PATH = "filePath";
    public static final String FIELD_DATA = "data";

    // The catalog file on the firmware server and the lists each of its entries carries.
    public static final String CATALOG_FILE_NAME = "catalog.json";
    public static final String CATALOG_DESCRIPTIONS = "descriptions";
    public static final String CATALOG_TYPES = "types";
    public static final String CATALOG_VERSION_LOCALS = "versionLocals";

    public static final String PREFERENCES_LAST_UPDATE_DATE = "LastUpdateDate";

    public interface DownloadListener {
        void onStart(Firmware firmware);

        void onFinished(Firmware firmware);

        void onError(Firmware firmware, VolleyError error);
    }

    @DatabaseField(columnName = "_id", generatedId = true)
    private Long _id;

    @DatabaseField(columnName = FIELD_VERSION_GENERATION)
    private int versionGeneration;

    @DatabaseField(columnName = FIELD_VERSION_MAJOR)
    private int versionMajor;

    @DatabaseField(columnName = FIELD_VERSION_MINOR)
    private int versionMinor;

    @DatabaseField(columnName = FIELD_PRIVATE_TYPE_ID)
    private int privateTypeId;

    @DatabaseField(columnName = FIELD_PUBLISH_DATE, dataType = DataType.DATE_LONG)
    private Date publishDate;

    @DatabaseField(columnName = FIELD_SERVER_ID)
    private String serverId;

    @DatabaseField(columnName = FIELD_FILE_NAME)
    private String fileName;

    /**
     * The address the HEX file is downloaded from: the catalog's path joined to the server's.
     */
    @DatabaseField(columnName = FIELD_FILE_PATH)
    private String filePath;

    /**
     * The Intel HEX text, null until downloaded.
     */
    @DatabaseField(columnName = FIELD_DATA, dataType = DataType.BYTE_ARRAY)
    private byte[] data;

    @ForeignCollectionField(eager = false)
    private ForeignCollection<FirmwareDescription> descriptions;

    @ForeignCollectionField(eager = false)
    private ForeignCollection<FirmwareType> types;

    @ForeignCollectionField(eager = false)
    private ForeignCollection<FirmwareVersionLocal> versionLocals;

    private volatile boolean downloading = false;
    private DownloadListener downloadListener = null;

    /**
     * No-argument constructor ORMLite uses to instantiate the rows it reads.
     */
    Firmware() {
    }

    public Long get_id() {
        return _id;
    }

    public int getVersionGeneration() {
        return versionGeneration;
    }

    /**
     * Example: 9.01.05 gives 9.0105, the form BTDevice.getVersion uses.
     */
    public Double getVersionAsDouble() {
        return (double) (versionGeneration * 10000 + versionMajor * 100 + versionMinor) / 10000;
    }

    public Date getPublishDate() {
        return publishDate;
    }

    public boolean isDataLoaded() {
        return data != null;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    /**
     * The version as the devices show it, with the languages of its local versions in the user's
     * language, e.g. "9.01.05 (русский)".
     */
    public String getFullName(Context context) {
        String name = String.format("%d.%02d.%02d", versionGeneration, versionMajor, versionMinor);
        Locale userLocale = context.getResources().getConfiguration().locale;
        List<String> languages = new ArrayList<>();
        for (FirmwareVersionLocal local : new ArrayList<>(versionLocals))
            languages.add(new Locale(local.getLanguage().name()).getDisplayLanguage(userLocale));
        return languages.isEmpty() ? name : name + " (" + String.join(", ", languages) + ")";
    }

    /**
     * The description in the language of the device, else the first one; null without any. The
     * lazy collection is copied so that no cursor stays open.
     */
    public FirmwareDescription getFirmwareDescriptionLocalized(Context context) {
        String language = context.getResources().getConfiguration().locale.getLanguage();
        List<FirmwareDescription> all = new ArrayList<>(descriptions);
        for (FirmwareDescription d : all)
            if (d.getLanguage().name().equals(language))
                return d;
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Downloads the HEX file and stores it in the row. The listener hears of the start, the end
     * and any error; Volley reports the end on the main thread.
     */
    public void loadData(RequestQueue requestQueue) {
        downloading = true;
        if (downloadListener != null)
            downloadListener.onStart(this);

        StringRequest request = new StringRequest(Request.Method.GET, filePath, response -> {
            data = response.getBytes(StandardCharsets.ISO_8859_1);
            try {
                update();
            } catch (SQLException e) {
                Log.e(Firmware.class.getCanonicalName(), "Ошибка при сохранении прошивки", e);
            }
            downloading = false;
            if (downloadListener != null)
                downloadListener.onFinished(this);
        }, error -> {
            Log.e(Firmware.class.getCanonicalName(), "Ошибка при загрузке прошивки " + filePath, error);
            downloading = false;
            if (downloadListener != null)
                downloadListener.onError(this, error);
        });
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * Parses the downloaded Intel HEX lines. Invalid data is reported as an IOException.
     */
    public PicFirmware getPicFirmware() throws IOException {
        PicFirmware picFirmware = new PicFirmware();
        try {
            picFirmware.loadFromHex(new ArrayList<>(Arrays.asList(new String(data, StandardCharsets.ISO_8859_1).trim().split("\\s+"))));
        } catch (PicFirmware.InvalidDataException e) {
            throw new IOException("Ошибка в данных прошивки " + fileName, e);
        }
        return picFirmware;
    }

    /**
     * Generation 9 firmware also fits generation 8 devices.
     */
    private boolean fitsGeneration(int generation) {
        return versionGeneration == generation || (versionGeneration == 9 && generation == 8);
    }

    //PUBLIC STATIC

    public static List<Firmware> GetAll(DB db) {
        return db.getFirmwareDaoRe().queryForAll();
    }

    public static List<Firmware> GetFirmwaresForDevice(DB db, BTDevice device) {
        List<Firmware> result = new ArrayList<>();
        for (Firmware f : GetAll(db))
            if (f.fitsGeneration(device.getGeneration()))
                result.add(f);
        return result;
    }

    /**
     * The highest version that fits the device, or null when none does.
     */
    public static Firmware GetNewestFirmware(DB db, BTDevice device) {
        Firmware newest = null;
        for (Firmware f : GetFirmwaresForDevice(db, device))
            if (newest == null || f.getVersionAsDouble() > newest.getVersionAsDouble())
                newest = f;
        return newest;
    }

    /**
     * Fetches the catalog from the server the settings name and stores the firmwares not yet
     * known. The action gets true when one of them is newer than every known firmware of its
     * generation, false otherwise or on an error. Volley calls back on the main thread.
     */
    public static void UpdateFirmwaresInfo(Context context, final DB db, RequestQueue requestQueue, final Action<Boolean> action) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences(Firmware.class.getName(), Context.MODE_PRIVATE);
        final String serverUrl = context.getString(R.string.firmware_server_url);

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, serverUrl + CATALOG_FILE_NAME, null, response -> {
            boolean hasNews = false;
            try {
                hasNews = StoreCatalog(db, serverUrl, response);
                sharedPreferences.edit().putLong(PREFERENCES_LAST_UPDATE_DATE, new Date().getTime()).apply();
            } catch (Exception e) {
                Log.e(Firmware.class.getCanonicalName(), "Ошибка при разборе списка прошивок", e);
            }
            action.doAction(hasNews);
        }, error -> {
            Log.e(Firmware.class.getCanonicalName(), "Ошибка при загрузке списка прошивок", error);
            action.doAction(false);
        });
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    private static boolean StoreCatalog(DB db, String serverUrl, JSONArray catalog) throws Exception {
        RuntimeExceptionDao<Firmware, Long> dao = db.getFirmwareDaoRe();
        List<Firmware> known = dao.queryForAll();
        boolean hasNews = false;

        for (int i = 0; i < catalog.length(); i++) {
            JSONObject item = catalog.getJSONObject(i);
            if (!dao.queryForEq(FIELD_SERVER_ID, item.getString(FIELD_SERVER_ID)).isEmpty())
                continue;

            Firmware f = new Firmware();
            f.serverId = item.getString(FIELD_SERVER_ID);
            f.versionGeneration = item.getInt(FIELD_VERSION_GENERATION);
            f.versionMajor = item.getInt(FIELD_VERSION_MAJOR);
            f.versionMinor = item.getInt(FIELD_VERSION_MINOR);
            f.privateTypeId = item.optInt(FIELD_PRIVATE_TYPE_ID);
            f.publishDate = new Date(item.getLong(FIELD_PUBLISH_DATE));
            f.fileName = item.getString(FIELD_FILE_NAME);
            f.filePath = serverUrl + item.getString(FIELD_FILE_PATH);
            dao.create(f);
            // The collections' field names are the catalog's keys. Adding to a lazy collection
            // creates the row.
            dao.assignEmptyForeignCollection(f, CATALOG_DESCRIPTIONS);
            dao.assignEmptyForeignCollection(f, CATALOG_TYPES);
            dao.assignEmptyForeignCollection(f, CATALOG_VERSION_LOCALS);

            JSONArray list = item.getJSONArray(CATALOG_DESCRIPTIONS);
            for (int j = 0; j < list.length(); j++) {
                JSONObject d = list.getJSONObject(j);
                f.descriptions.add(new FirmwareDescription(f, d.optString(FirmwareDescription.FIELD_SERVER_ID),
                        FirmwareDescription.Language.valueOf(d.getString(FirmwareDescription.FIELD_LANGUAGE)), d.getString(FirmwareDescription.FIELD_DESCRIPTION)));
            }
            list = item.getJSONArray(CATALOG_TYPES);
            for (int j = 0; j < list.length(); j++)
                f.types.add(new FirmwareType(f, list.getString(j)));
            list = item.getJSONArray(CATALOG_VERSION_LOCALS);
            for (int j = 0; j < list.length(); j++)
                f.versionLocals.add(new FirmwareVersionLocal(f, FirmwareDescription.Language.valueOf(list.getString(j))));

            boolean newest = true;
            for (Firmware k : known)
                if (k.versionGeneration == f.versionGeneration && k.getVersionAsDouble() >= f.getVersionAsDouble())
                    newest = false;
            hasNews |= newest;
        }
        return hasNews;
    }
}
