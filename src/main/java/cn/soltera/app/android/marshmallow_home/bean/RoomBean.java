/*
 * Holds a room's id, icon number and name and defines their valid ranges: 1 to 65535 for both
 * numbers and a non-empty name. It also finds the lowest id not used in a list of rooms. The
 * no-argument constructor leaves id and icon at 0, so isValid is false until both are set.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import android.text.TextUtils;

import java.util.List;

public class RoomBean {
    public static final int ID_MIN = 1;
    public static final int ID_MAX = 65535;
    public static final int ID_DEFAULT = 1;
    public static final int ID_INVALID = 0;

    public static final int ICON_MIN=1;
    public static final int ICON_MAX=65535;
    public static final int ICON_DEFAULT=1;
    public static final int ICON_RES_INVALID=0;

    public int id=ID_INVALID;
    public int icon=ICON_RES_INVALID;
    public String name="";

    public RoomBean(){

    }

    public RoomBean(int id, int icon, String name) {
        this.id = id;
        this.icon = icon;
        this.name = name;

    }

    @Override
    public String toString() {

        return name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public static boolean isValidId(int id){
        return id >= ID_MIN && id <= ID_MAX;
    }

    /**
     * Beyond the id check of isValidId, this also requires an icon in range and a name that is
     * neither null nor empty.
     */
    public boolean isValid() {

        return (id >= ID_MIN && id <= ID_MAX) &&
                (icon>=ICON_MIN&&icon<=ICON_MAX) &&
                (!TextUtils.isEmpty(name));
    }

    //根据给定的ids列表，生成一个新的可用的 roomId

    public static int nextAvailableId(List<RoomBean> roomBeans){
        if(roomBeans==null)return ID_DEFAULT;
        int newRoomId=ID_DEFAULT;
        // Scans upward from 1 to the first id no room uses; ids 1, 2 and 4 in use give 3. If ids 1
        // to 65534 are all taken, the loop ends at 65535 and returns it without checking.
        for(newRoomId=ID_DEFAULT;newRoomId<ID_MAX;newRoomId++){
            boolean hasId=false;
            for(int i=0;i<roomBeans.size();i++) {
                if (roomBeans.get(i).getId() == newRoomId) {
                    hasId = true;
                    break;
                }
            }
            if (!hasId) break;
        }
        return newRoomId;
    }

    public boolean hasId(int aimId){
        return this.id==aimId;
    }

    /**
     * Compares id, name and icon, whereas hasId checks only the id.
     */
    public boolean isSameAs(RoomBean bean){
        if(bean==null)return false;
        return  this.id==bean.getId() &&
                this.name.equals(bean.getName())&&
                this.icon==bean.getIcon();
    }

    public int getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
