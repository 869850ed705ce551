package com.alderen.sms.plugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alderen.sms.upversion.SMSVersion;
import com.alderen.sms.upversion.UpdateManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class search for a new version of the application.
 * 
 */
public class UpVersion extends CordovaPlugin {
	
	private Context context;
	/**
	 * Looking for a new version
	 */
    private final String UPVERSION = "upVersion";
	
	private final String CURRENT_VERSION = "currentVersion";
	
	/**
	 * Covers the function of require plugin js.
	 */
	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {
		boolean result = false;		
	    context = this.cordova.getActivity().getApplicationContext(); 
		if ((UPVERSION.equalsIgnoreCase(action)) ) {  
			UpdateManager.flag = true;
			// Version check thread
			cordova.getThreadPool().execute(new Runnable() {
	            public void run() { 
	            	HttpClient client = null;
	                HttpGet httpRequest = new HttpGet("https://apppackage.example/Survey/version.txt");
	                String result = "";
	                try{
	                	HttpParams httpParameters = new BasicHttpParams();
	                    HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
	                    // Create an HTTP client
	                    client = new DefaultHttpClient(httpParameters);
	                    // Perform the request and receive a response
	                    HttpResponse httpResponse = client.execute(httpRequest);  
	                    	if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
	                    		//Return the request data
		                    result =EntityUtils.toString(httpResponse.getEntity());  
		                    // Version number
		                    int nowVersionCode = Integer.valueOf(getVersionInfo(result)[1]);
		                    // Current version number
		                    int localVersion = getVersionCode();		                        
		                    if (localVersion < nowVersionCode) {	                        	
		                    	UpdateManager updateManager = new UpdateManager(UpVersion.this.cordova.getActivity());
		                    	updateManager.checkUpdateInfo();	                        	
		                    	callbackContext.success(getVersionInfo(result)[0]);
		                    }else{
		                    	callbackContext.error("This is the latest version");
		                    }
	                    }
	                }catch(Exception e){
	                	e.printStackTrace();
	                	callbackContext.error(e.toString());
	                }finally{
	                	if(client != null){
	                		client.getConnectionManager().shutdown();
	                	}
	                }                          	                        
	            }
	        });
			
			result = true;
			
		} 
		// Return to the current version
		if ((CURRENT_VERSION.equals(action))) {
			try {
				String version = this.getVersionName();
				callbackContext.success(version);
			} catch (Exception e) {
				e.printStackTrace();
			}
			result = true;
		}
		// Tell the javascript whether the plugin was successful or not
		return result;
	}
	/**
	 * Get the remote version name and version code.
	 */
	public String[] getVersionInfo(String result) {
		List<SMSVersion> versionList = getUpdateInfo(result);
		String versionName = null;		
		String version = null;
		for (SMSVersion s : versionList) {
			versionName = s.getVersionName();		
			version = String.valueOf(s.getVersion());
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
     * @return version code
     * @throws Exception
     */
    private int getVersionCode() throws Exception {    
    	PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        return packInfo.versionCode;
	}
    
    /**
     * Get current version.
     * @return version name
     * @throws Exception
     */
    private String getVersionName() throws Exception { 
    	PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        return packInfo.versionName.trim();
    }
}
