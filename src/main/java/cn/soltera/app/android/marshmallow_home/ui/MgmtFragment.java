/*
 * Shows a menu of management entries, each opening its own screen. The layout is inflated in
 * onCreateView and kept in rootView, and listeners are attached to it in onStart, so rootView must
 * exist before the fragment starts and every listed id must be in the layout.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soltera.app.android.marshmallow_home.R;

public class MgmtFragment extends BaseFragment {

    /**
     * Root of the inflated layout, used to look up the entry views.
     */
    public View rootView;

    @Override
    public void initViews() {
        super.initViews();
    }

    @Override
    public void initListeners() {
        // Rebinds on every start; setting a listener again replaces the previous one, so clicks
        // are not handled twice.
        super.initListeners();
        int[] viewIds = {R.id.tv_add_device,
                R.id.tv_room,
                R.id.tv_light_subgroup,
                R.id.tv_curtain_subgroup,
                R.id.tv_voice,
                R.id.tv_device,
                R.id.tv_scene,
                R.id.tv_automation,
                R.id.tv_update,
                R.id.tv_recovery,
                R.id.tv_hassbox};
        for (int id : viewIds) {
            // findViewById returns null for an id missing from the layout, which would make this
            // call fail.
            rootView.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        initViews();
        initListeners();
    }

    @Override
    public void onClick(View v) {
        // The base class sees each click first; each id then opens one management screen through a
        // plain intent with no extras.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.tv_add_device) {
            startActivity(new Intent(getContext(), AddDevicesActivity.class));
        } else if (id == R.id.tv_room) {
            startActivity(new Intent(getContext(), RoomMgmtActivity.class));
        } else if (id == R.id.tv_light_subgroup) {
            startActivity(new Intent(getContext(), LightSubgroupMgmtActivity.class));
        } else if (id == R.id.tv_curtain_subgroup) {
            startActivity(new Intent(getContext(), CurtainSubgroupMgmtActivity.class));
        } else if (id == R.id.tv_voice) {
            startActivity(new Intent(getContext(), VoiceDeviceActivity.class));
        } else if (id == R.id.tv_device) {
            startActivity(new Intent(getContext(), DeviceMgmtActivity.class));
        } else if (id == R.id.tv_scene) {
            startActivity(new Intent(getContext(), SceneMgmtActivity.class));
        } else if (id == R.id.tv_automation) {
            startActivity(new Intent(getContext(), AutomationMgmtActivity.class));
        } else if (id == R.id.tv_update) {
            startActivity(new Intent(getContext(), UpdateDeviceActivity.class));
        } else if (id == R.id.tv_recovery) {
            startActivity(new Intent(getContext(), BackupActivity.class));
        } else if (id == R.id.tv_hassbox) {
            startActivity(new Intent(getContext(), HassBoxMgmtActivity.class));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_mgmt, container, false);
        return rootView;
    }
}
