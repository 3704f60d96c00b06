/*
 * Sends the signed-in user's key to the account deletion endpoint as a POST and handles the reply
 * in an anonymous callback. A parsed reply code of 200 sends the app back to login through the
 * application object. Any other code shows the server's message, and a failed request shows a
 * local error string.
 */
package cn.soltera.app.android.marshmallow_home.account;

import com.blankj.utilcode.util.ToastUtils;

import cn.soltera.app.android.marshmallow_home.MyApplication;
import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;
import cn.soltera.app.android.marshmallow_home.util.ResponseParser;
import cn.soltera.app.android.marshmallow_home.util.ServerUrls;
import cn.soltera.app.android.marshmallow_home.util.StringResUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 账号请求：注销（删除）当前登录的账号
 */
public class AccountApi {

    // ServerUrls 中没有注销账号的地址，沿用其它账号接口的路径写法
    public static final String DELETE_ACCOUNT_PATH = "/deleteAccount";

    /**
     * 向服务器提交注销账号请求，成功后清除本地会话并回到登录页
     */
    public static void deleteAccount() {
        Map<String, String> params = new HashMap<>();
        // The only parameter is the current session's user key, read at call time.
        params.put("userKey", LoginUtils.getUserKey());
        new HttpRequest(new HttpRequest.HttpCallback() {
            @Override
            public boolean onHttpSuccess(HttpRequest.RequestInfo requestInfo, Object result) {
                BaseBean baseBean = ResponseParser.parseBaseBean(result);
                // Only code 200 counts as success; for every other code the server's msg is shown
                // as-is.
                if (baseBean.code == 200) {
                    MyApplication.getInstance().resetToLogin();
                } else {
                    ToastUtils.showLong(baseBean.msg);
                }
                return true;
            }

            @Override
            public boolean onHttpFailure(HttpRequest.RequestInfo requestInfo, Exception e) {
                ToastUtils.showLong(StringResUtil.getMessage(MyApplication.getInstance(), R.string.err_privacy_delete_failed));
                return true;
            }
        }).post(ServerUrls.getApiUrl(DELETE_ACCOUNT_PATH), params, 1);
    }
}
