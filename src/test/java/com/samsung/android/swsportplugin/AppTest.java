/*
 * Robolectric tests that run the app's screens, its boot receiver and MaxLargeSizeTextView against
 * the merged manifest and resources. Each screen is launched through launch, which runs the
 * activity up to resumed and then drains the main looper, so work the screen posts has run before
 * any assertion. The first-launch tests follow one chain by hand: Initializer starts the welcome
 * screen, the test launches that screen from the same intent, and then hands its result code back
 * to Initializer. Consent is read and written with LegalConsentManager on the test's Application,
 * and started services are read from that Application's shadow.
 */
package com.samsung.android.swsportplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The app's screens, its boot receiver and its text view, as the manifest joins them. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The Application that every launched screen, receiver and LegalConsentManager call in a test
     * shares, so consent stored through it is what Initializer and BootingReceiver read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start, post-create, resume and visible, and idle() then runs whatever
     * the screen posted to the main looper.
     */
    private static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call consumes one start; with
     * nothing started this gives null.
     */
    private static String started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return (next == null) ? null : next.getComponent().getClassName();
    }

    /**
     * Follows only the first child at each level, so the layout must lead down its first children
     * to a TextView; the result is the first TextView found that way.
     */
    private static TextView firstText(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        return firstText(((ViewGroup) view).getChildAt(0));
    }

    @Test
    public void firstLaunchShowsWelcomeAndAgreeingStoresConsentAndOpensHome() {
        Initializer initializer = launch(Initializer.class, null);
        // Peek leaves the intent in place, so started() on the next line still finds it, and the
        // same intent serves both to launch the welcome screen and as the request that
        // receiveResult answers.
        Intent welcome = shadowOf(initializer).peekNextStartedActivity();
        assertEquals(SetupWizardWelcomeActivity.class.getName(), started(initializer));

        Activity screen = launch(SetupWizardWelcomeActivity.class, welcome);
        screen.findViewById(R.id.agree).performClick();
        assertTrue(screen.isFinishing());
        // Robolectric does not route a finished activity's result back to its caller, so the
        // welcome screen's result code is passed into Initializer's onActivityResult here.
        shadowOf(initializer).receiveResult(welcome, shadowOf(screen).getResultCode(), null);

        assertTrue(new LegalConsentManager().isAuthorized(app));
        assertEquals(MainActivity.class.getName(), started(initializer));
        assertTrue(initializer.isFinishing());
    }

    @Test
    public void backingOutOfWelcomeStoresNothingAndEnds() {
        Initializer initializer = launch(Initializer.class, null);
        // Here the start is consumed at once, so started() below sees only what Initializer starts
        // after the cancel, which must be nothing.
        Intent welcome = shadowOf(initializer).getNextStartedActivity();
        Activity screen = launch(SetupWizardWelcomeActivity.class, welcome);
        // Back finishes the screen without setResult, so the code handed on below is
        // RESULT_CANCELED.
        screen.onBackPressed();
        shadowOf(initializer).receiveResult(welcome, shadowOf(screen).getResultCode(), null);

        assertFalse(new LegalConsentManager().isAuthorized(app));
        assertNull(started(initializer));
        assertTrue(initializer.isFinishing());
    }

    @Test
    public void launchWithConsentOpensHomeAtOnce() {
        // With consent stored before the launch, Initializer opens MainActivity directly and the
        // welcome screen is skipped.
        new LegalConsentManager().setConset(app);
        assertEquals(MainActivity.class.getName(), started(launch(Initializer.class, null)));
    }

    @Test
    public void homeScreenColoursTheStatusBarAndStartsTheServiceForHealth() {
        MainActivity home = launch(MainActivity.class, null);
        assertEquals(app.getColor(R.color.default_statusbar_background), home.getWindow().getStatusBarColor());
        // At the test run's SDK level the home screen hides textProm; the next test covers the
        // older levels that show it.
        assertEquals(View.GONE, home.findViewById(R.id.textProm).getVisibility());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), service.getComponent().getClassName());
        assertEquals(Constants.TYPE_SHEALTH, service.getStringExtra("type"));
    }

    @Test
    public void belowPTheHomeScreenShowsThePromptForTheVersion() {
        // Pairs of SDK level and the prompt text MainActivity must show at that level.
        int[][] prompts = {{Build.VERSION_CODES.M, R.string.prompt_M}, {Build.VERSION_CODES.N_MR1, R.string.prompt_N},
                {Build.VERSION_CODES.O, R.string.prompt_O}};
        int sdk = Build.VERSION.SDK_INT;
        try {
            for (int[] prompt : prompts) {
                // MainActivity reads Build.VERSION.SDK_INT when it is created, so overwriting the
                // field makes it behave as on that release; the finally block restores it for the
                // tests that follow.
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", prompt[0]);
                TextView textProm = launch(MainActivity.class, null).findViewById(R.id.textProm);
                assertEquals(View.VISIBLE, textProm.getVisibility());
                assertEquals(app.getText(prompt[1]), textProm.getText());
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * Clicks the menu item, checks which screen it starts, launches that screen from the same
     * intent and checks that its first text is the given string resource.
     */
    private void assertMenuOpens(int item, Class<? extends Activity> screen, int text) {
        MainActivity home = launch(MainActivity.class, null);
        shadowOf(home).clickMenuItem(item);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        View content = launch(screen, opened).findViewById(android.R.id.content);
        assertEquals(app.getText(text), firstText(content).getText());
    }

    @Test
    public void menuOpensTermsAndConditions() {
        // The menu id is spelled munu as it stands in the resources.
        assertMenuOpens(R.id.munu_terms_and_condition, TermsAndConditionActivity.class, R.string.terms_and_condition_text);
    }

    @Test
    public void menuOpensPrivacyPolicy() {
        assertMenuOpens(R.id.menu_privacy_policy, PrivacyPolicyActivity.class, R.string.privacy_policy_text);
    }

    @Test
    public void bootingReceiverStartsNothingWithoutConsentAndMapsActionsToStartTypes() {
        BootingReceiver receiver = new BootingReceiver();
        // No consent is stored yet, so the receiver starts no service.
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

        new LegalConsentManager().setConset(app);
        // Each received action paired with the start type the receiver must put in the service
        // intent's "type" extra.
        String[][] types = {{Intent.ACTION_BOOT_COMPLETED, Constants.TYPE_BOOT},
                {"com.samsung.intent.action.LAZY_BOOT_COMPLETE", Constants.TYPE_BOOT},
                {"com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP", Constants.TYPE_WECHAT_ON}};
        for (String[] type : types) {
            receiver.onReceive(app, new Intent(type[0]));
            Intent service = shadowOf(app).getNextStartedService();
            assertEquals(MainService.class.getName(), service.getComponent().getClassName());
            assertEquals(type[1], service.getStringExtra("type"));
        }
    }

    @Test
    public void screenTextsCapTheFontScaleAt12() {
        // A font scale of 1.5 is above the 1.2 cap. A plain 16sp TextView gets 16 * 1.5 * density
        // px, so dividing by 1.5 and multiplying by 1.2 gives the capped size; at density 1 this
        // is 24px cut to 19.2px. The comparison assumes the first text in the terms layout is
        // 16sp.
        RuntimeEnvironment.setFontScale(1.5f);
        View content = launch(TermsAndConditionActivity.class, null).findViewById(android.R.id.content);
        TextView plain = new TextView(app);
        plain.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        assertEquals(plain.getTextSize() / 1.5f * 1.2f, firstText(content).getTextSize(), 0.01f);
    }

    @Test
    public void fontScaleUnderTheCapIsKeptAndSetTextSizeIsCappedToo() {
        RuntimeEnvironment.setFontScale(1.1f);
        // Pixels per dp on this display; an sp size is this times the font scale, or times the cap
        // when the scale is higher.
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, app.getResources().getDisplayMetrics());
        MaxLargeSizeTextView view = new MaxLargeSizeTextView(app);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        // 1.1 is under the cap and is kept: 10sp gives 11px at density 1.
        assertEquals(10 * 1.1f * dp, view.getTextSize(), 0.01f);

        RuntimeEnvironment.setFontScale(1.5f);
        // A new view is built after the font scale is changed, and that view is the one checked.
        view = new MaxLargeSizeTextView(app);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        // 1.5 is capped to 1.2: 10sp gives 12px at density 1, not 15px.
        assertEquals(10 * 1.2f * dp, view.getTextSize(), 0.01f);
        // Pixel sizes bypass scaling, so 30px stays 30.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
        assertEquals(30, view.getTextSize(), 0.01f);
    }
}
