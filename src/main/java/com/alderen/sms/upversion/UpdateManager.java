package com.alderen.sms.upversion;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * This class search for a new version of the application.
 * 
 */
public class UpdateManager {
	
	public static boolean flag = false;
	
	/**
	 * Message id for show dialog with information about new version.
	 */
	private final int SHOW_ALERT = 1;

	/**
	 * Current context.
	 */
	private Context mContext;

	private String cookies;
	
	/**
	 * Dialog notice
	 */
	private Dialog noticeDialog;
		
	/**
	 * Current version.
	 */
	private int localVersionCode = 0;
	
	/**
	 * The newest version.
	 */
	private int remoteVersionCode = 0;
	
	/**
	 * Name the newest version.
	 */
	private String remoteVersionName = null;
	
	/**
	 * Url to download the newest version.
	 */
	private String apkUrl;
	
	private Handler mHandler;
	
	/**
	 * Buid the class.
	 * @param context
	 */
	public UpdateManager(Context context) {
		mContext = context;
		
		cookies = mContext.getSharedPreferences("user_Cookies",Context.MODE_PRIVATE).getString("Cookies", "");
		
		mHandler = new Handler(context.getMainLooper()){
			@Override
            public void handleMessage(Message msg) {    
                switch (msg.what) {
                case SHOW_ALERT:  
                	showNoticeDialog();
                    break;   
                        
                }
            }
    
		};
	}
	
	/**
	 * External call of the search update.
	 */
	public void checkUpdateInfo(){
		upVersion();
	} 
	/**
	 * Http connection: Looking for a new version.
	 */	
	public void upVersion() {		
		new Thread(new Runnable() {
			public void run() { 
				HttpClient client = null;
                HttpGet httpRequest = new HttpGet("https://apppackage.example/Survey/version.txt");
                String result = "";
                try {         
                    HttpParams httpParameters = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                    client = new DefaultHttpClient(httpParameters); 
                    HttpResponse httpResponse = client.execute(httpRequest);  
                    if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
                        //Return the request data
                    	result =EntityUtils.toString(httpResponse.getEntity());  
                        String[] versionInfo = getVersionInfo(result);
                        remoteVersionName = versionInfo[0];
                        remoteVersionCode = Integer.valueOf(versionInfo[1]);
                        // Current version number
                        localVersionCode = getVersionCode();	                        
                        if (localVersionCode < remoteVersionCode) {
                        	mHandler.sendEmptyMessage(SHOW_ALERT);	                        	
                        } else{
                        	if(getSDPath() != null){
                        		String path = getSDPath() + "/SMS/SMS.apk";
                        		File updateFile = new File(path);
                        		if(updateFile.exists()){
                        			updateFile.delete();
                        		}
                        	}
                        }
                    }
                }catch(Exception e){
                	e.printStackTrace();
                }finally{
                	if(client != null){
                		client.getConnectionManager().shutdown();
                	}
                }
            }
        }).start();
    }
	
	/**
     * Returns the name and code of the remote version and stores its download url.
     * @param result version in strings.
     * @return version name and version code of the latest version of SMS.
     */
    public String[] getVersionInfo(String result) {
    	List<SMSVersion> versionList = getUpdateInfo(result);
    	String versionName = null;
    	String version = null;
    	for (SMSVersion s : versionList) {
    		versionName = s.getVersionName();
    		version = String.valueOf(s.getVersion());
    		apkUrl = s.getApkUri();
    	}
    	return new String[] {versionName, version};
    }
	
    /**
     * Returns the version information contained in the JSON text.
     * @param result version in strings.
     * @return List of information on the latest version of SMS.
     */
    public List<SMSVersion> getUpdateInfo(String result) {    	
    	List<SMSVersion> listVersions = new ArrayList<SMSVersion>();    	
    	try {
    		SMSVersion ver = new SMSVersion();  
            JSONObject json = new JSONObject(result);
            ver.setVersion(json.getInt("versionCode"));
            ver.setVersionName(json.getString("versionName"));
            ver.setApkUri(json.getString("apkUri"));
            listVersions.add(ver);
    	} catch (Exception e) {
    		e.printStackTrace();	
    	}
		return listVersions;
    }
    
	
	/**
     * Get current version.
     * @return version name
     * @throws Exception
     */
    private String getVersionName() throws Exception { 
    	PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
        return packInfo.versionName.trim();
    }  
    
    /**
     * Get current version.
     * @return version code
     * @throws Exception
     */
    private int getVersionCode() throws Exception {    
    	PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
        return packInfo.versionCode;
	}
	
    /**
     * Dialog with information about the new version.
     */
	private void showNoticeDialog() {
		try {
		    StringBuffer sb = new StringBuffer();
		    sb.append("A new version of SMS is available. ");
		    sb.append("Please update to version ");
		    sb.append(remoteVersionName);
		    sb.append(" new.");  	
		    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		    builder.setTitle("Update Available");
		    builder.setMessage(sb.toString());
		    builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {		    		
		    		Intent updateIntent = new Intent(mContext, DownAPK.class); 		    		
		    		updateIntent.putExtra("apkUrl", apkUrl.trim());   		    		
		    		mContext.startService(updateIntent);
		    	}
		    });
		    builder.setNegativeButton("Not now", new DialogInterface.OnClickListener() {	        
		    	public void onClick(DialogInterface dialog, int which) {
		    		dialog.dismiss();
		    	}
		    });
		    noticeDialog = builder.create();
		    noticeDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the path of the external storage, or null if it is not mounted.
	 * @return
	 */
	public String getSDPath() { 
	    File sdDir = null; 
	    boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);  //判断sd卡是否存在
	          
	    if (sdCardExist) {  
	        sdDir = Environment.getExternalStorageDirectory(); 
	    }
	    return sdDir == null ? null : sdDir.toString(); 
	}
}
