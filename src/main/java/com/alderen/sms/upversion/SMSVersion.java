package com.alderen.sms.upversion;

/**
 * This class stores the version of the application.
 *
 */
public class SMSVersion {

	private int version;
	
	private String apkUri;
	
	private String versionName;

	/**
	 * Get version.
	 * @return version code.
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * Sets version.
	 * @param version
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Get the url of the newer version.
	 * @return url to download new version.
	 */
	public String getApkUri() {
		return apkUri;
	}

	/**
	 * Set the url of the next version.
	 * @param apkUri url to download new version.
	 */
	public void setApkUri(String apkUri) {
		this.apkUri = apkUri;
	}

	/**
	 * Get the version name.
	 * @return version name.
	 */
	public String getVersionName() {
		return versionName;
	}

	/**
	 * Sets version name.
	 * @param versionName version name.
	 */
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	
	
	
}
