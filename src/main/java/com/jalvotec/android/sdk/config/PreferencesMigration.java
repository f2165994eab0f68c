/*
 * Upgrades stored device preferences from version 1 to version 2. In version 2, per-device values
 * sit under keys prefixed with "***." and the device's aptina id. migrate runs this step only when
 * the stored version is exactly 1; any other version is left unchanged.
 */
package com.jalvotec.android.sdk.config;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PreferencesMigration
{
    public static void migrate(ScioDevicePreferences preferences){
        handleV1(preferences);
    }

    private static void handleV1(ScioDevicePreferences preferences)
    {
        if (preferences.getVersion() == 1)
        {
            migrateFromSingleDeviceToMultiDevice(preferences);
        }
    }

    private static void migrateFromSingleDeviceToMultiDevice(ScioDevicePreferences preferences) {
        // The id is built into every new key, so without it nothing can be renamed.
        String aptinaId = preferences.getAptinaId();

        // Returning here leaves the version at 1, so the migration is tried again on the next
        // call.
        if (aptinaId == null) // no single-device preferences to migrate
            return ;

        // Keys in this list keep their names as they are.
        List<String> keysThatDontGetSpecificScioString = new ArrayList<String>();
        keysThatDontGetSpecificScioString.add("ScioAptinaId");
        keysThatDontGetSpecificScioString.add("ScioBleId");
        keysThatDontGetSpecificScioString.add("ScioDspId");
        keysThatDontGetSpecificScioString.add("ScioFirmwareVersion");
        keysThatDontGetSpecificScioString.add("ScioFirmwareFiles");
        keysThatDontGetSpecificScioString.add("ScioI2S");
        keysThatDontGetSpecificScioString.add("scio_address");
        keysThatDontGetSpecificScioString.add("prefs.version");

        SharedPreferences.Editor sharedPreferencesEditor = preferences.getSp().edit();

        @SuppressWarnings("unchecked")
        Map<String, Object> allPreferences = (Map<String, Object>) preferences.getSp().getAll();

        for (Map.Entry<String, Object> entry : allPreferences.entrySet()) {
            // We don't touch preferences that are not related to scio device
            if (keysThatDontGetSpecificScioString.contains(entry.getKey()))
            {
                continue;
            }
            // or preferences that already have prefix
            if (entry.getKey().startsWith("***."))
            {
                continue;
            }
            String oldKey = entry.getKey();
            // For example, key "foo" with aptina id "A1" becomes "***.A1.foo".
            String newKey = "***." + aptinaId + "." + oldKey;
            Object value = entry.getValue();
            // copy the value under the new key according to its type
            if (value instanceof  Boolean)
            {
                sharedPreferencesEditor.putBoolean(newKey, (Boolean) value);
            }
            else if (value instanceof Float)
            {
                sharedPreferencesEditor.putFloat(newKey, (Float)value);
            }
            else if (value instanceof Long)
            {
                sharedPreferencesEditor.putLong(newKey, (Long)value);
            }
            else if (value instanceof Integer)
            {
                sharedPreferencesEditor.putInt(newKey, (Integer)value);
            }
            else if (value instanceof String)
            {
                sharedPreferencesEditor.putString(newKey, (String)value);
            }
            // After commit only the prefixed copy remains.
            sharedPreferencesEditor.remove(oldKey);
        }

        // saving changes
        sharedPreferencesEditor.commit();

        // The version is raised only after the commit, so a later call skips this step.
        preferences.setVersion(2);
    }
}
