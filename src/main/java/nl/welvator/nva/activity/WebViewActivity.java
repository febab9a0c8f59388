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
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import nl.welvator.nva.R;

public class WebViewActivity extends Activity {
    public static final String EXTRA_URL = "extra_url";
    static final String userAgent;
    private WebView webView;

    static {
        final StringBuilder sb = new StringBuilder();
        // For example "Mozilla/5.0 (Linux; U; Android 4.4;nl_NL; device/ID)". There is no space
        // after the release's semicolon.
        sb.append("Mozilla/5.0 (Linux; U; Android ").append(Build.VERSION.RELEASE).append(";").append(Locale.getDefault().toString()).append("; ").append(Build.DEVICE).append("/").append(Build.ID).append(")");
        userAgent = sb.toString();
    }

    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Feature 1 is FEATURE_NO_TITLE. Window features must be requested before setContentView.
        this.getWindow().requestFeature(1);
        this.setContentView(R.layout.activity_webview);
        this.webView = (WebView)this.findViewById(R.id.webview);
        final String url = this.getIntent().getStringExtra("extra_url");
        if (this.getIntent().getBooleanExtra("extra_pdf", true)) {
            // Download the PDF in the background, then open it on the UI thread
            new Thread(new WebViewActivity$1(this, url)).start();
        } else {
            this.webView.loadUrl(url);
        }
        this.setContentView(this.webView);
    }

    @Override
    public boolean onKeyDown(final int n, final KeyEvent keyEvent) {
        boolean b = true;
        // Key code 4 is BACK. It steps back in the WebView history while there is any, otherwise
        // the activity handles it.
        if (n != 4 || !this.webView.canGoBack()) {
            b = super.onKeyDown(n, keyEvent);
        } else {
            this.webView.goBack();
        }
        return b;
    }

    public void showPdf() {
        // This is the same path the download task writes to: external storage, then pdf/Read.pdf.
        final File file = new File(Environment.getExternalStorageDirectory()+"/pdf/" + "Read.pdf");
        final PackageManager packageManager = this.getPackageManager();
        final Intent intent = new Intent("android.intent.action.VIEW");
        intent.setType("application/pdf");
        // Without an app that shows PDF files, the user is told so instead.
        if (packageManager.queryIntentActivities(intent, 65536).isEmpty()) {
            Toast.makeText(this, R.string.no_pdf_viewer, Toast.LENGTH_LONG).show();
            return;
        }
        final Intent intent2 = new Intent();
        intent2.setAction("android.intent.action.VIEW");
        intent2.setDataAndType(Uri.fromFile(file), "application/pdf");
        this.startActivity(intent2);
    }

    public static void start(final Context context, final String s, final boolean b) {
        final Intent intent = new Intent(context, WebViewActivity.class);
        // b is true for a PDF, which is downloaded and handed to a viewer; otherwise the page shows the url.
        intent.putExtra("extra_url", s);
        intent.putExtra("extra_pdf", b);
        context.startActivity(intent);
    }

}
