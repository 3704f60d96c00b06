/*
 * Holds an account record with its status flags and granted authorities. The accessors turn null
 * fields into empty strings and derive whether the user is an admin.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import java.util.List;

public class UserInfoBean {
    private static final String ROLE_USER = "ROLE_USER";
    private static final String ROLE_ADMIN = "ROLE_ADMIN";

    public boolean accountNonExpired;
    public boolean accountNonLocked;

    public static class Authorities {
        public String authority;
    }
    public List<Authorities> authorities;
    public long createTime;
    public boolean credentialsNonExpired;
    public String email;
    public boolean enabled;
    public long id;
    public boolean isDelete;
    public String userName;
    public String username;
    public String role;
    public String userKey;
    public long updateTime;
    public String phone;
    private String nickName;

    public long getUserId() {
        return id;
    }

    // 登录名，本地按它保存 mqttId
    public String getIdentity() {
        // Reads the username field, which is separate from userName.
        return username;
    }

    public String getNickName(){
        // A missing nickname comes back as "" rather than null.
        if(this.nickName == null){
            return "";
        }
        return this.nickName;
    }

    public String getAdminRole(){
        // Returns ROLE_ADMIN if any authority equals it. Otherwise it returns "", and that
        // includes a null list. Entries with a null authority are skipped.
        if(authorities == null){
            return "";
        }
        for(Authorities auth : authorities){
            if(auth.authority!=null&&auth.authority.equals(ROLE_ADMIN)){
                return ROLE_ADMIN;
            }
        }
        return "";
    }

}
