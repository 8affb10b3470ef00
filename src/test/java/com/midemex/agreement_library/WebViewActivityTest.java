/*
 * Robolectric tests of WebViewActivity. Each test starts it the way callers do: a plain activity
 * calls WebViewActivity.open, and the recorded intent is built into the activity under test, so
 * title and url pass through the real extras. The shadow WebView then stands in for page events,
 * whose client callbacks the tests invoke by hand. The tests check loading and the title, how
 * those events drive the progress bar and title view, and the back and cancel behaviour.
 */
package com.midemex.agreement_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private WebViewActivity open(String title, String url) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewActivity.open(host, title, url);
        Intent started = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
    }

    @Test
    public void loadsUrlShowsTitleAndFollowsThePage() {
        WebViewActivity activity = open("用户协议", "file:///android_asset/user_agreement.html");
        WebView web = activity.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(web);
        TextView title = activity.findViewById(R.id.web_view_title);
        ProgressBar progress = activity.findViewById(R.id.web_view_progress_bar);
        assertEquals("file:///android_asset/user_agreement.html", shadow.getLastLoadedUrl());
        assertEquals("用户协议", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());

        // Page start shows the progress bar and progress sets its value. A received title replaces
        // the given one, page finish hides the bar, and an empty title hides the title view.
        shadow.getWebViewClient().onPageStarted(web, "file:///a", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadow.getWebChromeClient().onProgressChanged(web, 60);
        assertEquals(60, progress.getProgress());
        shadow.getWebChromeClient().onReceivedTitle(web, "页面标题");
        assertEquals("页面标题", title.getText().toString());
        shadow.getWebViewClient().onPageFinished(web, "file:///a");
        assertEquals(View.GONE, progress.getVisibility());
        shadow.getWebChromeClient().onReceivedTitle(web, "");
        assertEquals(View.GONE, title.getVisibility());
    }

    @Test
    public void emptyTitleHidesTheTitleBar() {
        WebViewActivity activity = open("", "file:///android_asset/privacy_policy.html");
        assertEquals(View.GONE, activity.findViewById(R.id.web_view_title).getVisibility());
    }

    @Test
    public void backWalksHistoryBeforeClosingAndCancelCloses() {
        WebViewActivity activity = open("t", "file:///a");
        WebView web = activity.findViewById(R.id.web_view);
        // Two history entries let the shadow report that it can go back.
        shadowOf(web).pushEntryToHistory("file:///a");
        shadowOf(web).pushEntryToHistory("file:///b");
        // Back is consumed and goes back once instead of finishing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // onCancel closes the activity even though history remains.
        activity.onCancel(null);
        assertTrue(activity.isFinishing());
    }
}
