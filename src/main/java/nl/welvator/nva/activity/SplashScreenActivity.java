package nl.welvator.nva.activity;

import android.os.Bundle;
import android.os.Handler;

import nl.welvator.nva.R;

public class SplashScreenActivity extends AbstractActivity {
    private final Handler handler;
    /**
     * Delay in milliseconds before leaving the splash screen.
     */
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
        // Each resume posts a new launch, so the delay restarts after the screen returns.
        this.scheduleLaunch();
    }

    public void onPause() {
        super.onPause();
        // A launch that has not run yet is dropped; the next resume posts it again.
        this.handler.removeCallbacksAndMessages(null);
    }

    private void scheduleLaunch() {
        this.handler.postDelayed(new SplashScreenActivity$1(this), this.splashTime);
    }
}
