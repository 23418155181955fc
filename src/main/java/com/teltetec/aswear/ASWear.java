/*
 * Keeps global app state: init stores the application context and creates a storage folder on
 * external storage. The other methods derive directories from that state and read or write one
 * SharedPreferences file. init must run first, because the directory and preference methods
 * dereference AppContext or AppSoreDir. Getters catch any exception and return the default;
 * setters commit synchronously and report whether the write succeeded.
 */
package com.teltetec.aswear;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class ASWear {
    static public Context AppContext=null;

    static public String AppSoreDir=null;
    static public void init(Application context) {
        // mkdir creates only the last level and its result is ignored, so the path is recorded
        // even if creation failed.
        File dir = Environment.getExternalStorageDirectory();
        File folder=new File(dir+"/Northwind/");
        if(!folder.exists()) folder.mkdir();
        AppSoreDir=folder.getAbsolutePath();
        AppContext = context;
    }

    /**
     * Needs init to have set AppContext.
     */
    static public String getCacheDir(){
        return AppContext.getCacheDir().getAbsolutePath();
    }

    /**
     * Creates the Face subfolder on demand, at every call if it is still missing.
     */
    static public String getFaceImageDir(){
        File folder=new File(AppSoreDir+"/Face/");
        if(!folder.exists()) folder.mkdir();
        return folder.getAbsolutePath();
    }

    static public boolean  isValideDeviceID(String deviceID){
        // The length of 18 forces six letters or digits, one uppercase letter, then exactly 11
        // digits, e.g. "AB12CDX12345678901".
        return deviceID!=null&&deviceID.length()==18&&deviceID.matches("^[A-Za-z0-9]{6}[A-Z][0-9]+$");
    }

    /**
     * The single preferences file name; every method reads it at call time, so changing it
     * redirects all later reads and writes.
     */
    static public String PREFERENCE_NAME="ASWear";
    static public boolean putPreferencesString(String key, String value) {
        SharedPreferences settings = AppContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key,value);
        return editor.commit();
    }

    /**
     * Defaults to null.
     */
    static public String getPreferencesString(String key) {
        return getPreferencesString(key,null);
    }

    /**
     * A missing context or a stored value of another type throws inside the try, and the default
     * is returned instead.
     */
    static public String getPreferencesString(String key,String defaultValue) {
         try {
            SharedPreferences settings = AppContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            return settings.getString(key, defaultValue);
        }catch (Exception e){
            return defaultValue;
        }
    }

    static public boolean putPreferencesInt(String key, int value) {
        SharedPreferences settings = AppContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key,value);
        return editor.commit();
    }

    static public int getPreferencesInt(String key) {
        // Defaults to -1.
        return getPreferencesInt(key,-1);
    }

    static public int getPreferencesInt(String key,int defaultValue) {
        try {
            SharedPreferences settings = AppContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            return settings.getInt(key, defaultValue);
        }catch (Exception e){
            return defaultValue;
        }
    }

    static public boolean putPreferencesLong(String key, long value) {
        SharedPreferences settings = AppContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key,value);
        return editor.commit();
    }

    static public long getPreferencesLong(String key) {
        // Defaults to -1.
        return getPreferencesLong(key,-1);
    }

    static public long getPreferencesLong(String key,long defaultValue) {
        try {
            SharedPreferences settings = AppContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            return settings.getLong(key, defaultValue);
        }catch (Exception e){
            return defaultValue;
        }
    }

    /**
     * Unlike the other setters, this uses the given context rather than AppContext, so it can work
     * before init.
     */
    static public boolean putPreferencesFloat(Context context, String key, float value) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(key,value);
        return editor.commit();
    }

    static public float getPreferencesFloat(String key) {
        // Defaults to -1.
        return getPreferencesFloat(key,-1);
    }

    static public float getPreferencesFloat(String key,float defaultValue) {
        try {
            SharedPreferences settings = AppContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            return settings.getFloat(key, defaultValue);
        }catch (Exception e){
            return defaultValue;
        }
    }

    static public boolean putPreferencesBoolean(String key, boolean value) {
        SharedPreferences settings = AppContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key,value);
        return editor.commit();
    }

    static public boolean getPreferencesBoolean(String key) {
        // Defaults to false.
        return getPreferencesBoolean(key,false);
    }

    static public boolean getPreferencesBoolean(String key,boolean defaultValue) {
        try {
            SharedPreferences settings = AppContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            return settings.getBoolean(key, defaultValue);
        }catch (Exception e){
            return defaultValue;
        }
    }

    /**
     * The commit result is discarded, so a failed removal goes unreported.
     */
    static public void removePreferencesKey(String key) {
        SharedPreferences settings = AppContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }
}
