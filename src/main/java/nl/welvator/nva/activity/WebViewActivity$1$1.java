package nl.welvator.nva.activity;

/**
 * Posted to the UI thread once the download attempt has returned.
 */
class WebViewActivity$1$1 implements Runnable {
    final WebViewActivity$1 task;

    WebViewActivity$1$1(final WebViewActivity$1 task) {
        this.task = task;
    }

    public void run() {
        this.task.activity.showPdf();
    }
}
