/*
 * Writes and reads one Java-serialized object per named file in the app's private storage; unlike
 * LocalStorageUtils, failures are thrown to the caller, not logged.
 */
package com.caltanix.sdk.utils;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one serializable object per file in the app's private files folder.
 */
public class ObjectStorageUtils {

    public static void writeState(Object state, Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name, so each write keeps only the
        // latest object.
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
        try {
            out.writeObject(state);
        } finally {
            out.close();
        }
    }

    public static Object readState(Context context, String fileName) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
        try {
            // A missing file throws FileNotFoundException from openFileInput, before any read; a
            // class that changed since writing throws from readObject.
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
