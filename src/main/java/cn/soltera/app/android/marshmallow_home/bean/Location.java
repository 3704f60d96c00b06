/*
 * Holds a location lookup result; isSuccess is true only when status is exactly "success", so a
 * null status gives false.
 */
package cn.soltera.app.android.marshmallow_home.bean;

public class Location {
    public String status;
    public String city;
    public String query;

    public String getCity() {
        return city;
    }

    public String getQuery() {
        return query;
    }

    public boolean isSuccess(){
        return "success".equals(status);
    }

}
