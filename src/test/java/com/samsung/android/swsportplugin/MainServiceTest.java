/*
 * Tests MainService for each start type, with the Samsung Health SDK and WeChat SDK classes run
 * from static state that setUpPhone resets before every test, and the default time zone moved so
 * that the local time is noon. start runs the service lifecycle by hand, and idle moves the paused
 * main looper's clock on, so each delay the service posts (the 1.5 s stop, the 30 s and 15 s waits
 * before registering, the 5 s and 500 ms retries) is checked at its exact millisecond. Results are
 * read from the WeChat register broadcast, MMOpenApiCaller.sentSteps, the service's stop flag, its
 * notifications and the alarm it sets.
 */
package com.samsung.android.swsportplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.tencent.mm.sdk.ext.MMOpenApiCaller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** MainService on a phone whose health app, WeChat and clock the stand-ins and shadows set. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    /**
     * The two data types whose read permission grantAll holds; DAILY_TREND also holds the day rows
     * that addRow writes.
     */
    private static final String DAILY_TREND = "com.samsung.shealth.step_daily_trend";
    private static final String STEP_COUNT = "com.samsung.health.step_count";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before setUpPhone moves the zone, so restoreZone
     * can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUpPhone() throws Exception {
        // These are static fields and outlive a single test, so each is reset: the health app is
        // installed, nothing is granted or granted on request, there are no rows, WeChat reports
        // API level 8 and sport config code 1, and no steps are sent.
        HealthDataStore.healthAppInstalled = true;
        HealthDataStore.userGrants.clear();
        HealthDataStore.granted.clear();
        HealthDataStore.rows.clear();
        MMOpenApiCaller.apiLevel = 8;
        MMOpenApiCaller.sportConfigRetCode = 1;
        MMOpenApiCaller.sentSteps.clear();
        // Automatic network time is on; nothingIsSentWithoutAutomaticNetworkTime turns it off.
        Settings.Global.putString(app.getContentResolver(), Settings.Global.AUTO_TIME, "1");
        // Installs a package named com.tencent.mm signed with the signature the WeChat SDK class
        // holds in WX_APP_SIGNATURE; failedRegistrationIsRetriedEvery5sThreeTimesThenGoesOn
        // removes it again.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[] {new Signature((String) ReflectionHelpers.getStaticField(
                Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        shadowOf(app.getPackageManager()).installPackage(weChat);
        // Noon leaves the 21:30 alarm ahead and keeps the local date clear of midnight.
        setLocalTime(12, 0);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Sets the default time zone so that the local time now is hour:minute. */
    private static ZoneOffset setLocalTime(int hour, int minute) {
        // The current UTC minute of the day, 0 to 1439.
        int nowMinute = (int) (System.currentTimeMillis() / 60000 % 1440);
        // The offset is the target minus the UTC minute, folded into -720 to +719 minutes. At
        // 20:00 UTC (1200) with a target of 12:00 (720): floorMod(720 - 1200 + 720, 1440) = 240,
        // minus 720 gives -480 minutes, so UTC-08:00 and a local noon.
        ZoneOffset offset = ZoneOffset.ofTotalSeconds(60 * (Math.floorMod(hour * 60 + minute - nowMinute + 720, 1440) - 720));
        TimeZone.setDefault(TimeZone.getTimeZone(offset));
        return offset;
    }

    private static long dayTime(int daysFromToday) {
        // The local date a number of days from today, as epoch millis of that date's midnight in
        // UTC, which is the day_time value the rows carry.
        return LocalDate.now(TimeZone.getDefault().toZoneId()).plusDays(daysFromToday).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    /**
     * Adds one daily trend row with the given day_time, source_type and count.
     */
    private static void addRow(long dayTime, int sourceType, int count) {
        HealthDataStore.rows.computeIfAbsent(DAILY_TREND, k -> new ArrayList<>())
                .add(new HealthData(Map.of("day_time", dayTime, "source_type", sourceType, "count", count)));
    }

    /**
     * Marks both read permissions as held before the service asks.
     */
    private static void grantAll() {
        HealthDataStore.granted.addAll(Arrays.asList(DAILY_TREND, STEP_COUNT));
    }

    /**
     * Advances the main looper's clock by millis and runs every task that falls due in that span.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the service as the phone does: onCreate, then onStartCommand, then the looper. */
    private MainService start(Intent intent) {
        // The service is only built, so onCreate and onStartCommand run here once each, and
        // idle(0) then runs the work posted without delay, such as the health store's connection
        // answer.
        MainService service = Robolectric.buildService(MainService.class, intent).get();
        service.onCreate();
        service.onStartCommand(intent, 0, 1);
        idle(0);
        return service;
    }

    private MainService start(String type) {
        return start(new Intent(app, MainService.class).putExtra("type", type));
    }

    /**
     * True if any broadcast sent so far is WeChat's register action; the boot test clears the
     * broadcasts to check the second start alone.
     */
    private boolean registeredWithWeChat() {
        return shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER".equals(i.getAction()));
    }

    private List<Long> stepsSent() {
        List<Long> steps = new ArrayList<>();
        // Only the second value of each sent entry is collected, as the step count the tests
        // compare.
        MMOpenApiCaller.sentSteps.forEach(sent -> steps.add(sent[1]));
        return steps;
    }

    private static boolean stopped(MainService service) {
        return shadowOf(service).isStoppedBySelf();
    }

    @Test
    public void sHealthStartWithPermissionRegistersWithWeChatThenStops() {
        grantAll();
        MainService service = start(Constants.TYPE_SHEALTH);
        assertTrue(registeredWithWeChat());
        // The service stops itself 1500 ms after registering.
        idle(1500);
        assertTrue(stopped(service));
        assertEquals(List.of(), stepsSent());
    }

    @Test
    public void sHealthStartAsksForPermissionAndAGrantRegisters() {
        // The permission request is answered with both grants, which then land in granted.
        HealthDataStore.userGrants.addAll(Arrays.asList(DAILY_TREND, STEP_COUNT));
        start(Constants.TYPE_SHEALTH);
        assertTrue(registeredWithWeChat());
        assertTrue(HealthDataStore.granted.contains(DAILY_TREND));
    }

    @Test
    public void refusedPermissionOrFailedConnectionEndsTheService() {
        // Neither permission is held or granted on request, so this service is refused; the next
        // one fails to connect because the health app is then missing.
        MainService refused = start(Constants.TYPE_SHEALTH);
        HealthDataStore.healthAppInstalled = false;
        MainService notConnected = start(Constants.TYPE_SHEALTH);
        // Both started at the same looper time, so both stop exactly 1500 ms later, not 1 ms
        // sooner.
        idle(1499);
        assertFalse(stopped(refused) || stopped(notConnected));
        idle(1);
        assertTrue(stopped(refused) && stopped(notConnected));
        assertFalse(registeredWithWeChat());
    }

    @Test
    public void permissionControlRegistersAfterAFreshGrant() {
        HealthDataStore.userGrants.addAll(Arrays.asList(DAILY_TREND, STEP_COUNT));
        // Setting up MainActivity starts its own service; clearing the started services leaves
        // only the one the menu item starts.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).clearStartedServices();
        shadowOf(home).clickMenuItem(R.id.menu_shealth_perm_ctrl);
        MainService service = start(shadowOf(app).getNextStartedService());
        assertTrue(registeredWithWeChat());
        // Right after a fresh grant and registration the service has not stopped itself.
        assertFalse(stopped(service));
    }

    @Test
    public void permissionControlStopsAtOnceWhenHeldBeforeOrRefused() {
        // Without a grant, and then with both permissions already held, the permission-control
        // start stops at once without registering.
        MainService refused = start(Constants.TYPE_PERM_CTRL);
        grantAll();
        MainService heldBefore = start(Constants.TYPE_PERM_CTRL);
        assertTrue(stopped(refused) && stopped(heldBefore));
        assertFalse(registeredWithWeChat());
    }

    @Test
    public void bootWaits30sAndWeChatOnWaits15sToRegister() {
        grantAll();
        start(Constants.TYPE_BOOT);
        // A boot start registers 30000 ms after starting, and a WeChat-on start 15000 ms after.
        idle(29999);
        assertFalse(registeredWithWeChat());
        idle(1);
        assertTrue(registeredWithWeChat());

        shadowOf(app).clearBroadcastIntents();
        start(Constants.TYPE_WECHAT_ON);
        idle(14999);
        assertFalse(registeredWithWeChat());
        idle(1);
        assertTrue(registeredWithWeChat());
    }

    @Test
    public void withoutPermissionABootPostsANoticeThatOpensInitializerAndEnds() throws Exception {
        BootingReceiver receiver = new BootingReceiver();
        new LegalConsentManager().setConset(app);
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The consented boot broadcast makes BootingReceiver start the service, which runs here
        // with no permission held.
        MainService service = start(shadowOf(app).getNextStartedService());

        // Without permission the service posts notification 2, whose tap opens Initializer, and
        // stops 1500 ms later.
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals(app.getText(R.string.noti_content_title2), notice.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals(Initializer.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        idle(1500);
        assertTrue(stopped(service));
        assertFalse(registeredWithWeChat());
    }

    @Test
    public void runsInTheForegroundWithNotice1OnItsChannel() {
        MainService service = start(Constants.TYPE_SHEALTH);
        // The service is moved into the foreground with notification 1 on channel my_channel_01,
        // which carries the noti_char_sqe name.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("my_channel_01", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertEquals(app.getText(R.string.noti_char_sqe), ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("my_channel_01").getName());
    }

    @Test
    public void dailyAlarmAt2130SendsTodaysSteps() throws Exception {
        grantAll();
        addRow(dayTime(0), -2, 1234);
        ZoneOffset offset = setLocalTime(12, 0);
        // Creating and destroying the service is enough for the daily alarm to be set.
        Robolectric.buildService(MainService.class).create().destroy();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        long at2130 = LocalDate.now(offset).atTime(21, 30).toInstant(offset).toEpochMilli();
        // The alarm must fall within the minute after today's 21:30 at the set offset.
        assertTrue(alarm.triggerAtTime >= at2130 && alarm.triggerAtTime < at2130 + 60000);
        // Firing the alarm's pending intent reaches WakenReceiver, which starts the service with
        // the alarm type.
        alarm.operation.send();
        idle(0);
        Intent alarmStart = shadowOf(app).getNextStartedService();
        assertEquals(Constants.TYPE_ALARM, alarmStart.getStringExtra("type"));

        MainService service = start(alarmStart);
        assertTrue(registeredWithWeChat());
        // The alarm start registers and sends today's 1234 steps, then stops 1500 ms later.
        assertEquals(List.of(1234L), stepsSent());
        idle(1500);
        assertTrue(stopped(service));
    }

    @Test
    public void after2130TheNextAlarmIsIn20Minutes() {
        // At 22:00 today's 21:30 has passed, so the next alarm is set 20 minutes from now, checked
        // within 5 s.
        setLocalTime(22, 0);
        Robolectric.buildService(MainService.class).create().destroy();
        long expected = System.currentTimeMillis() + 20 * 60000;
        long at = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime;
        assertTrue(Math.abs(at - expected) < 5000);
    }

    @Test
    public void setStepSendsOnlyTodaysDeviceTotalWithoutRegistering() {
        grantAll();
        // Of the three rows only today's row with source_type -2 is sent: the source_type 0 row
        // and yesterday's row are left out.
        addRow(dayTime(0), 0, 99);
        addRow(dayTime(-1), -2, 555);
        addRow(dayTime(0), -2, 1234);
        start(Constants.TYPE_SET_STEP);
        assertEquals(List.of(1234L), stepsSent());
        assertFalse(registeredWithWeChat());
    }

    @Test
    public void nothingIsSentWithoutAutomaticNetworkTime() {
        grantAll();
        addRow(dayTime(0), -2, 1234);
        // With automatic network time off no steps are sent.
        Settings.Global.putString(app.getContentResolver(), Settings.Global.AUTO_TIME, "0");
        start(Constants.TYPE_SET_STEP);
        assertEquals(List.of(), stepsSent());
    }

    @Test
    public void weChatBelowApiLevel8EndsTheService() {
        grantAll();
        // Below WeChat API level 8 the service neither registers nor sends, and stops after 1500
        // ms.
        MMOpenApiCaller.apiLevel = 7;
        MainService service = start(Constants.TYPE_ALARM);
        idle(1500);
        assertTrue(stopped(service));
        assertFalse(registeredWithWeChat());
        assertEquals(List.of(), stepsSent());
    }

    @Test
    public void failedRegistrationIsRetriedEvery5sThreeTimesThenGoesOn() {
        grantAll();
        addRow(dayTime(0), -2, 1234);
        // Without WeChat installed registration fails; the steps are still sent, but only 15000 ms
        // after the start.
        shadowOf(app.getPackageManager()).removePackage("com.tencent.mm");
        start(Constants.TYPE_ALARM);
        idle(14999);
        assertEquals(List.of(), stepsSent());
        idle(1);
        assertEquals(List.of(1234L), stepsSent());
    }

    @Test
    public void sportConfig3905PassesAndOtherCodesAreRetriedEvery500msThreeTimes() {
        grantAll();
        addRow(dayTime(0), -2, 1234);
        // Code 3905 counts as a pass, so the steps go out without waiting.
        MMOpenApiCaller.sportConfigRetCode = 3905;
        start(Constants.TYPE_ALARM);
        assertEquals(List.of(1234L), stepsSent());

        MMOpenApiCaller.sentSteps.clear();
        // Any other code holds the send back; it goes out 1500 ms after the start and not 1 ms
        // sooner.
        MMOpenApiCaller.sportConfigRetCode = 2;
        start(Constants.TYPE_ALARM);
        idle(1499);
        assertEquals(List.of(), stepsSent());
        idle(1);
        assertEquals(List.of(1234L), stepsSent());
    }
}
