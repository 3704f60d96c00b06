/*
 * Maps devices to display data: series entries with icons, application-type names, and readable
 * device and room labels. init builds the series list, the app-type list and a model-to-series map
 * once, then initialises the light, switch, kelvin, level and curtain helpers. The lookups walk
 * these static collections, so init must run before any of them. Naming falls through from the
 * device's own name to a group name, then an app-type name, and finally the model. The room
 * variants prefix a room name from RoomUtils, which this init does not set up.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.content.Context;
import android.text.TextUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceAction;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductUtils {
	public static final String SERIES_IG1 = "IG1";
	public static final String SERIES_IK3 = "IK3";
	public static final String SERIES_ILight = "ILight";
	public static final String SERIES_IEC1 = "IEC1";
	public static final String SERIES_IEC2 = "IEC2";

	public static final int PHY_TYPE_ZIGBEE = 0x00;
	public static final int PHY_TYPE_WIFI = 0x01;
	public static final int PHY_TYPE_BLUETOOTH = 0x02;

	public static final int APP_TYPE_GATEWAY = 0x00;
	public static final int APP_TYPE_LIGHT = 0x01;
	public static final int APP_TYPE_SWITCH = 0x02;
	public static final int APP_TYPE_CURTAIN = 0x03;
	public static final String MODEL_IK3_1N = "IK3-1";
	public static final String MODEL_IK3_2N = "IK3-2";
	public static final String MODEL_IK3_3N = "IK3-3";
	public static final String MODEL_IK3_4N = "IK3-4";
	public static final String MODEL_IG1_02 = "IG1-02";
	
	/**
	 * Filled once by init and shared by every lookup; null until then.
	 */
	private static List<ProductSeries> productSeries;
	private static List<AppType> appTypes;
	private static Map<String, String> modelSeriesMap;

	/**
	 * Each of the three tables is built only while it is still null, so later calls keep the
	 * strings resolved from the first context. The five helper inits after them run on every call.
	 */
	public static void init(Context context) {
		if (productSeries == null) {
			productSeries = new ArrayList<>();
			productSeries.add(new ProductSeries(SERIES_IG1, context.getString(R.string.series_ig1), R.mipmap.ig1_series));
			productSeries.add(new ProductSeries(SERIES_IK3, context.getString(R.string.series_ik3), R.mipmap.ik3_series));
			productSeries.add(new ProductSeries(SERIES_ILight, context.getString(R.string.series_ilight), R.mipmap.ilight_series));
			productSeries.add(new ProductSeries(SERIES_IEC1, context.getString(R.string.series_iec1), R.mipmap.iec1_series));
			productSeries.add(new ProductSeries(SERIES_IEC2, context.getString(R.string.series_iec2), R.mipmap.iec2_series));
		}

		if (appTypes == null) {
			appTypes = new ArrayList<>();
			appTypes.add(new AppType(context.getString(R.string.app_type_gateway), APP_TYPE_GATEWAY));
			appTypes.add(new AppType(context.getString(R.string.app_type_light), APP_TYPE_LIGHT));
			appTypes.add(new AppType(context.getString(R.string.app_type_switch), APP_TYPE_SWITCH));
			appTypes.add(new AppType(context.getString(R.string.app_type_curtain), APP_TYPE_CURTAIN));
		}
		
		if (modelSeriesMap == null) {
			modelSeriesMap = new HashMap<>();
			modelSeriesMap.put(MODEL_IK3_1N, SERIES_IK3);
			modelSeriesMap.put(MODEL_IK3_2N, SERIES_IK3);
			modelSeriesMap.put(MODEL_IK3_3N, SERIES_IK3);
			modelSeriesMap.put(MODEL_IK3_4N, SERIES_IK3);
			modelSeriesMap.put(MODEL_IG1_02, SERIES_IG1);
		}
		
		LightsUtils.init(context);
		SwitchUtils.init(context);
		KelvinUtils.initActions(context);
		LightLevelUtils.initActions(context);
		CurtainUtils.init(context);
	}

	public static List<ProductSeries> getProductSeries() {
		return productSeries;
	}
	
	/**
	 * Prefers the series stored on the device; when that is null it looks up getIModel() in
	 * modelSeriesMap, e.g. model "IG1-02" gives "IG1". Returns null if neither source gives a
	 * series or the series code is not in the list.
	 */
	public static ProductSeries getSeries(DeviceBean device) {
		String iSeries = device.getSeries();
		if (iSeries == null) {
			// fall back to the series known for the device model
			iSeries = modelSeriesMap.get(device.getIModel());
		}
		
		if (iSeries == null) {
			return null;
		}

		for (ProductSeries ps : getProductSeries()) {
			if (ps.getValue().equals(iSeries)) {
				return ps;
			}
		}
		return null;
	}
	
	/**
	 * Same linear match as above, but for a raw series code; a null argument matches nothing and
	 * returns null.
	 */
	public static ProductSeries getSeries(String iSeries) {
		for (ProductSeries ps : getProductSeries()) {
			if (ps.getValue().equals(iSeries)) {
				return ps;
			}
		}
		return null;
	}
	
	/**
	 * Linear scan of the four app types; an unknown value returns null, which getDeviceName treats
	 * as the cue to fall back to the model.
	 */
	public static AppType getAppType(int appType) {
		for (AppType at : appTypes) {
			if (at.getValue() == appType) {
				return at;
			}
		}
		return null;
	}
	
	/**
	 * Only APP_TYPE_LIGHT produces a candidate list; every other type leaves actions null, so the
	 * method returns null.
	 */
	public static DeviceAction getDeviceAction(int appType, int subgroup) {
		List<DeviceAction> actions = null;
		
		if (appType == APP_TYPE_LIGHT) {
			actions = LightsUtils.getLights(1);
		}
		
		if (actions != null) {
			for (DeviceAction action : actions) {
				if (action.equals(subgroup)) {
					return action;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the first non-empty of: the device name, the group name (only ILight-series devices
	 * have one), the app-type name for getDevType(), and finally the model, which is returned
	 * unchecked.
	 */
	public static String getDeviceName(DeviceBean device) {
		if (!TextUtils.isEmpty(device.getName())) {
			return device.getName();
		}
		
		String groupName = getGroupName(device);
		if (!TextUtils.isEmpty(groupName)) {
			return groupName;
		}
		
		AppType appType = getAppType(device.getDevType());
		if (appType != null) {
			return appType.getName();
		}
		
		return device.getModel();
	}
	
	/**
	 * Builds room name + separator + device name, and drops the prefix when the room number is not
	 * in RoomUtils' table. E.g. room 3 named Kitchen and device Lamp give "Kitchen | Lamp" with
	 * the default separator.
	 */
	public static String getRoomName(DeviceBean device, String separator) {
		RoomUtils.Room room = RoomUtils.getRoom(device.getRoom());
		
		StringBuilder stringBuilder = new StringBuilder();
		if (room != null) {
			stringBuilder.append(room.getName());
			stringBuilder.append(separator);
		}
		
		stringBuilder.append(getDeviceName(device));
		
		return stringBuilder.toString();
	}
	
	public static String getRoomName(DeviceBean device) {
		return getRoomName(device, " | ");
	}
	
	/**
	 * Returns the raw id when DevicesUtils finds no device for this model and id.
	 */
	public static String getRoomName(String model, String id) {
		DeviceBean device = DevicesUtils.getDevice(model, id);
		if (device != null) {
			return getRoomName(device);
		}
		
		return id;
	}
	
	/**
	 * Reads only the series stored on the device, not the model fallback used by getSeries, so a
	 * device whose series is null gets "" here.
	 */
	public static String getGroupName(DeviceBean device) {
		
		String series = device.getSeries();
		if (ProductUtils.SERIES_ILight.equals(series)) {
			return LightsUtils.getName(device.getSubgroup());
		}
		return "";
	}
	
	/**
	 * Like getRoomName but appends only the group name, so a non-ILight device in a known room
	 * yields the room name plus the separator, e.g. "Kitchen | ".
	 */
	public static String getRoomGroup(DeviceBean device, String separator) {
		RoomUtils.Room room = RoomUtils.getRoom(device.getRoom());
		
		StringBuilder stringBuilder = new StringBuilder();
		if (room != null) {
			stringBuilder.append(room.getName());
			stringBuilder.append(separator);
		}
		

		stringBuilder.append(getGroupName(device));
		
		return stringBuilder.toString();
	}
	
	public static String getRoomGroup(DeviceBean device) {
		return getRoomGroup(device, " | ");
	}
	
	/**
	 * Returns 0 when no series resolves. ILight devices use the image of the light matching their
	 * subgroup; otherwise, or when no light matches, the series icon is used.
	 */
	public static int getDeviceIcon(DeviceBean device) {
		ProductSeries rs = ProductUtils.getSeries(device);
		if (rs == null) {
			return 0;
		}
	
		// Calls ProductSeries.equals(String), which compares the series code.
		if (rs.equals(ProductUtils.SERIES_ILight)) {
			DeviceAction li = LightsUtils.getLight(device.getSubgroup());
			if (li != null) {
				return li.getImage(); 
			}
		}
		
		return rs.getIcon();
	}

	/**
	 * Pairs a display name with an app-type value; the constructor never sets icon, so getIcon
	 * returns 0.
	 */
	public static class AppType {
		private int value;
		private String name;
		private int icon;
		
		public AppType(String name, int value) {
			this.value = value;
			this.name = name;
		}
		
		public String getName() {
			return name;
		}
		
		public int getValue() {
			return value;
		}
		
		public int getIcon() {
			return icon;
		}
	}
	
	public static class ProductSeries {
		private String value;
		private String name;
		private int icon;

		public ProductSeries(String value, String name, int icon) {
			this.value = value;
			this.name = name;
			this.icon = icon;
		}

		public String getValue() {
			return value;
		}

		public int getIcon() {
			return icon;
		}

		public String getName() {
			return name;
		}

		/**
		 * This overloads Object.equals rather than overriding it, so it applies only where the
		 * argument's static type is String.
		 */
		public boolean equals(String iSeries) {
			return value.equals(iSeries);
		}
	}
}
