/*
 * Maps a pinyin string to one Chinese character using the asset pinyin_hanyu.txt. The asset is
 * read once as Java properties whose values are hexadecimal character codes. A single instance is
 * created lazily, and it keeps the Context passed first.
 */
package com.velderex.machine.utils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class PinyinToChineseResource {
    private Context context;
    private Properties prop = null;
    private static PinyinToChineseResource theInstance;

    //Constructor
    private PinyinToChineseResource(Context c) {
        this.context = c;
        initializeResource();
    }

    //initialize the Resource
    private void initializeResource() {

        // prop is created before the asset is opened, so if loading fails it stays empty and every
        // lookup returns char 0.
        try {
            //load the pinyin_hanyu.txt asset
            prop = new Properties();
            BufferedInputStream is = new BufferedInputStream(context.getResources().getAssets().open("pinyin_hanyu.txt"));
            prop.load(is);
            is.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    //get the only instance
    public static PinyinToChineseResource getInstance(Context c) {
        // The lazy creation is not synchronized, and a Context passed on a later call is ignored.
        if (theInstance == null) {
            theInstance = new PinyinToChineseResource(c);
        }
        return theInstance;
    }

    public char getHanyu(String py) {
        String rs = prop.getProperty(py);
        if (rs != null) {
            // The value is read as hex, so text such as "4e00" becomes char 0x4E00. Text that is
            // not hex throws NumberFormatException, and a missing key gives char 0.
            return (char) Integer.parseInt(rs, 16);
        } else {
            return (char) 0;
        }

    }

}
