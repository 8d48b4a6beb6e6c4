/*
 * Wraps one private SharedPreferences file. Reads go straight to the file, while setValue only
 * stages strings in an editor that saveConfig commits. getInstance builds a new object on every
 * call, so a caller must save on the same instance it set values on, or the staged values are
 * lost.
 */
package pl.pw.btool.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings kept in SharedPreferences. Values set are written by saveConfig().
 */
public class AppConfig {

    public enum ConfigKey {
        LICENCE_NO,
        LICENCE_EXPIRATION
    }

    private static final String PREFS_NAME = "btool_config";

    private final SharedPreferences prefs;
    /**
     * The editor is made once per instance, so every setValue on this instance builds up in it
     * until saveConfig.
     */
    private final SharedPreferences.Editor editor;

    private AppConfig(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static AppConfig getInstance(Context context) {
        return new AppConfig(context);
    }

    /**
     * @return the saved value, "" when none is saved
     */
    public String getString(ConfigKey key) {
        // Values are stored under the constant's name, so renaming a ConfigKey constant leaves
        // values saved under the old name unread.
        return prefs.getString(key.name(), "");
    }

    public void setValue(ConfigKey key, String value) {
        editor.putString(key.name(), value);
    }

    public void setValue(ConfigKey key, int value) {
        // Ints are kept as decimal text; for example, 30 is stored as "30" and is read back by
        // getString as "30".
        setValue(key, String.valueOf(value));
    }

    public void saveConfig() {
        // commit writes synchronously, so the next getInstance sees the saved values at once.
        editor.commit();
    }
}
