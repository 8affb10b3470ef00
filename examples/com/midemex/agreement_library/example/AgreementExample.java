/*
 * Launches AgreementDialogActivity twice in one Robolectric application and prints what each
 * launch does. The first launch prints whether the dialog is still showing, clicks agree, and
 * prints the activity class it started. The second launch prints whether it finished at once and
 * what it started. Whatever the first click left in the application carries over.
 */
package com.midemex.agreement_library.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.midemex.agreement_library.AgreementDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the game app: launches the consent dialog, agrees, then launches again.
 */
@RunWith(RobolectricTestRunner.class)
public class AgreementExample {
    /**
     * Builds the activity from the package's launcher intent, as the system would at app start,
     * and runs it through its lifecycle up to resumed with setup().
     */
    private AgreementDialogActivity launch(Context app) {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(AgreementDialogActivity.class, launcher).setup().get();
    }

    @Test
    public void run() {
        Context app = RuntimeEnvironment.getApplication();
        AgreementDialogActivity dialog = launch(app);
        System.out.println("[agreement] dialog shown: " + !dialog.isFinishing());
        // The agree button is located by its view tag rather than by an id.
        dialog.getWindow().getDecorView().findViewWithTag("agreement_dialog_agree").performClick();
        System.out.println("[agreement] agreed, started: " + shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());

        AgreementDialogActivity again = launch(app);
        System.out.println("[agreement] second launch skipped the dialog: " + again.isFinishing()
                + ", started: " + shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
