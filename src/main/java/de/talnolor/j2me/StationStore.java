/*
 * Keeps named station records in a persistent key-value store, seeded once from a bundled property
 * text, with an alias store that points alternative names at records. saveStation resolves
 * aliases, keeps a ring of recently pinned locations that evicts old non-favorite entries, and
 * then writes the record. Deletions also clear timetable relations, favorites, layout-plan entries
 * and the aliases of the station. Every change sets a shared timestamp that callers can poll
 * through isModifiedSince, and the list methods filter records by type.
 */
package de.talnolor.j2me;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Station records live in the "bhflist" store keyed by name, with values parsed by
 * LocationItem.parse; "bhfalias" maps alias to name, and "temploc" holds the pinned-location ring.
 */
public class StationStore {
    /**
     * Only the constructor uses this handle; the static methods look the store up by name on each
     * call.
     */
    private KeyValueStore stationData;
    /**
     * Static, so changes made through any instance or static method share one timestamp.
     */
    private static long lastModified;

    public StationStore() {
        this.stationData = KeyValueStore.getInstance("bhflist");
        // The bundled list is loaded only into an empty store, so it never overwrites existing
        // records.
        if (this.stationData.isEmpty()) {
            this.loadStations();
        }

    }

    // Entries are "name\u00a7data" lines; further '\u00a7' in the data become line breaks,
    // and a '\u00b5' in the name introduces an alias for that name.
    private void loadStations() {
        String pStation = LocalizedTexts.loadPropertyText("station");
        if (pStation != null) {
            Hashtable data = new Hashtable();
            String key = "";
            StringBuffer value = new StringBuffer(50);

            for(int pos = 0; pos < pStation.length(); ++pos) {
                char chr = pStation.charAt(pos);
                if (chr == 167 && key.equals("")) {
                    key = value.toString().trim();
                    value.setLength(0);
                } else {
                    int uPos;
                    if (chr == '\n') {
                        String val = value.toString().trim().replace('§', '\n');
                        value.setLength(0);
                        // Lines without a key or a value are dropped, and the key resets either
                        // way; an entry is stored only once its newline is read.
                        if (key.length() > 0 && val.length() > 0) {
                            uPos = key.indexOf(181);
                            if (uPos != -1) {
                                String alias = key.substring(uPos + 1);
                                key = key.substring(0, uPos);
                                // Aliases are written at once, while records are collected and
                                // stored in one populate call.
                                KeyValueStore.getInstance("bhfalias").putString(alias, key);
                            }

                            data.put(key, val);
                        }

                        key = "";
                    } else {
                        value.append(chr);
                    }
                }
            }

            this.stationData.populate(data);
        }

        // Runs even when no property text exists, so the store still counts as changed.
        markModified();
    }

    public static LocationItem findStation(String key) {
        KeyValueStore bhfStore = KeyValueStore.getInstance("bhflist");
        // When the name itself is not found, the alias store is tried, then the record that the
        // alias names.
        String result = bhfStore.getString(key);
        if (result == null) {
            KeyValueStore aliasStore = KeyValueStore.getInstance("bhfalias");
            String station = aliasStore.getString(key);
            if (station != null) {
                result = bhfStore.getString(station);
            }
        }

        // LocationItem.parse receives the requested key, not the resolved station name, and a null
        // result when neither lookup matched.
        return LocationItem.parse(key, result);
    }

    public static void saveStation(LocationItem l) {
        KeyValueStore store = KeyValueStore.getInstance("bhflist");
        KeyValueStore aliasStore = KeyValueStore.getInstance("bhfalias");
        // The item's area name is recorded as an alias for its name.
        String alias = l.getAreaName();
        if (alias != null) {
            aliasStore.putString(alias, l.getName());
        }

        // If the name is itself an alias, the record is saved under the station it points to.
        String aliasName = aliasStore.getString(l.getName());
        if (aliasName != null) {
            l.setName(aliasName);
        }

        int maxCache = 0;

        int counter;
        // A missing, non-string or non-numeric MAX_TMPLOC is swallowed, leaving maxCache at 0 and
        // the ring turned off.
        try {
            maxCache = Integer.parseInt((String)Talnolor.config.get("MAX_TMPLOC"));
        } catch (Exception e) {
        }

        // Pinned locations go into a ring buffer of MAX_TMPLOC entries; the entry
        // pushed out is deleted unless it is a favorite.
        if (maxCache > 0 && l.isPinned()) {
            // Example with MAX_TMPLOC 3 and counter "2": the station in slot "2" is deleted unless
            // it is a favorite, the slot then gets this name, and the counter is stored as "0".
            KeyValueStore tempStore = KeyValueStore.getInstance("temploc");
            String name = tempStore.getString("counter");
            counter = name != null ? Integer.parseInt(name) : 0;
            // The modulo keeps the slot in range if the limit has shrunk since the counter was
            // saved.
            counter %= maxCache;
            String locname = tempStore.getString(counter + "");
            if (locname != null) {
                LocationItem locold = findStation(locname);
                if (locold != null && !FavoritesScreen.isStationFavorite(locold)) {
                    deleteStation(locold);
                }
            }

            tempStore.putString(counter + "", l.getName());
            ++counter;
            tempStore.putString("counter", counter % maxCache + "");
        }

        // The record goes under the name after alias resolution, replacing any record of that
        // name.
        store.putString(l.getName(), l.toParamString());
        markModified();
    }

