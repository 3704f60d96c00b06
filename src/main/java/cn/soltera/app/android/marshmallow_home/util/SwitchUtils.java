/*
 * Describes what each key of a wall switch can do: the key types offered for a model and port, the
 * default type when none is stored, and the actions behind each type. init builds the seven key
 * types once, and ProductUtils.init calls it; every lookup here walks that list. getAction and
 * getSubAction take their candidate lists from the light, level, kelvin, curtain and scene
 * helpers. Both fall back to the first candidate when the requested action is absent.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.content.Context;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceAction;

import java.util.ArrayList;
import java.util.List;

public class SwitchUtils {
	public static final int KEY_TYPE_NONE = -0x01;
	public static final int KEY_TYPE_LEVEL = 0x02;
	public static final int KEY_TYPE_KELVIN = 0x03;
	public static final int KEY_TYPE_SCENE = 0x04;
	public static final int KEY_TYPE_LIGHT = 0x05;
	public static final int KEY_TYPE_CURTAIN = 0x06;
	public static final int KEY_TYPE_LIGHT_NORMAL = 0x07;
	
	/**
	 * The order here is the order returned by getKeyTypes.
	 */
	private static List<KeyType> keyTypes;

	public static void init(Context context) {
		if (keyTypes == null) {
			keyTypes = new ArrayList<>();
			keyTypes.add(new KeyType(KEY_TYPE_NONE, context.getString(R.string.key_type_none)));
			keyTypes.add(new KeyType(KEY_TYPE_LIGHT_NORMAL, context.getString(R.string.key_type_light_normal)));
			keyTypes.add(new KeyType(KEY_TYPE_LIGHT, context.getString(R.string.key_type_light)));
			keyTypes.add(new KeyType(KEY_TYPE_LEVEL, context.getString(R.string.key_type_level)));
			keyTypes.add(new KeyType(KEY_TYPE_KELVIN, context.getString(R.string.key_type_colortemp)));
			keyTypes.add(new KeyType(KEY_TYPE_SCENE, context.getString(R.string.key_type_scene)));
			keyTypes.add(new KeyType(KEY_TYPE_CURTAIN, context.getString(R.string.key_type_curtain)));
			
		}
		
	}

	/**
	 * For model IK3-N, ports N and above lose LIGHT and LIGHT_NORMAL. E.g. IK3-2 gets 5 of the 7
	 * types on port 2 but all 7 on port 1, and other models always get all 7. model must not be
	 * null.
	 */
	public static List<KeyType> getKeyTypes(String model, int port) {
		List<KeyType> types = new ArrayList<>();
		
		for (KeyType keyType : keyTypes) {
			if (model.equals(ProductUtils.MODEL_IK3_4N) && port >= 4 && (keyType.value == SwitchUtils.KEY_TYPE_LIGHT || keyType.value == SwitchUtils.KEY_TYPE_LIGHT_NORMAL)) {
				continue;
			} else if (model.equals(ProductUtils.MODEL_IK3_3N) && port >= 3 && (keyType.value == SwitchUtils.KEY_TYPE_LIGHT || keyType.value == SwitchUtils.KEY_TYPE_LIGHT_NORMAL)) {
				continue;
			} else if (model.equals(ProductUtils.MODEL_IK3_2N) && port >= 2 && (keyType.value == SwitchUtils.KEY_TYPE_LIGHT || keyType.value == SwitchUtils.KEY_TYPE_LIGHT_NORMAL)) {
				continue;
			} else if (model.equals(ProductUtils.MODEL_IK3_1N) && port >= 1 && (keyType.value == SwitchUtils.KEY_TYPE_LIGHT || keyType.value == SwitchUtils.KEY_TYPE_LIGHT_NORMAL)) {
				continue;
			}
			types.add(keyType);
		}
		
		return types;
		
	}
	
	/**
	 * A stored keyType that matches a known value wins. Otherwise, for IK3-N, ports 0 to N-1
	 * default to LIGHT_NORMAL, ports 4 and 6 to LEVEL, and ports 5 and 8 to KELVIN; anything else,
	 * including port 7 and every non-IK3 model, gets NONE. E.g. IK3-3 on port 6 with a stored 0
	 * (not a key type) gives LEVEL.
	 */
	public static KeyType getKeyType(String model, int port, int keyType) {
		KeyType kt = getKeyType(keyType);
		if (kt != null) {
			return kt;
		}
		
		// no valid key type set: default by model and port
		if (model.equals(ProductUtils.MODEL_IK3_4N)) {
			if (port == 0 || port == 1 || port == 2 || port == 3) {
				return getKeyType(KEY_TYPE_LIGHT_NORMAL);
			} else if (port == 4 || port == 6) {
				return getKeyType(KEY_TYPE_LEVEL);
			} else if (port == 5 || port == 8) {
				return getKeyType(KEY_TYPE_KELVIN);
			}
		} else if (model.equals(ProductUtils.MODEL_IK3_3N)) {
			if (port == 0 || port == 1 || port == 2) {
				return getKeyType(KEY_TYPE_LIGHT_NORMAL);
			} else if (port == 4 || port == 6) {
				return getKeyType(KEY_TYPE_LEVEL);
			} else if (port == 5 || port == 8) {
				return getKeyType(KEY_TYPE_KELVIN);
			}
		} else if (model.equals(ProductUtils.MODEL_IK3_2N)) {
			if (port == 0 || port == 1) {
				return getKeyType(KEY_TYPE_LIGHT_NORMAL);
			} else if (port == 4 || port == 6) {
				return getKeyType(KEY_TYPE_LEVEL);
			} else if (port == 5 || port == 8) {
				return getKeyType(KEY_TYPE_KELVIN);
			}
		} else if (model.equals(ProductUtils.MODEL_IK3_1N)) {
			if (port == 0) {
				return getKeyType(KEY_TYPE_LIGHT_NORMAL);
			} else if (port == 4 || port == 6) {
				return getKeyType(KEY_TYPE_LEVEL);
			} else if (port == 5 || port == 8) {
				return getKeyType(KEY_TYPE_KELVIN);
			}
		}
		
		return getKeyType(KEY_TYPE_NONE);
	}

	/**
	 * Returns null for values not in the table, such as 0 or 1; getKeyType(model, port, keyType)
	 * relies on this to apply its defaults.
	 */
	public static KeyType getKeyType(int trigger) {
		for (KeyType kt : keyTypes) {
			if (kt.equals(trigger)) {
				return kt;
			}
		}
		return null;
	}

	/**
	 * Picks the candidate list by key type, with curtain keys using CurtainUtils.getNames(2).
	 * NONE, a null list or an empty list gives null. If no item matches action, the first item is
	 * returned instead.
	 */
	public static DeviceAction getAction(String model, int port, KeyType keyType, int action) {
		List<DeviceAction> actions = null;
		
		// These calls resolve to KeyType.equals(int), which compares the type's value.
		if (keyType.equals(KEY_TYPE_LIGHT) || keyType.equals(KEY_TYPE_LIGHT_NORMAL)) {
			actions = LightsUtils.getActions();
		} else if (keyType.equals(KEY_TYPE_LEVEL)) {
			actions = LightLevelUtils.getActions();
		} else if (keyType.equals(KEY_TYPE_KELVIN)) {
			actions = KelvinUtils.getActions();
		} else if (keyType.equals(KEY_TYPE_CURTAIN)) {
			actions = CurtainUtils.getNames(2);
		} else if (keyType.equals(KEY_TYPE_SCENE)) {
			actions = SceneUtils.getActions();
		}

		if (actions == null || actions.size() == 0) {
			return null;
		}
		
		for (DeviceAction item : actions) {
			if (item.equals(action)) {
				return item;
			}
		}
		
		return actions.get(0); 
	}
	
	/**
	 * Only curtain keys have a second-level action list; any other type returns null, and an
	 * unmatched action falls back to the first entry.
	 */
	public static DeviceAction getSubAction(String model, int port, KeyType keyType, int action) {
		List<DeviceAction> actions = null;
		
		if (keyType.equals(KEY_TYPE_CURTAIN)) {
			actions = CurtainUtils.getActions();
		}

		if (actions == null) {
			return null;
		}
		
		for (DeviceAction item : actions) {
			if (item.equals(action)) {
				return item;
			}
		}
		
		return actions.get(0);
	}

	public static class KeyType {
		int value;
		String name;

		public KeyType(int value, String name) {
			this.value = value;
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public int getValue() {
			return value;
		}

		public boolean equals(KeyType actionType) {
			if (actionType == null) {
				return false;
			}

			return actionType.getValue() == value;
		}

		public boolean equals(int actionType) {
			return value == actionType;
		}
		
		/**
		 * Among the defined types, true only for LIGHT, LIGHT_NORMAL and CURTAIN.
		 */
		public boolean isRoomRequired() {
			return value != KEY_TYPE_NONE && value != KEY_TYPE_LEVEL && value != KEY_TYPE_KELVIN && value != KEY_TYPE_SCENE;
		}
		
		/**
		 * True for every defined type except NONE and SCENE.
		 */
		public boolean isSpecRequired() {
			return value != KEY_TYPE_NONE && value != KEY_TYPE_SCENE;
		}
	}
	
}
