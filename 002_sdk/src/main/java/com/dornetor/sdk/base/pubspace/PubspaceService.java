package com.dornetor.sdk.base.pubspace;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads a game APK into Downloads on a thread per start, then opens the system package
 * installer.
 */
public class PubspaceService extends Service {

	private ServiceHandler mServiceHandler;
	private Looper mServiceLooper;
	private NotificationManager mNotifyManager;
	private static final String TAG = PubspaceService.class.getSimpleName();
	
	@Override
	public void onCreate() {
		// This looper thread runs at background priority. It waits on download threads before the
		// service is stopped.
		HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
	    thread.start();
	    
	    mServiceLooper = thread.getLooper();
	    mServiceHandler = new ServiceHandler(mServiceLooper);
	}
	
	
	private static File getApkFile(String appName) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory()
				+ File.separator + Environment.DIRECTORY_DOWNLOADS);
		File file = new File(dir, appName + ".apk");
		// Rejects names that resolve outside Downloads, such as "../x". The trailing separator
		// also excludes sibling folders like "Downloads2".
		if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
			throw new IOException("Invalid file name: " + appName);
		}
		return file;
	}
	
	/**
	 * Returns quietly when the name is rejected. FLAG_ACTIVITY_NEW_TASK is needed because ctx is a
	 * Service here.
	 */
	public static void installPackage(Context ctx, String appName){
		File apkFile;
		try {
			apkFile = getApkFile(appName);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(apkFile),"application/vnd.android.package-archive");
		ctx.startActivity(intent);
	}
	
	/** @return whether the whole APK was downloaded */
	public boolean downloadAPK(NotificationManager notifyManager, NotificationCompat.Builder builder, String url , String gameCode){
		
	  try {		  
	    File apkFile = getApkFile(gameCode);
	    URL u= new URL(url);
	    HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
	    urlConnection.setRequestMethod("GET");
	    urlConnection.setRequestProperty("Content-Type", "application/vnd.android.package-archive");
	    urlConnection.connect();
	    // Forces the request to complete before the length and body are read.
	    urlConnection.getResponseCode();
	    // This is -1 when the server sends no length.
	    int lenghtOfFile = urlConnection.getContentLength();
	    
	    try (FileOutputStream fileOutput = new FileOutputStream(apkFile);
	         InputStream inputStream = urlConnection.getInputStream()) {
	      byte[] buffer = new byte[1024];
	      int bufferLength = 0; //used to store a temporary size of the buffer
	      float mProgressBarStatus = 0;
	      int mPro = 0;
	      while ( (bufferLength = inputStream.read(buffer)) > 0 )
	      {
	        fileOutput.write(buffer, 0, bufferLength);
	      
	        mProgressBarStatus += bufferLength;
	        // Percent done: 512000 of 2048000 bytes gives 25. The float sum keeps the ratio from
	        // truncating to 0 before it is multiplied.
	        int tmp = (int) (mProgressBarStatus / lenghtOfFile * 100);
	        // Notifies only when the whole percent rises, so there are at most about 100 updates
	        // instead of one per 1 KB chunk.
	        if(tmp > mPro){
	      	  mPro = tmp;
	      	  builder.setProgress(100, mPro, false);
	      	  builder.setContentText("下載: " + mPro + "%");
	      	  notifyManager.notify(0, builder.build());
	        }
	      }

	      builder.setContentText("下載完成").setProgress(0, 0, false);
	    } finally {
	      // Runs after both streams close. The method returns true only when the read loop reaches
	      // end of stream.
	      urlConnection.disconnect();
	    }
	    return true;
	  } catch (MalformedURLException e) {
	    e.printStackTrace();
	  } catch (IOException e) {
	    e.printStackTrace();
	  } 
	  return false;
	}
	
    private final class ServiceHandler extends Handler{
    	public ServiceHandler(Looper looper) {
	         super(looper);
	    }

		@Override
	     public void handleMessage(Message msg){
            // Wait 5 seconds and for the download before stopping.
            long endTime = System.currentTimeMillis() + 5*1000;
            while (System.currentTimeMillis() < endTime) {
                // wait needs this monitor. The loop waits again if woken early.
                synchronized (this) {
                    try {
                        wait(endTime - System.currentTimeMillis());
                    } catch (Exception e) {
                    }
                }
            }
            try {
                ((Thread) msg.obj).join();
            } catch (InterruptedException e) {
            }
            // Stop the service using the startId, so that we don't stop
            // the service in the middle of handling another job
            stopSelf(msg.arg1);
	     }
    }
    
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Toast.makeText(this, "開始下載", Toast.LENGTH_SHORT).show();
		// Both extras are expected. FakeActivity always sets them, and redelivered intents carry
		// the same ones.
		final String gameCode = (String) intent.getExtras().get("game_code"); 
		final String campaign = (String) intent.getExtras().get("campaign"); 
		mNotifyManager =
	            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
	    builder.setContentTitle(gameCode)
	    .setContentText("下載: 0%")
	    .setSmallIcon(getResources().getIdentifier("stat_sys_download", "drawable", "android"));
	    
	    Thread aThread = new Thread(new Runnable() {
  	      @Override
  	      public void run() {
  	    	// Every download shares notification id 0. The notification is cancelled at the end
  	    	// whether or not the download succeeded.
  	    	if (downloadAPK(mNotifyManager, builder, "http://www.pubspace.tw/game/" + gameCode + "/apk?type=service&referrer=" + campaign, gameCode)) {
  	    		installPackage(PubspaceService.this, gameCode);
  	    		builder.setSmallIcon(getResources().getIdentifier("stat_sys_download_done", "drawable", "android"));
  	    		mNotifyManager.notify(0, builder.build());
  	    	}
	        mNotifyManager.cancel(0);
  	      }
  	    });
  	        
	    aThread.setName("APK Thread");
	    aThread.start();

        
		Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = aThread;
        mServiceHandler.sendMessage(msg);
        
        // If we get killed, after returning from here, restart with this intent
        return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Ends the handler thread created in onCreate.
		mServiceLooper.quit();
	}

}
