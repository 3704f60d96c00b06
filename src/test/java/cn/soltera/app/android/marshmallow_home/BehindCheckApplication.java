package cn.soltera.app.android.marshmallow_home;

/**
 * The app as the tests run it: MyApplication.onCreate exits when the APK is not signed with the vendor's key, so the
 * tests begin behind that check and do here only what onCreate does besides it.
 */
public class BehindCheckApplication extends MyApplication {

    @Override
    public void onCreate() {
        // super.onCreate is not called, as it would run the signature check. These are the same
        // steps without it.
        instance = this;
        initLog();
        initComponents();
    }
}
