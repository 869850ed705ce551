/*
 * Hosts a Cordova web view that shows the survey site, wired to push, location and cookie storage.
 * onCreate starts the location service through the application object and resumes push if it was
 * stopped. It then checks the network: offline it shows only a settings dialog, and online it
 * loads a start page chosen from the intent. It also registers the SMSObject script bridge, the
 * splash-removing chrome client, the back-key listener and the update check. The bridge hands
 * cookie requests to the handler, which stores the page's cookies in private preferences.
 */
package com.alderen.sms.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import cn.jpush.android.api.JPushInterface;

import com.alderen.sms.R;
import com.alderen.sms.common.SMSApplication;
import com.alderen.sms.upversion.UpdateManager;

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.DroidGap;

public class SMSActivity extends DroidGap {
	/**
	 * Created as a field, so it is bound to the thread that constructs the activity. A
	 * GET_COOKIE_CODE message reads the cookies for the page's original URL and overwrites key
	 * Cookies in preferences user_Cookies.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){	
					case SMSWebViewService.GET_COOKIE_CODE:
						CookieSyncManager.createInstance(SMSActivity.this);  
				        CookieManager cookieManager = CookieManager.getInstance();
				        cookieManager.setAcceptCookie(true); 
				        String cookieStr = cookieManager.getCookie(appView.getOriginalUrl());  
				        SharedPreferences userInfo = getSharedPreferences("user_Cookies", Context.MODE_PRIVATE);
				        userInfo.edit().putString("Cookies", cookieStr).commit();
						break;
				}
				super.handleMessage(msg);
			}
	};
	
	/**
	 * Acts only when the back key is released; the press itself falls through to false, so the web
	 * view's default handling still receives it.
	 */
	private View.OnKeyListener onKeyDownListener=new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			switch(keyCode){
				case KeyEvent.KEYCODE_BACK:
					if(event.getAction() == KeyEvent.ACTION_UP){
						// indexOf returning 0 means the current URL starts with the login page
						// address, so query strings still match.
						if(0==appView.getUrl().indexOf("https://app.example/survey/MobileSurvey/login.html")){
							// on the login page the back key closes the app without consuming the event
							SMSActivity.this.finish();
						}else{
							appView.loadUrl("javascript:SMP.AndroidGoBack();");
							appView.clearHistory();
							// On these list pages the app is not finished; it is sent behind the
							// home screen and keeps running.
							if(appView.getUrl().indexOf("https://app.example/survey/MobileSurvey/settings.html")>=0 
									|| appView.getUrl().indexOf("https://app.example/MobileSurvey/findtask_list.html")>=0 
									|| appView.getUrl().indexOf("https://app.example/MobileSurvey/to_do_list.html")>=0 
									|| appView.getUrl().indexOf("https://app.example/MobileSurvey/all_tasks.html")>=0 
									|| appView.getUrl().indexOf("https://app.example/MobileSurvey/findtask_map.html") >= 0){
								Intent intent = new Intent(Intent.ACTION_MAIN);
								intent.addCategory(Intent.CATEGORY_HOME);
								startActivity(intent);
							}
							// The event is consumed on every non-login page. On the login page the
							// code finishes the activity and then falls through to false.
							return true;
						}
					}
					break;
			}
			return false;
		}
	};
	public UpdateManager updateManager;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        openLocationService();
        //重启推送服务
        if(JPushInterface.isPushStopped(getApplicationContext())){
        	JPushInterface.resumePush(getApplicationContext());
        }
        
        // Without a network, none of the web view setup below runs and only the settings dialog
        // appears.
        boolean isConnected = isNetworkConnected(this);
        if(isConnected){
        	CookieSyncManager.createInstance(this);  
        	
        	Intent intent = getIntent();
        	String action = intent.getAction();
        	// Intents with this action pick the start page from the data extra: 1 opens the to-do
        	// list and 2 all tasks. Any other value loads no page, although the rest of the setup
        	// still runs.
        	if("com.alderen.sms.receiver.notification".equals(action)){
        		Bundle b = intent.getExtras();
        		String data = b.getString("data");
        		if("1".equals(data)){
        			super.loadUrl("https://app.example/MobileSurvey/to_do_list.html", 60000);
        		}
        		if("2".equals(data)){
        			super.loadUrl("https://app.example/MobileSurvey/all_tasks.html", 60000);
        		}
        	}else{
        		// The splash drawable is set only on the normal login path.
        		super.setIntegerProperty("splashscreen", R.drawable.splash_launcher);
            	super.loadUrl("https://app.example/survey/MobileSurvey/login.html", 60000);
        	}
        	appView.addJavascriptInterface(new SMSWebViewService(handler), "SMSObject");
        	appView.getSettings().setJavaScriptEnabled(true);
        	// Each time loading progress reaches 100, the splash removal is scheduled 1500 ms
        	// later through the activity's handler.
        	appView.setWebChromeClient(new CordovaChromeClient(this){

				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					if(newProgress == 100){
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								SMSActivity.this.removeSplashScreen();
							}
						}, 1500);
						Log.i(this.getClass().getName(),"加载页面完成");
					}
					super.onProgressChanged(view, newProgress);
				}
        		
        	});
        	appView.setOnKeyListener(onKeyDownListener);
        	
        	// Sent once per onCreate, and only on the connected path.
        	Intent cancelNotification = new Intent().setAction("com.alderen.sms.intent.cancle_notification");
        	sendBroadcast(cancelNotification);
        	
        	// The update check runs only when the network was available at startup.
        	updateManager = new UpdateManager(this);
        	updateManager.checkUpdateInfo();
        	
        }else{
        	dialog();
        }
    }

	/**
	 * Returns true only for a non-null context whose active network reports isAvailable. No active
	 * network gives false.
	 */
	public boolean isNetworkConnected(Context context) {
	  if (context != null) {
	  	ConnectivityManager mConnectivityManager = (ConnectivityManager) context
	    .getSystemService(Context.CONNECTIVITY_SERVICE);
	  	NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
	  	if (mNetworkInfo != null) {
	        return mNetworkInfo.isAvailable();
	    }
	  }
	  return false;
	}
	
	/**
	 * The positive button opens the wireless settings; the negative button finishes the activity.
	 */
	public void dialog() {
		 AlertDialog.Builder builder = new AlertDialog.Builder(SMSActivity.this);
		 builder.setTitle("Network Settings");
		 builder.setMessage("Please check the network Settings,The error ID = 400");
		 builder.setPositiveButton("Network Settings", new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 setNetwork();
			 }
		 });
		 builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 SMSActivity.this.finish();
			 }
		 });
		 builder.create().show();
    }
	
	/**
	 * 设置网络链接
	 */
	public void setNetwork(){
	    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
	    // Opens the system wireless settings with request code 0.
	    startActivityForResult(intent, 0);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Added without an id, so its item id is Menu.NONE (0), which is the case that
		// onOptionsItemSelected matches.
		menu.add("logout");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case Menu.NONE: 
				logoutDialog();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Not cancelable, so the user must choose. YES stops push before finishing, and NO leaves
	 * everything as it was.
	 */
	public void logoutDialog(){
		 AlertDialog.Builder builder = new AlertDialog.Builder(SMSActivity.this);
		 builder.setTitle("Notification");
		 builder.setMessage("If exit will no longer accept push messages");
		 builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 //停止极光推送
				 JPushInterface.stopPush(getApplicationContext());
				 SMSActivity.this.finish();
			 }
		 });
		 builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int which) {}
		 });
		 builder.setCancelable(false);
		 builder.create().show();
	}
	
	
	/**
	 * Exposed to page scripts as SMSObject. getCookie only posts a message, so the cookies are
	 * read later on the handler's thread, not on the calling thread.
	 */
	class SMSWebViewService{
		private Handler handler;
		public static final int GET_COOKIE_CODE = 65;
		public SMSWebViewService(Handler handler){
			this.handler=handler;
		}
		
        public void getCookie(){
        	handler.sendEmptyMessage(GET_COOKIE_CODE);
        }
	}
	
	
	/**
	 * Runs before the network check, so the location service starts even when offline. The cast
	 * requires the application object to be an SMSApplication.
	 */
	private void openLocationService(){
		SMSApplication app = (SMSApplication) getApplication();
		app.startGPSService();
	}
	
}
