/*
 * Downloads one URL to a file on a background thread. doInBackground fetches with HttpRequest and
 * writes the body into the given directory. The main-thread callbacks then only log the final size
 * and path, or the failure.
 */
package com.cymenex.server;

import android.os.AsyncTask;
import android.util.Log;

import com.cymenex.util.AWException;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;

public class DownloadTask extends AsyncTask<String, Long, File> {

    /**
     * Params are expected as directory, file name and URL, in that order. It returns null when the
     * status is not 200 or the request throws, and a non-200 reply creates no file.
     */
    @Override
    protected File doInBackground(String... params) {
        File resultFile = null;
        try {
            String dirPath = params[0];
            String filename = params[1];
            String url = params[2];
            HttpRequest req = HttpRequest.get(url);
            if (req.ok()) {
                File dir = new File(dirPath);
                resultFile = new File (dir, filename);
                req.receive(resultFile);
                // Published once, after the whole body is written, so the logged value is the
                // final file size rather than running progress.
                publishProgress(resultFile.length());
            }
        } catch (HttpRequest.HttpRequestException e) {
            AWException.log(e);
            Log.e("CymenexJS", e.getMessage());
            resultFile = null;
        }
        return resultFile;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        Log.d("MyApp", "Downloaded bytes: " + progress[0]);
    }

    @Override
    protected void onPostExecute(File result) {
        if (result!=null) {
            Log.d("MyApp", "Downloaded file to: " + result.getAbsolutePath());
        } else{
            Log.d("MyApp", "Download failed");
        }
    }
}
