/*
 * Either shows a URL in a WebView or, when the extra_pdf flag is set or absent, downloads the URL
 * as a PDF and passes it to an installed PDF viewer. The PDF path runs PdfLoader on a new thread,
 * which uses Downloader to fetch the file with the WebView's cookies into pdf/Read.pdf on external
 * storage. It then posts AfterDownload to the UI thread, which calls showPdf or shows a failure
 * toast. The loader stores its outcome in PdfLoader.downloaded before AfterDownload is posted,
 * which is how the two threads hand over the result.
 */
package nl.welvator.nva.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import nl.welvator.nva.R;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebViewActivity extends Activity {
    public static final String EXTRA_URL = "extra_url";
    /**
     * Built once, when the class loads, from the Android release, the default locale, the device
     * name and the build id. Downloader sends it as the user agent of every download.
     */
    static final String userAgent;
    private WebView webView;

    static {
        userAgent = "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + ";" + Locale.getDefault().toString() + "; " + Build.DEVICE + "/" + Build.ID + ")";
    }

    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Window features must be requested before setContentView.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_webview);
        this.webView = (WebView)this.findViewById(R.id.webview);
        final String url = this.getIntent().getStringExtra(EXTRA_URL);
        // The flag defaults to true, so an intent without extra_pdf is treated as a PDF.
        if (this.getIntent().getBooleanExtra("extra_pdf", true)) {
            // Download the PDF in the background, then open it on the UI thread
            new Thread(new PdfLoader(this, url)).start();
        } else {
            this.webView.loadUrl(url);
        }
        this.setContentView(this.webView);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        boolean handled = true;
        // BACK steps back in the WebView history while there is any, otherwise the activity
        // handles it.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            handled = super.onKeyDown(keyCode, keyEvent);
        } else {
            this.webView.goBack();
        }
        return handled;
    }

    public void showPdf() {
        // Must name the same file PdfLoader writes: the external storage root plus pdf/Read.pdf.
        // Each later download truncates and overwrites it.
        final File file = new File(Environment.getExternalStorageDirectory()+"/pdf/" + "Read.pdf");
        final PackageManager packageManager = this.getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("application/pdf");
        // Without an app that shows PDF files, the user is told so instead.
        if (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
            Toast.makeText(this, R.string.no_pdf_viewer, Toast.LENGTH_LONG).show();
            return;
        }
        // The probe above matches on type only. The intent actually sent also carries the file
        // URI, so the viewer opens that file.
        final Intent viewIntent = new Intent();
        viewIntent.setAction(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(Uri.fromFile(file), "application/pdf");
        this.startActivity(viewIntent);
    }

    public static void start(final Context context, final String url, final boolean pdf) {
        final Intent intent = new Intent(context, WebViewActivity.class);
        // pdf is true for a PDF, which is downloaded and handed to a viewer; otherwise the page shows the url.
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra("extra_pdf", pdf);
        context.startActivity(intent);
    }

    /**
     * Downloads the PDF to pdf/Read.pdf on external storage, then hands the outcome to the UI
     * thread.
     */
    static class PdfLoader implements Runnable {
        final WebViewActivity activity;
        final String url;
        /**
         * Set by run on the loader thread before AfterDownload is posted, and read only by
         * AfterDownload.
         */
        boolean downloaded;

        PdfLoader(final WebViewActivity activity, final String url) {
            this.activity = activity;
            this.url = url;
        }

        public void run() {
            final String storage = Environment.getExternalStorageDirectory().toString();
            final File folder = new File(storage, "pdf");
            // The results of mkdir and createNewFile are not checked, so an existing folder or
            // file is reused. If the file cannot be opened for writing, Downloader catches the
            // exception and returns false.
            folder.mkdir();
            final File pdfFile = new File(folder, "Read.pdf");
            try {
                pdfFile.createNewFile();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            // AfterDownload shows the PDF only when the download succeeded.
            this.downloaded = new Downloader(this.activity).downloadFile(this.url, pdfFile);
            this.activity.runOnUiThread(new AfterDownload(this));
        }
    }

    static class AfterDownload implements Runnable {
        final PdfLoader task;

        AfterDownload(final PdfLoader task) {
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

    public static class Downloader {
        final WebViewActivity activity;

        public Downloader(final WebViewActivity activity) {
            this.activity = activity;
        }

        /**
         * @return whether the whole file was written
         */
        public boolean downloadFile(final String url, final File file) {
            FileOutputStream fileOutputStream = null;
            // A fresh client is made for each call. The finally block shuts down its connection
            // manager, so no connection outlives the download.
            final DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
            try {
                fileOutputStream = new FileOutputStream(file);
                // Copies the cookies the WebView holds for this URL into the request, so a
                // download behind a web login uses the same session.
                final String cookie = CookieManager.getInstance().getCookie(url);
                final HttpGet httpGet = new HttpGet(url);
                httpGet.addHeader("Cookie", cookie);
                httpGet.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                defaultHttpClient.getParams().setParameter("http.useragent", WebViewActivity.userAgent);
                final InputStream content = defaultHttpClient.execute(httpGet).getEntity().getContent();
                final byte[] buffer = new byte[1024];
                // Copies in 1024-byte chunks until read returns -1 at the end of the stream. A
                // read of 0 also ends the loop.
                while (true) {
                    final int read = content.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, read);
                }
                // Closing inside the try lets a failed close be caught and reported as false. The
                // second close in the finally block has no effect on a stream that is already
                // closed.
                fileOutputStream.close();
                return true;
            }
            catch (Exception ex) {
                // Any failure is printed and returned, so the caller opens no incomplete file.
                ex.printStackTrace();
                return false;
            }
            finally {
                // The file, the response stream and its connection are closed on every path.
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                defaultHttpClient.getConnectionManager().shutdown();
            }
        }
    }

}
