/*
 * Holds, as public string constants, the English text of the app's message dialogs and input
 * hints, grouped by the page that shows them. Most dialogs use up to four fields that share a
 * prefix and end in TITLE, CONTENT, POSITIVE and NEGATIVE. Some sets lack fields, and several
 * CONTENT values repeat the same text under different names. The class has no methods or state
 * beyond these constants.
 */
package com.jaltavel.sva201;

/**
 * Every field set to a string literal is a compile-time constant, so the Java compiler copies its
 * text into each class that reads it. After changing a value, recompile the callers too, or they
 * keep the old text.
 */
public class MessageManagement {
	
	//login page
	public static final String LOGIN_FAIL_TITLE = "Message";//登录失败时：消息
	/**
	 * The login failure set has a title, content and positive label but, unlike the next set, no
	 * NEGATIVE field.
	 */
	public static final String LOGIN_FAIL_CONTENT = "Login failed. Please check your username and Password.";//登录失败时：用户名或密码错误
	public static final String LOGIN_FAIL_POSITIVE = "OK";//登录失败时：确定
	
	public static final String CHECK_LOGIN_FAIL_TITLE = "Message";//登录状态被强制下线时：消息
	public static final String CHECK_LOGIN_FAIL_CONTENT = "Please confirm your username and password.";//登录状态被强制下线时：请确认用户名和密码
	public static final String CHECK_LOGIN_FAIL_POSITIVE = "OK";//登录状态被强制下线时：确定
	/**
	 * A null initializer is not a constant expression, so the NEGATIVE fields set to null are read
	 * from this class at run time rather than copied into callers. Any caller that uses one as a
	 * label receives null.
	 */
	public static final String CHECK_LOGIN_FAIL_NEGATIVE = null;
	
	//register page
	public static final String CREATE_FAIL_TITLE = "Message";//注册失败时：消息
	/**
	 * The failed-registration set has only a title and content; there are no CREATE_FAIL_POSITIVE
	 * or CREATE_FAIL_NEGATIVE fields.
	 */
	public static final String CREATE_FAIL_CONTENT = "Failed to create account.";//注册失败时：注册失败
	
	public static final String CREATE_INVALID_USER_TITLE = "Message";//用户名不合法时：消息
	public static final String CREATE_INVALID_USER_CONTENT = "Please enter a valid username.";//用户名不合法时：请输入合法的用户名
	public static final String CREATE_INVALID_USER_POSITIVE = "OK";//用户名不合法时：确定
	public static final String CREATE_INVALID_USER_NEGATIVE = null;
	
	/**
	 * Unlike the user name and password sets around it, the email check has content only, with no
	 * title or button fields.
	 */
	public static final String CREATE_INVALID_EMAIL_CONTENT = "Please enter a valid email address.";//邮箱不合法时：请输入合法的邮箱地址
	
	public static final String CREATE_INVALID_PWD_TITLE = "Message";//密码不合法时：消息
	public static final String CREATE_INVALID_PWD_CONTENT = "Please enter a valid password.";//密码不合法时：请输入合法的密码
	public static final String CREATE_INVALID_PWD_POSITIVE = "OK";//密码不合法时：确定
	public static final String CREATE_INVALID_PWD_NEGATIVE = null;
	
	/**
	 * The text equals PWD_CONFIRM_ERROR_CONTENT, but the two are separate literals, so editing one
	 * leaves the other unchanged.
	 */
	public static final String PWD_DONT_MATCH_CONTENT = "Password does not match.";//密码不匹配时：密码不一致
	
	/**
	 * Content only, with no title or button field of its own.
	 */
	public static final String CREATE_EMPTY_USER_CONTENT = "Please input username.";//登录用户名为空时：用户名不能为空
	
	public static final String CREATE_SUCCESS_TITLE = "Message";//注册成功时：消息
	public static final String CREATE_SUCCESS_CONTENT = "Account created.";//注册成功时：注册成功
	public static final String CREATE_SUCCESS_POSITIVE = "OK";//注册成功时：确定
	public static final String CREATE_SUCCESS_NEGATIVE = null;
	
	//Hint
	public static final String HINT_USERNAME = "Username";//用户名提示
	/**
	 * The two hints are plain labels and sit apart from the TITLE, CONTENT, POSITIVE and NEGATIVE
	 * sets.
	 */
	public static final String HINT_PASSWORD = "Password";//密码提示
	
