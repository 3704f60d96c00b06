/*
 * Shows the scenes of the current place as a two-column grid grouped under collapsible room
 * headers, and lets the user add, modify, rename, delete, enable or run them over MQTT. onResume
 * draws the cached list at once and then asks the server for all scenes, page by page. Each
 * request stores its sequence number in a flag field, and onMqttMessageArrived or
 * onMqttPublishTimeout compares the reply's seq with those flags to call the matching success or
 * fail method. Local edits are applied to sceneList before the request is sent. Success writes
 * sceneList to the cache and redraws, while rename, delete, enable and run failures reload the
 * cached list. Every redraw rebuilds the adapter from sceneList through getScenesEntity.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.DevicesUtils;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.util.MqttApi;
import cn.soltera.app.android.marshmallow_home.util.PlaceUtils;
import cn.soltera.app.android.marshmallow_home.util.RoomUtils;
import cn.soltera.app.android.marshmallow_home.util.SceneUtils;
import cn.soltera.app.android.marshmallow_home.wiget.CommonChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;

import com.chad.library.adapter.base.BaseNodeAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.node.BaseExpandNode;
import com.chad.library.adapter.base.entity.node.BaseNode;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.provider.BaseNodeProvider;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 场景界面
 */
public class SceneFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    public static String TAG = "SceneFragment";

    private ImageView addSceneIv;
    /**
     * Place whose env key selects the scene cache, the saved room expand state and the MQTT
     * target; when it is null, onResume loads nothing.
     */
    private PlaceInfoBean currentPlace = PlaceUtils.getDefaultPlace();
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Scenes currently drawn; local edits change it before the server confirms, and the cache is
     * reloaded into it when a rename, delete, enable or run fails.
     */
    private List<SceneBean> sceneList;
    /**
     * Collects the pages of a get-scenes run; it is reset when a run starts at 0 and swapped into
     * sceneList once the last page arrives.
     */
    private List<SceneBean> sceneList2;
    private SceneAdapter sceneAdapter;
    /**
     * Each flag holds the sequence number returned by the last MqttApi call of its kind, or -1
     * before any call or when the call could not be sent; replies and timeouts are routed by
     * comparing their seq with these flags in the fixed order of the checks.
     */
    private int flagGetScenes = -1;
    private int flagDelScene = -1;
    private int flagInitScene = -1;
    private int flagRenameScene = -1;
    private int flagEnableScene = -1;
    private int flagExecScene = -1;
    /**
     * Set from the server's defaultScenesCreating field; while true, the add button only shows the
     * creating dialog.
     */
    private boolean creating = false;
    /**
     * Stays true until the user accepts the rename notice once, so the notice appears only on the
     * first rename in this fragment instance.
     */
    private boolean renameTips = true;
    /**
     * Last action panel opened by the more button, kept so that a touch anywhere can hide it.
     */
    private LinearLayout sceneActionLayout;
    private View root;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        root = layoutInflater.inflate(R.layout.fragment_scene, viewGroup, false);
        addSceneIv = root.findViewById(R.id.iv_add_scene);
        swipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout);
        //set background of parent view
        ViewGroup parentView = (ViewGroup) viewGroup.getParent();
        parentView.setBackgroundResource(R.mipmap.home_bg);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are attached on each start; setting them again replaces the earlier ones.
        initListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (currentPlace != null) {
            // The spinner stays on until mqttGetScenesSuccess or mqttGetScenesFail clears it after
            // a reply, a publish failure or a timeout.
            swipeRefreshLayout.setRefreshing(true);
            // The cached list is shown first so the screen is filled before the server answers;
            // the request then starts a fresh paged run at 0.
            sceneList = SceneUtils.loadCacheScenes(currentPlace.getEnvKey());
            showScenes();
            mqttGetScenes(0);
        }
    }

    @Override
    public void initListeners() {
        //listen for click events
        int[] ids = new int[]{
                R.id.iv_add_scene
        };
        for (int id : ids) {
            // The fragment itself handles these clicks in onClick.
            root.findViewById(id).setOnClickListener(this);
        }
        //listener of refresh
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
    }

    @Override
    public void onRefresh() {
        // A pull restarts the paged fetch from the first scene.
        mqttGetScenes(0);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.iv_add_scene:
                addScene();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean interceptTouchEvent(MotionEvent event) {
        // Any finger-down on the screen hides the last opened action panel before the tap itself
        // is handled.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Log.i(TAG, "dispatchTouchEvent: actionDown");
            hideSceneAction();
        }
        return true;
    }

    /**
     * 获取全部场景
     */
    private void mqttGetScenes(int start) {
        Log.d(TAG, "mqttGetScenes: start=" + start);
        //分段获取后拼接
        if (start == 0) {
            sceneList2 = new ArrayList<>();
        }
        //每次获取条数
        int num = 999;
        flagGetScenes = MqttApi.getScenes(currentPlace, start, num);
        // -1 means the request could not be published, which is handled as failure code 1.
        if (flagGetScenes == -1) {
            mqttGetScenesFail(1);
        }
    }

    /**
     * Code 3 means the server answered with an error or unreadable data and shows an error; codes
     * 1 (not sent) and 2 (timeout) only tell the user the cached scenes are shown, and say nothing
     * when the cache is empty.
     */
    private void mqttGetScenesFail(int code) {
        swipeRefreshLayout.setRefreshing(false);
        if (code == 3) {
            showToast(StringResUtil.getMessage(activity, R.string.err_get_scene),Gravity.CENTER,0);
        } else {
            if (sceneList.size() > 0) {
                showToast(StringResUtil.getMessage(activity, R.string.err_scene_fragment_get_cache),Gravity.CENTER,0);
            }
        }
    }

    private void mqttGetScenesSuccess() {
        swipeRefreshLayout.setRefreshing(false);
        // The collected pages replace the drawn list and are cached under the place's env key.
        sceneList = sceneList2;
        sceneList2 = new ArrayList<>();
        SceneUtils.cacheScenes(currentPlace.getEnvKey(), sceneList);
        showScenes();
    }


    /**
     * 显示所有场景
     */
    private void showScenes() {
        //场景列表
        sceneAdapter = new SceneAdapter();
        //添加子控件的id
        sceneAdapter.addChildClickViewIds(R.id.iv_more, R.id.tv_rename, R.id.tv_delete, R.id.btn_exec, R.id.tv_modify, R.id.iv_expand, R.id.sw_enable);
        //设置子控件点击事件
        sceneAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(@NonNull BaseQuickAdapter baseQuickAdapter, @NonNull View view, int i) {
                //根据position获取node
                BaseNode node = sceneAdapter.getItem(i);
                switch (view.getId()) {
                    case R.id.iv_expand:
                        expandRoom((SceneAdapter) baseQuickAdapter, (ImageView) view, i);
                        break;
                    case R.id.iv_more:
                        // The more icon's parent is the item's ConstraintLayout, which holds the
                        // ll_action panel.
                        showSceneAction((ConstraintLayout) view.getParent());
                        break;
                    case R.id.tv_rename:
                        renameScene(((SceneNode) node).scene);
                        break;
                    case R.id.tv_delete:
                        delScene(((SceneNode) node).scene);
                        break;
                    case R.id.btn_exec:
                        execScene(((SceneNode) node).scene);
                        break;
                    case R.id.sw_enable:
                        Switch switchBtn = (Switch) view;
                        // The switch has already toggled when the click arrives, so isChecked is
                        // the new state.
                        Log.e(TAG, "switch.checked=" + switchBtn.isChecked());
                        enableScene(((SceneNode) node).scene, switchBtn.isChecked());
                        break;
                    case R.id.tv_modify:
                        SceneBean sceneBean = ((SceneNode) node).scene;
                        //有模板场景的修改
                        addScene(sceneBean, sceneBean.getTemplate() == null ? 0 : sceneBean.getTemplate().getId());
                        break;
                    default:
                        break;
                }
            }
        });
        RecyclerView scenesView = root.findViewById(R.id.recycler_view);
        // Two columns: each scene item takes one column, and room headers span both (see
        // SceneAdapter).
        scenesView.setLayoutManager(new GridLayoutManager(activity, 2));
        scenesView.setAdapter(sceneAdapter);
        sceneAdapter.setList(getScenesEntity(sceneList));
    }

    /**
     * 展开收起分组的场景
     */
    private void expandRoom(SceneAdapter sceneAdapter, ImageView ivExpand, int i) {
        // The node is toggled first, so isExpanded below already reflects the new state for both
        // the icon and the stored value.
        sceneAdapter.expandOrCollapse(i);
        //根据position获取node
        BaseNode node = sceneAdapter.getItem(i);
        RoomNode roomNode = (RoomNode) node;
        if (roomNode.isExpanded()) {
            ivExpand.setImageResource(R.drawable.ic_expand_less_white_24dp);
        } else {
            ivExpand.setImageResource(R.drawable.ic_expand_more_white_24dp);
        }
        // getScenesEntity reads this saved state back through RoomUtils.countExpand on the next
        // redraw.
        RoomUtils.setExpand(currentPlace.getEnvKey(), roomNode.room, roomNode.isExpanded());
    }

    /**
     * 显示重命名、删除、修改按钮
     */
    private void showSceneAction(ConstraintLayout constraintLayout) {
        LinearLayout linearLayout = constraintLayout.findViewById(R.id.ll_action);
        //如果显示就隐藏，反之
        if (linearLayout.getVisibility() == View.VISIBLE) {
            linearLayout.setVisibility(View.GONE);
        } else {
            linearLayout.setVisibility(View.VISIBLE);
        }
        // Only the latest panel is remembered, so hideSceneAction can hide just this one.
        sceneActionLayout = linearLayout;
    }

    /**
     * 隐藏更多功能按钮
     */
    private void hideSceneAction() {
        if (sceneActionLayout != null) {
            if (sceneActionLayout.getVisibility() == View.VISIBLE) {
                sceneActionLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 初始化场景数据
     */
    private void initScene() {
        // Asks the user before sending the init request; the later button only closes the dialog.
        CommonDialog dialog = new CommonDialog(activity);
        dialog.setTitle(getString(R.string.scene_init_title))
                .setMessage(getString(R.string.scene_init_message))
                .setNegativeText(getString(R.string.scene_init_later))
                .setPositiveText(getString(R.string.scene_init_start))
                .setOnClickListener(new CommonDialog.OnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        mqttInitScene();
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegativeClick() {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void mqttInitScene() {
        showLoading();
        // The init reply or timeout is routed here through flagInitScene.
        flagInitScene = MqttApi.initScene(currentPlace);
        if (flagInitScene == -1) {
            initSceneFail();
        }
    }

    public void initSceneFail() {
        hideLoading();
        new CommonDialog(activity)
                .setTitle(getString(R.string.scene_init_title))
                .setMessage(getString(R.string.err_scene_fragment_init))
                .setSingleButton(true)
                .show();
    }

    public void initSceneSuccess() {
        hideLoading();
        // A successful init is followed by the same notice that the add button shows while default
        // scenes are being created.
        creatingScene();
    }

    public void creatingScene() {
        new CommonDialog(activity)
                .setTitle(getString(R.string.scene_init_title))
                .setMessage(getString(R.string.scene_init_message2))
                .setSingleButton(true)
                .show();
    }

    /**
     * 重命名场景
     */
    private void renameScene(SceneBean sceneBean) {
        Log.i(TAG, "renameScene: scene=" + sceneBean);
        // The first rename shows a notice; accepting clears renameTips and calls renameScene
        // again, which then opens the name editor.
        if (renameTips) {
            CommonDialog dialog = new CommonDialog(getContext());
            dialog.setTitle(getString(R.string.scene_rename_tips_tile)).
                    setMessage(getString(R.string.scene_rename_tips_message)).
                    setPositiveText(getString(R.string.go_on)).
                    setOnClickListener(new CommonDialog.OnClickListener() {
                        @Override
                        public void onPositiveClick() {
                            renameTips = false;
                            dialog.dismiss();
                            renameScene(sceneBean);
                        }

                        @Override
                        public void onNegativeClick() {
                            dialog.dismiss();
                        }
                    }).show();
        } else {
            CommonEditTextDialog dialog = new CommonEditTextDialog(getContext());
            // The editor starts with the current name and limits input to 31 bytes; the entered
            // text is trimmed before it is sent.
            dialog.setText(sceneBean.getName())
                    .setTitleText(getString(R.string.rename)).setMaxByte(31)
                    .setCallback(new CommonEditTextDialog.OnClickListener() {
                        @Override
                        public void onPositiveClick() {
                            dialog.dismiss();
                            mqttRenameScene(sceneBean, dialog.getInputText().trim());
                        }

                        @Override
                        public void onNegativeClick() {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    private void mqttRenameScene(SceneBean sceneBean, String name) {
        // The name is set on the SceneBean held in sceneList before sending, so renameSceneSuccess
        // only has to cache and redraw, while renameSceneFail reloads the cache.
        sceneBean.setName(name);
        showLoading();
        flagRenameScene = MqttApi.renameScene(currentPlace, sceneBean, name);
        if (flagRenameScene == -1) {
            renameSceneFail();
        }
    }

    public void renameSceneFail() {
        hideLoading();
        SceneUtils.sync();
        sceneList = SceneUtils.loadCacheScenes(currentPlace.getEnvKey());
        showToast(StringResUtil.getMessage(activity, R.string.err_rename_scene),Gravity.CENTER,0);
    }

    public void renameSceneSuccess() {
        hideLoading();
        showToast(StringResUtil.getMessage(activity, R.string.scene_rename_success),Gravity.CENTER,0);
        SceneUtils.cacheScenes(currentPlace.getEnvKey(), sceneList);
        showScenes();
    }

    /**
     * 删除场景
     */
    private void delScene(SceneBean sceneBean) {
        Log.i(TAG, "delScene: scene=" + sceneBean);
        CommonDialog dialog = new CommonDialog(getContext());
        // %s in the message text is replaced by the scene name.
        dialog.setMessage(getString(R.string.scene_del_message).replace("%s", sceneBean.getName()))
                .setTitle(getString(R.string.scene_del_title));
        dialog.setOnClickListener(new CommonDialog.OnClickListener() {
            @Override
            public void onPositiveClick() {
                dialog.dismiss();
                // The scene is removed from the list before the server confirms; delSceneSuccess
                // caches this list, and delSceneFail reloads the cache to get it back.
                sceneList.remove(sceneBean);
                showLoading();
                flagDelScene = MqttApi.delScene(currentPlace, sceneBean);
                if (flagDelScene == -1) {
                    delSceneFail();
                }
            }

            @Override
            public void onNegativeClick() {
                dialog.dismiss();
            }
        }).show();
    }

    public void delSceneFail() {
        hideLoading();
        DevicesUtils.sync();
        sceneList = SceneUtils.loadCacheScenes(currentPlace.getEnvKey());
        showToast(StringResUtil.getMessage(activity, R.string.err_del_scene),Gravity.CENTER,0);
    }

    public void delSceneSuccess() {
        hideLoading();
        showToast(StringResUtil.getMessage(activity, R.string.scene_del_success),Gravity.CENTER,0);
        SceneUtils.cacheScenes(currentPlace.getEnvKey(), sceneList);
        showScenes();
    }

    /**
     * 添加普通场景/模板场景
     */
    private void addScene() {
        // While default scenes are being created, no new scene can be started from here.
        if (creating) {
            creatingScene();
            return;
        }

        List<CommonChoiceDialog.ChoiceItem2> datas = new ArrayList<>();
        //模板 普通场景添加按钮
        datas.add(new CommonChoiceDialog.ChoiceItem2(1, getString(R.string.scene_add1), true, false));
        datas.add(new CommonChoiceDialog.ChoiceItem2(0, getString(R.string.scene_add0), true, false));

        CommonChoiceDialog dialog = new CommonChoiceDialog(getContext());
        dialog.setTitle(getString(R.string.scene_add_mode)).setItems(datas).setCallback(new CommonChoiceDialog.ChoiceCallback() {
            @Override
            public void onSelect(List<CommonChoiceDialog.ChoiceItem2> choiceData) {
                //判断模板场景还是普通场景
                int template = choiceData.get(0).getPos();
                dialog.dismiss();
                addScene(null, template);
            }
        }).show();
    }

    /**
     * 创建场景
     * 0：普通场景
     * 1：根据不同的场景模板进入编辑界面
     */
    private void addScene(SceneBean sceneBean, int template) {
        Intent intent;
        // Any non-zero template opens the template editor; 0 opens the plain editor.
        if (template != 0) {
            intent = new Intent(getContext(), SceneAddTemplate1Activity.class);
        } else {
            intent = new Intent(getContext(), SceneAddActivity.class);
        }
        //修改场景
        if (sceneBean != null) {
            intent.putExtra("isModify", true);
            intent.putExtra("id", sceneBean.getId());
            //普通场景不传递template参数
            if (template != 0) {
                intent.putExtra("template", template);
            }
        }
        startActivity(intent);
    }

    /**
     * 执行场景
     */
    private void execScene(SceneBean sceneBean) {
        Log.i(TAG, "execScene: scene=" + sceneBean);
        // Running a scene changes no local data, so success only shows a message.
        showLoading();
        flagExecScene = MqttApi.execScene(currentPlace, sceneBean);
        if (flagExecScene == -1) {
            execSceneFail();
        }
    }

    public void execSceneFail() {
        hideLoading();
        DevicesUtils.sync();
        // The cached list replaces sceneList, so local state matches the last confirmed list.
        sceneList = SceneUtils.loadCacheScenes(currentPlace.getEnvKey());
        showToast(StringResUtil.getMessage(activity, R.string.err_scene_fragment_exec),Gravity.CENTER,0);
    }

    public void execSceneSuccess() {
        hideLoading();
        showToast(StringResUtil.getMessage(activity, R.string.scene_exec_success),Gravity.CENTER,0);
    }

    /**
     * 控制场景启用/禁用
     */
    private void enableScene(SceneBean sceneBean, boolean enable) {
        Log.i(TAG, "enableScene: scene=" + sceneBean.getName() + ", enable=" + enable);
        // The new state is stored on the bean first and the request sends it back; success caches
        // the changed list, and failure reloads the cache.
        sceneBean.setEnable(enable);
        showLoading();
        flagEnableScene = MqttApi.enableScene(currentPlace, sceneBean, sceneBean.getEnable());
        if (flagEnableScene == -1) {
            enableSceneFail();
        }
    }

    public void enableSceneFail() {
        hideLoading();
        DevicesUtils.sync();
        sceneList = SceneUtils.loadCacheScenes(currentPlace.getEnvKey());
        showToast(StringResUtil.getMessage(activity, R.string.err_scene_fragment_enable),Gravity.CENTER,0);
    }

    public void enableSceneSuccess() {
        hideLoading();
        showToast(StringResUtil.getMessage(activity, R.string.scene_enable_success),Gravity.CENTER,0);
        SceneUtils.cacheScenes(currentPlace.getEnvKey(), sceneList);
        showScenes();
    }

    @Override
    public boolean onMqttMessageArrived(int id, String topic, JSONObject jo) throws JSONException {
        // Messages the base class rejects are ignored and reported as not handled.
        if (!super.onMqttMessageArrived(id, topic, jo)) {
            return false;
        }
        // The reply is routed by comparing seq with each flag in turn; the first equal flag wins.
        if (jo.getInt("seq") == flagGetScenes) {
            if (jo.getInt("ret") == 0) {
                JSONObject data = jo.getJSONObject("data");
                // This local list shadows the field; it holds only the current page, which is
                // appended to sceneList2.
                List<SceneBean> sceneList = new Gson().fromJson(data.getJSONArray("scenes").toString(), new TypeToken<List<SceneBean>>() {
                }.getType());
                if (sceneList == null) {
                    mqttGetScenesFail(3);
                    return false;
                }
                sceneList2.addAll(sceneList);
                int start = data.getInt("start");
                int count = data.getInt("count");
                // defaultScenesCreating is optional; when it is absent, the JSONException is
                // dropped and creating keeps its previous value.
                try {
                    creating = data.getInt("defaultScenesCreating") == 1;
                } catch (JSONException e) {

                }
                // The next start is where this page ended; reaching total finishes the run, and
                // otherwise the next page is requested.
                start = start + count;
                int total = data.getInt("total");
                if (start >= total) {
                    mqttGetScenesSuccess();
                } else {
                    mqttGetScenes(start);
                }
            } else {
                // A non-zero ret ends the run with code 3; pages already collected stay in
                // sceneList2 until the next run that starts at 0 resets it.
                mqttGetScenesFail(3);
                return false;
            }
        } else if (jo.getInt("seq") == flagEnableScene) {
            if (jo.getInt("ret") == 0) {
                enableSceneSuccess();
            } else {
                enableSceneFail();
            }
        } else if (jo.getInt("seq") == flagDelScene) {
            if (jo.getInt("ret") == 0) {
                delSceneSuccess();
            } else {
                delSceneFail();
            }
        } else if (jo.getInt("seq") == flagRenameScene) {
            if (jo.getInt("ret") == 0) {
                renameSceneSuccess();
            } else {
                renameSceneFail();
            }
        } else if (jo.getInt("seq") == flagExecScene) {
            if (jo.getInt("ret") == 0) {
                execSceneSuccess();
            } else {
                execSceneFail();
            }
        } else if (jo.getInt("seq") == flagInitScene) {
            if (jo.getInt("ret") == 0) {
                initSceneSuccess();
            } else {
                initSceneFail();
            }
        }
        // Returns true for every accepted message, whether or not its seq matched a flag.
        return true;
    }

    @Override
    public void onMqttPublishTimeout(int seq) {
        super.onMqttPublishTimeout(seq);
        // A timeout on a scene fetch uses code 2, which only warns that cached scenes are shown;
        // the other kinds go to their fail methods, as a failed reply would.
        if (seq == flagGetScenes) {
            mqttGetScenesFail(2);
        } else if (seq == flagEnableScene) {
            enableSceneFail();
        } else if (seq == flagDelScene) {
            delSceneFail();
        } else if (seq == flagRenameScene) {
            renameSceneFail();
        } else if (seq == flagExecScene) {
            execSceneFail();
        } else if (seq == flagInitScene) {
            initSceneFail();
        }
    }

    /**
     * Builds one RoomNode per room that has scenes, each holding the scenes whose room value
     * equals that room's value, in sceneList order.
     */
    private List<BaseNode> getScenesEntity(List<SceneBean> sceneList) {
        List<BaseNode> entityList = new ArrayList<>();
        // Room scene counts and expand flags are refreshed from this list and the place's saved
        // state before the rooms are read.
        RoomUtils.countScene(sceneList);
        RoomUtils.countExpand(currentPlace.getEnvKey());
        List<RoomUtils.Room> rooms = RoomUtils.getRooms();
        for (RoomUtils.Room room : rooms) {
            //跳过没有场景的房间
            if (room.getScenes() <= 0) {
                continue;
            }
            List<BaseNode> sceneEntityList = new ArrayList<>();
            for (SceneBean scene : sceneList) {
                // Each room scans the whole list, so a scene appears only under a room with an
                // equal value.
                if (scene.getRoom() != room.getValue()) {
                    continue;
                }
                SceneNode sceneEntity = new SceneNode(scene);
                sceneEntityList.add(sceneEntity);
            }
            RoomNode roomEntity = new RoomNode(sceneEntityList, room, room.isExpand());
            entityList.add(roomEntity);
        }
        return entityList;
    }

    /**
     * Leaf node wrapping one scene; getChildNode returns null because it has no children.
     */
    public class SceneNode extends BaseNode {
        SceneBean scene;

        public SceneNode(SceneBean scene) {
            this.scene = scene;
        }

        @Nullable
        @Override
        public List<BaseNode> getChildNode() {
            return null;
        }
    }

    /**
     * Expandable room header; its scene nodes are the children that the adapter shows or hides on
     * expandOrCollapse.
     */
    public class RoomNode extends BaseExpandNode {
        List<BaseNode> childNode;
        RoomUtils.Room room;

        public RoomNode(List<BaseNode> list, RoomUtils.Room room, boolean expand) {
            this.childNode = list;
            this.room = room;
            // The initial state comes from the stored expand flag, so a redraw keeps the user's
            // choice.
            setExpanded(expand);
        }

        @Nullable
        @Override
        public List<BaseNode> getChildNode() {
            return childNode;
        }
    }

    /**
     * Item type 1 must match what SceneAdapter.getItemType returns for a SceneNode.
     */
    public class SceneNodeProvider extends BaseNodeProvider {

        @Override
        public int getItemViewType() {
            return 1;
        }

        @Override
        public int getLayoutId() {
            return R.layout.item_scene_scene;
        }

        @Override
        public void convert(@NonNull BaseViewHolder baseViewHolder, @NonNull BaseNode baseNode) {
            SceneBean sceneBean = ((SceneNode) baseNode).scene;
            baseViewHolder.setImageResource(R.id.iv_icon, SceneUtils.getSceneIcon(sceneBean));
            // The run button and the switch both follow the enabled flag, so a disabled scene
            // cannot be run from the grid.
            baseViewHolder.setEnabled(R.id.btn_exec, sceneBean.isEnabled());
            Switch sw = baseViewHolder.findView(R.id.sw_enable);
            sw.setChecked(sceneBean.isEnabled());
            baseViewHolder.setText(R.id.tv_name, sceneBean.getName());
        }

        /**
         * Clicks are handled by the child click listener set in showScenes, so this method does
         * nothing.
         */
        @Override
        public void onClick(@NonNull BaseViewHolder baseViewHolder, @NonNull View view, @NonNull BaseNode baseNode, int i) {

        }
    }

    /**
     * Item type 0 matches what SceneAdapter.getItemType returns for a RoomNode.
     */
    public class RoomNodeProvider extends BaseNodeProvider {

        @Override
        public int getItemViewType() {
            return 0;
        }

        @Override
        public int getLayoutId() {
            return R.layout.item_scene_room;
        }

        @Override
        public void convert(@NonNull BaseViewHolder baseViewHolder, @NonNull BaseNode baseNode) {
            RoomNode roomNode = (RoomNode) baseNode;
            baseViewHolder.setText(R.id.tv_room, roomNode.room.getName());
            if (roomNode.isExpanded()) {
                baseViewHolder.setImageResource(R.id.iv_expand, R.drawable.ic_expand_less_white_24dp);
            } else {
                baseViewHolder.setImageResource(R.id.iv_expand, R.drawable.ic_expand_more_white_24dp);
            }
        }

        @Override
        public void onClick(@NonNull BaseViewHolder baseViewHolder, @NonNull View view, @NonNull BaseNode baseNode, int i) {

        }
    }


    /**
     * Room headers are registered as full-span providers so they cross both grid columns; scenes
     * use a normal provider.
     */
    public class SceneAdapter extends BaseNodeAdapter {

        public SceneAdapter() {
            addFullSpanNodeProvider(new RoomNodeProvider());
            addNodeProvider(new SceneNodeProvider());
        }

        @Override
        protected int getItemType(@NonNull List<? extends BaseNode> list, int i) {
            BaseNode baseNode = list.get(i);
            if (baseNode instanceof RoomNode) {
                return 0;
            } else if (baseNode instanceof SceneNode) {
                return 1;
            }
            // Any other node type gets -1, which no provider here handles.
            return -1;
        }
    }
}
