/*
 * Builds the HTTP and MQTT addresses the app calls. Each base address comes from a System
 * property, with a built-in default when the property is unset, so setting a property such as
 * api.base redirects every URL built on it. Most URLs go through getApiUrl, which joins the base
 * with a path and query; appendCommonParams then adds the platform, app version and manufacturer
 * parameters. Arguments are concatenated as given, with no URL encoding. Language-dependent URLs
 * send en-US when the app language code is en and zh-CN for any other language.
 */
package cn.soltera.app.android.marshmallow_home.util;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.LanguageUtils;

public class ServerUrls {

    public static String getIpApiUrl() {
        // Goes straight to the IP lookup service without appendCommonParams, so no app parameters
        // are added.
        return System.getProperty("ipapi.base", "http://ip-api.com") + "/json/?lang=" + (LanguageUtils.getAppContextLanguage().getLanguage().equals("en") ? "en-US" : "zh-CN");
    }

    public static String getIpApiBatchUrl() {
        // The fields parameter limits each batch result to status, city and query.
        return System.getProperty("ipapi.base", "http://ip-api.com") + "/batch?lang=" + (LanguageUtils.getAppContextLanguage().getLanguage().equals("en") ? "en-US" : "zh-CN") + "&fields=status,city,query";
    }

    public static String getEnvListUrl() {
        return getApiUrl("/env/queryEnvList");
    }

    public static String getTerminalPageUrl() {
        // Requests a fixed first page of size 999 filtered by status 1, whereas
        // getTerminalPageByNumUrl pages in steps of 15.
        return getApiUrl("/terminal/queryPage?pageNum=1&pageSize=999&status=1");
    }

    public static String getWeatherUrl(String code) {
        // The code is inserted into the path and the current time in milliseconds is added as the
        // _ parameter, so each call yields a different URL. No app parameters are appended.
        return System.getProperty("weather.base", "https://d1.weather.com.cn") + "/sk_2d/" + code + ".html?_=" + System.currentTimeMillis();
    }

    public static String getWeatherWebUrl() {
        return "https://www.weather.com.cn/";
    }

    public static String getCommitApplyUrl() {
        return getApiUrl("/env/commitApply");
    }

    public static String getSendApplyCodeUrl() {
        return getApiUrl("/env/sendApplyCodeSecurity");
    }

    public static String getImageCodeUrl() {
        return getApiUrl("/sendImageCode");
    }

    public static String getLoginPasswordUrl() {
        return getApiUrl("/loginPassword");
    }

    public static String getLogoutUrl() {
        return getApiUrl("/logout");
    }

    public static String getTerminalLogoutUrl(long id) {
        return getApiUrl("/terminal/logout?id=" + id);
    }

    public static String getResetPasswordUrl() {
        return getApiUrl("/resetPassword");
    }

    public static String getPrivacyUrl() {
        // The query already carries manufacturer, so appendCommonParams does not add a second one.
        return getApiUrl("/privacy?manufacturer=ExampleVendor&language=" + (LanguageUtils.getAppContextLanguage().getLanguage().equals("en") ? "en-US" : "zh-CN"));
    }

    public static String getRegisterEmailUrl() {
        return getApiUrl("/registerEmail");
    }

    public static String getRegisterPhoneUrl() {
        return getApiUrl("/registerPhone");
    }

    public static String getEnvSessionUrl(String envKey, String username, String sessionId, String identity) {
        // Unlike getApiUrl, the base gets a trailing slash and the query starts right after it,
        // giving base/?envKey=.... The default base here differs from getApiUrl's, though both
        // read api.base.
        String baseUrl = System.getProperty("api.base", "https://api.iot.example:9999") + "/";
        String params = "?envKey=" + envKey + "&sessionId=" + sessionId + "&appType=app&userKey=" + identity;
        return appendCommonParams(baseUrl, params);
    }

    public static String getResetEnvCodeAuthInfoUrl() {
        return getApiUrl("/env/resetEnvCodeAuthInfo");
    }

    public static String getShareFileUrl(String envKey, long id) {
        return getApiUrl("/device-file/shareDeviceFile?envKey=" + envKey + "&id=" + id);
    }

    public static String getSmsCodeUrl(String phone, int type, String imageCode) {
        // phone and imageCode are inserted verbatim, and the int type is sent as opType.
        return getApiUrl("/sendSmsCodeSecurity?phone=" + phone + "&opType=" + type + "&imageCode=" + imageCode);
    }

    public static String getUploadFileUrl() {
        return getApiUrl("/device-file/uploadDeviceFile");
    }

    public static String getCreateEnvUrl() {
        return getApiUrl("/env/createEnv");
    }

