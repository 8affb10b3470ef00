/*
 * Robolectric tests of AgreementDialogActivity, always launched through the package's launcher
 * intent with START_ACTIVITY meta-data naming the activity to open after consent. The tests cover
 * the light and dark layouts, the two styled links, and agreeing: the game starts, consent is
 * saved, and later launches skip the dialog. They also cover a missing target class, declining
 * (which exits the process), the check image, and the links opening WebViewActivity pages.
 * Meta-data is written into the shadow package info before each launch, since setUp and the style
 * test change it per test.
 */
package com.midemex.agreement_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AgreementDialogActivityTest {
    /** The game's first activity, as a game app's START_ACTIVITY names it. */
    public static class GameActivity extends Activity {
    }

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Every launch needs START_ACTIVITY, and tests override it before launching.
        setMeta("START_ACTIVITY", GameActivity.class.getName());
    }

    private void setMeta(String key, String value) {
        // Writes straight into the shadow package info's application meta-data, so values set
        // before launch are visible to the new activity's package.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString(key, value);
    }

    private AgreementDialogActivity launch() {
        // The launcher intent must exist, so the manifest must declare a launcher activity.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launcher);
        ActivityController<AgreementDialogActivity> c = Robolectric.buildActivity(AgreementDialogActivity.class, launcher);
        // setup runs create, start and resume before the activity is returned.
        return c.setup().get();
    }

    private View agreeButton(Activity activity) {
        // The agree button is found by tag, not by id, across the whole window.
        return activity.getWindow().getDecorView().findViewWithTag("agreement_dialog_agree");
    }

    private ClickableSpan[] links(Activity activity) {
        TextView content = activity.findViewById(R.id.agreement_dialog_content);
        Spanned text = (Spanned) content.getText();
        return text.getSpans(0, text.length(), ClickableSpan.class);
    }

    @Test
    public void firstLaunchShowsLightDialogWithColouredLinks() {
        AgreementDialogActivity activity = launch();
        assertFalse(activity.isFinishing());
        TextView content = activity.findViewById(R.id.agreement_dialog_content);
        assertTrue(content.getText().toString().contains(activity.getString(R.string.ServiceAgreementTips)));
        // Exactly two links, and the first covers the ServiceAgreementTips text.
        assertEquals(2, links(activity).length);
        Spanned text = (Spanned) content.getText();
        ClickableSpan first = links(activity)[0];
        assertEquals(activity.getString(R.string.ServiceAgreementTips),
                text.subSequence(text.getSpanStart(first), text.getSpanEnd(first)).toString());
        TextPaint paint = new TextPaint();
        // updateDrawState applies the link's colour and underline setting to the paint.
        first.updateDrawState(paint);
        assertEquals(activity.getColor(R.color.agreementBtnColor), paint.getColor());
        assertFalse(paint.isUnderlineText());
        assertEquals(activity.getColor(R.color.agreementDialogBgColor), bg(activity));
    }

    private static int bg(Activity activity) {
        View root = ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The first child under the content frame must have a ColorDrawable background, or the
        // cast fails.
        return ((android.graphics.drawable.ColorDrawable) root.getBackground()).getColor();
    }

    @Test
    public void darkStyleShowsDarkLayout() {
        // The value dark switches to the dark background colour, while the link count stays two.
        setMeta("AGREEMENT_STYLE_TYPE", "dark");
        AgreementDialogActivity activity = launch();
        assertEquals(activity.getColor(R.color.agreementDialogBgColorDark), bg(activity));
        assertEquals(2, links(activity).length);
    }

    @Test
    public void agreeStartsGameSavesAndNextLaunchSkipsDialog() {
        AgreementDialogActivity activity = launch();
        agreeButton(activity).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(GameActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Consent is stored as 1 under agreement in the mineF preferences.
        assertEquals(1, context.getSharedPreferences("mineF", Context.MODE_PRIVATE).getInt("agreement", 0));

        // A second launch sees the stored consent: it finishes at once, leaves the content empty,
        // and still starts the game.
        AgreementDialogActivity second = launch();
        assertTrue(second.isFinishing());
        assertEquals(0, ((TextView) second.findViewById(R.id.agreement_dialog_content)).length());
        assertEquals(GameActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingStartActivityOnlyLogsAndStillFinishes() {
        // A class name with no class behind it: no activity is started, yet the dialog still
        // finishes.
        setMeta("START_ACTIVITY", "com.example.NoSuchActivity");
        AgreementDialogActivity activity = launch();
        agreeButton(activity).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void declineExitsTheProcess() {
        AgreementDialogActivity activity = launch();
        // System.exit is intercepted by a SecurityManager whose checkExit records the code and
        // throws, stopping the exit; the previous manager is restored afterwards.
        SecurityManager previous = System.getSecurityManager();
        // Starts at -1, so a decline that never exits fails the assertion.
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }

            // Allows every other permission check, including restoring the manager in finally.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            activity.onLeftBtnClick(null);
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(previous);
        }
        // Declining exits with status 0.
        assertEquals(0, status[0]);
    }

    @Test
    public void checkImageToggles() {
        AgreementDialogActivity activity = launch();
        ImageView check = activity.findViewById(R.id.agreement_dialog_check);
        check.performClick();
        // getCreatedFromResId tells which drawable is set; the first click shows ic_select_s and
        // the second goes back to ic_select_n.
        assertEquals(R.drawable.ic_select_s, shadowOf(check.getDrawable()).getCreatedFromResId());
        check.performClick();
        assertEquals(R.drawable.ic_select_n, shadowOf(check.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void linksOpenTheirPages() {
        AgreementDialogActivity activity = launch();
        // getNextStartedActivity removes the intent it returns, so this one must be taken before
        // the links are clicked.
        AgreementDialogActivity.open(activity);
        assertEquals(AgreementDialogActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        TextView content = activity.findViewById(R.id.agreement_dialog_content);
        ClickableSpan[] spans = links(activity);
        // The first link opens WebViewActivity with the user-agreement title and its bundled asset
        // page, and the second opens the privacy policy.
        spans[0].onClick(content);
        Intent user = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(activity.getString(R.string.UserAgreementTips), user.getStringExtra("title"));
        assertEquals("file:///android_asset/user_agreement.html", user.getStringExtra("url"));
        spans[1].onClick(content);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.PrivacyPolicyTips), privacy.getStringExtra("title"));
        assertEquals("file:///android_asset/privacy_policy.html", privacy.getStringExtra("url"));
    }
}
