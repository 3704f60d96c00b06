/*
 * Full-screen dialog that lets the user pick one device or one light group as a scene action
 * target and returns a filled SceneBean.Executer. The constructor derives the starting filter (op
 * plus device type) from the executer being edited. initView turns four radio buttons into filter
 * choices and may lock some of them. Every filter change makes showDevice rebuild the grid through
 * getSections, which lists devices of the default place for op 1 or room light groups otherwise,
 * and uses exists to drop anything an exclusive executer already holds. Tapping an item writes op,
 * type and either the serial or room and subgroup into the executer and passes it to the positive
 * listener.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.adapter.LevelSection;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.DeviceGroup;
import cn.soltera.app.android.marshmallow_home.bean.DeviceGroupBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.DevicesUtils;
import cn.soltera.app.android.marshmallow_home.util.PlaceUtils;
import cn.soltera.app.android.marshmallow_home.util.ProductUtils;
import cn.soltera.app.android.marshmallow_home.util.RoomUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述:添加场景动作时，选择设备或灯组的对话框
 */
public class SceneDeviceChoiceDialog extends Dialog {

    public final static String TAG = "SceneDeviceChoiceDialog";

    /**
     * Executer being edited, or null when adding; a tap either fills this object in place or
     * creates it, so when editing the caller's instance is changed.
     */
    private SceneBean.Executer executer;
    /**
     * Executers already in the scene; any device or group they point at is hidden from the list.
     */
    private List<SceneBean.Executer> exclusiveExecuters;
    /**
     * Room light group data, read only when op is not 1; the light ids in each bean become
     * subgroups.
     */
    private List<DeviceGroupBean> deviceGroupBeans;
    /**
     * Filters allowed by the caller; when non-empty, radio buttons that match no entry are
     * disabled. It starts empty, so all buttons stay usable unless setFilterOptionsList is called
     * before the dialog is created.
     */
    private List<FilterOptions> filterOptionsList;
    /**
     * Current filter that drives getSections and the executer written on a tap; replaced by the
     * tag of whichever radio button gets checked.
     */
    private FilterOptions filterOptions;
    private PlaceInfoBean currentPlace;
    /**
     * False when the edited executer's serial matches no stored device, which stops initView from
     * locking the radio buttons to that executer.
     */
    private boolean isValidExecuter = true;

