// Stand-in for DPreference (me.dozen.dpreference), a preference store that no registry serves:
// the members this app calls, kept on SharedPreferences.
package me.dozen.dpreference;

import android.content.Context;
import android.content.SharedPreferences;

public class DPreference {
    private final SharedPreferences preferences;

    public DPreference(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getPrefString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void setPrefString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