	//more page
	public static final String CHANGE_PWD_SUCCESS_TITLE = "Message";//修改密码成功时：消息
	public static final String CHANGE_PWD_SUCCESS_CONTENT = "Password changed.";//修改密码成功时：修改成功
	public static final String CHANGE_PWD_SUCCESS_POSITIVE = "OK";//修改密码成功时：确定
	public static final String CHANGE_PWD_SUCCESS_NEGATIVE = null;
	
	public static final String PWD_CONFIRM_ERROR_TITLE = "Message";//确认密码不匹配时：消息
	public static final String PWD_CONFIRM_ERROR_CONTENT = "Password does not match.";//确认密码不匹配时：密码不一致
	public static final String PWD_CONFIRM_ERROR_POSITIVE = "OK";//确认密码不匹配时：确定
	public static final String PWD_CONFIRM_ERROR_NEGATIVE = null;
	
	public static final String CHANGE_PWD_FAIL_TITLE = "Message";//修改密码失败时：消息
	/**
	 * Like CREATE_FAIL, this set stops at content, with no button fields for a failed password
	 * change.
	 */
	public static final String CHANGE_PWD_FAIL_CONTENT = "Failed to change password.";//修改密码失败时：修改失败
	
	public static final String FEEDBACK_FAIL_TITLE = "Message";//反馈信息失败时：消息
	public static final String FEEDBACK_FAIL_CONTENT = "Failed to send feedback";//反馈信息失败时：发送反馈失败
	/**
	 * Both feedback sets define a POSITIVE label but have no NEGATIVE field at all, rather than
	 * one set to null.
	 */
	public static final String FEEDBACK_FAIL_POSITIVE = "OK";//反馈信息失败时：确定
	
	public static final String FEEDBACK_SUCCESS_TITLE = "Message";//反馈信息成功时：消息
	public static final String FEEDBACK_SUCCESS_CONTENT = "Success";//反馈信息成功时：发送反馈成功
	public static final String FEEDBACK_SUCCESS_POSITIVE = "OK";//反馈信息成功时：确定
	
	public static final String ASK_UNLINK_GOOGLE_TITLE = "Message";//询问是否解绑Google账号：消息
	public static final String ASK_UNLINK_GOOGLE_CONTENT = "Do you want to unlink current google account?";//询问是否解绑Google账号：是否解绑当前Google用户?
	public static final String ASK_UNLINK_GOOGLE_POSITIVE = "OK";//询问是否解绑Google账号：确定
	/**
	 * This set and P2P_DISCONNECT are the only two whose NEGATIVE field holds text; every other
	 * NEGATIVE here is null.
	 */
	public static final String ASK_UNLINK_GOOGLE_NEGATIVE = "Cancel";//询问是否解绑Google账号：取消
	
	//activity
	public static final String NO_MATCH_DEVICE_TITLE = "Notice";//收到的报警推送中的设备和当前登录账号下的设备不匹配时：通知
	/**
	 * The three sets in this section use the title Notice; every other TITLE field in the class is
	 * Message.
	 */
	public static final String NO_MATCH_DEVICE_CONTENT = "Device does not match.";//收到的报警推送中的设备和当前登录账号下的设备不匹配时：您收到的通知中的设备不属于您
	public static final String NO_MATCH_DEVICE_POSITIVE = "OK";//收到的报警推送中的设备和当前登录账号下的设备不匹配时：确定
	public static final String NO_MATCH_DEVICE_NEGATIVE = null;
	
	public static final String NEED_LOGIN_TITLE = "Notice";//收到的报警推送中的设备在当前登录中没有查到时：通知
	/**
	 * %DEVICE_NAME is literal text inside the string. java.util.Formatter has no %D conversion, so
	 * passing this text to String.format throws UnknownFormatConversionException instead of
	 * filling in a name.
	 */
	public static final String NEED_LOGIN_CONTENT = "You got a notification from %DEVICE_NAME. Please login first.";//收到的报警推送中的设备在当前登录中没有查到时：您收到的设备通知 ，请先登录
	public static final String NEED_LOGIN_POSITIVE = "OK";//收到的报警推送中的设备在当前登录中没有查到时：确定
	public static final String NEED_LOGIN_NEGATIVE = null;
	
	
	public static final String ACCOUNT_NOT_MATCH_TITLE = "Notice";//收到的报警推送的账号不在当前登录中账号列表中：通知
	public static final String ACCOUNT_NOT_MATCH_CONTENT = "Account does not match.";//收到的报警推送的账号不在当前登录中账号列表中：您收到的通知中的账号不属于您
	public static final String ACCOUNT_NOT_MATCH_POSITIVE = "OK";//收到的报警推送的账号不在当前登录中账号列表中：确定
	public static final String ACCOUNT_NOT_MATCH_NEGATIVE = null;
	
