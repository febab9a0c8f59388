package nl.welvator.nva.activity;

import android.content.Intent;

import nl.welvator.nva.utilities.ContentHelper;

class SplashScreenActivity$1 implements Runnable {
    final SplashScreenActivity activity;

    SplashScreenActivity$1(final SplashScreenActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // Logged-in users go to MainActivity, everyone else to the login screen.
        if (ContentHelper.checkIfUserIsLoggedIn(this.activity)) {
            this.activity.startActivity(new Intent(this.activity, MainActivity.class));
        }
        else {
            LoginActivity.start(this.activity, true);
        }
        // Finishing keeps the splash screen off the back stack in both branches.
        this.activity.finish();
    }
}
