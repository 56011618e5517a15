package com.priterel.iotgps.bt;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines to <external storage>/<folder>/<name>.log. A file that can't be opened or
 * written only loses its lines.
 */
public class Util_Log {
    private static final String TAG = "Util_Log";
    private Writer writer;

    public synchronized void init(String name, String folder) {
        close();
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no folder " + dir);
            writer = new FileWriter(new File(dir, name + ".log"), true);
        } catch (IOException e) {
            Log.w(TAG, "log file not opened", e);
        }
    }

    /**
     * @param isTime starts the line with the time
     * @param isNewLine ends the line
     */
    public synchronized void addLog(String msg, boolean isTime, boolean isNewLine) {
        if (writer == null) return;
        try {
            if (isTime) writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ", Locale.US).format(new Date()));
            writer.write(msg);
            if (isNewLine) writer.write("\n");
            writer.flush();
        } catch (IOException e) {
            Log.w(TAG, "log line lost", e);
        }
    }

    public synchronized void close() {
        if (writer == null) return;
        try {
            writer.close();
        } catch (IOException e) {
            Log.w(TAG, "log file not closed", e);
        }
        writer = null;
    }
}