	//montior page
	public static final String P2P_DISCONNECT_TITLE = "Message";//P2P疑似掉线：消息
	/**
	 * The content is a yes/no question, and its buttons read OK and NO rather than OK and Cancel
	 * as in ASK_UNLINK_GOOGLE.
	 */
	public static final String P2P_DISCONNECT_CONTENT = "P2P is disconnected. Reconnect now?";//P2P疑似掉线：是否重新连接？
	public static final String P2P_DISCONNECT_POSITIVE = "OK";//P2P疑似掉线：重连
	public static final String P2P_DISCONNECT_NEGATIVE = "NO";//P2P疑似掉线：取消
	
	public static final String WEB_CONNECT_FAIL_TITLE = "Message";//WEB连接失败时：消息
	/**
	 * Same text as QRCODE_TIMEOUT_CONTENT, held in a separate literal.
	 */
	public static final String WEB_CONNECT_FAIL_CONTENT = "Connecting failed. Please check your network connection and try again.";//WEB连接失败时：连接失败，请检查网络是否正常并重试
	public static final String WEB_CONNECT_FAIL_POSITIVE = "OK";//WEB连接失败时：确定
	public static final String WEB_CONNECT_FAIL_NEGATIVE = null;
	
	public static final String RECORD_DISABLE_TITLE = "Message";//录像播放失败时：消息
	public static final String RECORD_DISABLE_CONTENT = "This function is not supported by the camera.";//录像播放失败时：该功能无法在此设备上使用
	/**
	 * This set's positive label is YES; every other POSITIVE field in the class is OK.
	 */
	public static final String RECORD_DISABLE_POSITIVE = "YES";//录像播放失败时：确定
	public static final String RECORD_DISABLE_NEGATIVE = null;
	
	//QRScan page
	public static final String QRCODE_INVALID_TITLE = "Message";//二维码无效时：消息
	/**
	 * QRCODE_INVALID, QRCODE_INVALID_ACTIVATE, QRCODE_AUTH_FAIL and QRCODE_ACTIVATE_USED all hold
	 * the text Invalid QR code. The user sees the same message for all four failures, though
	 * callers can tell them apart by constant name.
	 */
	public static final String QRCODE_INVALID_CONTENT = "Invalid QR code.";//二维码无效时：无效二维码
	public static final String QRCODE_INVALID_POSITIVE = "OK";//二维码无效时：重试
	public static final String QRCODE_INVALID_NEGATIVE = null;
	
	public static final String QRCODE_TIMEOUT_TITLE = "Message";//下发地址超时失败时：消息
	public static final String QRCODE_TIMEOUT_CONTENT = "Connecting failed. Please check your network connection and try again.";//下发地址超时失败时：连接失败，请重试
	public static final String QRCODE_TIMEOUT_POSITIVE = "OK";//下发地址超时失败时：重试
	public static final String QRCODE_TIMEOUT_NEGATIVE = null;
	
	public static final String QRCODE_CAM_DISCONNECTED_TITLE = "Message";//摄像头离线时：消息
	/**
	 * The 30-second wait appears only in the text; nothing in this class times it.
	 * QRCODE_NO_MATCH_CONTENT repeats this exact text.
	 */
	public static final String QRCODE_CAM_DISCONNECTED_CONTENT = "Failed to connect to IP camera, please wait for 30 seconds then try again or reboot your IP camera and ensure your IP camera is online.";//摄像头离线时：摄像头离线
	public static final String QRCODE_CAM_DISCONNECTED_POSITIVE = "OK";//摄像头离线时：重试
	public static final String QRCODE_CAM_DISCONNECTED_NEGATIVE = null;
	
