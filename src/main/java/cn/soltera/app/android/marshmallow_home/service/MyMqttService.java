/*
 * Runs an Android background service that keeps two MQTT links alive: one to a broker on the local
 * network, found through a UDP broadcast whose JSON reply gives host, port, protocol and username,
 * and one to a cloud broker. onCreate sets the subscription topics and starts three threads: a
 * local connector loop, a server connector loop and a loop that expires unanswered publishes. The
 * threads and the MQTT callbacks share static client references, volatile status codes and a
 * synchronized vector of pending sequence numbers. Outgoing messages try the local channel first
 * and fall back to the server. Incoming JSON messages are checked for session events and
 * duplicates, then posted on the EventBus, and onDestroy marks both channels stopped, which ends
 * the loops.
 */
package cn.soltera.app.android.marshmallow_home.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.MqttConnectionEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttDiscoveryBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.SessionEvent;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;
import cn.soltera.app.android.marshmallow_home.util.KeyProvider;
import cn.soltera.app.android.marshmallow_home.util.DeviceUpdateApi;
import cn.soltera.app.android.marshmallow_home.util.ServerUrls;
import cn.soltera.app.android.marshmallow_home.util.SslSocketFactory;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.AppUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import timber.log.Timber;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * All state is static, so every thread and callback reads the same clients and statuses; the
 * instance is needed only for the Context used to build clients and for the raw CA resource.
 */
public class MyMqttService extends Service {
    // Channels: 1 = local gateway, 2 = cloud server.
    // Connection status: 0 = disconnected, 1 = connecting, 2 = connected, 3 = stopped.
    public static MqttAndroidClient localClient;
    public static MqttAndroidClient serverClient;

    /**
     * Kept only so onDestroy can interrupt the loops; the loops themselves end when their status
     * becomes 3.
     */
    public static Thread localThread;
    public static Thread serverThread;
    public static Thread timeoutThread;

    /**
     * Written by the connector loops, the MQTT callbacks and closeClient without locking, so
     * volatile makes each change visible to the other threads.
     */
    public static volatile int localStatus;
    public static volatile int serverStatus;
    /**
     * When true, every pass of both connector loops first sleeps sleepIntervalMs; onCreate sets it
     * only after starting the threads, so their first passes may run without the pause.
     */
    public static volatile boolean connectBackoff;

    /**
     * Handed out by nextSeq, starting at 1.
     */
    public static volatile int seqCounter = 1;
    /**
     * Seq of the last accepted incoming message; only this one value is kept, so a repeat is
     * dropped only when no other message arrived in between.
     */
    public static volatile int lastSeq = -1;

    public final long sleepIntervalMs = 2000;
    /**
     * Used both as the MQTT connection timeout and for the loop's own deadline: 16 gives a
     * deadline of now + 16000 ms.
     */
    public final int connectTimeoutSec = 16;

    /**
     * Overwritten by every parsed discovery reply before it is checked, and set back to null when
     * the reply is rejected.
     */
    public static MqttDiscoveryBean discovery;
    public static String[] localTopics, serverTopics;

    /**
     * A sent message that awaits a reply carrying the same seq; deadline is an absolute time in
     * epoch milliseconds, and equality and hash use seq alone.
     */
    public static class PendingPublish {
        public int seq;
        public long deadline;

        public PendingPublish(int seq, long deadline) {
            this.seq = seq;
            this.deadline = deadline;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) return false;
            return ((PendingPublish) obj).seq == this.seq;
        }

