package cn.soltera.app.android.marshmallow_home.bean;

// 局域网 MQTT 服务器的发现应答
public class MqttDiscoveryBean {
    public String place;
    public String host;
    public int port;
    public String username;
    public String protocol;
    public int act;

    public String getServerUri() {
        return protocol + "://" + host + ":" + port;
    }
}