    /**
     * @param context
     * @param executer            被修改的执行体,
     * @param exclusiveExecuters  已有的执行体，取反逻辑所选择的不能是已有的
     * @param deviceGroupBeans    灯组数据
     */
    public SceneDeviceChoiceDialog(Context context, SceneBean.Executer executer, List<SceneBean.Executer> exclusiveExecuters, List<DeviceGroupBean> deviceGroupBeans) {
        super(context, R.style.CommonDialog);
        // Read once; the device lookup here and the device listing in getSections both use this
        // place's env key.
        this.currentPlace = PlaceUtils.getDefaultPlace();
        this.exclusiveExecuters = exclusiveExecuters;
        this.deviceGroupBeans = deviceGroupBeans;
        this.executer = executer;
        if (executer == null) {
            // Adding a new action starts on single devices of type 1, the same pair as the
            // rb_light tag.
            this.filterOptions = new FilterOptions(1, 1);
        } else {
            int op = executer.getOp();
            int appType = executer.getDevType();
            // A single-device executer with type 0 carries no usable type, so the type is taken
            // from the stored device found by serial.
            if (executer.getOp() == 1 && appType == 0) {
                DeviceBean device = DevicesUtils.getDevice(currentPlace.getEnvKey(), executer.getSn());
                if (device != null) {
                    // E.g. an executer with op 1, type 0 and the serial of an existing device of
                    // type 2 gives filter (1, 2), which matches rb_switch.
                    appType = device.getDevType();
                } else {
                    // 设备已不存在时默认按灯筛选
                    appType = 1;
                    isValidExecuter = false;
                }
            }
            this.filterOptions = new FilterOptions(op, appType);
        }
        this.filterOptionsList = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_scene_device);
        // Together with setCancelable(false), this leaves the back control as the only way out,
        // and it goes through onNegative.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initView();
    }

    /**
     * Sizes the window, tags each radio button with its filter and narrows which buttons may be
     * used, then wires the change listener and shows the first list.
     */
    private void initView() {
        // 得到当前窗体对象
        Window window = this.getWindow();
        // 得到布局参数对象
        WindowManager.LayoutParams wl = window.getAttributes();
        // 设置宽高
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);
        window.setWindowAnimations(R.style.right_pop_anim);

        ((TextView) findViewById(R.id.tv_title_bar_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back goes through onNegative, so a negative listener replaces the default
                // dismiss.
                onNegative();
            }
        });
        TextView tvTitleBarTitle = findViewById(R.id.tv_title_bar_title);
        if (executer == null) {
            tvTitleBarTitle.setText(R.string.scene_add_action_add_devices);
        } else {
            tvTitleBarTitle.setText(R.string.scene_add_action_change_device);
        }
        RadioGroup radioGroup = findViewById(R.id.radioGroup);

        // Each tag pairs op and device type: rb_light (1, 1), rb_lights (2, 1) for light groups,
        // rb_switch (1, 2), rb_curtain (1, 3); both the lock logic below and the change listener
        // read these tags.
        int[] radioIds = {R.id.rb_light, R.id.rb_lights, R.id.rb_switch, R.id.rb_curtain};
        for (int radioId : radioIds) {
            RadioButton rb = findViewById(radioId);
            if (radioId == R.id.rb_light) {
                rb.setTag(new FilterOptions(1, 1));
            } else if (radioId == R.id.rb_lights) {
                rb.setTag(new FilterOptions(2, 1));
            } else if (radioId == R.id.rb_switch) {
                rb.setTag(new FilterOptions(1, 2));
            } else if (radioId == R.id.rb_curtain) {
                rb.setTag(new FilterOptions(1, 3));
            }
        }
        // When editing a valid executer, only the button whose tag equals the current filter stays
        // enabled and checked, so the kind of action cannot be changed; if no tag matches, all
        // four are disabled.
        if (null != executer && isValidExecuter) {
            for (int radioId : radioIds) {
                RadioButton rb = findViewById(radioId);
                FilterOptions rbFilterOptions = (FilterOptions) rb.getTag();
                if (rbFilterOptions.op == filterOptions.op
                        && rbFilterOptions.devType == filterOptions.devType) {
                    rb.setEnabled(true);
                    rb.setChecked(true);
                } else {
                    rb.setEnabled(false);
                    rb.setChecked(false);
                }
            }

        }

        // Starts with all four buttons and removes each one that some allowed filter matches; the
        // buttons left over get disabled. E.g. a list holding only (1, 2) leaves rb_light,
        // rb_lights and rb_curtain disabled and unchecked.
        List<Integer> disableRadioBtns = new ArrayList<>();
        disableRadioBtns.add(R.id.rb_light);
        disableRadioBtns.add(R.id.rb_lights);
        disableRadioBtns.add(R.id.rb_switch);
        disableRadioBtns.add(R.id.rb_curtain);
        for (FilterOptions filterOptions : filterOptionsList) {
            if (filterOptions.op == 1) {
                if (filterOptions.devType == 1) {
                    disableRadioBtns.remove((Integer) R.id.rb_light);
                } else if (filterOptions.devType == 2) {
                    disableRadioBtns.remove((Integer) R.id.rb_switch);
                } else if (filterOptions.devType == 3) {
                    disableRadioBtns.remove((Integer) R.id.rb_curtain);
                }
            } else if (filterOptions.op == 2
                    && filterOptions.devType == 1) {
                disableRadioBtns.remove((Integer) R.id.rb_lights);
            }
        }

        // An empty list means no restriction, so nothing is disabled here.
        if (filterOptionsList.size() > 0) {
            for (int disableRadioBtnId : disableRadioBtns) {
                RadioButton rb = findViewById(disableRadioBtnId);
                rb.setEnabled(false);
                rb.setChecked(false);
            }
        }

        // Registered after the buttons are checked above, so those setup calls do not set off an
        // extra list rebuild.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked id is read back from the group and its tag becomes the new filter; a
                // button without a tag keeps the previous filter, but the list is still rebuilt.
                RadioButton currentRadioBtn = findViewById(radioGroup.getCheckedRadioButtonId());
                FilterOptions filterOptions = (FilterOptions) currentRadioBtn.getTag();
                if (filterOptions != null) {
                    SceneDeviceChoiceDialog.this.filterOptions = filterOptions;
                } else {
                    Log.e(TAG, "Unknown radioButton");
                }
                showDevice();
            }
        });
        // The first list uses the filter derived in the constructor, whether or not any button is
        // checked.
        showDevice();
    }

    /**
     * Builds a fresh adapter from getSections on every call and sets it on the recycler view, so
     * the grid always reflects the current filter.
     */
    private void showDevice() {
        final SectionQuickAdapter sectionQuickAdapter = new SectionQuickAdapter(R.layout.item_scene_add_choice_action_dev, R.layout.item_scene_add_choice_action_room, getSections());

        sectionQuickAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                LevelSection section = sectionQuickAdapter.getItem(position);
                // Room headers cannot be selected.
                if (section.isHeader()) {
                    return;
                }
                // For groups this is the bean built in getSections, whose room and subgroup
                // identify the group.
                DeviceBean iLight = (DeviceBean) section.getObject();
                if (executer == null) {
                    // A new executer starts with a null serial and zero room and subgroup; the
                    // branch below then sets the fields that matter for the op.
                    executer = new SceneBean.Executer(filterOptions.op, iLight.getDevType(), null, 0, 0);
                } else {
                    executer.setOp(filterOptions.op);
                    executer.setDevType(iLight.getDevType());
                }
                // Single-device actions are identified by serial, and group actions by room plus
                // subgroup with the serial cleared, so an edited executer that switches kind keeps
                // no stale serial.
                if (filterOptions.op == 1) {
                    executer.setSn(iLight.getSn());
                } else {
                    executer.setSn(null);
                    executer.setRoom(iLight.getRoom());
                    executer.setSubgroup(iLight.getSubgroup());
                }
                onPositive(executer);
            }

        });

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(sectionQuickAdapter);
    }

    /**
     * With a listener set, the dialog is not dismissed here, so the listener must close it;
     * without one the selection is dropped and the dialog just closes.
     */
    private void onPositive(SceneBean.Executer executer) {
        if (onPositiveListener != null) {
            onPositiveListener.onPositive(executer);
        } else {
            dismiss();
        }
    }

    /**
     * Same rule as onPositive: a listener takes over closing the dialog.
     */
    private void onNegative() {
        if (onNegativeListener != null) {
            onNegativeListener.onNegative();
        } else {
            dismiss();
        }
    }

    public SceneDeviceChoiceDialog setOnPositiveListener(OnPositiveListener onPositiveListener) {
        this.onPositiveListener = onPositiveListener;
        return this;
    }

    public SceneDeviceChoiceDialog setOnNegativeListener(OnNegativeListener onNegativeListener) {
        this.onNegativeListener = onNegativeListener;
        return this;
    }

    /**
     * Must be called before the dialog is shown, because initView reads the list once during
     * onCreate.
     */
    public SceneDeviceChoiceDialog setFilterOptionsList(List<FilterOptions> filterOptionsList) {
        this.filterOptionsList = filterOptionsList;
        return this;
    }

    /**
     * Returns header and item sections for the current filter. Op 1 lists devices of the filter's
     * type under their rooms; any other op lists light groups from deviceGroupBeans and ignores
     * the filter's device type.
     */
    public List<LevelSection> getSections() {
        List<LevelSection> sections = new ArrayList<>();
        List<DeviceBean> iLights = new ArrayList<>();
        if (filterOptions.op == 1) {
            List<DeviceBean> deviceBeans = DevicesUtils.getDevices(currentPlace.getEnvKey(), filterOptions.devType);

            for (DeviceBean deviceBean : deviceBeans) {
                // Devices are excluded by serial, for example one already used by another action
                // in the scene.
                if (!exists(filterOptions.op, deviceBean)) {
                    iLights.add(deviceBean);
                }
            }
            // The filtered list is passed to countDevice before the rooms are read, and a room
            // reporting zero or fewer devices gets no header.
            RoomUtils.countDevice(iLights);
            for (RoomUtils.Room room : RoomUtils.getRooms()) {
                if (room.getDevices() <= 0) {
                    continue;
                }
                sections.add(new LevelSection(true, room));
                // Devices are grouped under rooms in room order, with a full scan of the list for
                // each room; a device whose room matches no room value is never shown.
                for (DeviceBean iLight : iLights) {
                    if (iLight.getRoom() != room.getValue()) {
                        continue;
                    }
                    sections.add(new LevelSection(false, iLight));
                }
            }
        } else {
            if (deviceGroupBeans != null && deviceGroupBeans.size() > 0) {
                for (DeviceGroupBean deviceGroupBean : deviceGroupBeans) {
                    int room = deviceGroupBean.getRoom();
                    LevelSection sectionHeader = new LevelSection(true, RoomUtils.getRoom(room));
                    int[] lights = deviceGroupBean.getLights();
                    boolean added = false;
                    // The header is added on the first group that is not excluded, so a room whose
                    // groups are all in use shows no header. E.g. room 3 with lights [0, 1] and an
                    // exclusive executer at room 3, subgroup 0 yields the header plus subgroup 1
                    // only.
                    for (int light : lights) {//遍历一个房间里的 灯组
                        DeviceGroup deviceGroup = new DeviceGroup(room, light);
                        if (exists(filterOptions.op, deviceGroup)) {
                            continue;//排除已存在的 灯组
                        }
                        if (!added) {
                            sections.add(sectionHeader);//添加 分组的标题
                            added = true;
                        }
                        // Each group is shown as a DeviceBean of type 1 that carries the room and
                        // light id, which the click handler reads back as room and subgroup.
                        DeviceBean deviceBean = new DeviceBean("ILight", 1, room, light);
                        sections.add(new LevelSection(false, deviceBean));//添加分组
                    }
                }
            }
        }
        return sections;
    }

    /**
     * @param op     行为
     * @param object 设备或灯组
     * @return true代表已存在，不能显示
     */
    private boolean exists(int op, Object object) {
        // Op 1 matches by serial, and a device with a null serial never matches; other ops match
        // on room and subgroup. Each exclusive executer is compared whatever its own op is.
        if (op == 1) {
            DeviceBean deviceBean = (DeviceBean) object;
            for (SceneBean.Executer exclusiveExecuter : exclusiveExecuters) {
                if (deviceBean.getSn() != null && deviceBean.getSn().equals(exclusiveExecuter.getSn())) {
                    return true;
                }
            }
        } else {
            DeviceGroup deviceGroup = (DeviceGroup) object;
            for (SceneBean.Executer exclusiveExecuter : exclusiveExecuters) {
                if (deviceGroup.getRoom() == exclusiveExecuter.getRoom() && deviceGroup.getSubgroup() == exclusiveExecuter.getSubgroup()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The header layout goes to the base constructor and the item layout is set separately,
     * matching the argument order used in showDevice.
     */
    public class SectionQuickAdapter extends BaseSectionQuickAdapter<LevelSection, BaseViewHolder> {

        public SectionQuickAdapter(int layoutResId, int sectionHeadResId, List<LevelSection> data) {
            super(sectionHeadResId, data);
            setNormalLayout(layoutResId);
        }

        @Override
        protected void convertHeader(BaseViewHolder helper, LevelSection item) {
            // Header objects are RoomUtils.Room values set in getSections, so this cast holds for
            // both op branches.
            helper.setText(R.id.tv_room, ((RoomUtils.Room) item.getObject()).getName());
        }

        @Override
        protected void convert(BaseViewHolder helper, LevelSection item) {
            DeviceBean deviceBean = (DeviceBean) item.getObject();
            // Item objects are always DeviceBean, either stored or built for a group, so name and
            // icon come from ProductUtils in both cases.
            helper.setText(R.id.tv_name, ProductUtils.getDeviceName(deviceBean));
            helper.setImageResource(R.id.iv_icon, ProductUtils.getDeviceIcon(deviceBean));
        }
    }


    /**
     * Public field, also settable through setOnPositiveListener, which returns the dialog for
     * chaining.
     */
    public OnPositiveListener onPositiveListener = null;

    public interface OnPositiveListener {
        void onPositive(SceneBean.Executer executer);
    }

    public OnNegativeListener onNegativeListener = null;

    public interface OnNegativeListener {
        void onNegative();
    }

    /**
     * Pair of op and device type; it defines no equals, so initView compares the two fields
     * directly.
     */
    public static class FilterOptions {
        /**
         * 控制种类
         */
        int op;
        /**
         * 设备类型
         */
        int devType;

        public FilterOptions(int op, int devType) {
            this.op = op;
            this.devType = devType;
        }
    }
}
