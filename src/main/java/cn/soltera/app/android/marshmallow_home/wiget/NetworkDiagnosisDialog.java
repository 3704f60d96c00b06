/*
 * Bottom dialog that measures the network in five steps and shows a rating for each: pings to the
 * Wi-Fi router, the cloud host and the local gateway, then the round-trip time of one MQTT request
 * through the local gateway and one through the server. Showing the dialog registers it for
 * EventBus and starts a run after 200 ms. The pings run one after another on a new thread and
 * write their results through setTextOnUi, which posts to the UI thread. The MQTT tests are
 * chained: the gateway test finishes on its reply, timeout or send failure and then starts the
 * cloud test, whose finish re-enables the diagnosis button.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import com.blankj.utilcode.util.ThreadUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.ServerUrls;
import cn.soltera.app.android.marshmallow_home.util.WifiUtils;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ShellUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 网络诊断提示对话框
 */
public class NetworkDiagnosisDialog extends BottomDialog {
    /**
     * Sequence numbers of the pending MQTT test requests, where -1 means the send failed. They are
     * static, so every instance shares them, and the EventBus handlers compare incoming seqs
     * against them.
     */
    public static int mqttGwRequestId = -1;
    public static int mqttCloudRequestId = -1;
    /**
     * Start time of each MQTT test; the elapsed time at finish is the measured round trip.
     */
    public static long mqttGwStartTime;
    public static long mqttCloudStartTime;

    public TextView mobileView;
    public TextView wifiRssiView;
    public TextView pingRouterView;
    public TextView pingGatewayView;
    public TextView pingCloudView;
    public TextView mqttGwView;
    public TextView mqttCloudView;
    public ImageView diagnosisButton;

    public NetworkDiagnosisDialog(Context context) {
        super(context);
    }

    public final void startDiagnosis() {
        // The button stays disabled until finishMqttCloudTest calls enableButtonLater at the end
        // of the chain, or until dismiss re-enables it.
        diagnosisButton.setEnabled(false);
        setDetecting();
        updateNetworkStatus();

        // The pings block while they run, so they go to a new thread; every view write from there
        // passes through setTextOnUi.
        new Thread(this::runDiagnosis).start();
    }

    private void runDiagnosis() {
        // The steps run strictly in this order. startMqttGatewayTest only sends a request and
        // returns, and its result arrives through the EventBus handlers.
        pingRouter();

        pingCloud();

        pingGateway();

        startMqttGatewayTest();
    }

    public final void enableButtonLater() {
        // Posted to the UI thread because finishMqttCloudTest, which calls this, can run on the
        // diagnosis thread when a send fails.
        ThreadUtils.runOnUiThread(
                this::enableButton
        );
    }

    private void enableButton() {
        diagnosisButton.setEnabled(true);
    }

    public final void startMqttGatewayTest() {
        // The start time is taken before the send, so the measurement covers the whole request
        // round trip.
        mqttGwStartTime = System.currentTimeMillis();
        mqttGwRequestId = DeviceUpdateApi.requestSeqTypeOne();
        // A -1 id means nothing was sent. The test then finishes at once as failed, which still
        // moves on to the cloud test.
        if (mqttGwRequestId == -1)
            finishMqttGatewayTest(false);
    }

