/*
 * Keeps app data as serialized Java objects in files directly under the app's cache directory,
 * through one shared instance. getInstance must run first so the constructor can record the
 * context and cache directory. Every save call funnels into saveObject and most reads into
 * getObject, both keyed by a file name. The typed getters repeat the same read steps inline. Any
 * read failure gives null rather than an exception. A static helper also builds Volley cache
 * entries that expire after a fixed duration, whatever the response headers say.
 */
package com.lantavan.utils;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;
import com.lantavan.lantavan.model.Search;
import com.lantavan.lantavan.model.SearchResult;
import com.lantavan.lantavan.model.referentiel.Route;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Map;

public class CacheData {
    private static final String TAG = "CacheData";
    /**
     * Created once by getInstance; later calls reuse it and ignore any context they pass.
     */
    private static CacheData mInstance;
    private static Context mCtx;

    private File cacheDir;

    private static final String SEARCH_DATA_PATH = "kb_search_data";
    private static final String ROUTES_DATA_PATH = "kb_routes_data";
    private static final String PARTNERS_WHITELIST_DATA_PATH = "kb_partners_whitelist_data";
    public static final String SEARCH_RESULTS_DAY_BEFORE_DATA_PATH = "kb_search_results_day_before_data";
    public static final String SEARCH_RESULTS_DAY_CURRENT_DATA_PATH = "kb_search_results_day_current_data";
    public static final String SEARCH_RESULTS_DAY_AFTER_DATA_PATH = "kb_search_results_day_after_data";

    private CacheData(Context context) {
        mCtx = context;
        // The directory is resolved once here, so every later read and write shares this folder.
        cacheDir = mCtx.getCacheDir();
        if (!cacheDir.exists()) cacheDir.mkdirs();
    }

    /**
     * Synchronized so that two threads making the first call cannot each build an instance.
     */
    public static synchronized CacheData getInstance(Context ctx) {
        if (mInstance == null) mInstance = new CacheData(ctx);
        return mInstance;
    }