    public static String getAgreementUrl() {
        // Carries its own manufacturer value, so none is appended.
        return getApiUrl("/agreement?manufacturer=ExampleVendor&language=" + (LanguageUtils.getAppContextLanguage().getLanguage().equals("en") ? "en-US" : "zh-CN"));
    }

    /** The cloud MQTT broker. */
    public static String getMqttUrl() {
        return System.getProperty("mqtt.url", "ssl://mqtt.example:8883");
    }

    /** The cloud broker's address, ssl://<host>:8883, whose host the network diagnosis pings. */
    public static String getDiagnosisUrl() {
        return System.getProperty("diagnosis.url", "ssl://broker.cloud.example:8883");
    }

    public static String getApinfoUrl() {
        // Returned as is from the property or default, with no app parameters.
        return System.getProperty("apinfo.url", "https://apinfo.example/apinfo.cgi");
    }

    public static String getAppUpdateUrl() {
        String baseUrl = System.getProperty("firmware.base", "https://api.firmware.example");
        // version= repeats the version name that appendCommonParams adds again as appVersion.
        // manufacturer is already present, so it is not appended twice.
        String params = "/getAppUrl?system=android&appId=" + AppUtils.getAppPackageName() + "&version=" + AppUtils.getAppVersionName() + "&manufacturer=ExampleVendor";
        return appendCommonParams(baseUrl, params);
    }

    public static String getRecordTemplateUrl() {
        // Uses the firmware base, not api.base, and still gets the common parameters.
        String baseUrl = System.getProperty("firmware.base", "https://api.firmware.example");
        String params = "/app/get-record-template?language=" + (LanguageUtils.getAppContextLanguage().getLanguage().equals("en") ? "en-US" : "zh-CN");
        return appendCommonParams(baseUrl, params);
    }

    public static String getNeedImageCodeUrl(int type) {
        return getApiUrl("/isNeedImageCodeSecurity?opType=" + type);
    }

    public static String getEnvQueryUrl(String envKey) {
        return getApiUrl("/env/queryEnv?envKey=" + envKey);
    }

    public static String getDeleteFileUrl(long id) {
        return getApiUrl("/device-file/deleteDeviceFile?id=" + id);
    }

    public static String getDeleteEnvUrl() {
        return getApiUrl("/env/deleteEnv");
    }

    public static String getDeleteBackupFileUrl(long id) {
        return getApiUrl("/device-file/deleteDeviceBackupFile?id=" + id);
    }

    public static String getEditEnvUrl() {
        return getApiUrl("/env/editEnv");
    }

    public static String getEmailCodeUrl(String email, int type, String imageCode) {
        // Email counterpart of getSmsCodeUrl, with the same opType and imageCode parameters.
        return getApiUrl("/sendEmailCodeSecurity?email=" + email + "&opType=" + type + "&imageCode=" + imageCode);
    }

    public static String getResetPasswordEmailUrl() {
        return getApiUrl("/resetPasswordEmail");
    }

    public static String getResetPasswordPhoneUrl() {
        return getApiUrl("/resetPasswordPhone");
    }

    /**
     * The default base has no trailing slash, so pathAndQuery is expected to start with one.
     */
    public static String getApiUrl(String pathAndQuery) {
        return appendCommonParams(System.getProperty("api.base", "https://api.iot.example"), pathAndQuery);
    }

    // Appends OS, app version and (unless already present) manufacturer query parameters.
    public static String appendCommonParams(String baseUrl, String pathAndQuery) {
        // Example: /logout becomes base/logout?appOs=android&appVersion=N&appVersionNum=C plus the
        // manufacturer parameter, while /env/queryEnv?envKey=k gets &appOs=... because a ? is
        // already present.
        String result = baseUrl + pathAndQuery;
        if (!pathAndQuery.contains("?")) {
            result += "?";
        } else {
            result += "&";
        }

        result += "appOs=android";

        String appVersionName = AppUtils.getAppVersionName();
        int appVersionCode = AppUtils.getAppVersionCode();
        String appVersion = "&appVersion=" + appVersionName;
        appVersion += "&appVersionNum=" + appVersionCode;

        result += appVersion;

        // This is a plain substring test, so any occurrence of manufacturer= in the path or query,
        // including inside another value, suppresses the default.
        if (!pathAndQuery.contains("manufacturer=")) {
            result += "&manufacturer=ExampleVendor";
        }
        return result;
    }

    public static String getBackupFileListUrl(String envKey) {
        return getApiUrl("/device-file/getBackupFileList?envKey=" + envKey + "&orderDesc=true");
    }

    public static String getDeviceFilePageUrl(String envKey, int fileType, int start, int count) {
        // start and count are sent as pageNum and pageSize.
        return getApiUrl("/device-file/getDeviceFilePage?envKey=" + envKey + "&fileType=" + fileType + "&pageNum=" + start + "&pageSize=" + count);
    }