    /**
     * 本地网关的Mqtt耗时
     */
    public final void finishMqttGatewayTest(boolean success) {
        // Ratings are up to 60 ms excellent, up to 100 good, up to 1000 medium, up to 3000 the
        // diagnosis_pool string, and above that timeout; for example, 85 ms shows good. A
        // disconnected local link is reported before a failed result.
        long timeMillis = System.currentTimeMillis() - mqttGwStartTime;
        if (!MyMqttService.isLocalConnected()) {
            setTextRes(mqttGwView, R.string.diagnosis_disconnected);
        } else if (!success) {
            setTextRes(mqttGwView, R.string.diagnosis_timeout);
        } else {

            String result;
            if (timeMillis <= 60) {
                result = getContext().getString(R.string.diagnosis_excellent);
            } else if (timeMillis <= 100) {
                result = getContext().getString(R.string.diagnosis_good);
            } else if (timeMillis <= 1000) {
                result = getContext().getString(R.string.diagnosis_medium);
            } else if (timeMillis <= 3000) {
                result = getContext().getString(R.string.diagnosis_pool);
            } else {
                result = getContext().getString(R.string.diagnosis_timeout);
            }

            setTextOnUi(mqttGwView, getContext().getString(R.string.diagnosis_ping_result, timeMillis, result));
        }

        // Runs unconditionally, so the cloud test follows whatever the gateway result was.
        startMqttCloudTest();
    }

    public final void pingCloud() {
        if (!NetworkUtils.isConnected()) {
            setTextRes(pingCloudView, R.string.diagnosis_disconnected);
            return;
        }
        String mqttHost = ServerUrls.getDiagnosisUrl();
        mqttHost = mqttHost.substring("ssl://".length(), mqttHost.length() - ":8883".length());
        // The command runs without root, and only its standard output (successMsg) is parsed.
        String ret = ShellUtils.execCmd("ping -c 3 -i 0.4 " + mqttHost, false).successMsg;

        long m = parsePingAverage(ret);

        String result;
        // The cloud and gateway pings share the thresholds 50/100/1000/3000 ms. A summary that
        // cannot be parsed yields 3001 and falls into the timeout branch.
        if (m <= 50) {
            result = getContext().getString(R.string.diagnosis_excellent);
        } else if (m <= 100) {
            result = getContext().getString(R.string.diagnosis_good);
        } else if (m <= 1000) {
            result = getContext().getString(R.string.diagnosis_medium);
        } else if (m <= 3000) {
            result = getContext().getString(R.string.diagnosis_pool);
        } else {
            result = getContext().getString(R.string.diagnosis_timeout);
        }

        setTextOnUi(pingCloudView, getContext().getString(R.string.diagnosis_ping_result, m, result));
    }

    public final void pingGateway() {
        if (!MyMqttService.isLocalConnected()) {
            setTextRes(pingGatewayView, R.string.diagnosis_disconnected);
            return;
        }
        // The gateway address comes from the MQTT service's discovery result, and it is pinged
        // through execPing rather than a shell command string.
        String ret = execPing(MyMqttService.getDiscovery().host);

        long m = parsePingAverage(ret);

        String result;
        if (m <= 50) {
            result = getContext().getString(R.string.diagnosis_excellent);
        } else if (m <= 100) {
            result = getContext().getString(R.string.diagnosis_good);
        } else if (m <= 1000) {
            result = getContext().getString(R.string.diagnosis_medium);
        } else if (m <= 3000) {
            result = getContext().getString(R.string.diagnosis_pool);
        } else {
            result = getContext().getString(R.string.diagnosis_timeout);
        }

        setTextOnUi(pingGatewayView, getContext().getString(R.string.diagnosis_ping_result, m, result));
    }

