/*
 * Runs the first step of adding a device. Ticking a checkbox enables submit. Submitting sends the
 * gateway from the intent, together with a fresh random task id, through DeviceUpdateApi, and a
 * countdown dialog then polls that id's status. A -1 from the update call opens an error dialog
 * whose retry button submits again. The random id is kept in a field so the polling listener
 * queries the same task the submit created.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;
import cn.soltera.app.android.marshmallow_home.wiget.CommonDialog;
import cn.soltera.app.android.marshmallow_home.wiget.CountDownDialog;
import com.google.gson.Gson;

import java.util.Random;

public class AddIMusic1Step1Activity extends BaseActivity {

    public CheckBox blinkCheckBox;
    public TextView otherTextView;
    public Button submitButton;

    public PlaceSettingsBean placeSettings;

    public String gateway = "";

    public int resultCode = -1;
    /**
     * Last status returned by the countdown poll; -1 means no result has come back yet.
     */
    public int pollResult = -1;
    /**
     * Task id from the latest submitRequest; the poll in showCountDown reads it, so it must be set
     * before the dialog is shown.
     */
    public int randomValue;
    /**
     * Held so showError can close a running countdown before its own dialog appears.
     */
    public CountDownDialog countDownDialog;


    public final void showCountDown(){
        countDownDialog = new CountDownDialog(this);
        // Each tick asks DeviceUpdateApi for the task's status. It returns false while the answer
        // is -1, and true for any other value.
        countDownDialog.setDuration(60000L).setStartDelay(3000L).setTickInterval(5000L).setInterval(1000L).setListener(new CountDownDialog.CountDownTickListener() {
            @Override
            public boolean onTick(long duration) {

                pollResult = DeviceUpdateApi.queryTaskStatus(randomValue);
                if (pollResult != -1) {
                    return true;
                }
                return false;
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onCancel() {

                // Cancelling closes the dialog and asks for the center status rather than waiting
                // on the task.
                countDownDialog.dismiss();

                DeviceUpdateApi.queryCenterStatus();
            }
        }).show();
    }

    public final void submitRequest(){

        // nextInt(Integer.MAX_VALUE - 1) gives 0 to Integer.MAX_VALUE - 2, so adding 1 yields ids
        // from 1 to Integer.MAX_VALUE - 1, never 0 or negative.
        this.randomValue = new Random().nextInt(Integer.MAX_VALUE - 1) + 1; // 随机生成一个数
        this.resultCode = DeviceUpdateApi.updateTaskGateway(randomValue, gateway);
        // Only -1 counts as failure; any other result starts the polling dialog.
        if (resultCode == -1) {
            showError(-1);
        } else {
            showCountDown();
        }

    }

    public final void showResetDialog(){
        CommonDialog commonDialog = new CommonDialog(this);
        commonDialog.setMessage(getString(R.string.add_iMusic1_step1_reset_message))
                .setTitle(getString(R.string.reset_factory))
                .setCancelable(true)
                .show();
    }

    public final void showError(int code){

        dismissLoading();
        // The countdown is closed only if one was created and is on screen, since showError can
        // run before any countdown was shown.
        if (this.countDownDialog != null && this.countDownDialog.isShowing()){
            this.countDownDialog.dismiss();
        }

        final CommonDialog commonDialog = new CommonDialog(this);
        commonDialog.setTitle(getString(R.string.err_add_device));
        commonDialog.setMessage(StringResUtil.getMessage(this, R.string.err_add_device))
                .setPositiveText(getString(R.string.retry)).setOnClickListener(new CommonDialog.OnClickListener() {
            @Override
            public void onNegativeClick() {
                commonDialog.dismiss();
            }

            @Override
            public void onPositiveClick() {
                commonDialog.dismiss();
                // Retry runs the whole submit again, so a new random id replaces the old one.
                submitRequest();
            }
        });
        commonDialog.show();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()){
            case R.id.cb_blink:
                // Submit stays enabled exactly while the checkbox is ticked.
                submitButton.setEnabled(blinkCheckBox.isChecked());
                break;
            case R.id.tv_other:
                showResetDialog();
                break;
            case R.id.btn_submit:
                submitRequest();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_imusic1_step1);
        initData();
        // initTitleBarViews must run before bindClickListeners, because the view fields stay null
        // until it looks them up.
        initTitleBarViews();
        bindClickListeners();
    }

    @Override
    public void initData() {
        super.initData();
        // placeSettings arrives as a JSON string extra and is parsed with Gson, while gateway is
        // read as a plain string extra.
        placeSettings = new Gson().fromJson(getIntent().getStringExtra("placeSettings"), PlaceSettingsBean.class);
        gateway = getIntent().getStringExtra("gateway");
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        submitButton.setOnClickListener(this);
        blinkCheckBox.setOnClickListener(this);
        otherTextView.setOnClickListener(this);
    }

    @Override
    public void initTitleBarViews() {
        super.initTitleBarViews();
        setTitle(R.string.add_iMusic1_title);

        submitButton = findViewById(R.id.btn_submit);
        blinkCheckBox = findViewById(R.id.cb_blink);
        otherTextView = findViewById(R.id.tv_other);
    }
}
