package com.dornetor.sdk.base.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadDexTask extends AsyncTask<Object, Void, Boolean> {
    private final String TAG = "DornetorSDK_" + DownloadDexTask.class.getSimpleName();

    private String downloadPath;
    private static final String DORNETOR_DEX_NAME = "dornetor_dex.jar";
    private File dexInternalStoragePath;
    private Object[] objects;
    private Context mContext;

    public DownloadDexTask(Context context, String path) {
        mContext = context;
        downloadPath = path;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        Log.d(TAG, "onPostExecute");
    }

    @Override
    protected Boolean doInBackground(Object... obj) {
        Log.d(TAG, "doInBackground");
        objects = obj;

        // Saving file of the dex.
        dexInternalStoragePath = new File(mContext.getDir("dex", Context.MODE_PRIVATE), DORNETOR_DEX_NAME);

        // Download dex file.
        Log.d(TAG, "download dex file...");
        Log.d(TAG, downloadPath);
        Log.d(TAG, dexInternalStoragePath.toString());
        downloadDex(downloadPath, dexInternalStoragePath);

        return null;
    }

    public void downloadDex(String downloadPath, File file) {
        try {
            URL url = new URL(downloadPath);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setRequestProperty("Content-Type", "application/vnd.android.package-archive");
            c.connect();

            c.getResponseCode();

            final int length = c.getContentLength();
            SDKUtils.setDexLength(mContext, length);
            Log.d(TAG, "dex length:" + length);


            try (FileOutputStream fos = new FileOutputStream(file);
                 InputStream is = c.getInputStream()) {
                byte[] buffer = new byte[1024];
                int len1 = 0;

                while ((len1 = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, len1);
                }
            } finally {
                c.disconnect();
            }
            Log.d(TAG, "dex downloaded length:" + file.length());

            Log.d(TAG, "download dex success");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "download dex fail");
        }
    }
}
