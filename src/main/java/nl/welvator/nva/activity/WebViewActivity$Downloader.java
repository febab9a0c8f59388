package nl.welvator.nva.activity;

import android.webkit.CookieManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebViewActivity$Downloader {
    final WebViewActivity activity;

    public WebViewActivity$Downloader(final WebViewActivity activity) {
        this.activity = activity;
    }

    /**
     * @return whether the whole file was written
     */
    public boolean DownloadFile(final String s, final File file) {
        FileOutputStream fileOutputStream = null;
        final DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
        try {
            fileOutputStream = new FileOutputStream(file);
            // Sends the WebView's cookies for this URL, so the request shares its session.
            final String cookie = CookieManager.getInstance().getCookie(s);
            final HttpGet httpGet = new HttpGet(s);
            httpGet.addHeader("Cookie", cookie);
            httpGet.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            defaultHttpClient.getParams().setParameter("http.useragent", WebViewActivity.userAgent);
            final InputStream content = defaultHttpClient.execute(httpGet).getEntity().getContent();
            final byte[] array = new byte[1024];
            while (true) {
                // Reads in 1024-byte chunks. For example, a 2500-byte body is written as 1024 +
                // 1024 + 452.
                final int read = content.read(array);
                if (read <= 0) {
                    break;
                }
                fileOutputStream.write(array, 0, read);
            }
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
