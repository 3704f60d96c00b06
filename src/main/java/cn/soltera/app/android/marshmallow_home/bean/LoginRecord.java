/*
 * Keeps a login name together with its password, stored only in encrypted form. setPassword
 * AES-encrypts the plain password with a 16-byte key derived from loginName and stores the result
 * as Base64, and decryptPassword reverses those steps with the same key. Because the key comes
 * from loginName, loginName must be set before setPassword runs.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.EncodeUtils;
import com.blankj.utilcode.util.EncryptUtils;

public class LoginRecord {

    private static final String TAG = LoginRecord.class.getSimpleName();

    private String loginName;
    private String password;

    public String getLoginName() {
        return loginName;
    }

    public String getPassword() {
        return password;
    }

    public LoginRecord(String loginName, String password) {
        this.loginName = loginName;
        // Order matters: loginName is assigned first because setPassword reads it to build the
        // key.
        setPassword(password);
    }



    /**
     * 将用户账号的byte数据转换为AES16位key再转换为byte数组类型
     * 不足16位用下标值补至16位，或截取前16位
     */
    public final byte[] toAesKeyBytes(String keyStr) {
        // Always 16 bytes. For example, "ab" gives the bytes of 'a' and 'b' followed by the values
        // 2, 3, … 15 at their own indexes, and a name longer than 16 bytes is cut to its first 16.
        // getBytes uses the platform default charset.
        byte[] keyBytes = new byte[16];
        byte[] keyBytesSrc = keyStr.getBytes();
        for (int i = 0; i < keyBytes.length; i++) {
            if (i < keyBytesSrc.length){
                keyBytes[i] = keyBytesSrc[i];
            }else{
                keyBytes[i] = (byte) i;
            }
        }
        return keyBytes;
    }

    public String decryptPassword() {
        String aesKeyStr = loginName;
        //将原始密码解码
        byte[] passwordNew = EncryptUtils.decryptAES(EncodeUtils.base64Decode(password), toAesKeyBytes(aesKeyStr), "AES/ECB/PKCS5Padding", null);
        // The decrypted bytes are decoded as UTF-8.
        return ConvertUtils.bytes2String(passwordNew, "UTF-8");
    }

    public void setPassword(String orgPassword) {
        String aesKeyStr = loginName;
        //将原始密码转换为其byte数据 加密为byte数据
        byte[] passwordNew = EncryptUtils.encryptAES(orgPassword.getBytes(), toAesKeyBytes(aesKeyStr), "AES/ECB/PKCS5Padding", null);
        //将加密后的Byte按照Base64加密
        this.password = EncodeUtils.base64Encode2String(passwordNew);
    }
}
