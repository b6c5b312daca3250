package com.samsung.android.swsportplugin;

/**
 * Constants.
 *
 */
class Constants {
    /**
     * App ID of Wechat.
     */
    static final String APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * service start type: user on wechat.
     */
    static final String TYPE_WECHAT_ON = "wechatOn";
    /** service start type: alarm. */
    static final String TYPE_ALARM = "alarm";
    /** service start type: from health app. */
    static final String TYPE_SHEALTH = "sHealth";
    /** service start type: for perm control. */
    static final String TYPE_PERM_CTRL = "permCtrl";
    /** service start type: set step data. */
    static final String TYPE_SET_STEP = "setStep";
    /** service start type: device booting. */
    static final String TYPE_BOOT = "booting";

    /** Valid Wx api level. */
    static final int VALID_WX_API_LEVEL = 8;

    /** Intent action for alarm. */
    static final String ACTION_ALARM = "com.samsung.android.swsportplugin.intent.action.ALARM";

}