    private static String execPing(String host) {
        StringBuilder out = new StringBuilder();
        // A null or empty host, or one starting with '-', is not run, so it cannot be read as a
        // ping option. The empty result then parses to 3001.
        if (host == null || host.isEmpty() || host.startsWith("-")) {
            return out.toString();
        }
        try {
            // Each argument is passed separately, so the host is never interpreted by a shell.
            Process process = new ProcessBuilder("ping", "-c", "3", "-i", "0.4", host).start();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with '\n' between them and no trailing newline.
                    if (out.length() > 0) {
                        out.append('\n');
                    }
                    out.append(line);
                }
            }
            // Waits for ping to exit once its output is fully read; the exit code is not checked.
            process.waitFor();
        } catch (IOException e) {
            // On an I/O failure, whatever output was read so far is returned.
            return out.toString();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the output gathered so far is still returned below.
            Thread.currentThread().interrupt();
        }
        return out.toString();
    }

    /**
     * Takes the whole-millisecond part of the average from a summary such as "rtt min/avg/max/mdev
     * = 1.234/5.678/9.012/0.321 ms". After the label, the first '/' skips the minimum, and the
     * text up to the next '.' is "5", so the method returns 5.
     */
    public final long parsePingAverage(String ret) {
        int index = ret.indexOf("min/avg/max/mdev");

        // Used when the label or either separator is missing. 3001 is above the 3000 ms limit in
        // every rating chain, so it shows as timeout.
        String m = "3001";
        if (index >= 0) {
            ret = ret.substring(index + "min/avg/max/mdev".length());
            index = ret.indexOf("/");
            if (index >= 0) {
                ret = ret.substring(index + 1);
                index = ret.indexOf(".");
                if (index >= 0) {
                    m = ret.substring(0, index);
                }
            }
        }
        return Long.parseLong(m);
    }

    public final void pingRouter() {
        if (NetworkUtils.isConnected()) {
            String ret = ShellUtils.execCmd("ping -c 3 -i 0.4 " + NetworkUtils.getGatewayByWifi(), false).successMsg;

            long m = parsePingAverage(ret);

            String result;
            // Router thresholds are tighter at the top, where only up to 20 ms counts as
            // excellent. The target is the Wi-Fi gateway address from NetworkUtils.
            if (m <= 20) {
                result = getContext().getString(R.string.diagnosis_excellent);
            } else if (m <= 100) {
                result = getContext().getString(R.string.diagnosis_good);
            } else if (m <= 1000) {
                result = getContext().getString(R.string.diagnosis_medium);
            } else if (m <= 3000) {
                result = getContext().getString(R.string.diagnosis_pool);
            } else {
                result = getContext().getString(R.string.diagnosis_timeout);
            }

            setTextOnUi(pingRouterView, getContext().getString(R.string.diagnosis_ping_result, m, result));
        } else {
            setTextRes(pingRouterView, R.string.diagnosis_disconnected);
        }
    }

    public final void startMqttCloudTest() {
        mqttCloudStartTime = System.currentTimeMillis();

        mqttCloudRequestId = DeviceUpdateApi.requestSeqTypeTwo();

        // Same pattern as the gateway test: the test finishes at once as failed when no request
        // went out.
        if (mqttCloudRequestId == -1)
            finishMqttCloudTest(false);
    }

    /**
     * 企业云的Mqtt耗时
     */
    public final void finishMqttCloudTest(boolean isSuccess) {
        // Server thresholds are looser than the gateway's, at 120/200/1000/3000 ms; for example,
        // 150 ms rates good.
        long timeMillis = System.currentTimeMillis() - mqttCloudStartTime;
        if (!MyMqttService.isServerConnected()) {
            setTextRes(mqttCloudView, R.string.diagnosis_disconnected);
        } else if (!isSuccess) {
            setTextRes(mqttCloudView, R.string.diagnosis_timeout);
        } else {
            String result;
            if (timeMillis <= 120) {
                result = getContext().getString(R.string.diagnosis_excellent);
            } else if (timeMillis <= 200) {
                result = getContext().getString(R.string.diagnosis_good);
            } else if (timeMillis <= 1000) {
                result = getContext().getString(R.string.diagnosis_medium);
            } else if (timeMillis <= 3000) {
                result = getContext().getString(R.string.diagnosis_pool);
            } else {
                result = getContext().getString(R.string.diagnosis_timeout);
            }
            setTextOnUi(mqttCloudView, getContext().getString(R.string.diagnosis_ping_result, timeMillis, result));
        }

        // The last step of a run; the button is re-enabled on the UI thread.
        enableButtonLater();
    }

    public final void setDetecting() {
        mobileView.setText(R.string.diagnosis_detecting);
        wifiRssiView.setText(R.string.diagnosis_detecting);
        pingRouterView.setText(R.string.diagnosis_detecting);
        pingCloudView.setText(R.string.diagnosis_detecting);
        pingGatewayView.setText(R.string.diagnosis_detecting);
        mqttGwView.setText(R.string.diagnosis_detecting);
        mqttCloudView.setText(R.string.diagnosis_detecting);
    }

    public final void setTextRes(TextView textView, int id) {
        setTextOnUi(textView, getContext().getString(id));
    }

    /**
     * Can be called from the diagnosis thread, because the write itself is posted to the UI
     * thread.
     */
    public final void setTextOnUi(TextView view, String text) {
        ThreadUtils.runOnUiThread(() -> setTextOnMain(view, text));
    }

    public static void setTextOnMain(TextView view, String text) {
        view.setText(text);
    }

    public final void updateNetworkStatus() {
        // The signal level indexes this array directly, so it must be between 0 and 4: 0 shows
        // disconnected and 4 shows excellent.
        wifiRssiView.setText(
                new int[]{
                        R.string.diagnosis_disconnected,
                        R.string.diagnosis_pool,
                        R.string.diagnosis_medium,
                        R.string.diagnosis_good,
                        R.string.diagnosis_excellent
                }[WifiUtils.getSignalLevel(getContext())]
        );

        wifiRssiView.setVisibility(View.VISIBLE);

        // The mobile row is hidden on Wi-Fi. Otherwise it shows 5G, 4G, a generic connected label
        // or disconnected, checked in that order.
        if (NetworkUtils.isWifiConnected()) {
            mobileView.setVisibility(View.GONE);

        } else {
            if (NetworkUtils.is5G()) {
                mobileView.setText("5G");
            } else if (NetworkUtils.is4G()) {
                mobileView.setText("4G");
            } else if (NetworkUtils.isConnected()) {
                mobileView.setText(R.string.diagnosis_connected);
            } else {
                mobileView.setText(R.string.diagnosis_disconnected);
            }
            mobileView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void dismiss() {
        // Re-enables the button in case a run was still waiting for its MQTT results when the
        // dialog closed.
        EventBus.getDefault().unregister(this);
        enableButtonLater();
        super.dismiss();
    }

    @Override
    public void initViews() {
        super.initViews();

        mobileView = findViewById(R.id.tv_mobile);
        wifiRssiView = findViewById(R.id.tv_wifi_rssi);
        pingRouterView = findViewById(R.id.tv_ping_router);
        pingGatewayView = findViewById(R.id.tv_ping_gw);
        pingCloudView = findViewById(R.id.tv_ping_cloud);
        mqttCloudView = findViewById(R.id.tv_mqtt_cloud);
        mqttGwView = findViewById(R.id.tv_mqtt_gw);

        diagnosisButton = findViewById(R.id.btn_diagnosis);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_diagnosis) {
            startDiagnosis();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_network_diagnosis);
        initViews();
        initDiagnosisButton();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int seq = event.getSeq();
        // Any reply whose seq matches a pending test finishes that test as successful; the message
        // content is not inspected.
        if (seq == mqttGwRequestId) {
            finishMqttGatewayTest(true);
        } else if (seq == mqttCloudRequestId) {
            finishMqttCloudTest(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int seq = event.getSeq();
        if (seq == mqttGwRequestId)
            finishMqttGatewayTest(false);
        else if(seq == mqttCloudRequestId)
            finishMqttCloudTest(false);
    }

    @Override
    public void show() {
        super.show();
        EventBus.getDefault().register(this);
        // The first run starts 200 ms after the dialog is shown, on the UI thread.
        ThreadUtils.runOnUiThreadDelayed(
                this::startDelayedDiagnosis,
                200
        );
    }

    private void startDelayedDiagnosis() {
        startDiagnosis();
    }

    public final void initDiagnosisButton() {
        int[] ids = new int[]{
                R.id.btn_diagnosis
        };
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }
}
