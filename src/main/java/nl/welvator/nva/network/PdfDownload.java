/*
 * Downloads one file from a URL on the thread that runs it and writes it under the URL's last path
 * segment. When external storage is mounted, the file goes into a folder named after the package;
 * otherwise it goes into the app's private internal storage. Every failure is caught and logged,
 * so run never throws to the thread that started it.
 */
package nl.welvator.nva.network;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class PdfDownload implements Runnable {
    final HttpProcessor processor;
    final String url;

    PdfDownload(HttpProcessor processor, String url) {
        this.processor = processor;
        this.url = url;
    }

    public void run() {
        HttpURLConnection c = null;
        FileOutputStream fos = null;
        InputStream is = null;
        File pdfFile = null;
        boolean downloaded = false;
        // The last element is used as the file name, so a path ending in docs/report.pdf saves
        // report.pdf; any query text stays part of the name.
        String[] filename = this.url.split("/");
        try {
            URL url = new URL(this.url);
            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setDoInput(true);
            c.connect();
            // Compared with the mounted state text, which is the value Environment reports for
            // usable external storage.
            if ("mounted".equals(Environment.getExternalStorageState())) {
                File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + processor.context.getPackageName());
                // If the folder cannot be made, the FileOutputStream below throws
                // FileNotFoundException and the catch logs it.
                root.mkdirs();

                pdfFile = new File(root, filename[filename.length - 1]);
                fos = new FileOutputStream(pdfFile);

            } else {
                // This branch leaves pdfFile null, which is how cleanup knows to delete through
                // deleteFile.
                fos = processor.context.openFileOutput(filename[filename.length - 1], Context.MODE_PRIVATE);
            }

            is = c.getInputStream();

            byte[] buffer = new byte[1024];

            int len1;
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((len1 = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len1);
            }

            fos.flush();
            // Set only after the whole body is written and flushed, so any exception before it
            // leads to the cleanup deleting the file.
            downloaded = true;
        } catch (MalformedURLException e) {
            Log.e(HttpProcessor.TAG, "MalformedURLException: " + e);
        } catch (FileNotFoundException e) {
            Log.e(HttpProcessor.TAG, "FileNotFoundException" + e);
        } catch (IOException e) {
            Log.e(HttpProcessor.TAG, "IOException: " + e);
        } catch (Exception e) {
            Log.e(HttpProcessor.TAG, "Exception: " + e);
        } finally {
            // Streams and connection are closed on every path; a file left partly written is removed.
            try {
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                Log.e(HttpProcessor.TAG, "IOException: " + e);
            }
            if (c != null) {
                c.disconnect();
            }
            if (!downloaded && fos != null) {
                if (pdfFile != null) {
                    pdfFile.delete();
                } else {
                    processor.context.deleteFile(filename[filename.length - 1]);
                }
            }
        }
    }
}
