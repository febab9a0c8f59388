package nl.welvator.nva.activity;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

class WebViewActivity$1 implements Runnable {
    final WebViewActivity activity;
    final String url;
    boolean downloaded;

    WebViewActivity$1(final WebViewActivity activity, final String url) {
        this.activity = activity;
        this.url = url;
    }

    public void run() {
        final String string = Environment.getExternalStorageDirectory().toString();
        final File file = new File(string, "pdf");
        // The mkdir result is ignored, so an existing directory is fine.
        file.mkdir();
        final File file2 = new File(file, "Read" + ".pdf");
        try {
            // If Read.pdf already exists, FileOutputStream in the downloader truncates it.
            file2.createNewFile();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        // WebViewActivity$1$1 shows the PDF only when the download succeeded.
        this.downloaded = new WebViewActivity$Downloader(this.activity).DownloadFile(this.url, file2);
        this.activity.runOnUiThread(new WebViewActivity$1$1(this));
    }
}
