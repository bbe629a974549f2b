/*
 * Stores string settings in one private preferences file, Base64-encoding both name and value on
 * write and decoding the value on read; Clear empties the whole file.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;

public class BestlmsSharedPreferences extends AppCompatActivity {


    /**
     * Reads, writes and Clear all open the file by this name.
     */
    static final String FileName = "bestctasdata";

    public static void saveSharedSetting(Context ctx, String settingName, String settingValue) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(FileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // apply writes to disk asynchronously, but later reads through the same SharedPreferences
        // see the value at once.
        editor.putString(encrypt(settingName), encrypt(settingValue));
        editor.apply();
    }


    public static String readSharedSetting(Context ctx, String settingName, String defaultValue) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(FileName, Context.MODE_PRIVATE);
        // A stored value is Base64-decoded; the default is returned as given when the name is unset.
        String value = sharedPref.getString(encrypt(settingName), null);
        return value == null ? defaultValue : decrypt(value);
    }


    public static void Clear(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(FileName,
                Context.MODE_PRIVATE);
        preferences.edit().clear().apply();
    }

    private static String encrypt(String input) {
        // Encoding is deterministic, so a name maps to the same key on each call; Base64.DEFAULT
        // ends with a line break, e.g. "ab" becomes "YWI=\n".
        return Base64.encodeToString(input.getBytes(), Base64.DEFAULT);

    }

    private static String decrypt(String input) {
        return new String(Base64.decode(input, Base64.DEFAULT));
    }
}
