/*
 * Loads the country list once, from the mcc.csv asset on first use, and keeps it sorted by name
 * for every caller. getInstance creates the single instance, whose constructor parses and sorts
 * the file, and getMCCList hands out that same list.
 */
package com.galdalin.user.util;

import com.galdalin.user.galdalinApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The countries and their calling codes, read once from assets/mcc.csv (lines "name,ISO,code").
 */
public class MCCUtil {
    private static MCCUtil instance;
    private final List<MCC> mList = new ArrayList<MCC>();

    public static class MCC {
        public String name, iso, code;
    }

    public static MCCUtil getInstance() {
        if (instance == null) {
            instance = new MCCUtil();
        }
        return instance;
    }

    /**
     * This needs galdalinApplication.getInstance to be set, which happens in the application's
     * onCreate.
     */
    private MCCUtil() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    galdalinApplication.getInstance().getAssets().open("mcc.csv"), "UTF-8"));
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split(",");
                // Only lines with exactly three fields are kept. "Germany,DE,49" gives one entry,
                // but a name with a comma gives four fields and is skipped. split also drops
                // trailing empty fields, so a line ending in a comma is skipped too.
                if (f.length == 3) {
                    MCC m = new MCC();
                    m.name = f[0];
                    m.iso = f[1];
                    m.code = f[2];
                    mList.add(m);
                }
            }
            in.close();
        } catch (Exception e) {
            // A read error keeps the entries read so far, and they are still sorted below.
            e.printStackTrace();
        }
        Collections.sort(mList, new Comparator<MCC>() {
            @Override
            public int compare(MCC a, MCC b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
    }

    /**
     * Sorted by country name.
     */
    public List<MCC> getMCCList() {
        // The same list object is returned every time, so a change by one caller is seen by all
        // others.
        return mList;
    }
}
