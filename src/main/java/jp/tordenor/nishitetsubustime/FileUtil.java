package jp.tordenor.nishitetsubustime;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;

/**
 * Stores flat key/value maps as java.util.Properties files in the app's private files directory.
 */
public class FileUtil {

    /**
     * Returns an empty map when the file does not exist and null when reading fails. Keys follow
     * the key order of Properties, a Hashtable, not the order of lines in the file.
     */
    public static HashMap<String, String> readProperties(Context context, String path) throws Exception {
        final HashMap<String, String> map = new LinkedHashMap<>();
        File f = new File(context.getFilesDir().getPath() + "/" + path);
        if (!f.exists()) {
            return map;
        }
        Properties properties = new Properties();
        InputStream fis = null;
        try {
            // プロパティファイル(テキストファイル)
            fis = context.openFileInput(path);
            // テキストファイルの読み込み
            properties.load(fis);

            // keySet is a Set of Object. The cast works because load only stores String keys.
            for (final String key : (Set<String>) (Set) properties.keySet()) {
                String value = properties.getProperty(key);
                map.put(key, value);
            }
            fis.close();
            return map;
        } catch (Exception e) {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e2) {
                Log.v("err", "read-e2");
            }
        }
        return null;
    }

    /**
     * Replaces the whole file with the map contents. Errors are only logged, so the caller cannot
     * tell that a write failed. The file is opened only once the map has been copied, so a null
     * map, as a failed read gives, leaves the file as it was.
     */
    public static void writeProperties(Context context, HashMap<String, String> map, String path) {
        Properties properties = new Properties();
        OutputStream fos = null;
        try {
            for (final String key : map.keySet()) {
                String value = map.get(key);
                properties.setProperty(key, value);
            }
            // プロパティファイル(テキストファイル)
            fos = context.openFileOutput(path, Context.MODE_PRIVATE);

            properties.store(fos, null);

            fos.close();
        } catch (Exception e) {
            Log.e("Error", "write");
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e2) {
                Log.v("error", "write-e2");
            }
        }
    }
}
