/*
 * Background service that connects to the health data store when created, checks step-reading
 * permission, and then requests permission, registers with WeChat or pushes today's step count.
 * Each onStartCommand overwrites the shared mStartType, which the connection listener and the
 * later callbacks read to choose every branch. After registration, an alarm start reads today's
 * daily step trend and sends it with setSportStep. Most paths end in exitService's delayed
 * stopSelf. onDestroy then disconnects and schedules the next alarm broadcast to WakenReceiver.
 */
package com.samsung.android.swsportplugin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthPermissionManager;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.ext.MMOpenApiCaller;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class MainService extends Service {
    /**
     * @brief   Main Service for communication with healthdata deamon, and wechat watch.
     */

    /**
     * application TAG for test case.
     */
    public static final String APP_TAG = "SWP.HealthService";

    /**
     * channel face ID for notification.
     */
    private static final String NOTI_CHANNEL_ID = "my_channel_01";

    /**
     * True means "carry on" and false means "stop the service", so the OK/NG booleans returned by
     * the helpers can be compared with these directly.
     */
    private static final boolean RET_EXIT_NONE = true;
    private static final boolean RET_EXIT_SERVICE = false;

    /**
     * Instance of wechat API.
     */
    private IWXAPI mIWXAPI;

    /**
     * Result of register to wechat.
     */
    private boolean mRegisterResult = false;

    /**
     * Limits each retry counter to three extra attempts, for registerApp and for getSportConfig.
     * The counters are only ever incremented, so the limit covers the whole life of one service
     * instance.
     */
    private static final int MAX_RETRY_TIMES = 3;
    /**
     * Retry times for wechat register API fails.
     */
    private int mRetryTimes = 0;
    /**
     * Retry times for wechat getSportConfig API fails.
     */
    private int mRecallTimes = 0;

    /**
     * service start type.
     */
    private String mStartType = Constants.TYPE_WECHAT_ON;

    /**
     * Store instance for healthdata.
     */
    private HealthDataStore mStore;
    /**
     * health data service is connected.
     */
    private boolean mHealthConnectted = false;
    /**
     * previous permission status before start type is permission control changes.
     */
    private boolean mPrevSHealthPermission = false;

    /**
     * Check of Health data service is connected or not.
     */
    private final HealthDataStore.ConnectionListener mConnectionListener = new HealthDataStore.ConnectionListener() {
        // Chooses the next step from the start type and the permission state. Permission control
        // saves the current state and asks again. With permission granted, the service registers
        // or sends steps. Without it, a health-app start asks for permission, and any other start
        // posts a setup notification and exits.
        @Override
        public void onConnected() {
            Log.i(APP_TAG, "Health data service is connected.");
            mHealthConnectted = true;

            boolean retOK = RET_EXIT_NONE;

            if (mStartType.equals(Constants.TYPE_PERM_CTRL)) {
                mPrevSHealthPermission = isPermissionAcquired();
                retOK = requestPermission();
            } else if (isPermissionAcquired()) {
                retOK = registerOrObserver();
            } else {
                if (mStartType.equals(Constants.TYPE_SHEALTH)) {
                    retOK = requestPermission();
                } else {
                    // Notification id 2 is separate from foreground notification id 1, and because
                    // config is true, tapping it opens Initializer in a fresh task.
                    NotificationManager notiMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    Notification noti = getMyNotification(getText(R.string.noti_content_title2),
                            getText(R.string.noti_content_text2), true);
                    notiMgr.notify(2, noti);
                    retOK = RET_EXIT_SERVICE;
                }
            }

            // requestPermission and registerOrObserver return true once their async work has
            // started. Only a false result stops the service here; otherwise their callbacks
            // decide when to exit.
            if (retOK == RET_EXIT_SERVICE) {
                exitService();
            }
        }

        @Override
        public void onConnectionFailed(HealthConnectionErrorResult error) {
            Log.i(APP_TAG, "Health data service is not available.");
            // The flag stays false, so onDestroy skips disconnectService but still sets the alarm.
            mHealthConnectted = false;
            exitService();
        }

        @Override
        public void onDisconnected() {
            // A disconnect only clears the flag and does not stop the service.
            Log.i(APP_TAG, "Health data service is disconnected.");
            mHealthConnectted = false;
        }
    };

    /**
     * Set of keys to register as permission setting.
     */
    Set<HealthPermissionManager.PermissionKey> mKeys = new HashSet<>();

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(APP_TAG, "onBind\n");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i(APP_TAG, "onStartCommand");

        // A null intent skips both the type update and startForeground, so the previous mStartType
        // is kept.
        if (intent != null) {
            if (intent.hasExtra("type")) {
                // The type is overwritten on every start, even while an earlier run's callbacks
                // are still pending; a start without the extra counts as user-on.
                mStartType = intent.getStringExtra("type");
            } else {
                mStartType = Constants.TYPE_WECHAT_ON;
            }
            Log.i(APP_TAG, "start type: " + mStartType);

            Notification mMyNotification = getMyNotification(getText(R.string.noti_content_title1), getText(R.string.noti_content_text1), false);
            // Id 1 is the foreground notification that a startForegroundService call from
            // BootingReceiver on Android O and later requires.
            startForeground(1, mMyNotification);
        }
        // START_REDELIVER_INTENT makes the system restart a killed service with its last intent,
        // so the start type is restored.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(APP_TAG, "onCreate");

        // The channel has to exist before any notification is posted on Android O and later.
        createNotificationChannel();

        mStore = new HealthDataStore(this, mConnectionListener);
        // Connecting is asynchronous, and the result arrives through mConnectionListener. onCreate
        // runs once per instance, so later starts reuse this connection.
        mStore.connectService();
    }

    @Override
    public void onDestroy() {
        // Disconnect only when connected; after a failed or lost connection there is nothing to
        // close.
        if ((mStore != null) && (mHealthConnectted)) {
            mStore.disconnectService();
            Log.i(APP_TAG, "disconnectService");
        }

        // Scheduling from onDestroy means every stop that reaches onDestroy sets up the next daily
        // run.
        setDailyUpdateAlarm();

        Log.i(APP_TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * check and register wechat api and later action.
     * @return true, register action OK, false, register action NG.
     */
    private boolean checkAndRegisterToWechat () {
        // False when the installed API level is below VALID_WX_API_LEVEL; the caller then exits
        // the service.
        if (checkWechatAPI()) {
            return registerToWechat();
        } else {
            Log.e(APP_TAG, "WeChat not installed, or API level too low!");
            return false;
        }
    }

    /**
     * register wechat api and later action. or will send step data to wechat.
     * @return true, action OK, false, action NG.
     */
    private boolean registerOrObserver () {
        // A set-step start skips registration and reads and sends the step count directly; every
        // other type registers first.
        if (mStartType.equals(Constants.TYPE_SET_STEP)) {
            return readTodayStepCountData();
        }
        else {
            return checkAndRegisterToWechat();
        }
    }

    /**
     * check if permission is acquired or not.
     * @return true, all permission acquired. false, permission not acquired.
     */
    private boolean isPermissionAcquired() {
        // Only the daily step trend read key is checked here, and any exception leaves the result
        // false, which counts as not granted.
        HealthPermissionManager.PermissionKey key = new HealthPermissionManager.PermissionKey("com.samsung.shealth.step_daily_trend", HealthPermissionManager.PermissionType.READ);
        HealthPermissionManager pmsManager = new HealthPermissionManager(mStore);

        boolean priviledged = false;
        try {
            Map<HealthPermissionManager.PermissionKey, Boolean> resultMap = pmsManager.isPermissionAcquired(Collections.singleton(key));
            // With a single key, a FALSE value means that key is denied; a map with no FALSE value
            // counts as granted.
            if (resultMap.containsValue(Boolean.FALSE)) {
                priviledged = false;
            } else {
                priviledged = true;
            }
        } catch (Exception e) {
            Log.e(APP_TAG, "Permission request fails.", e);
        }

        return priviledged;
    }

    /**
     * action of add permissions.
     */
    private boolean requestPermission() {
        // Read step count
        mKeys.add(new HealthPermissionManager.PermissionKey("com.samsung.health.step_count", HealthPermissionManager.PermissionType.READ));
        // Read daily step trend
        mKeys.add(new HealthPermissionManager.PermissionKey("com.samsung.shealth.step_daily_trend", HealthPermissionManager.PermissionType.READ));
        HealthPermissionManager pmsManager = new HealthPermissionManager(mStore);

        try {
            // The outcome arrives later in the listener. This method returns true as soon as the
            // request is sent, and false only if sending throws.
            pmsManager.requestPermissions(mKeys, null).setResultListener(result -> {
                Log.d(APP_TAG, "Permission callback is received.");
                Map<HealthPermissionManager.PermissionKey, Boolean> resultMap = result.getResultMap();

                //if finished on S Health setting for perm-control, just exit.
                if (mStartType.equals(Constants.TYPE_PERM_CTRL)
                        && (resultMap.containsValue(Boolean.FALSE) || mPrevSHealthPermission)) {
                    // A permission-control run stops at once with stopSelf, without the exit
                    // delay, when any key is denied or permission was already granted before. Only
                    // a first full grant goes on to registration.
                    stopSelf();
                    return;
                }

                // Any denied key exits. On a full grant, a false result from registerOrObserver
                // also exits, while true leaves the exit to the registration or read callbacks.
                if (resultMap.containsValue(Boolean.FALSE)) {
                    Log.e(APP_TAG, "Permission is not authorized");
                    exitService();
                } else {
                    if (!registerOrObserver()) {
                        exitService();
                    }
                }
            });
        } catch (Exception e) {
            Log.e(APP_TAG, "Permission setting fails.", e);
            return false;
        }
        return true;
    }

    /**
     * stop self and exit service.
     */
    private void exitService () {
        // Stops after 1.5 s: interval and total are both 1500 ms, so onTick has no work and
        // onFinish calls stopSelf. Each call creates its own timer.
        new CountDownTimer(1500, 1500) {
            @Override
            public void onTick(long millisUntilFinished) {
                // do nothing
            }

            @Override
            public void onFinish() {
                Log.i(APP_TAG, "stopSelf");
                MainService.this.stopSelf();
            }
        }.start();
    }

    /**
     * check wechet api.
     * @return true, API level is OK, false, API level is NG.
     */
    private boolean checkWechatAPI() {
        return (MMOpenApiCaller.getMMApiLevel(this) >= Constants.VALID_WX_API_LEVEL);
    }

    /**
     * init wechat API and call register API.
     * @param delay  delay time for wechat start to call API.
     */
    private void initWechatRegister(long delay) {
        // The handler is bound to the calling thread's looper, and the Runnable reposts itself
        // through it for retries.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Registration is skipped once it has succeeded, so a retry caused by
                // getSportConfig repeats only that call.
                if (!mRegisterResult) {
                    mIWXAPI = WXAPIFactory.createWXAPI(MainService.this, Constants.APP_ID);
                    mRegisterResult = mIWXAPI.registerApp(Constants.APP_ID);
                }

                if (mRegisterResult) {
                    Log.i(APP_TAG, "registerApp success");

                    MMOpenApiCaller.MMResult ret = MMOpenApiCaller.getSportConfig(MainService.this, Constants.APP_ID);
                    // Codes 1 and 3905 are accepted. Any other code is retried every 500 ms up to
                    // three times, and after that the flow continues to the alarm step below.
                    if ((ret.retCode != 1) && (ret.retCode != 3905)) {
                        Log.e(APP_TAG, "getSportConfig fail, ret = " + ret.retCode);
                        if (mRecallTimes < MAX_RETRY_TIMES) {
                            mRecallTimes++;
                            mHandler.postDelayed(this, 500);
                            return;
                        }
                    }
                } else {
                    Log.e(APP_TAG, "registerApp fail");
                    // A failed registerApp is retried every 5000 ms, three times at most. After
                    // that the code falls through to the alarm step below with registration still
                    // false.
                    if (mRetryTimes < MAX_RETRY_TIMES) {
                        mRetryTimes++;
                        mHandler.postDelayed(this, 5000);
                        return;
                    }
                }

                // will read step data and set back to wechat
                if (mStartType.equals(Constants.TYPE_ALARM)) {
                    // readTodayStepCountData exits by itself when its read completes, so
                    // exitService here only handles a read request that threw.
                    if (readTodayStepCountData() == RET_EXIT_SERVICE) {
                        exitService();
                    }
                } else {
                    exitService();
                }
            }
        }, delay);
    }

    /**
     * register action to wechat.
     * @return true, action OK, false, action NG.
     */
    private boolean registerToWechat() {
        long delay;
        // The delay is 15 s for a user-on start, 30 s for a boot start and 0 for any other type.
        // For example, a boot start waits 30 * 1000 = 30000 ms before registering.
        if (mStartType.equals(Constants.TYPE_WECHAT_ON)) {
            delay = 15 * 1000;
        } else if (mStartType.equals(Constants.TYPE_BOOT)) {
            delay = 30 * 1000;
        } else {
            delay = 0;
        }
        Log.i(APP_TAG, "register to Wechat in " + delay + " MS");
        initWechatRegister(delay);

        // Always true, because success or failure is handled inside the delayed Runnable.
        return true;
    }

    /**
     * check network time if set to Automatic.
     * @return  true, network time closed. false, network time opened.
     */
    private boolean isNotNetworkTime () {
        // The AUTO_TIME setting is "1" when automatic network time is on and "0" when it is off;
        // only "0" returns true.
        String autoTime = Settings.Global.getString(getApplicationContext().getContentResolver(), Settings.Global.AUTO_TIME);
        return autoTime.contentEquals("0");
    }

    /**
     * set step data to wechat.
     * @param step step count.
     */
    private void setStepToWechat(long step) {
        // setSportStep receives seconds, so milliseconds are divided by 1000; for example, 12345
        // ms becomes 12 s.
        long currentTime = System.currentTimeMillis() / 1000;
        long ret;

        // Steps are sent only when automatic time is on and the local hour is 1 or later. A run
        // between 00:00 and 00:59, or with manual time, drops the update.
        if (!isNotNetworkTime() && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >=1) {
            ret = MMOpenApiCaller.setSportStep(this, Constants.APP_ID, currentTime, step, 1);
            Log.i(APP_TAG, "setSportStep currentTime = " + currentTime + ", step = " + step + ", ret = " + ret);
        } else {
            Log.i(APP_TAG, "setSportStep abandon");
        }
    }

    /**
     * create notification channel for Android O.
     */
    private void createNotificationChannel() {
        try {
            // Channels exist only from Android O. IMPORTANCE_NONE means notifications on this
            // channel are not shown, and any exception here is printed and ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    NotificationChannel mChannel = new NotificationChannel(NOTI_CHANNEL_ID, getText(R.string.noti_char_sqe), NotificationManager.IMPORTANCE_NONE);
                    // Configure the notification channel.
                    mChannel.setDescription("this is channel 1");
                    mNotificationManager.createNotificationChannel(mChannel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * get Notification class for notify.
     * @return instance of notification.
     */
    private Notification getMyNotification(CharSequence content_title, CharSequence content_text, boolean config) {
        Intent notificationIntent = null;
        PendingIntent mPendingIntent = null;
        // Only a config notification gets a tap target, which is an Initializer start in a new,
        // cleared task. Otherwise the content intent is null and tapping does nothing.
        if (config) {
            notificationIntent = new Intent(getApplicationContext(), Initializer.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, NOTI_CHANNEL_ID)
                .setContentTitle(content_title)
                .setContentText(content_text)
                .setSmallIcon(R.drawable.ic_mini_noti_gray)
                .setContentIntent(mPendingIntent)
                .setAutoCancel(true);
        return mBuilder.build();
    }

    /**
     * get UTC time for today date 00:00:00.
     * @return today utc time.
     */
    private long getTodayStartUtcTime() {
        // Copies the local year and day-of-year onto a UTC calendar set to midnight, giving UTC
        // midnight of the local date as the day_time value. For example, at 01:00 on local day 100
        // in UTC+9 (16:00 UTC on day 99), the result is 00:00 UTC of day 100.
        Calendar temp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar calendar = Calendar.getInstance();

        temp.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        temp.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR));
        temp.set(Calendar.HOUR_OF_DAY, 0);
        temp.set(Calendar.MINUTE, 0);
        temp.set(Calendar.SECOND, 0);
        temp.set(Calendar.MILLISECOND, 0);

        long todayStartUtcTime = temp.getTimeInMillis();
        Log.i(APP_TAG, "getTodayStartUtcTime: " + todayStartUtcTime);
        return todayStartUtcTime;
    }

    /**
     * action after read step count data from healthdata daemon.
     */
    private boolean readTodayStepCountData() {
        Log.d(APP_TAG, "readTodayStepCountData");

        // Both conditions must match: day_time equal to today's UTC midnight, and source_type
        // equal to -2.
        HealthDataResolver.Filter filter = HealthDataResolver.Filter.and(HealthDataResolver.Filter.eq("day_time", getTodayStartUtcTime()),
                HealthDataResolver.Filter.eq("source_type", -2)); //set source type filter

        HealthDataResolver.ReadRequest request = new HealthDataResolver.ReadRequest.Builder()
                .setDataType("com.samsung.shealth.step_daily_trend")
                .setFilter(filter)
                .build();

        HealthDataResolver resolver = new HealthDataResolver(mStore, null);
        try {
            resolver.read(request).setResultListener(result -> {
                // count stays 0 when no row matches, so zero steps are still sent, and only the
                // first row is read.
                int count = 0;

                try {
                    for (HealthData data : result) {
                        count = data.getInt("count");
                        break;
                    }
                } finally {
                    // finally sends the count and closes the result even if reading a row throws.
                    // exitService below is reached only when that block completes without an
                    // exception.
                    setStepToWechat(count);
                    result.close();
                }
                exitService();
            });
        } catch (Exception e) {
            Log.e(APP_TAG, e.getClass().getName() + " - " + e.getMessage());
            // False only when issuing the read request throws, so callers can stop the service at
            // once.
            return false;
        }

        return true;
    }

    /**
     * get next alarm time.
     * @return alarm time.
     */
    private long getNextAlarmTime () {
        // Sets today's local 21:30 but keeps the current seconds and milliseconds. If that time
        // has passed, the alarm is 20 minutes from now instead: at 21:45 it returns now + 1200000
        // ms, and at 09:00 it returns today's 21:30.
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 21);
        now.set(Calendar.MINUTE, 30);

        long alarmTime = now.getTimeInMillis();
        long timeNow = System.currentTimeMillis();
        if (timeNow >= alarmTime) {
            return (timeNow + 1000*60*20);
        }

        return alarmTime;
    }

    /**
     * set daily update alarm.
     */
    private void setDailyUpdateAlarm() {
        Log.i(APP_TAG, "setDailyUpdateAlarm");
        AlarmManager mAlarm = (AlarmManager) this.getSystemService(ALARM_SERVICE);

        Intent intent = new Intent(getApplicationContext(), WakenReceiver.class);
        intent.setAction(Constants.ACTION_ALARM);
        // Request code 0, the same action and FLAG_UPDATE_CURRENT reuse one PendingIntent, so each
        // call replaces the pending alarm instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long firstTime = getNextAlarmTime();

        try {
            // RTC_WAKEUP wakes the device, and setAndAllowWhileIdle lets the alarm fire in idle
            // mode. A SecurityException is printed and leaves no alarm set.
            mAlarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, firstTime, pi);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

}
