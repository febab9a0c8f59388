package nl.welvator.nva.activity;

import android.widget.Toast;

import nl.welvator.nva.R;

/**
 * Posted to the UI thread once the download attempt has returned.
 */
class WebViewActivity$1$1 implements Runnable {
    final WebViewActivity$1 task;

    WebViewActivity$1$1(final WebViewActivity$1 task) {
        this.task = task;
    }

    public void run() {
        if (this.task.downloaded) {
            this.task.activity.showPdf();
        } else {
            Toast.makeText(this.task.activity, R.string.download_failed, Toast.LENGTH_LONG).show();
        }
    }
}
