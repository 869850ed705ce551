package com.alderen.sms.finalutil;

/**
 * 静态变量常量类
 * 
 * 
 */
public final class FinalUtil {
	// 登录URL
	public static final String LOGIN_URL = "https://survey.fieldapp.example/survey/MobileSurvey/login.html";

	// 拼接域名
	public static final String DOMAIN_NAME = "https://survey.fieldapp.example/";

	// 获得所有任务List
	public static final String LIST_URL = DOMAIN_NAME
			+ "MobileSurvey/to_do_list.html";

	// 获得所有任务Map
	public static final String TASKS_URL = DOMAIN_NAME
			+ "MobileSurvey/all_tasks.html";

	// 根据坐标获取任务信息List
	public static final String FIND_TASK_URL = DOMAIN_NAME + "MobileSurvey/findtask_list.html";

	// 根据坐标获取任务信息Map
	public static final String FIND_MAP_URL = DOMAIN_NAME + "MobileSurvey/findtask_map.html";

	// 个人设置Url
	public static final String SETTING_URL = DOMAIN_NAME + "survey/MobileSurvey/settings.html";
	
	// 获取服务器版本信息
	public static final String DOWN_XMLPATH_URL = "https://s3.amazonaws.com/apppackage.fieldapp.example/Survey/version.txt";

	/**
	 * 推送相关
	 */
	// 收到推送通知后请求的URL
	public static final String POST_NOTIFICATION_URL = DOMAIN_NAME + "NotifycationHandler_ClearSendNo";
}
