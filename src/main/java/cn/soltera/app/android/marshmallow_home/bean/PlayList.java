/*
 * Holds a list of names read by index, plus a count and a stored long value. getName returns null
 * for a null or empty list or an out-of-range index instead of throwing, and getNameOrDefault
 * replaces that null with a default.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import java.util.List;

public class PlayList {

    private List<String> names;

    private int avNum;
    private long avAllNamesCrc;

    public String getName(int id) {

        if (names == null || names.isEmpty()) {
            return null;
        }

        // For a list of 3 names, id -1 or 3 gives null. A null element also gives null, so
        // getNameOrDefault falls back to the default.
        if (id < 0 || id >= names.size()) {
            return null;
        }

        return names.get(id);
    }

    public String getNameOrDefault(int id, String def) {

        String n = getName(id);

        if (n != null) {
            return n;
        }

        return def;
    }


    public List<String> getNames() {
        return names;
    }

    public long getAvAllNamesCrc() {
        return avAllNamesCrc;
    }
}