    /**
     * timeMode selects which date parts are sent: 1 adds year, 2 adds year and month, 3 adds year,
     * month and day, and any other value adds none. For example, timeMode 2 with year Y and month
     * M appends &year=Y&month=M and ignores day.
     */
    public static String getEnergySavingGroupUrl(String envKey, int timeMode, int year, int month, int day) {
        String pathAndQuery = "/energy-saving-stat/statAllGroupByDevice?envKey=" + envKey + "&timeUnit=" + timeMode;
        if (timeMode == 1
                || timeMode == 2
                || timeMode == 3) {
            pathAndQuery += "&year=" + year;
        }
        if (timeMode == 2
                || timeMode == 3) {
            pathAndQuery += "&month=" + month;
        }
        if (timeMode == 3) {
            pathAndQuery += "&day=" + day;
        }
        return getApiUrl(pathAndQuery);
    }

    public static String getEnvAuthInfoUrl(String envKey) {
        return getApiUrl("/env/queryEnvCodeAuthInfo?envKey=" + envKey);
    }

    public static String getEnergySavingWebUrl() {
        return getApiUrl("/energy-saving-stat/getEnergySavingWebUrl");
    }

    public static String getEnergySavingBaseUrl(String envKey, int timeMode, String addrSet, int timePeriod, int year, int month, int day) {
        // Here timeMode goes out as queryType, while timePeriod drives both timeUnit and the year,
        // month and day parameters, using the same 1, 2, 3 rule as getEnergySavingGroupUrl.
        String pathAndQuery = "/energy-saving-stat/statAllBase?envKey=" + envKey + "&queryType=" + timeMode + "&addrSet=" + addrSet + "&timeUnit=" + timePeriod;
        if (timePeriod == 1
                || timePeriod == 2
                || timePeriod == 3) {
            pathAndQuery += "&year=" + year;
        }
        if (timePeriod == 2
                || timePeriod == 3) {
            pathAndQuery += "&month=" + month;
        }
        if (timePeriod == 3) {
            pathAndQuery += "&day=" + day;
        }
        return getApiUrl(pathAndQuery);
    }

    public static String getElectricityGroupTypeBaseUrl(String envKey, String addrSet, int timePeriod, int year, int month, int day) {
        // Same timePeriod rule as getEnergySavingBaseUrl, but without a queryType.
        String pathAndQuery = "/electricity-usage-stat/statAllGroupByTypeBase?envKey=" + envKey + "&addrSet=" + addrSet + "&timeUnit=" + timePeriod;
        if (timePeriod == 1
                || timePeriod == 2
                || timePeriod == 3) {
            pathAndQuery += "&year=" + year;
        }
        if (timePeriod == 2
                || timePeriod == 3) {
            pathAndQuery += "&month=" + month;
        }
        if (timePeriod == 3) {
            pathAndQuery += "&day=" + day;
        }
        return getApiUrl(pathAndQuery);
    }

    public static String getEnergySavingChartUrl(String envKey, int timeMode, String addrSet, int timePeriod, int year, int month, int day) {
        // Chart variant of getEnergySavingBaseUrl with identical parameters.
        String pathAndQuery = "/energy-saving-stat/statAllChart?envKey=" + envKey + "&queryType=" + timeMode + "&addrSet=" + addrSet + "&timeUnit=" + timePeriod;
        if (timePeriod == 1
                || timePeriod == 2
                || timePeriod == 3) {
            pathAndQuery += "&year=" + year;
        }
        if (timePeriod == 2
                || timePeriod == 3) {
            pathAndQuery += "&month=" + month;
        }
        if (timePeriod == 3) {
            pathAndQuery += "&day=" + day;
        }
        return getApiUrl(pathAndQuery);
    }

    public static String getElectricityGroupTypeChartUrl(String envKey, String addrSet, int timePeriod, int year, int month, int day) {
        // Chart variant of getElectricityGroupTypeBaseUrl with identical parameters.
        String pathAndQuery = "/electricity-usage-stat/statAllGroupByTypeChart?envKey=" + envKey + "&addrSet=" + addrSet + "&timeUnit=" + timePeriod;
        if (timePeriod == 1
                || timePeriod == 2
                || timePeriod == 3) {
            pathAndQuery += "&year=" + year;
        }
        if (timePeriod == 2
                || timePeriod == 3) {
            pathAndQuery += "&month=" + month;
        }
        if (timePeriod == 3) {
            pathAndQuery += "&day=" + day;
        }
        return getApiUrl(pathAndQuery);
    }

    public static String getTerminalPageByNumUrl(int pageNum) {
        // pageNum is sent as given, and the page size is fixed at 15.
        return getApiUrl("/terminal/queryPage?pageSize=15&pageNum=" + pageNum);
    }
}
