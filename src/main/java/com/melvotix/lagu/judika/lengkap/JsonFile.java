package com.melvotix.lagu.judika.lengkap;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One JSON file in the app's files directory, as the cache maps and the playlists are kept. A
 * missing file throws FileNotFoundException and a malformed one IOException.
 */
final class JsonFile {

    /**
     * Static helpers only; never instantiated.
     */
    private JsonFile() {
    }

    static JSONObject read(Context context, String filename) throws IOException {
        final InputStream in = context.openFileInput(filename);
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int count;
            // With a non-empty buffer, read returns -1 only at the end of the stream and never 0,
            // so the loop stops there.
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            // Decoded once the file is complete, so a UTF-8 character split across two reads stays
            // whole.
            return new JSONObject(bytes.toString("UTF-8"));
        } catch (JSONException e) {
            // Bad JSON is reported as an IOException with the JSONException as cause, so callers
            // catch one type.
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    static void write(Context context, String filename, JSONObject json) throws IOException {
        // MODE_PRIVATE replaces any earlier file of this name.
        final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