	public static final String QRCODE_INVALID_ACTIVATE_TITLE = "Message";//用户激活时：消息
	public static final String QRCODE_INVALID_ACTIVATE_CONTENT = "Invalid QR code.";//用户激活时：无效的二维码
	public static final String QRCODE_INVALID_ACTIVATE_POSITIVE = "OK";//用户激活时：重试
	public static final String QRCODE_INVALID_ACTIVATE_NEGATIVE = null;
	
	public static final String QRCODE_SUCCESS_TITLE = "Message";//用户激活时：消息
	/**
	 * QRCODE_SUCCESS is the only set in the QR section that reports success; the others there
	 * report failures or a timeout.
	 */
	public static final String QRCODE_SUCCESS_CONTENT = "Registered successfully.";//用户注册时，注册成功提示
	public static final String QRCODE_SUCCESS_POSITIVE = "OK";//用户注册时，注册成功时，确定
	public static final String QRCODE_SUCCESS_NEGATIVE = null;

	public static final String QRCODE_AUTH_FAIL_TITLE = "Message";//注册策略认证失败时：消息
	public static final String QRCODE_AUTH_FAIL_CONTENT = "Invalid QR code.";//注册策略认证失败时：无效的二维码
	public static final String QRCODE_AUTH_FAIL_POSITIVE = "OK";//注册策略认证失败时：重试
	public static final String QRCODE_AUTH_FAIL_NEGATIVE = null;

	public static final String QRCODE_ACTIVATE_USED_TITLE = "Message";//激活码已使用时：消息
	public static final String QRCODE_ACTIVATE_USED_CONTENT = "Invalid QR code.";//激活码已使用时：无效的二维码
	public static final String QRCODE_ACTIVATE_USED_POSITIVE = "OK";//激活码已使用时：重试
	public static final String QRCODE_ACTIVATE_USED_NEGATIVE = null;
	
	public static final String QRCODE_NO_MATCH_TITLE = "Message";//二维码扫出的设备和当前登录设备不匹配时：消息
	public static final String QRCODE_NO_MATCH_CONTENT = "Failed to connect to IP camera, please wait for 30 seconds then try again or reboot your IP camera and ensure your IP camera is online.";//二维码扫出的设备和当前登录设备不匹配时：摄像头离线
	public static final String QRCODE_NO_MATCH_POSITIVE = "OK";//二维码扫出的设备和当前登录设备不匹配时：重试
	public static final String QRCODE_NO_MATCH_NEGATIVE = null;
	
	public static final String QRCODE_UNKNOWN_TITLE = "Message";//其他未知失败消息：消息
	public static final String QRCODE_UNKNOWN_CONTENT = "Unknown problem.";//其他未知失败消息：未知失败
	public static final String QRCODE_UNKNOWN_POSITIVE = "OK";//其他失败消息：重试
	public static final String QRCODE_UNKNOWN_NEGATIVE = null;
	
	public static final String P2P_FAIL_TITLE = "Message";//P2P连接失败时：消息
	public static final String P2P_FAIL_CONTENT = "P2P connecting failed.";//P2P连接失败时：P2P连接失败
	public static final String P2P_FAIL_POSITIVE = "OK";//P2P连接失败时：重连
	public static final String P2P_FAIL_NEGATIVE = null;
	
	//event page
	public static final String EVENT_CANNOT_GET_TITLE = "Message";//无法获取事件列表时：消息
	public static final String EVENT_CANNOT_GET_CONTENT = "Cannot get event list.";//无法获取事件列表时：无法获取事件列表
	public static final String EVENT_CANNOT_GET_POSITIVE = "OK";//无法获取事件列表时：重试
	public static final String EVENT_CANNOT_GET_NEGATIVE = null;
	
	public static final String EVENT_DOWNLOAD_FAIL_TITLE = "Message";//事件下载失败时：消息
	/**
	 * Same text as DOWNLOAD_FAIL_UNKNOWN_CONTENT.
	 */
	public static final String EVENT_DOWNLOAD_FAIL_CONTENT = "An error occurred. Please try again.";//事件下载失败时：下载事件下载失败
	public static final String EVENT_DOWNLOAD_FAIL_POSITIVE = "OK";//事件下载失败时：重试
	public static final String EVENT_DOWNLOAD_FAIL_NEGATIVE = null;
	
