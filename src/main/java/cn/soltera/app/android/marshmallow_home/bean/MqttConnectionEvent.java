/*
 * Carries one MQTT connection change for a channel and URI. isConnected is true only for state 2,
 * isChannelOne only for channel 1, and toString gives a one-line form.
 */
package cn.soltera.app.android.marshmallow_home.bean;

public class MqttConnectionEvent {
    public String uri;
    public int channel;
    public int state;

    public MqttConnectionEvent(int channel, int state, String uri) {
        this.channel = channel;
        this.state = state;
        this.uri = uri;
    }

    public boolean isConnected() {
        return state == 2;
    }

    public boolean isChannelOne() {
        return channel == 1;
    }

    @Override
    public String toString() {
        return "channel:" + channel + ",state:" + state + ",uri:" + uri;
    }
}
