/*
 * Keeps the rollout configuration in a process-wide singleton, caching it in memory and persisting
 * it with Java serialization to the private app file named by ROLLOUT_FLAGS_OBJECT_KEY. Reads
 * touch the file only while the cache is empty; writes update the cache first and then the file.
 */
package com.jalvotec.researcher.db;

import android.content.Context;

import com.jalvotec.common.model.RolloutConfigModel;
import com.crashlytics.android.Crashlytics;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Repository {

    private static final String ROLLOUT_FLAGS_OBJECT_KEY = "rollout";

    private static Repository instance;

    public static synchronized Repository getInstance() {
        if (instance == null) {
            instance = new Repository();
        }

        return instance;
    }

    private Repository() {

    }

    private RolloutConfigModel rolloutConfigModel;

    /**
     * A read failure, such as a missing file or an incompatible class, is reported and yields
     * null. The cache stays null, so the file is tried again on the next call.
     */
    public RolloutConfigModel getRolloutConfigModel(Context context) {
        if (rolloutConfigModel != null) {
            return rolloutConfigModel;
        }

        try {
            rolloutConfigModel = (RolloutConfigModel) readObject(context, ROLLOUT_FLAGS_OBJECT_KEY);
        } catch (Exception e) {
            Crashlytics.logException(e);

            return null;
        }

        return rolloutConfigModel;
    }

    /**
     * The in-memory value changes even when writing the file fails, so later reads in this process
     * see it, while a restart would load whatever file is on disk.
     */
    public void setRolloutConfigModel(Context context, RolloutConfigModel rolloutConfigModel) {
        this.rolloutConfigModel = rolloutConfigModel;

        try {
            writeObject(context, ROLLOUT_FLAGS_OBJECT_KEY, rolloutConfigModel);
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
    }

    private void writeObject(Context context, String key, Object object) throws IOException {
        // MODE_PRIVATE overwrites any existing file, so only the latest object is kept.
        FileOutputStream fos = context.openFileOutput(key, Context.MODE_PRIVATE);
        ObjectOutputStream of = new ObjectOutputStream(fos);

        of.writeObject(object);
        of.close();
        fos.close();
    }

    private Object readObject(Context context, String key) throws IOException, ClassNotFoundException {
        FileInputStream fis = context.openFileInput(key);
        ObjectInputStream is = new ObjectInputStream(fis);
        Object simpleClass = is.readObject();

        is.close();
        fis.close();

        return simpleClass;
    }

}
