/*
 * Personal settings tab. It inflates its layout, shows the user name and a version string, and
 * routes taps on eight entries to actions: opening other activities, checking for an app update,
 * switching language, or confirming logout. onStart calls initViews and initListeners, so the
 * labels are refreshed and the listeners reattached each time the fragment starts. Both rely on
 * rootView, which is set in onCreateView.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.LanguageUtils;

import cn.soltera.app.android.marshmallow_home.MyApplication;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.util.AppUpdateChecker;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PersonalFragment extends BaseFragment {
    public View rootView;
    /**
     * Counts taps on the head image; it is not reset by time, only after it reaches 3.
     */
    public int debugTapCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_personal, container, false);
        return rootView;
    }

    @Override
    public void initListeners() {
        super.initListeners();
        int[] ids = {
                R.id.iv_head,
                R.id.tv_app_update,
                R.id.tv_privacy,
                R.id.tv_green,
                R.id.tv_log,
                R.id.tv_session,
                R.id.tv_logout,
                R.id.tv_language
        };
        for (int id : ids) {
            // Every listed id must exist in fragment_personal, because the lookup result is used
            // without a null check.
            rootView.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        // 获取用户的基本信息
        ((TextView) rootView.findViewById(R.id.tv_name)).setText(LoginUtils.getUserName());
        // 设置当前的版本号
        ((TextView) rootView.findViewById(R.id.tv_version)).setText("3.39.2");
    }

    @Override
    public void onStart() {
        super.onStart();
        initViews();
        initListeners();
    }

    /**
     * 检查应用更新
     */
    public final void checkAppUpdate(){
        AppUpdateChecker.checkUpdate( activity,true);
    }

    /**
     * 打开设备日志
     */
    public final void openDeviceLog(){
        startActivity(new Intent(getActivity(), DeviceLogActivity.class));
    }

    // 连续点击头像三次打开调试页面
    public final void onHeadClicked() {
        // The third tap since the last opening starts DebugActivity and resets the count to 0; the
        // first two taps do nothing visible.
        debugTapCount++;
        if (debugTapCount >= 3) {
            startActivity(new Intent(getActivity(), DebugActivity.class));
            debugTapCount = 0;
        }
    }

    /**
     * 打开节能减排
     */
    public final void openEnergySavings(){
        startActivity(new Intent(getActivity(), EnergySavingsActivity.class));
    }

    /**
     * 打开语言切换对话框
     */
    public final void showLanguageDialog() {
        // Offers two choices, Simplified Chinese and English. Each carries its Locale as data and
        // is marked selected when LanguageUtils reports that language as applied.
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(
                Locale.SIMPLIFIED_CHINESE,
                getString(R.string.language_zh),
                LanguageUtils.isAppliedLanguage(Locale.SIMPLIFIED_CHINESE)));
        items.add(new ChoiceItem(
                Locale.ENGLISH,
                getString(R.string.language_en),
                LanguageUtils.isAppliedLanguage(Locale.ENGLISH)));

        // Manual confirm is turned on, and the chosen item is delivered to onLanguageChosen.
        new ChoiceDialog(getActivity())
                .setTitleText2(getString(R.string.language_title))
                .setItems(items)
                .setManualConfirm(true)
                .setSelectListener(this::onLanguageChosen)
                .show();
    }

    private void onLanguageChosen(ChoiceItem item) {
        // The cast holds because both items built in showLanguageDialog carry a Locale as their
        // data.
        applyLanguage((Locale) item.getData());
    }

    public final void applyLanguage(Locale locale) {
        LanguageUtils.applyLanguage(locale);
    }

    /**
     *确认退出登录
     */
    public final void confirmLogout(){
        // Logout runs only when the positive button is pressed, and then passes 0 to
        // MyApplication.logout.
        new CommonDialog(getActivity())
                .setMessage(R.string.personal_logout_message)
                .setTitle(getString(R.string.personal_logout_title))
                .setOnPositiveListener(PersonalFragment::logout)
                .show();
    }

    /**
     * Static and without arguments, so it can serve as the positive-button method reference.
     */
    public static void logout() {
        MyApplication.getInstance().logout(0);
    }

    /**
     *隐私设置
     */
    public final void openPrivacy(){
        startActivity(new Intent(getActivity(), PrivacyActivity.class));
    }

    /**
     *打开会话管理
     */
    public final void openSession(){
        startActivity(new Intent(getActivity(), SessionActivity.class));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Maps each bound view id to its action; the ids here match the list registered in
        // initListeners.
        final int bindValue = v.getId();
        if (bindValue == R.id.tv_logout) {
            confirmLogout();
        }else if (bindValue == R.id.iv_head) {
            onHeadClicked();
        }else if (bindValue == R.id.tv_app_update) {
            checkAppUpdate();
        } else if (bindValue == R.id.tv_green) {
            openEnergySavings();
        } else if (bindValue == R.id.tv_privacy) {
            openPrivacy();
        } else if (bindValue == R.id.tv_session) {
            openSession();
        } else if (bindValue == R.id.tv_log) {
            openDeviceLog();
        } else if (bindValue == R.id.tv_language) {
            showLanguageDialog();
        }
    }
}
