/*
 * Supplies scene data: a list of scene actions, a name-to-icon table, and a per-place scene list
 * cached in a SharedPreferences file named "scenes". init builds the icon table once and creates
 * the action list empty. loadCacheScenes decodes the stored JSON for a place and keeps it in
 * memory until the place changes or sync runs. cacheScenes writes a new list, then calls sync so
 * the next load rereads storage. getScene and getSceneName both go through that cache.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.DeviceAction;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SceneUtils {
	private static final String TAG = "SceneUtils";

	/**
	 * In-memory copy of one place's scenes; scenePlace records which place it belongs to.
	 */
	private static List<SceneBean> sceneList;
	private static String scenePlace;
	private static List<DeviceAction> scenes;
	private static List<SceneIcon> sceneIcons;

	private static SPUtils spUtils;

	private static SPUtils getInstance() {
		if (spUtils == null) {
			spUtils = SPUtils.getInstance("scenes");
		}

		return spUtils;
	}

    /**
     * Guarded on scenes, so sceneIcons is built only on the first call; getSceneIcon and
     * getScene(int) throw if init has not run.
     */
    public static void init(Context context) {
        if (scenes != null) {
            return;
        }

        scenes = new ArrayList<>();
        
		sceneIcons = new ArrayList<>();
		sceneIcons.add(new SceneIcon(R.mipmap.scene1, context.getString(R.string.scene1)));
		sceneIcons.add(new SceneIcon(R.mipmap.scene2, context.getString(R.string.scene2)));
		sceneIcons.add(new SceneIcon(R.mipmap.scene3, context.getString(R.string.scene3)));
		sceneIcons.add(new SceneIcon(R.mipmap.scene4, context.getString(R.string.scene4)));
		sceneIcons.add(new SceneIcon(R.mipmap.scene5, context.getString(R.string.scene5)));
		sceneIcons.add(new SceneIcon(R.mipmap.scene6, context.getString(R.string.scene6)));
		sceneIcons.add(new SceneIcon(R.mipmap.scene7, context.getString(R.string.scene7)));
		sceneIcons.add(new SceneIcon(R.mipmap.scene8, context.getString(R.string.scene8)));
		sceneIcons.add(new SceneIcon(R.mipmap.scene9, context.getString(R.string.scene9)));
		sceneIcons.add(new SceneIcon(R.mipmap.scene10, context.getString(R.string.scene10)));
		sceneIcons.add(new SceneIcon(R.mipmap.scene11, context.getString(R.string.scene11)));
    }

	public static List<DeviceAction> getScenese() {
		return scenes;
	}

    public static List<DeviceAction> getActions() {
        return scenes;
    }
    
    /**
     * Searches only the action list that init creates empty, returning null when no value matches.
     */
    public static DeviceAction getScene(int id) {
        for (DeviceAction scene : scenes) {
            if (scene.getValue() == id) {
                return scene;
            }
        }

        return null;
    }
    
    /**
     * Exact, case-sensitive match of the scene's name against each icon's names; a null name or no
     * match returns 0.
     */
    public static int getSceneIcon(SceneBean scene) {
    	for (SceneIcon sceneIcon : sceneIcons) { 
    		for (String name : sceneIcon.names) {
        		if (name.equals(scene.getName())) {
        			return sceneIcon.res;
        		}
    		}
    	}

    	return 0;
    }

    /**
     * Reloads only when nothing is cached or place differs from the cached place; TextUtils.equals
     * treats two nulls as equal. Stored data that is missing or decodes to null yields an empty
     * list instead of null.
     */
    public static List<SceneBean> loadCacheScenes(String place) {
		if (sceneList == null || !TextUtils.equals(place, scenePlace)) {
			scenePlace = place;
			Type type = new TypeToken<List<SceneBean>>() {
			}.getType();
			sceneList = new Gson().fromJson(getInstance().getString("list." + place), type);

			if (sceneList == null) {
				sceneList = new ArrayList<>();
			}

			Log.v(TAG, "loadCacheScenes: raw=" +  getInstance().getString("list." + place));
			
			Log.i(TAG, "loadCacheScenes: size=" +  sceneList.size());
			for (SceneBean scene: sceneList) {
				Log.i(TAG, "loadCacheScenes:scene: room=" +  scene.getRoom() + ", id=" + scene.getId() + ", name=" + scene.getName());
				
			}
			
			SceneBean sceneBean = new Gson().fromJson("{\"room\": 1,\"name\": \"回家模式\",\"id\": 3,\"enabled\": 1,\"custom\": 0,\"execMode\": 0}", SceneBean.class);
			
		}
		
		
		return sceneList;
	}

    /**
     * Persists the list as JSON under "list." + place; list must not be null, because its size is
     * logged first.
     */
    public static void cacheScenes(String place, List<SceneBean> list) {
		Log.w(TAG, "cacheScenes: place=" + place + ", size=" + list.size());
		
		String scenes = new Gson().toJson(list);
		
		Log.w(TAG, "cacheScenes: scenes=" + scenes);

		getInstance().put("list." + place, scenes);

		// Drops the cached list and the SPUtils handle so the next loadCacheScenes reads what was
		// just stored.
		sync();
	}
    
    public static SceneBean getScene(String place, int id) {
    	List<SceneBean> scenes = loadCacheScenes(place);
		for (SceneBean scene : scenes) {
			if (scene.equals(id)) {
				return scene;
			}
		}
    	
		return null;
    }
    
    /**
     * Returns "?" when the place has no scene matching this id.
     */
    public static String getSceneName(String place, int id) {
    	SceneBean scene = getScene(place, id);
    	if (scene != null) {
    		return scene.getName();
    	}

    	return "?";
    }
    
	/**
	 * Clearing sceneList forces the next loadCacheScenes to decode storage again, even for the
	 * same place.
	 */
	public static void sync() {
		spUtils = null;
		sceneList = null;
	}
	
	/**
	 * One icon resource plus the display names that select it; the constructor registers a single
	 * name.
	 */
	public static class SceneIcon {
		int res;
		List<String> names;
		
		public SceneIcon(int res, String name) {
			this.res = res;
			this.names = new ArrayList<>();
			this.names.add(name);
		}
	}
}
