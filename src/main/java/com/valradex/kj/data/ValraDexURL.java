/*
 * Collects endpoint pieces as mutable public static strings: one host, two script paths, and many
 * query strings of the form "?action=name" that callers join to build request URLs. A few entries
 * are complete URLs instead: a chat endpoint on its own port and an image script. One entry is a
 * suffix beginning with "&", so it can only follow a URL that already carries a query.
 */
package com.valradex.kj.data;

public class ValraDexURL {

	/**
	 * This is the base host. The script paths below begin with "/", so they can be appended to it
	 * without adding a separator.
	 */
	public static String URL_NAMESPACE = "https://app.clinic-service.example";
	public static String URL_POST = "/api/m.php";
	/**
	 * This is a second script path. Which of the two paths an action string is sent to is chosen
	 * by the caller, not recorded here.
	 */
	public static String URL_POST_MSG = "/api/msg.php";
	// 获取消息
	public static String REQUEST_CHAT_PULL = "?action=chat_pull2";
	// 发送消息
	public static String REQUEST_CHAT_POST = "?action=chat_post2";
	// 激活软件
	public static String REQUEST_JIHUO = "?action=jihuo";
	// 获取全部提问模型标题--根据appid
	public static String REQUEST_GET_ALL_QTYPE_BY_APPID = "?action=getallqtypebyappid";
	// 创建用户数据
	public static String REQUEST_CREATE_USER_DATA = "?action=createuserdata";
   
	public static String REQUEST_HOSPITALINFO = "?action=hospitalinfo";
	// 提交提问
	public static String REQUEST_POSTQUESTION = "?action=postquestion";
	
	public static String REQUEST_UPDADDRDETAIL = "?action=updaddrdetail";
	// 提问未读消息
	public static String REQUEST_UNREADCOUNT = "?action=unreadcount";
	// 医健资讯
    public static String REQUEST_APP_NEWS_QTYPE_LIST = "?action=appnews_qtypelist";
    // 医健问答问题列表
    public static String REQUEST_QUESTIONLIST = "?action=questionlist";
    // 获取提问类型最后更新时间
    public static String REQUEST_QTYPE_LAST_UPD_TIME = "?action=qtypelastupdtime";
    // 首页广告
    public static String REQUEST_APP_NEWS_ADINFO = "?action=appnews_adinfo";
    // 获取用户信息
    public static String REQUEST_GETUSERINFO = "?action=getuserinfo";
    // 更新用户信息
    public static String REQUEST_UPDUSERINFO = "?action=upduserinfo";
    // 获取历史消息
    public static String REQUEST_GETHISTORYMESSAGE = "?action=gethistorymessage";
    // 初始化聊天列表
    public static String REQUEST_INITCHATLIST = "?action=initchatlist";
    // 用户聊天列表
    public static String REQUEST_USERCHATLIST = "?action=userchatlist";

    public static String REQUEST_CHATINFO = "?action=chatinfo";
     // 获取热门科室
    public static String REQUEST_HOT_OFFICES = "?action=remenkeshi";
    // 获取名医
    public static String REQUEST_HOT_DOCTORS = "?action=mingyizuozen";
    
    // 提问给医生
    public static String REQUEST_POST_QUESTION_TO_DOCTOR = "?action=postquestiontodoctor";
    //	医生新回复
	public static String REQUEST_MY_QUESTION_LIST_NEW_REPLY= "?action=myquestionlist_newreply";
	
    // 登录
    public static String REQUEST_LOGIN = "?action=login";
    
    // 更改密码
    public static String REQUEST_CHANGE_PASSWORD2 = "?action=changepwd2";
    
    // 预约
    public static String REQUEST_BOOKING = "?action=booking";
    
    // 获取用户当前定位所在城市ID
    public static String REQUEST_GET_USER_GPS_CITY_ID = "?action=getUserGpsCityID";
    
	/**
	 * This is a complete URL with its own port, not an action suffix, so it must not be appended
	 * to URL_NAMESPACE.
	 */
	public static String REQUEST_SIMPLE_CHAT = "https://n.app.clinic-service.example:3820/activity";
	
	// 发送手机短信
    public static String REQUEST_SEND_MOBILE_MSG = "?action=sendMobilemsg";
    // 图片地址
    public static String URL_IMAGE = "https://app.clinic-service.example/client/image.php";
    /**
     * It begins with "&", so it only fits after a URL that already has a "?" query, such as one
     * ending in an action string.
     */
    public static String GET_IMAGE_VERSION_CODE = "&version=2.0";
    // 用户注册帐号
    public static String REQUEST_REGISTER = "?action=register";
    
    // 电子挂号地址
    public static String URL_GUAHAO = "/hospital/index_guahao.php";
    
    // 阅读资讯
    public static String URL_READ_NEWS = "/MobileWeb_APP/view_appnews/qtypelist.php";

	
}
