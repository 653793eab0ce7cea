/*
 * Turns application names into numeric ids by hashing their lower-cased form, and remembers each
 * registration so that the same name, in any letter case, maps back to the same id.
 * Sosslib_register_appname validates the name and hashes it with hashAppName. Under a lock on the
 * id map it either returns the id already recorded or stores a new entry. getAppName looks an id
 * back up to the name as it was first registered.
 */
package com.gallenia.soss.client;

import com.gallenia.soss.client.util.BitConverter;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages mapping between name and id for applications
 */
final class AppNameManager {
    AppNameManager() {
    }

    private static class NameEntry {
        public final int appId;
        public final String appName;
        public boolean isHandlingEvents;

        public NameEntry(int appId, String appName, boolean isHandlingEvents) {
            this.appId = appId;
            this.appName = appName;
            this.isHandlingEvents = isHandlingEvents;
        }
    }

    private ConcurrentHashMap<Integer, NameEntry> _appIdToNameEntry = new ConcurrentHashMap<Integer, NameEntry>();
    private ConcurrentHashMap<String, NameEntry> _appNameToNameEntry = new ConcurrentHashMap<String, NameEntry>();

    int Sosslib_register_appname(String appName) throws StateServerException {
        if (appName == null)
            throw new NullPointerException("appName must not be null.");

        if (appName.length() > Constants.SOSSLIB_DEF_MAX_APPNM_LEN)
            throw new IllegalArgumentException("appName length must be less than or equal to " + Constants.SOSSLIB_DEF_MAX_APPNM_LEN);

        if (appName.length() == 0)
            throw new IllegalArgumentException("appName must not be the empty string");

        String lowerAppName = appName.toLowerCase();

        int appId = AppNameManager.hashAppName(lowerAppName);

        // Locking the id map makes the lookup and the two puts one step, so two threads
        // registering names with the same hash cannot both add an entry.
        synchronized (_appIdToNameEntry) {
            NameEntry entry = _appIdToNameEntry.get(appId);

            if (entry != null) {
                // A hit with a different name means two names hash to the same id, and the second
                // name is refused rather than sharing that id.
                if (appName.equalsIgnoreCase(entry.appName))
                    return appId;
                else
                    throw StatusCodes.APPNAME_INUSE.getStateServerException();
            } else {
                // The entry keeps the name as given; the name map is keyed by its lower-case form.
                entry = new NameEntry(appId, appName, false);
                _appIdToNameEntry.put(appId, entry);
                _appNameToNameEntry.put(lowerAppName, entry);

                return appId;
            }
        }
    }

    String getAppName(int appId) {
        NameEntry entry = _appIdToNameEntry.get(appId);
        if (entry == null)
            return null;

        return entry.appName;
    }

    private static int hashAppName(String appName) {
        int chunk = 0, i, j;
        long hashSum;

        // Pack up to four characters (low byte of each) into one int per hashing step.
        for (i = 0, j = 0; j < 4 && i < appName.length(); j++, i++) {
            // Only the low byte of each char is kept, and earlier chars shift left, so "ab" packs
            // to 0x6162; a fifth char starts the next chunk in the loop below.
            chunk = (chunk << 8) + (0xff & (int) appName.charAt(i));
        }

        hashSum = BitConverter.Hash_hash(chunk, chunk);


        while (i < appName.length()) {
            for (chunk = 0, j = 0; j < 4 && i < appName.length(); j++, i++) {
                chunk = (chunk << 8) + (0xff & (int) appName.charAt(i));
            }

            hashSum = BitConverter.Hash_hash((int) hashSum, chunk);
        }

        // Masking treats the hash as unsigned, so the modulo yields an id from 0 to
        // SOSSLIB_MAX_APP_ID minus one, below the reserved system, invoke and metadata ids.
        hashSum &= 0xffffffffL;
        hashSum %= (long) Constants.SOSSLIB_MAX_APP_ID;

        return (int) hashSum;
    }
}
