/*
 * Cordova plugin that downloads a url into a file on external storage. execute checks that storage
 * is mounted and records its root in SDPath. It then runs downLoadFile on Cordova's thread pool
 * with a url, a relative directory and a file name from args, and the callback gets success on 0
 * and error on -1. downLoadFile keeps the target under SDPath, removes any old copy, sends the
 * stored cookie and streams the body through inputSD, which creates the directory and file.
 */
package com.alderen.sms.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DownFile extends CordovaPlugin {
	private final String FILE_DOWN = "down";
	/**
	 * Set only by execute, so the helper methods need execute to have run first. Each path is
	 * built by plain concatenation onto it.
	 */
	private String SDPath = null;

	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		if (FILE_DOWN.equals(action)) {
			// 判断SD卡是否可用
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				// 取得sdcard文件路径
				SDPath = Environment.getExternalStorageDirectory() + "/";
				final String strurl = args.getString(0).trim();
				final String path = args.getString(1).trim();
				final String fileName = args.getString(2).trim();
				cordova.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						int num = downLoadFile(strurl, path, fileName);
						if (num == -1) {
							callbackContext.error(" download file error");
						}
						if (num == 0) {
							callbackContext.success("normal download");
						}
					}
				});

			} else {
				callbackContext.error("SD card does not exist");
			}
			// true is returned at once for the down action, and the result arrives later through
			// the callback.
			return true;

		}
		return false;

	}

	/**
	 * 
	 * 描述：下载服务器的文件到本地 path，filename 文件存设备相关目录下
	 * 
	 * @param strurl
	 * @param path
	 * @param fileName
	 * @return 下载文件结果 -1 为下载异常 0为下正常
	 */
	public int downLoadFile(String strurl, String path, String fileName) {
		InputStream inputstream = null;
		// Rejects a target that resolves outside SDPath before anything is deleted or written.
		if (!isInsideSDPath(new File(SDPath + path + "/" + fileName))) {
			return -1;
		}
		// 若该文件已存在则先删除
		deleteIfExists(path + "/" + fileName);

		try {
			// 声明URL对象
			URL url = new URL(strurl);
			// 创建链接
			HttpURLConnection urlConn = (HttpURLConnection) url
					.openConnection();
			// 取得cookies
			SharedPreferences sp = cordova.getActivity()
					.getSharedPreferences("user_Cookies", Context.MODE_PRIVATE);
			String cookies = sp.getString("Cookies", "");
			if (cookies != null && cookies.length() > 0
					&& !cookies.equals("")) {
				urlConn.setRequestProperty("Cookie", cookies);
			}
			// 得到InputStream
			inputstream = urlConn.getInputStream();
			// inputSD returns null on any write failure, which maps to -1.
			return inputSD(path, fileName, inputstream) == null ? -1 : 0;

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (inputstream != null) {
				try {
					inputstream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 
	 * 描述：在SD卡上创建一个文件
	 * 
	 * @return 创建的file
	 * @throws IOException
	 */
	public File createSDFile(String filename) throws IOException {

		File file = new File(SDPath + filename);
		if (!isInsideSDPath(file)) {
			throw new IOException("Invalid file path: " + filename);
		}
		file.createNewFile();
		return file;
	}

	/**
	 * Compares canonical paths, which resolve .. and links. With SDPath /mnt/sdcard/, a path of
	 * ../etc/x becomes /mnt/etc/x and fails. The separator added to the prefix stops a sibling
	 * such as /mnt/sdcard2 from matching /mnt/sdcard.
	 */
	private boolean isInsideSDPath(File file) {
		try {
			String base = new File(SDPath == null ? "" : SDPath).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			String target = file.getCanonicalPath();
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 
	 * 描述：在SD卡上创建一个目录
	 * 
	 * @param dirname
	 * @return
	 */
	public File createSDDir(String dirname) {

		File dir = new File(SDPath + dirname);
		if (isInsideSDPath(dir)) {
			// mkdir creates only the last directory, so a nested path needs its parents to exist.
			// Its result is ignored, and createSDFile then fails on a missing directory.
			dir.mkdir();
		}
		return dir;
	}

	/**
	 * 
	 * 描述：将一个InputStream里面的数据写入到SD卡中
	 * 
	 * @param path
	 * @param fileName
	 * @param inputstream
	 * @return
	 */
	public File inputSD(String path, String fileName, InputStream inputstream) {
		File file = null;
		OutputStream output = null;

		try {
			// 创建文件夹
			createSDDir(path);
			// 创建文件
			file = createSDFile(path + "/" + fileName);
			output = new FileOutputStream(file);
			// buffer大小为1024个byte
			byte[] buffer = new byte[1024];
			int temp;
			while ((temp = inputstream.read(buffer)) != -1) {

				output.write(buffer, 0, temp);
			}
			output.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				output.close();
				inputstream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return file;
	}

	/**
	 * 
	 * 描述：判断SD卡上的文件是否存在，存在则删除
	 * 
	 * @param filename
	 */
	public void deleteIfExists(String filename) {
		File file = new File(SDPath + filename);
		// An existing file outside SDPath is left in place.
		if (file.exists() && isInsideSDPath(file)) {
			file.delete();
		}
	}
}
