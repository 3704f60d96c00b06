/*
 * Reports whether the running app passes two checks, and both must hold. One of its signing
 * certificate SHA-1 fingerprints must equal a fixed value, and no debugger may be attached or
 * awaited.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.content.Context;
import android.os.Debug;

import com.blankj.utilcode.util.AppUtils;

import java.util.List;

public class IntegrityChecker {

    public static boolean isTrustedEnvironment(Context context) {
        return hasExpectedSignature()
                && !isDebuggerAttached();
    }

    public static boolean hasExpectedSignature() {
        List<String> sign = AppUtils.getAppSignaturesSHA1();
        String expectedSha1 = "9E:54:40:4F:95:F0:16:9C:62:27:4F:5B:45:68:22:32:71:98:81:17";
        if (sign.isEmpty()){
            return false;
        }
        for (String item: sign){
            // Uses exact string equality, so the constant's letter case and colon separators must
            // match the strings AppUtils returns.
            if (item.equals(expectedSha1)){
                return true;
            }
        }
        return false;
    }

    public static boolean isDebuggerAttached() {
        return Debug.isDebuggerConnected() ||
                Debug.waitingForDebugger();
    }

}