        @Override
        public int hashCode() {
            return seq;
        }
    }

    /**
     * Starts with room for 50 entries and grows by 50. Every iteration is wrapped in synchronized
     * on the vector, and each loop breaks right after its remove, so no
     * ConcurrentModificationException is raised.
     */
    public static final Vector<PendingPublish> pendingPublishes = new Vector<>(50, 50);

    /**
     * Runs until both statuses are 3. Each pass removes at most one entry whose deadline has
     * passed and reports it, posting outside the lock. If nothing has expired, the pass sleeps 678
     * ms. Example: two entries with deadlines now-5 and now-1 are reported on two back-to-back
     * passes in vector order, and only the third pass sleeps.
     */
    public static void checkPublishTimeouts() {
        while (localStatus != 3 || serverStatus != 3) {
            int expired = -1;
            synchronized (pendingPublishes) {
                long now = System.currentTimeMillis();
                for (PendingPublish t : pendingPublishes) {
                    if (t.deadline <= now) {
                        expired = t.seq;
                        pendingPublishes.remove(t);
                        break;
                    }
                }
            }
            if (expired != -1) {
                Timber.e("onMqttPublishTimeout: seq=%d", expired);
                EventBus.getDefault().post(new MqttPublishTimeoutEvent(expired));
            } else {
                SystemClock.sleep(678);
            }
        }
    }

    public static void startTimeoutThread() {
        timeoutThread = new Thread(() -> checkPublishTimeouts());
        timeoutThread.start();
    }

    /**
     * Uses the local channel only when it is connected, Wi-Fi is up, and the discovered place is
     * empty or equals placeKey. If that channel is not eligible or its publish fails, the message
     * goes to the server when connected; otherwise the call returns false.
     */
    public static boolean publishByPlace(String placeKey, String topic, JSONObject value, long expireTime) {
        if (localStatus == 2) {
            boolean ready = NetworkUtils.isWifiConnected() && (TextUtils.isEmpty(getLocalPlace()) || getLocalPlace().equals(placeKey));
            if (ready) {
                boolean ok = publishOnChannel(topic, value, expireTime, 1);
                if (ok) return true;
            }

        }

        if (serverStatus == 2) {
            return publishOnChannel(topic, value, expireTime, 2);
        } else {
            return false;
        }
    }

    /**
     * Same local-then-server fallback as publishByPlace, but without the Wi-Fi and place checks.
     */
    public static boolean publishAny(String topic, JSONObject value, long expireTime) {
        if (localStatus == 2) {
            boolean ok = publishOnChannel(topic, value, expireTime, 1);
            if (ok) return true;
        }

        if (serverStatus == 2) {
            return publishOnChannel(topic, value, expireTime, 2);
        } else {
            return false;
        }
    }

    /**
     * Channel 1 selects the local client and any other value the server client. Messages go out at
     * QoS 0, not retained, with value.toString() encoded in the platform default charset.
     */
    public static boolean publishOnChannel(String topic, JSONObject value, long expireTime, int channel) {
        Timber.i("publish: channel=%d,timeout=%d,topic=%s,payload=%s", channel, expireTime, topic, value.toString());
        MqttAndroidClient client = null;
        boolean ok = true;

        if (channel == 1) {
            client = localClient;
        } else {
            client = serverClient;
        }
        if (client == null) {
            Timber.e("publish: channel=%d client is null!!!", channel);
            return false;
        }
        if (!client.isConnected()) {
            Timber.e("publish: channel=%d client is not connected!!!", channel);
            return false;
        }
        MqttMessage message = new MqttMessage();
        message.setQos(0);
        message.setRetained(false);
        message.setPayload(value.toString().getBytes());
        try {
            // expireTime is milliseconds added to the current time, so 5000 gives a deadline 5 s
            // from now. The entry is added before publish so that a fast reply can already find
            // it. If the payload has no int seq, the message is still sent but the call returns
            // false.
            if (expireTime > 0) {
                try {
                    int seq = value.getInt("seq");
                    addPendingPublish(seq, System.currentTimeMillis() + expireTime);
                } catch (JSONException e1) {
                    Timber.e(e1, "publish:Invalid message format");
                    ok = false;
                }
            }

            // If publish throws after the entry was added, the entry stays in the vector until its
            // timeout is reported.
            client.publish(topic, message);
            return ok;
        } catch (Exception err) {
            Timber.e(err);
            return false;
        }
    }

    /**
     * Both topic arrays start with a topic built from the session timestamp. The second server
     * topic is the fixed placeholder unless a current place exists, in which case it is the
     * place's MQTT id topic.
     */
    public static void resetSubscriptions() {
        serverTopics = new String[2];
        serverTopics[0] = "A/" + LoginUtils.getSessionTimestamp() + "/#";
        serverTopics[1] = "s/1234567890";
        localTopics = new String[1];
        localTopics[0] = "A/" + LoginUtils.getSessionTimestamp() + "/#";

        PlaceInfoBean place = LoginUtils.getCurrentPlace();
        if (place != null) {
            serverTopics[1] = "s/" + place.getMqttId() + "/#";
        }
        Timber.e("reset: serverSubscribe=%s", com.blankj.utilcode.util.ArrayUtils.toString(serverTopics));

        // reset connected clients so the connector threads reconnect
        if (serverClient != null && serverClient.isConnected()) {
            closeClient(serverClient, false);
        }
        if (localClient != null && localClient.isConnected()) {
            closeClient(localClient, false);
        }
    }

    /**
     * Static bridge that lets the anonymous callbacks reach the instance method completeConnect.
     */
    public static boolean onConnectComplete(MyMqttService service, int channel, MqttAndroidClient client, String[] topics) {
        return service.completeConnect(channel, client, topics);
    }

    public static int getLastSeq() {
        return lastSeq;
    }

    public static int setLastSeq(int incoming) {
        lastSeq = incoming;
        return lastSeq;
    }

    /**
     * Removing the entry means checkPublishTimeouts will post no timeout event for this seq.
     */
    public static void acknowledgePublish(int seq) {
        removePendingPublish(seq);
    }

    public static int setServerStatus(int status) {
        serverStatus = status;
        return serverStatus;
    }

    public static int setLocalStatus(int status) {
        localStatus = status;
        return localStatus;
    }

    /**
     * Duplicate seqs are allowed; removePendingPublish drops only the first match.
     */
    public static void addPendingPublish(int seq, long deadline) {
        synchronized (pendingPublishes) {
            pendingPublishes.add(new PendingPublish(seq, deadline));
        }
    }

    /**
     * The callback is always cleared first, so events from the old connection no longer reach this
     * class. With forever, the client is disconnected if connected or closed otherwise, then given
     * 50 ms before unregisterResources. Exceptions are logged, and the status update below still
     * runs.
     */
    public static void closeClient(MqttAndroidClient client, boolean forever) {
        if (client == null) return;
        try {
            client.setCallback(null);
            if (forever) {
                if (client.isConnected()) {
                    client.disconnect();
                } else {
                    client.close();
                }
                SystemClock.sleep(50);
                client.unregisterResources();
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        // The client is matched by reference against the static fields. forever sets the field to
        // null and the status to 3, which stops that connector loop. Without forever the client is
        // kept for reuse and the status becomes 0. A client matching neither field changes no
        // status.
        if (client == localClient) {
            if (forever) {
                localClient = null;
                localStatus = 3;
            } else {
                localStatus = 0;
            }
            Timber.e("closeConnection: Local");
        } else if (client == serverClient) {
            if (forever) {
                serverClient = null;
                serverStatus = 3;
            } else {
                serverStatus = 0;
            }
            Timber.e("closeConnection: Server");
        }
    }

    /**
     * Does nothing when no entry has this seq.
     */
    public static void removePendingPublish(int seq) {
        synchronized (pendingPublishes) {
            for (PendingPublish t : pendingPublishes) {
                if (t.seq == seq) {
                    pendingPublishes.remove(t);
                    break;
                }
            }
        }
    }

    // 3 = both channels, 1 = local only, 2 = server only, 0 = none
    public static int getConnectionState() {
        // Example: local 2 and server 1 gives 1; local 0 and server 2 gives 2.
        if (localStatus == 2 && serverStatus == 2) {
            return 3;
        }
        if (localStatus == 2) return 1;
        if (serverStatus == 2) return 2;
        return 0;
    }

    public static int getServerStatus() {
        return serverStatus;
    }

    public static MqttDiscoveryBean getDiscovery() {
        return discovery;
    }

    public static int getLocalStatus() {
        return localStatus;
    }

    /**
     * Returns null when no discovery reply has been accepted, and also when the reply carried no
     * place. Empty results are logged as a warning.
     */
    public static String getLocalPlace() {
        String r = null;
        if (discovery != null) {
            r = discovery.place;
        }
        if (TextUtils.isEmpty(r)) {
            Timber.w("getLocalPlace: place is null");
        }
        return r;
    }

    /**
     * The class lock makes the read and increment one step; volatile alone would not. After
     * Integer.MAX_VALUE the counter wraps to Integer.MIN_VALUE.
     */
    public static synchronized int nextSeq() {
        return seqCounter++;
    }

    // drops the cloud connection; the server connector thread connects again
    public static void reconnectServer() {
        closeClient(serverClient, false);
    }

    public static boolean isServerConnected() {
        return serverStatus == 2;
    }

    public static boolean isConnected() {
        return localStatus == 2
                || serverStatus == 2;
    }

    public static boolean isLocalConnected() {
        return localStatus == 2;
    }

    /**
     * Each pass skips while connected or off Wi-Fi. While a connect is in flight (status 1), it
     * waits until its own deadline and then starts over. A fresh attempt broadcasts a discovery
     * request, checks the reply and connects. Example: a connect started at time t that has
     * neither succeeded nor failed by t + 16000 is abandoned, and a new discovery follows.
     */
    private void runLocalConnector() {
        long timeoutExpireTime = 0;
        while (localStatus != 3) {
            if (connectBackoff) {
                SystemClock.sleep(sleepIntervalMs);
            }

            boolean skip = localStatus == 2;
            if (!skip)
                skip = !NetworkUtils.isWifiConnected();
            if (skip) {
                Timber.v("connectLocal: isWifiConnected=%s,connectLocalFlag=%d", NetworkUtils.isWifiConnected(), localStatus);
                continue;
            }
            if (localStatus == 1) {
                if (timeoutExpireTime > System.currentTimeMillis()) continue;
                Timber.w("connectLocal:Warning: connecting timeout");
            }

            // The current place key is both required and sent in the request; without it no
            // discovery is tried.
            String place = LoginUtils.getCurrentPlaceKey();
            if (TextUtils.isEmpty(place)) {
                Timber.w("connectLocal: place is null");
                continue;
            }

            // Turns a timed-out status 1 back to 0 while discovery runs.
            localStatus = 0;

            try {
                // discover the local broker by UDP broadcast
                JSONObject search = new JSONObject();
                search.put("act", 1);
                search.put("place", place);

                // Address and port come from the system properties discovery.host and
                // discovery.port, falling back to the broadcast address and a fixed default port.
                InetAddress targetAddr = InetAddress.getByName(System.getProperty("discovery.host", "255.255.255.255"));
                DatagramSocket clientSocket = new DatagramSocket();
                clientSocket.setBroadcast(true);
                clientSocket.setReuseAddress(true);
                // receive waits at most 3000 ms; a timeout lands in the SocketTimeoutException
                // catch and the loop retries without logging.
                clientSocket.setSoTimeout(3000);

                byte[] sendData = search.toString().getBytes();
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, targetAddr, Integer.getInteger("discovery.port", 9451));
                Timber.i("connectLocal: send to %s:%d, data:%s", "255.255.255.255", 9451, search.toString());
                clientSocket.send(sendPacket);

                // A reply longer than 1024 bytes is cut to that size by DatagramSocket, so the
                // JSON would not parse.
                byte[] receiveBuf = new byte[1024];
                DatagramPacket response = new DatagramPacket(receiveBuf, receiveBuf.length);
                clientSocket.receive(response);
                Timber.i("connectLocal: receive from %s", response.getSocketAddress());
                String payload = new String(response.getData(), 0, response.getLength(), StandardCharsets.UTF_8);
                Timber.i("connectLocal: receive data:%s", payload);
                clientSocket.close();

                // parse JSON payload
                Gson parser = new Gson();
                // A valid reply needs host, username and act == 2; protocol may be missing, "tls"
                // or "tcp". Missing or "tls" becomes "ssl", and port 0 becomes 8883 for ssl or
                // 1883 for tcp. Example: {"act":2,"host":..,"username":..} ends as ssl on 8883.
                discovery = parser.fromJson(payload, MqttDiscoveryBean.class);
                if (discovery == null
                        || discovery.host == null
                        || discovery.username == null) {
                    Timber.e("connectLocal: Invalid response:%s", payload);
                    discovery = null;
                    continue;
                }
                if (discovery.protocol != null
                        && !discovery.protocol.equals("tls")
                        && !discovery.protocol.equals("tcp")) {
                    Timber.e("connectLocal: Unsupported protocol:%s", discovery.protocol);
                    discovery = null;
                    continue;
                }
                if (discovery.act != 2) {
                    Timber.e("connectLocal: Unsupported act:%s", discovery.act);
                    discovery = null;
                    continue;
                }
                if (discovery.protocol == null
                        || discovery.protocol.equals("tls")) {
                    discovery.protocol = "ssl";
                }
                if (discovery.port == 0) {
                    discovery.port = discovery.protocol.equals("ssl") ? 8883 : 1883;
                }
            } catch (SocketTimeoutException err) {
                continue;
            } catch (IOException | JSONException err) {
                Timber.e(err);
                continue;
            }

            // The old client is reused only when its server URI equals the newly discovered one.
            // Otherwise a new one is built with the session timestamp as client id and in-memory
            // persistence.
            closeClient(localClient, false);

            if (localClient == null || !localClient.getServerURI().equals(discovery.getServerUri())) {
                localClient = new MqttAndroidClient(this.getApplicationContext(), discovery.getServerUri(), "" + LoginUtils.getSessionTimestamp(), new MemoryPersistence());
                Timber.i("New localClient:%s", localClient.getServerURI());
            }
            // Status and deadline are set before connecting, so the next passes wait for the
            // outcome instead of starting another attempt.
            localStatus = 1;
            timeoutExpireTime = System.currentTimeMillis() + connectTimeoutSec * 1000;
            connectClient(1, localClient, discovery.getServerUri(), discovery.username, "<mqtt-local-password>", localTopics, null, null, connectTimeoutSec);
        }
    }

    /**
     * Needs any network rather than Wi-Fi. It skips while connected, or while serverTopics has one
     * entry; otherwise it connects on the same timing rules as the local loop. Once created,
     * serverClient is reused for every attempt, with credentials from KeyProvider.
     */
    private void runServerConnector() {
        long timeoutExpireTime = 0;
        while (serverStatus != 3) {
            if (connectBackoff) {
                SystemClock.sleep(sleepIntervalMs);
            }

            if (serverStatus == 2 || serverTopics.length == 1 || !NetworkUtils.isConnected()) {
                Timber.v("connectServer:NetworkUtils.isConnected=%s, connectServerFlag=%s, serverSubscribe.length=%d", NetworkUtils.isConnected(), serverStatus, serverTopics.length);
                continue;
            }
            if (serverStatus == 1) {
                if (timeoutExpireTime > System.currentTimeMillis()) continue;
                Timber.w("connectServer:Warning: connecting timeout");
            }

            closeClient(serverClient, false);
            if (serverClient == null) {
                serverClient = new MqttAndroidClient(this.getApplicationContext(), ServerUrls.getMqttUrl(), "android-" + LoginUtils.getSessionTimestamp(), new MemoryPersistence());
            }
            serverStatus = 1;
            timeoutExpireTime = System.currentTimeMillis() + connectTimeoutSec * 1000;

            connectClient(2, serverClient, ServerUrls.getMqttUrl(), KeyProvider.getMqttUser1(), KeyProvider.getMqttKey1(), serverTopics, null, null, connectTimeoutSec);
        }
    }

    /**
     * A null client falls back to the static field of the channel. The QoS array keeps its default
     * zeros, so every topic is subscribed at QoS 0. On success the status becomes 2 and a
     * connection event with state 2 and the server URI is posted. If subscribe throws, the error
     * is logged and the status stays 1, so the loop retries after its deadline. The result is
     * always true.
     */
    public final boolean completeConnect(int channel, MqttAndroidClient client, String[] array) {
        int[] arr = new int[array.length];
        if (client == null) {
            if (channel == 1) {
                client = localClient;
            } else if (channel == 2) {
                client = serverClient;
            }
        }
        try {
            client.subscribe(array, arr);
            Timber.i("connectComplete: channel=%d", channel);
            if (channel == 2) {
                serverStatus = 2;
            } else if (channel == 1) {
                localStatus = 2;
            }
            EventBus.getDefault().post(new MqttConnectionEvent(channel, 2, client.getServerURI()));
        } catch (MqttException | NullPointerException err) {
            Timber.e(err);
        }
        return true;
    }

    /**
     * Registers the callback, then starts an asynchronous connect. The first successful connect is
     * handled in onSuccess; connectComplete acts only on reconnects. The last parameter becomes
     * the connection timeout, not the keep-alive interval.
     */
    public final void connectClient(int channel, MqttAndroidClient client, String serverUrl, String username,
                               String password, String[] topics, String publishThen, String messageAfterConnecting, int keepAlive) {
        Timber.i("connect:connecting to %s, user=%s", serverUrl, username);
        client.setCallback(new MqttCallbackExtended() {

            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                Timber.i("connectComplete:reconnect=%s,serverURI=%s,isConnected=%s", reconnect, serverURI, client.isConnected());
                if (reconnect) {
                    onConnectComplete(MyMqttService.this, channel, client, topics);
                }
            }

            @Override
            public void connectionLost(Throwable throwable) {
                // Status 0 lets the connector loop start a new connection on its next pass; the
                // posted event carries state 0 and no URI.
                Timber.e(throwable, "connectionLost: channel=%d", channel);
                if (channel == 2) {
                    setServerStatus(0);
                } else if (channel == 1) {
                    setLocalStatus(0);
                }
                EventBus.getDefault().post(new MqttConnectionEvent(channel, 0, null));
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                String payload = new String(message.getPayload());
                Timber.i("messageArrived: Channel=%d, Topic=%s, payload=%s", channel, topic, payload);
                JSONObject jsonObject = null;
                int incomingSeq = 0;
                // Any payload that is not JSON with an int seq is dropped here, before the logout
                // and transfer checks.
                try {
                    jsonObject = new JSONObject(new String(message.getPayload()));
                    incomingSeq = jsonObject.getInt("seq");
                } catch (JSONException e1) {
                    Timber.e(e1);
                    return;
                }

                // Session events are posted before the duplicate check, and they leave lastSeq
                // unchanged.
                if (DeviceUpdateApi.isLogoutTopic(topic)) {
                    EventBus.getDefault().post(new SessionEvent(SessionEvent.LOGOUT));
                    return;
                }
                if (DeviceUpdateApi.isTransferOrDeleteEvent(topic, jsonObject)) {
                    EventBus.getDefault().post(new SessionEvent(SessionEvent.ENV_CHANGED));
                    return;
                }

                if (incomingSeq == getLastSeq()) {
                    Timber.e("messageArrived: duplicated, seq=%d", incomingSeq);
                    return;
                }
                setLastSeq(incomingSeq);
                // A topic containing "/p" after its first character is treated as a reply, and its
                // seq clears the matching pending publish.
                if (topic.indexOf("/p") > 0) {
                    acknowledgePublish(incomingSeq);
                }
                EventBus.getDefault().post(new MqttMessageEvent(topic, jsonObject));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {

            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        // Version 4 is MQTT 3.1.1, set only for the local broker. Automatic reconnect is off
        // because the connector loops do the reconnecting. The keep-alive interval is 10 seconds.
        if (channel == 1) {
            options.setMqttVersion(4);
        }
        options.setAutomaticReconnect(false);
        options.setCleanSession(true);
        options.setConnectionTimeout(keepAlive);
        options.setKeepAliveInterval(10);
        options.setUserName(username);
        options.setPassword(password.toCharArray());
        if (serverUrl.contains("ssl://")) {
            SslSocketFactory.Builder sslBuilder = new SslSocketFactory.Builder();
            try {
                sslBuilder.setCaCertificate(getResources().openRawResource(R.raw.ca));
                options.setSocketFactory(new SslSocketFactory(sslBuilder));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Both callers pass null here, so no will message is set.
        if (publishThen != null && messageAfterConnecting != null) {
            options.setWill(publishThen, messageAfterConnecting.getBytes(), 0, false);
        }
        try {
            client.connect(options, null, new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    onConnectComplete(MyMqttService.this, channel, client, topics);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Timber.e(exception, "connect:onFailure");
                    // Status 0 makes the loop retry on its next pass without waiting for the
                    // deadline.
                    closeClient(client, false);
                }
            });
        } catch (MqttException err) {
            Timber.e(err);
            closeClient(client, false);
        }
    }

    /**
     * Status 0 is set before the thread starts, so the loop's condition (status != 3) holds on its
     * first check.
     */
    public final void startLocalConnector() {
        localStatus = 0;
        localThread = new Thread(() -> runLocalConnector());
        localThread.start();
    }

    public void startServerConnector() {
        serverStatus = 0;
        serverThread = new Thread(() -> runServerConnector());
        serverThread.start();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d("onCreate");
        // Must run before the server loop starts, because that loop reads serverTopics.length on
        // its first pass.
        resetSubscriptions();

        startLocalConnector();
        startServerConnector();
        startTimeoutThread();
        connectBackoff = true;
    }

    @Override
    public void onDestroy() {
        Timber.e("onDestroy");
        // closeClient returns early on a null client, so the statuses are also set to 3 directly;
        // this ends both connector loops and the timeout loop. SystemClock.sleep ignores
        // interrupts, so each loop ends at its next status check.
        closeClient(localClient, true);
        localStatus = 3;
        closeClient(serverClient, true);
        serverStatus = 3;

        if (localThread != null) {
            try {
                if (localThread.isAlive())
                    localThread.interrupt();
            } catch (Exception ignored) {
            }
            localThread = null;
        }
        if (timeoutThread != null) {
            try {
                if (timeoutThread.isAlive())
                    timeoutThread.interrupt();
            } catch (Exception ignored) {
            }
            timeoutThread = null;
        }
        if (serverThread != null) {
            try {
                if (serverThread.isAlive())
                    serverThread.interrupt();
            } catch (Exception ignored) {
            }
            serverThread = null;
        }

        super.onDestroy();
        AppUtils.exitApp();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
