/*
 * Holds a place's rooms, light subgroups and curtain subgroups, parsed from JSON with Gson, and
 * resolves their ids to names. In each lookup, id 0 maps to a shared static "all" entry named from
 * app string resources rather than to the lists, and an unknown id falls back to the id as text.
 * The getXxxAll(boolean) methods rebuild a per-instance buffer list, optionally starting with the
 * "all" entry. The static entries are built when the class loads, through
 * MyApplication.getInstance().
 */
package cn.soltera.app.android.marshmallow_home.bean;

import cn.soltera.app.android.marshmallow_home.MyApplication;
import cn.soltera.app.android.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

public class PlaceSettingsBean {
    private static final String TAG = PlaceSettingsBean.class.getSimpleName();

    public static final int ROOM_ID_ALL = 0;
    public static final int LIGHTS_SUBGROUP_ID_ALL = 0;
    public static final int CURTAINS_SUBGROUP_ID_ALL = 0;

    /**
     * Static initializers run once at class load, so MyApplication.getInstance() must already
     * return an instance then, and the resource names are fixed from that moment.
     */
    private static final SubgroupBean curtainsSubgroupAll = new SubgroupBean(CURTAINS_SUBGROUP_ID_ALL, 0, //
            MyApplication.getInstance().getApplicationContext().getString(R.string.curtain_subgroup_all));

    private static final SubgroupBean lightsSubgroupAll = new SubgroupBean(LIGHTS_SUBGROUP_ID_ALL, 0, //
            MyApplication.getInstance().getApplicationContext().getString(R.string.light_subgroup_all));

    private static final RoomBean roomAll = new RoomBean(ROOM_ID_ALL, 0, //
            MyApplication.getInstance().getApplicationContext().getString(R.string.room0));


    public static PlaceSettingsBean fromJson(String placeSettingsJson) {

        Gson jp = new Gson();
        // Gson uses the no-argument construction, so keys missing from the JSON leave the empty
        // lists created by the field initializers.
        return jp.fromJson(placeSettingsJson, PlaceSettingsBean.class);
    }

    public List<RoomBean> rooms = new ArrayList<>();
    public List<SubgroupBean> curtainsSubgroups = new ArrayList<>();
    public List<SubgroupBean> lightsSubgroups = new ArrayList<>();

    /**
     * Scratch lists reused by the getXxxAll methods. Each call clears and refills the same object,
     * so a list returned earlier changes on the next call.
     */
    public List<RoomBean> roomsAll = new ArrayList<>();
    public List<SubgroupBean> curtainsSubgroupsAll = new ArrayList<>();
    public List<SubgroupBean> lightsSubgroupsAll = new ArrayList<>();

    public SubgroupBean findCurtainsSubgroup(int subgroup) {

        // The "all" entry is checked before the list, so a listed subgroup with id 0 is never
        // returned.
        if (subgroup == curtainsSubgroupAll.getId()) {
            return curtainsSubgroupAll;
        }

        for (SubgroupBean sb : curtainsSubgroups) {
            if (sb.hasId(subgroup)) {
                return sb;
            }
        }
        return null;
    }

    public String getCurtainsSubgroupName(int subgroup) {

        SubgroupBean sb = findCurtainsSubgroup(subgroup);

        // For example, unknown subgroup 7 gives the name "7".
        if (sb == null) {
            return "" + subgroup;
        }

        return sb.getName();
    }


    public List<SubgroupBean> getCurtainsSubgroups() {
        return curtainsSubgroups;
    }

    public List<SubgroupBean> getCurtainsSubgroupsAll(boolean all) {

        // For example, with all true and subgroups [A, B] the result is [all, A, B]; with all
        // false it is [A, B].
        curtainsSubgroupsAll.clear();

        if (all) {
            curtainsSubgroupsAll.add(curtainsSubgroupAll);
        }

        curtainsSubgroupsAll.addAll(curtainsSubgroups);

        return curtainsSubgroupsAll;
    }

    public SubgroupBean findLightsSubgroup(int subgroup) {

        // Id 0 short-circuits to the shared "all" entry, ahead of any listed subgroup.
        if (subgroup == LIGHTS_SUBGROUP_ID_ALL) {

            return lightsSubgroupAll;
        }

        for (SubgroupBean sb : lightsSubgroups) {

            if (sb.hasId(subgroup)) {
                return sb;
            }
        }

        return null;
    }

    public String getLightsSubgroupName(int subgroup) {

        SubgroupBean sb = findLightsSubgroup(subgroup);

        if (sb == null) {
            return "" + subgroup;
        }

        return sb.getName();
    }


    public List<SubgroupBean> getLightsSubgroups() {
        return lightsSubgroups;
    }

    public List<SubgroupBean> getLightsSubgroupsAll(boolean all) {

        lightsSubgroupsAll.clear();

        if (all) {
            lightsSubgroupsAll.add(lightsSubgroupAll);
        }

        lightsSubgroupsAll.addAll(lightsSubgroups);

        return lightsSubgroupsAll;
    }

    public RoomBean findRoom(int room) {

        // Room 0 resolves to the shared "all rooms" entry before the list is searched.
        if (room == roomAll.getId()) {
            return roomAll;
        }

        for (RoomBean r : rooms) {
            if (r.hasId(room)) {
                return r;
            }
        }

        return null;
    }

    public String getRoomName(int room) {

        // The default is the room number as text, so unknown room 4 gives "4".
        return getRoomNameOrDefault(room, "" + room);
    }

    public String getRoomNameOrDefault(int room, String def) {

        RoomBean r = findRoom(room);

        if (r == null) {
            return def;
        }

        return r.getName();
    }


    public List<RoomBean> getRooms() {
        return rooms;
    }

    public List<RoomBean> getRoomsAll(boolean all) {

        roomsAll.clear();

        if (all) {
            roomsAll.add(roomAll);
        }

        roomsAll.addAll(rooms);
        return roomsAll;
    }

    /**
     * devType 1 resolves the item as a light subgroup and devType 3 as a curtain subgroup. Any
     * other type gives "type-item", for example devType 5 with item 2 gives "5-2".
     */
    public String getItemName(int devType, int item) {
        if (devType == 1) {
            return getLightsSubgroupName(item);
        }

        if (devType == 3) {
            return getCurtainsSubgroupName(item);
        }

        return devType + "-" + item;
    }
}
