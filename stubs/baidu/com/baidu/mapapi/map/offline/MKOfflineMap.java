// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.offline.MKOfflineMap. Not the SDK: nothing
// is fetched or stored. The city list comes from offline_cities.json beside this class. A started
// city waits in a queue; one city at a time downloads, 10 percent every 100 ms on the main looper,
// reporting type 0 (state = city id) after each step, and is FINISHED at 100. The download states
// live in this object only and end with destroy().
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MKOfflineMap {
    private static final int TYPE_DOWNLOAD_UPDATE = 0;
    private static final int TYPE_NEW_OFFLINE = 6;
    private static final long STEP_MILLIS = 100;
    private static final int STEP_RATIO = 10;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<MKOLSearchRecord> cities = new ArrayList<MKOLSearchRecord>();
    /** Every city (not province) by id. */
    private final Map<Integer, MKOLSearchRecord> cityById = new HashMap<Integer, MKOLSearchRecord>();
    /** Download states by city id, in the order the cities were first started (the queue). */
    private final Map<Integer, MKOLUpdateElement> downloads = new LinkedHashMap<Integer, MKOLUpdateElement>();
    private MKOfflineMapListener listener;
    private boolean stepPending;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            stepPending = false;
            Integer cityId = downloadingCity();
            if (cityId == null) {
                return;
            }
            MKOLUpdateElement element = downloads.get(cityId);
            element.ratio = Math.min(100, element.ratio + STEP_RATIO);
            if (element.ratio == 100) {
                element.status = MKOLUpdateElement.FINISHED;
            }
            report(TYPE_DOWNLOAD_UPDATE, cityId);
            schedule();
        }
    };

    public boolean init(MKOfflineMapListener listener) {
        this.listener = listener;
        cities.clear();
        cityById.clear();
        try {
            JSONArray list = new JSONObject(readList()).getJSONArray("cities");
            for (int i = 0; i < list.length(); i++) {
                cities.add(toRecord(list.getJSONObject(i)));
            }
        } catch (IOException e) {
            throw new IllegalStateException("offline_cities.json cannot be read", e);
        } catch (JSONException e) {
            throw new IllegalStateException("offline_cities.json is not valid", e);
        }
        return true;
    }

    private String readList() throws IOException {
        InputStream in = getClass().getResourceAsStream("offline_cities.json");
        if (in == null) {
            throw new IOException("offline_cities.json not found beside " + getClass().getName());
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private MKOLSearchRecord toRecord(JSONObject json) throws JSONException {
        MKOLSearchRecord record = new MKOLSearchRecord();
        record.cityID = json.getInt("id");
        record.cityName = json.getString("name");
        record.cityType = json.getInt("type");
        JSONArray children = json.optJSONArray("children");
        if (children != null) {
            record.childCities = new ArrayList<MKOLSearchRecord>();
            for (int i = 0; i < children.length(); i++) {
                MKOLSearchRecord child = toRecord(children.getJSONObject(i));
                record.childCities.add(child);
                record.size += child.size;
            }
        } else {
            record.size = json.getInt("size");
            cityById.put(record.cityID, record);
        }
        return record;
    }

    /**
     * There is nothing to import here: it reports type 6 with 0 new packages, posted on the main
     * looper, and returns 0.
     */
    public int importOfflineData() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                report(TYPE_NEW_OFFLINE, 0);
            }
        });
        return 0;
    }

    /** The top-level list (cities and provinces) in a new list; the records are shared. */
    public ArrayList<MKOLSearchRecord> getOfflineCityList() {
        return new ArrayList<MKOLSearchRecord>(cities);
    }

    /** Provinces and cities whose name contains key (case ignored), in list order. */
    public ArrayList<MKOLSearchRecord> searchCity(String key) {
        ArrayList<MKOLSearchRecord> found = new ArrayList<MKOLSearchRecord>();
        String lowerKey = key.toLowerCase();
        for (MKOLSearchRecord record : cities) {
            if (record.cityName.toLowerCase().contains(lowerKey)) {
                found.add(record);
            }
            if (record.childCities != null) {
                for (MKOLSearchRecord child : record.childCities) {
                    if (child.cityName.toLowerCase().contains(lowerKey)) {
                        found.add(child);
                    }
                }
            }
        }
        return found;
    }

    /** A copy of the city's download state, or null when it was never started (or was removed). */
    public MKOLUpdateElement getUpdateInfo(int cityId) {
        MKOLUpdateElement element = downloads.get(cityId);
        if (element == null) {
            return null;
        }
        MKOLUpdateElement copy = new MKOLUpdateElement();
        copy.status = element.status;
        copy.ratio = element.ratio;
        return copy;
    }

    /**
     * Queues a city that is new or SUSPENDED (a suspended one keeps its ratio). It becomes
     * DOWNLOADING when no other city is, else WAITING. False for an unknown id or a province, and
     * for a city already waiting, downloading or finished.
     */
    public boolean start(int cityId) {
        if (!cityById.containsKey(cityId)) {
            return false;
        }
        MKOLUpdateElement element = downloads.get(cityId);
        if (element == null) {
            element = new MKOLUpdateElement();
            downloads.put(cityId, element);
        } else if (element.status != MKOLUpdateElement.SUSPENDED) {
            return false;
        }
        element.status = MKOLUpdateElement.WAITING;
        schedule();
        return true;
    }

    /** A WAITING or DOWNLOADING city becomes SUSPENDED; false otherwise. */
    public boolean pause(int cityId) {
        MKOLUpdateElement element = downloads.get(cityId);
        if (element == null || (element.status != MKOLUpdateElement.DOWNLOADING
                && element.status != MKOLUpdateElement.WAITING)) {
            return false;
        }
        element.status = MKOLUpdateElement.SUSPENDED;
        schedule();
        return true;
    }

    /** Deletes the city's download (any state); false when it has none. */
    public boolean remove(int cityId) {
        if (downloads.remove(cityId) == null) {
            return false;
        }
        schedule();
        return true;
    }

    /** Stops all progress and reports nothing more. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        stepPending = false;
        listener = null;
    }

    private Integer downloadingCity() {
        for (Map.Entry<Integer, MKOLUpdateElement> entry : downloads.entrySet()) {
            if (entry.getValue().status == MKOLUpdateElement.DOWNLOADING) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Starts the first waiting city when none downloads, and keeps the step running while one does. */
    private void schedule() {
        Integer cityId = downloadingCity();
        if (cityId == null) {
            for (Map.Entry<Integer, MKOLUpdateElement> entry : downloads.entrySet()) {
                if (entry.getValue().status == MKOLUpdateElement.WAITING) {
                    entry.getValue().status = MKOLUpdateElement.DOWNLOADING;
                    cityId = entry.getKey();
                    break;
                }
            }
        }
        if (cityId != null && !stepPending) {
            handler.postDelayed(step, STEP_MILLIS);
            stepPending = true;
        } else if (cityId == null && stepPending) {
            handler.removeCallbacks(step);
            stepPending = false;
        }
    }

    private void report(int type, int state) {
        if (listener != null) {
            listener.onGetOfflineMapState(type, state);
        }
    }
}
