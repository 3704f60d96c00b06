/*
 * Holds a fixed table of rooms, each with an expanded/collapsed flag and device and scene counts.
 * init builds the table once from string and image resources; every lookup, filter and count walks
 * that static list, so init must run first. Expand flags are mirrored into a SharedPreferences
 * file named "rooms" so they survive restarts, and countExpand copies the stored flags back onto
 * the Room objects. countDevice and countScene rebuild the counts from a fresh list each time.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.content.Context;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;

import com.blankj.utilcode.util.SPUtils;

import java.util.ArrayList;
import java.util.List;

public class RoomUtils {
	/**
	 * Sentinels placed ahead of the numbered rooms 1 to 18; getRooms(int) filters on them.
	 */
	public static final int ROOM_NONE = -1;
	public static final int ROOM_ALL = 0;
	
	public static final int ROOM_FILTER_DEFAULT = 0x01;
	public static final int ROOM_FILTER_VALID = 0x02;
	public static final int ROOM_FILTER_SCENE = 0x03;
	
	private static List<Room> rooms;
	private static SPUtils spUtils;
	
	/**
	 * Opened lazily on first use and reused afterwards.
	 */
	private static SPUtils getInstance() {
		if (spUtils == null) {
			spUtils = SPUtils.getInstance("rooms");
		}
		
		return spUtils;
	}
	
	/**
	 * Builds 20 rooms once: NONE (-1), ALL (0), then rooms 1 to 18. Later calls return at once,
	 * keeping the first context's strings.
	 */
	public static void init(Context context) {
		if (rooms != null) {
			return;
		}

		rooms = new ArrayList<>();
		rooms.add(new Room(ROOM_NONE, context.getString(R.string.room255), R.mipmap.room255));
		rooms.add(new Room(ROOM_ALL, context.getString(R.string.room0), R.mipmap.room0));
		rooms.add(new Room(1, context.getString(R.string.room1), R.mipmap.room1));
		rooms.add(new Room(2, context.getString(R.string.room2), R.mipmap.room2));
		rooms.add(new Room(3, context.getString(R.string.room3), R.mipmap.room3));
		rooms.add(new Room(4, context.getString(R.string.room4), R.mipmap.room4));
		rooms.add(new Room(5, context.getString(R.string.room5), R.mipmap.room5));
		rooms.add(new Room(6, context.getString(R.string.room6), R.mipmap.room6));
		rooms.add(new Room(7, context.getString(R.string.room7), R.mipmap.room7));
		rooms.add(new Room(8, context.getString(R.string.room8), R.mipmap.room8));
		rooms.add(new Room(9, context.getString(R.string.room9), R.mipmap.room9));
		rooms.add(new Room(10, context.getString(R.string.room10), R.mipmap.room10));
		rooms.add(new Room(11, context.getString(R.string.room11), R.mipmap.room11));
		rooms.add(new Room(12, context.getString(R.string.room12), R.mipmap.room12));
		rooms.add(new Room(13, context.getString(R.string.room13), R.mipmap.room13));
		rooms.add(new Room(14, context.getString(R.string.room14), R.mipmap.room14));
		rooms.add(new Room(15, context.getString(R.string.room15), R.mipmap.room15));
		rooms.add(new Room(16, context.getString(R.string.room16), R.mipmap.room16));
		rooms.add(new Room(17, context.getString(R.string.room17), R.mipmap.room17));
		rooms.add(new Room(18, context.getString(R.string.room18), R.mipmap.room18));
	}
	
	public static List<Room> getRooms() {
		return rooms;
	}
	
	/**
	 * Returns a new list. ROOM_FILTER_VALID drops both sentinels (18 rooms left),
	 * ROOM_FILTER_SCENE drops only ROOM_NONE (19 left), and ROOM_FILTER_DEFAULT or any other value
	 * keeps all 20.
	 */
	public static List<Room> getRooms(int filter) {
		List<Room> filtered = new ArrayList<>();
		for (Room room : rooms) {
			if ((filter == ROOM_FILTER_VALID && (room.getValue() == ROOM_ALL || room.getValue() == ROOM_NONE)) ||
					(filter == ROOM_FILTER_SCENE && room.getValue() == ROOM_NONE)){
				continue;
			}

			filtered.add(room);
		}
		
		return filtered;
	}
	
	/**
	 * Linear scan by room number; a number outside -1..18 returns null, which callers treat as
	 * having no room.
	 */
	public static Room getRoom(int value) {
		for (Room room : rooms) {
			if (room.value == value) {
				return room;
			}
		}

		return null;
	}

	/**
	 * Updates the in-memory flag and persists it under the key type + room number, e.g. type "dev"
	 * and room 3 give the key "dev3".
	 */
	public static void setExpand(String type, Room room, boolean expand) {
		room.setExpand(expand);
		getInstance().put(type + room.getValue(), expand);
	}

	/**
	 * Rooms that were never stored default to expanded.
	 */
	public static boolean getExpand(String type, int value) {
		return getInstance().getBoolean(type + value, true);
	}

	/**
	 * Restores the saved flags for one type onto the shared Room objects; those objects hold a
	 * single flag each, so restoring another type overwrites them.
	 */
	public static void countExpand(String type) {
		for (Room room : getRooms()) {
			boolean expand = getExpand(type, room.getValue());
			room.setExpand(expand);
		}
	}

	/**
	 * Synchronized on the class so two recounts cannot interleave. All counts are reset first,
	 * then each device whose room number exists adds one; devices with unknown rooms are counted
	 * nowhere.
	 */
	public static synchronized void countDevice(List<DeviceBean> devices) {
		for (Room room : rooms) {
			room.devices = 0;
		}

		for (DeviceBean device : devices) {
			Room room = getRoom(device.getRoom());
			if (room != null) {
				room.devices++;
			}
		}
	}

	/**
	 * Same reset-then-count pass for scenes, sharing the class lock with countDevice.
	 */
	public static synchronized void countScene(List<SceneBean> scenes) {
		for (Room room : rooms) {
			room.scenes = 0;
		}

		for (SceneBean scene : scenes) {
			Room room = getRoom(scene.getRoom());
			if (room != null) {
				room.scenes++;
			}
		}
	}
	
	public static class Room {
		int value;
		String name;
		int resId;
		int devices;
		int scenes;
		/**
		 * Starts true, matching the default used by getExpand.
		 */
		boolean expand;

		public Room(int value, String name, int resId) {
			this.value = value;
			this.name = name;
			this.resId = resId;
			this.devices = 0;
			this.scenes = 0;
			this.expand = true;
		}

		@Override
		public String toString() {
			return name;
		}

		public String getName() {
			return name;
		}
		
		public int getValue() {
			return value;
		}
		
		public int getImage() {
			return resId;
		}

		/**
		 * This overloads Object.equals rather than overriding it, so collections and Object-typed
		 * calls do not use it. It compares room numbers only.
		 */
		public boolean equals(Room room) {
			if (room == null) {
				return false;
			}
			
			return room.value == value;
		}

		public int getDevices() {
			return devices;
		}

		public int getScenes() {
			return scenes;
		}

		public boolean isExpand() {
			return expand;
		}

		public void setExpand(boolean expand) {
			this.expand = expand;
		}
	}
	
}