	public static final String VLC_PLAY_FAIL_TITLE = "Message";//VLC播放失败时：消息
	/**
	 * The embedded \n splits the content over two lines in a view that renders newlines.
	 * LIVE_BUFFER_FAIL_CONTENT carries identical text.
	 */
	public static final String VLC_PLAY_FAIL_CONTENT = "Buffering timeout.\nPlease check your network environment.";//VLC播放失败时：视频流失败
	public static final String VLC_PLAY_FAIL_POSITIVE = "OK";//VLC播放失败时：重连
	public static final String VLC_PLAY_FAIL_NEGATIVE = null;
	
	public static final String LIVE_BUFFER_FAIL_TITLE = "Message";//直播缓存失败时：消息
	public static final String LIVE_BUFFER_FAIL_CONTENT = "Buffering timeout.\nPlease check your network environment.";//直播缓存失败时：视频流失败
	public static final String LIVE_BUFFER_FAIL_POSITIVE = "OK";//直播缓存失败时：重连
	public static final String LIVE_BUFFER_FAIL_NEGATIVE = null;
	
	public static final String NO_SD_CARD_TITLE = "Message";//摄像头无SD卡时：消息
	public static final String NO_SD_CARD_CONTENT = "External SD card is needed.\nPlease insert SD card!";//摄像头无SD卡时：此功能需要摄像头插入SD卡
	public static final String NO_SD_CARD_POSITIVE = "OK";//摄像头无SD卡：确定
	public static final String NO_SD_CARD_NEGATIVE = null;
	
	public static final String DOWNLOAD_FAIL_UNKNOWN_TITLE = "Message";//下载失败（未知原因）：消息
	public static final String DOWNLOAD_FAIL_UNKNOWN_CONTENT = "An error occurred. Please try again.";//下载失败（未知原因）：下载失败时
	public static final String DOWNLOAD_FAIL_UNKNOWN_POSITIVE = "OK";//下载失败（未知原因）：确定
	public static final String DOWNLOAD_FAIL_UNKNOWN_NEGATIVE = null;
	
	//CustomApplication
	public static final String GOOGLE_AUTH_SUCCESS_TITLE = "Message";//Google登录验证成功时：消息
	/**
	 * This is the only success set in this section; the failure texts follow as
	 * GET_SAT_ACCOUNT_FAIL and GOOGLE_AUTH_FAIL.
	 */
	public static final String GOOGLE_AUTH_SUCCESS_CONTENT = "Authentication Success.";//Google登录验证成功时：验证成功
	public static final String GOOGLE_AUTH_SUCCESS_POSITIVE = "OK";//Google登录验证成功时：确定
	public static final String GOOGLE_AUTH_SUCCESS_NEGATIVE = null;
	
	public static final String GET_SAT_ACCOUNT_FAIL_TITLE = "Message";//获取数据服务器账号失败时：消息
	/**
	 * The content speaks of Google sign-in. GOOGLE_AUTH_FAIL_CONTENT below is a lone content field
	 * with no title or buttons of its own.
	 */
	public static final String GET_SAT_ACCOUNT_FAIL_CONTENT = "Fail to sign in with Google.";//获取数据服务器账号失败时：获取SAT账号失败时
	public static final String GET_SAT_ACCOUNT_FAIL_POSITIVE = "OK";//获取数据服务器账号失败时：重新登录
	public static final String GET_SAT_ACCOUNT_FAIL_NEGATIVE = null;
	
	public static final String GOOGLE_AUTH_FAIL_CONTENT = "Authentication Fail.";//Google验证失败：验证失败
	
	//DeviceManagePage
	public static final String VERSION_INVALID_TITLE = "Message";//固件版本号错误时：消息
	public static final String VERSION_INVALID_CONTENT = "haha";//固件版本号错误时：固件版本号无效
	public static final String VERSION_INVALID_POSITIVE = "OK";//固件版本号错误时：重试
	
	public static final String CAMERA_OFFLINE_TITLE = "Message";//摄像头离线：消息
	/**
	 * CAMERA_OFFLINE closes the class as a full four-field set whose NEGATIVE is null.
	 */
	public static final String CAMERA_OFFLINE_CONTENT = "Device is not online";//摄像头离线：设备不在线
	public static final String CAMERA_OFFLINE_POSITIVE = "OK";//摄像头离线：确定
	public static final String CAMERA_OFFLINE_NEGATIVE = null;
}