    /**
     * Writes raw bytes in the platform default charset to a subfolder named "app_directory", not
     * beside the serialized files. Any failure is only printed.
     */
    public void saveString(String filename, String content) {

        File directory = new File(mCtx.getCacheDir(),"app_directory");
        if (!directory.exists()) {
            directory.mkdir();
        }

        try {
            File file = new File(directory, filename);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(content.getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The key is the file name itself, for example one of the three SEARCH_RESULTS_DAY_* constants
     * used with saveSearchResults. A missing file, a bad stream or an object that is not an
     * ArrayList all end in the catch and give null.
     */
    public ArrayList<SearchResult> getSearchResults(String key) {
        File myFile = new File(cacheDir, key);
        FileInputStream fInputStream = null;
        ObjectInputStream objectIn = null;
        ArrayList<SearchResult> response = null;

        try {
            fInputStream = new FileInputStream(myFile);
            objectIn = new ObjectInputStream(fInputStream);
            // The cast checks only for ArrayList; element types are not checked here.
            response = (ArrayList<SearchResult>) objectIn.readObject();
        } catch (Exception e) {
            if(e != null) e.getMessage();
        } finally {
            try {
                if (fInputStream != null) fInputStream.close();
                if (objectIn != null) objectIn.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return response;
    }

    public ArrayList<Route> getRoutes() {
        File myFile = new File(cacheDir, ROUTES_DATA_PATH);
        FileInputStream fInputStream = null;
        ObjectInputStream objectIn = null;
        ArrayList<Route> response = null;

        try {
            fInputStream = new FileInputStream(myFile);
            objectIn = new ObjectInputStream(fInputStream);
            response = (ArrayList<Route>) objectIn.readObject();
        } catch (Exception e) {
            if(e != null) e.getMessage();
        } finally {
            try {
                if (fInputStream != null) fInputStream.close();
                if (objectIn != null) objectIn.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return response;
    }

    /**
     * The file name is the prefix with the key appended directly, so key "x" reads
     * "kb_partners_whitelist_datax", the same name savePartnersWhitelist writes.
     */
    public int[] getPartnersWhitelist(String key) {
        File myFile = new File(cacheDir, PARTNERS_WHITELIST_DATA_PATH + key);
        FileInputStream fInputStream = null;
        ObjectInputStream objectIn = null;
        int[] response = null;

        try {
            fInputStream = new FileInputStream(myFile);
            objectIn = new ObjectInputStream(fInputStream);
            response = (int[]) objectIn.readObject();
        } catch (Exception e) {
            if (e != null) e.getMessage();
        } finally {
            try {
                if (fInputStream != null) fInputStream.close();
                if (objectIn != null) objectIn.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return response;
    }

    public boolean saveCurrentSearch(Search search) {
        return saveObject(search, SEARCH_DATA_PATH);
    }

    public Search getCurrentSearch() {
        return getObject(SEARCH_DATA_PATH, Search.class);
    }

    public boolean saveRoutes(ArrayList<Route> routes) {
        return saveObject(routes, ROUTES_DATA_PATH);
    }

    public boolean saveSearchResults(String path, ArrayList<SearchResult> searchResults) {
        return saveObject(searchResults, path);
    }

    public boolean savePartnersWhitelist(int[] partnersWhitelist, String key) {
        return saveObject(partnersWhitelist, PARTNERS_WHITELIST_DATA_PATH + key);
    }

    /**
     * Returns true once writeObject has completed. An object that is not Serializable, or an I/O
     * error, gives false.
     */
    public boolean saveObject(Object object, String filePath) {
        File myFile = new File(cacheDir, filePath);
        FileOutputStream fOutputStream = null;
        ObjectOutputStream objectOut = null;
        boolean response = false;
        boolean failed = false;

        try {
            fOutputStream = new FileOutputStream(myFile);
            objectOut = new ObjectOutputStream(fOutputStream);
            objectOut.writeObject(object);

            response = true;
        } catch (Exception e) {
            failed = true;
        } finally {
            try {
                // The object stream is closed before the file stream it wraps, so its buffered
                // bytes are flushed first.
                if (objectOut != null) objectOut.close();
                if (fOutputStream != null) fOutputStream.close();
                // Drop a partially written file after a failed write
                if (failed) {
                    myFile.delete();
                }
            } catch (Exception ex) {
            }
        }

        return response;
    }

    /**
     * The type.cast call makes a stored object of another class throw ClassCastException, which is
     * caught, so the caller gets null just as for a missing file.
     */
    public <T> T getObject(String filePath, Class<T> type) {
        File myFile = new File(cacheDir, filePath);
        FileInputStream fInputStream = null;
        ObjectInputStream objectIn = null;
        T response = null;

        try {
            fInputStream = new FileInputStream(myFile);
            objectIn = new ObjectInputStream(fInputStream);
            response = type.cast(objectIn.readObject());
        } catch (Exception e) {

            if(e != null) e.getMessage();

        } finally {
            try {

                if (fInputStream != null) fInputStream.close();
                if (objectIn != null) objectIn.close();

            } catch (Exception ex) {

                ex.printStackTrace();

            }
        }

        return response;
    }


    /**
     * Builds a Volley cache entry that ignores any caching headers in the response. With a
     * duration of 60000 ms, the entry is fresh and valid for one minute from now.
     */
    public static Cache.Entry parseIgnoreCacheHeaders(NetworkResponse response, int cacheDurationMillis) {
        long now = System.currentTimeMillis();
        Map<String, String> headers = response.headers;
        // Stays 0 when the response has no Date header.
        long serverDate = 0;
        String serverEtag = null;
        String headerValue;

        headerValue = headers.get("Date");
        if (headerValue != null) {
            serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
        }

        // Kept so that Volley can send a conditional request when the entry goes stale.
        serverEtag = headers.get("ETag");

        // Soft and hard expiry are the same: the entry expires after the given duration
        final long ttl = now + cacheDurationMillis;

        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.etag = serverEtag;
        entry.softTtl = ttl;
        entry.ttl = ttl;
        entry.serverDate = serverDate;
        entry.responseHeaders = headers;

        return entry;
    }
}
