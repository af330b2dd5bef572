package com.elsavia.tagent;

import android.content.Context;
import android.content.SharedPreferences;

final class Prefs {
    /**
     * The agent's own preferences file, "tagent", private to the app.
     */
    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("tagent", Context.MODE_PRIVATE);
    }
}
