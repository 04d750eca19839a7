/*
 * Reads on/off settings and turns them off, kept in the private "setting" SharedPreferences file
 * under each SettingType's name. The single instance is built when the class is first used, so
 * CustomApplication.globalContext must already be set by then.
 */
package com.melnetor.music.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.melnetor.music.activity.CustomApplication;

import java.util.HashSet;

public class SettingModel {
    static SettingModel instance = new SettingModel();

    private SettingModel() {
        mPref = CustomApplication.globalContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        trueSet.add(SettingType.listen_and_save);
    }

    public SettingModel getInstance() {
        return instance;
    }

    public static enum SettingType {
        listen_and_save,
        desktop_lyric,
        desktop_lyric_lock,
        show_file_name,
        text_size,
        long_music
    }

    /**
     * Types whose default is on; only listen_and_save is added, in the constructor.
     */
    HashSet<SettingType> trueSet = new HashSet<SettingType>();


    SharedPreferences mPref;


    /**
     * A setting never written returns its default, e.g. listen_and_save gives true and
     * desktop_lyric gives false.
     */
    private boolean checked(SettingType type) {
        boolean def = trueSet.contains(type);
        return mPref.getBoolean(type.name(), def);
    }

    private boolean readDefault(SettingType type) {
        return trueSet.contains(type);
    }

    public static boolean isChecked(SettingType type) {
        return instance.checked(type);
    }

    public static void unCheck(SettingType type) {
        instance.change(type, false);
    }

    private void change(SettingType type, boolean isChecked) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean(type.name(), isChecked);
        // apply updates the in-memory values at once and writes to disk in the background, so
        // isChecked sees the change immediately.
        editor.apply();
    }

    public static boolean getDefault(SettingType type) {
        return instance.readDefault(type);
    }


}
