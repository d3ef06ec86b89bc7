/*
 * Thin wrapper over a private SharedPreferences file named "setting", with typed getters and
 * setters. The constructor registers the latest instance as the static singleton, but prefs stays
 * null until ensureOpen() runs, and that call needs AppMain.getInstance() to be set. Every get,
 * set and remove dereferences prefs, so calls before ensureOpen or after close throw
 * NullPointerException. Writes use apply(), so they reach memory at once and disk asynchronously.
 */
package com.lorsalix.mamamia;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.Set;

public class SettingsStore
{
    /**
     * The most recently constructed store; AppMain builds one in its constructor.
     */
    static private SettingsStore instance = null;

    private SharedPreferences prefs = null;

    public SettingsStore()
    {
        instance = this;
    }

    public static SettingsStore getInstance()
    {
        return instance;
    }

    //--------------所有方法--------------

    public String babyRoleKey(String id)
    {
        // Per-ID key: id "42" gives "BABY_ROLE_TYPE_STR42", and a null id yields the suffix
        // "null".
        return "BABY_ROLE_TYPE_STR" + id;
    }

    public void setFloat(String name, float value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(name, value);
        editor.apply();
    }

    public void setInt(String name, int value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(name, value);
        editor.apply();
    }

    public void setLong(String name, long value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(name, value);
        editor.apply();
    }

    public String tokenName(String applicationName)
    {
        // Upper-cases with the default locale, so "demo" becomes "DEMO_TOKEN"; a null name throws.
        return applicationName.toUpperCase() + "_TOKEN";
    }

    public void setString(String name, String value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, value);
        editor.apply();
    }

    public void setStringSet(String name, Set<String> value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(name, value);
        editor.apply();
    }

    public void setBoolean(String name, boolean value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(name, value);
        editor.apply();
    }

    public float getFloat(String name, float default_)
    {
        return prefs.getFloat(name, default_);
    }

    public int getInt(String name, int default_)
    {
        return prefs.getInt(name,default_);
    }

    public long getLong(String name, long default_)
    {
        return prefs.getLong(name,default_);
    }

    public String getString(String name, String default_)
    {
        return prefs.getString(name,default_);
    }

    public Set<String> getStringSet(String name, Set<String> default_)
    {
        // SharedPreferences requires the returned set to be left unmodified by callers.
        return prefs.getStringSet(name,default_);
    }

    public void ensureOpen()
    {
        if (prefs == null) {
            // Opens once; later calls reuse the same preferences.
            prefs = AppMain.getInstance().getSharedPreferences("setting", Activity.MODE_PRIVATE);
        }
    }

    public boolean getBoolean(String name, boolean default_)
    {
        return prefs.getBoolean(name,default_);
    }

    public void close()
    {
        // Only drops the reference; writes already passed to apply() still finish.
        if (prefs != null) {
            prefs = null;
        }
    }

    public void remove(String name)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(name);
        editor.apply();
    }
}