    public static void deleteStation(LocationItem l) {
        KeyValueStore bhfStore = KeyValueStore.getInstance("bhflist");
        KeyValueStore aliasStore = KeyValueStore.getInstance("bhfalias");
        // Relations, favorites and layout-plan entries for the station are removed first, then
        // every alias pointing at its name, then the record.
        TimetableStore.removeRelationsFor(l);

        FavoritesScreen.removeStationFavorites(l);
        LayoutPlanScreen.clearLocation(l);
        Enumeration ae = aliasStore.keys();

        // All aliases are scanned, since one station may have several.
        while(ae.hasMoreElements()) {
            String akey = (String)ae.nextElement();
            if (aliasStore.getString(akey).equals(l.getName())) {
                aliasStore.remove(akey);
            }
        }

        bhfStore.remove(l.getName());
        markModified();
    }

    /**
     * Applies the same cleanup as deleteStation to every record, but removes relations only where
     * hasRelationsFor reports some, and marks the store modified once at the end.
     */
    public static void deleteAllStations() {
        KeyValueStore bhfStore = KeyValueStore.getInstance("bhflist");
        KeyValueStore aliasStore = KeyValueStore.getInstance("bhfalias");
        Enumeration e = bhfStore.keys();

        while(e.hasMoreElements()) {
            String key = (String)e.nextElement();
            LocationItem l = LocationItem.parse(key, bhfStore.getString(key));
            if (TimetableStore.hasRelationsFor(l)) {
                TimetableStore.removeRelationsFor(l);
            }

            FavoritesScreen.removeStationFavorites(l);
            LayoutPlanScreen.clearLocation(l);
            Enumeration ae = aliasStore.keys();

            while(ae.hasMoreElements()) {
                String akey = (String)ae.nextElement();
                if (aliasStore.getString(akey).equals(l.getName())) {
                    aliasStore.remove(akey);
                }
            }

            bhfStore.remove(l.getName());
        }

        markModified();
    }

    public static void renameStation(String oldKey, String newKey) {
        KeyValueStore store = KeyValueStore.getInstance("bhflist");
        store.putString(newKey, store.getString(oldKey));
        markModified();
    }

    public static boolean hasStation(String key) {
        KeyValueStore store = KeyValueStore.getInstance("bhflist");
        return store.getString(key) != null;
    }

    /**
     * The comparison is strict, so a change in the same millisecond as time reports false.
     */
    public static boolean isModifiedSince(long time) {
        return lastModified > time;
    }

    private static void markModified() {
        lastModified = System.currentTimeMillis();
    }

    /**
     * A null allowedTypes accepts every type; otherwise a record must match one of the listed type
     * numbers. Any failure returns null instead of a partial list.
     */
    public static String[] getStationNames(int[] allowedTypes) {
        try {
            Vector names = new Vector();
            KeyValueStore store = KeyValueStore.getInstance("bhflist");
            Enumeration e = store.keys();

            while(e.hasMoreElements()) {
                String key = (String)e.nextElement();
                LocationItem l = LocationItem.parse(key, store.getString(key));
                if (allowedTypes != null) {
                    boolean matched = false;

                    for(int i = 0; i < allowedTypes.length; ++i) {
                        if (l.getType() == allowedTypes[i]) {
                            matched = true;
                        }
                    }

                    if (!matched) {
                        continue;
                    }
                }

                names.add(l.getName());
            }

            String[] s = new String[names.size()];

            // If copying fails the array is still returned, with its unfilled slots left null.
            try {
                names.copyInto(s);
            } catch (Throwable ignored) {
            }
            return s;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Uses the same filter as getStationNames, but on a failure it returns the stations collected
     * so far, never null.
     */
    public static Vector getStations(int[] allowedTypes) {
        Vector retVal = new Vector();

        try {
            KeyValueStore store = KeyValueStore.getInstance("bhflist");
            Enumeration e = store.keys();

            while(e.hasMoreElements()) {
                String key = (String)e.nextElement();
                LocationItem l = LocationItem.parse(key, store.getString(key));
                if (allowedTypes != null) {
                    boolean matched = false;

                    for(int i = 0; i < allowedTypes.length; ++i) {
                        if (l.getType() == allowedTypes[i]) {
                            matched = true;
                        }
                    }

                    if (!matched) {
                        continue;
                    }
                }

                retVal.add(l);
            }
        } catch (Throwable t) {
        }

        return retVal;
    }
}
