/*
 * Shows the splash layout, then after splashTime milliseconds (1500 by default) opens MainActivity
 * if ContentHelper reports a logged-in user, or LoginActivity otherwise, and closes itself. Each
 * onResume posts one delayed Launcher on the handler and onPause removes it. The jump therefore
 * happens only while the screen stays in front for the whole delay.
 */
package nl.welvator.nva.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import nl.welvator.nva.R;
import nl.welvator.nva.utilities.ContentHelper;

public class SplashScreenActivity extends AbstractActivity {
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity, and Launcher runs on that thread.
     */
    private final Handler handler;
    protected int splashTime;

    public SplashScreenActivity() {
        super();
        this.splashTime = 1500;
        this.handler = new Handler();
    }

    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_splash_screen);
    }

    public void onResume() {
        super.onResume();
        this.scheduleLaunch();
    }

    public void onPause() {
        super.onPause();
        // A launch that has not run yet is dropped; the next resume posts it again.
        this.handler.removeCallbacksAndMessages(null);
    }

    private void scheduleLaunch() {
        this.handler.postDelayed(new Launcher(this), this.splashTime);
    }

    static class Launcher implements Runnable {
        final SplashScreenActivity activity;

        Launcher(final SplashScreenActivity activity) {
            this.activity = activity;
        }

        public void run() {
            if (ContentHelper.checkIfUserIsLoggedIn(this.activity)) {
                this.activity.startActivity(new Intent(this.activity, MainActivity.class));
            }
            else {
                LoginActivity.start(this.activity, true);
            }
            this.activity.finish();
        }
    }
}
