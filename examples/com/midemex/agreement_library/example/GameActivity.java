package com.midemex.agreement_library.example;

import android.app.Activity;

/**
 * The game's own first activity, which the manifest's START_ACTIVITY names.
 */
public class GameActivity extends Activity {
}
