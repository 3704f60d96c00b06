package cn.soltera.app.android.marshmallow_home.flavor;

/**
 * 构建版本（原 Gradle 构建中的 BuildConfig.FLAVOR）
 */
public class FlavorConfig {

    // 标准版
    public static final String FLAVOR_STANDARD = "standard";
    // 特定版本：带节能统计分享
    public static final String FLAVOR_SPECIFIC = "specific";

    // 本次构建的版本
    public static final String FLAVOR = FLAVOR_SPECIFIC;

    /**
     * True only while FLAVOR is set to FLAVOR_SPECIFIC; equals compares content, not identity.
     */
    public static boolean isSpecificVersion() {
        return FLAVOR_SPECIFIC.equals(FLAVOR);
    }
}
