/*
 * Builds, once, the full set of server endpoint addresses the program calls, as public static
 * strings. The root comes from the JVM system property "api.base", or a fixed default host when
 * that property is absent. BASEURL appends "/Api/" to that root, and every other field appends a
 * "Controller/action" path to BASEURL. All concatenation happens during class initialization in
 * declaration order. So the property has to be in place before any field of this class is first
 * touched; setting it afterwards changes nothing. Because every value is a plain string, callers
 * supply query parameters or request bodies themselves.
 */
package com.telrara;

/**
 * Holds no instance state, and nothing in it creates or needs an instance. Every field is public
 * static and not final, so any code can reassign one at runtime. Such a reassignment affects only
 * that field: strings already built from BASE_IMG or BASEURL keep the text they were given during
 * initialization.
 */
public class URL {
	//图片URL
	public static  String BASE_IMG = System.getProperty("api.base", "http://api.sample-host.example");
	/**
	 * Must stay below BASE_IMG, and every endpoint must stay below this line, because a static
	 * field initializer reads only fields declared above it. For example, if "api.base" is set to
	 * X, then BASEURL is X + "/Api/" and register_sms is X + "/Api/Sms/register". No separator is
	 * trimmed or added, so an X ending in "/" yields two slashes before "Api". Reassigning BASEURL
	 * later does not rebuild the endpoint fields below.
	 */
	public static  String BASEURL = BASE_IMG + "/Api/";


	/**-----------------用户中心----------------start------**/
//注册短信接口
	public static String register_sms = BASEURL + "Sms/register";
	//重置密码短信接口
	public static String regetpass_sms = BASEURL + "Sms/resetPsd";
	//换绑手机
	public static String changemobile_sms = BASEURL + "Sms/changeMobile";
	//注册数据提交接口
	public static String account_register = BASEURL + "Account/register";
	//重置密码提交接口
	public static String resetPass = BASEURL + "Account/resetPsd";
	//数据登录接口
	public static String login = BASEURL + "Account/login";

	// find页面的城市查询
	public static String Location_cityChoice = BASEURL+"Location/cityChoice";
	//find页面获取城市area
	public static String Location_cityAreaList = BASEURL+"Location/cityAreaList";
	// find页面获取类型，一级列表
	public static String group1List = BASEURL+"Position/group1List";
	/**
	 * Same Position controller as group1List but a different action, built the same way by
	 * appending to BASEURL. It carries no id or level in the path, so any parent selection has to
	 * be sent by the caller as a parameter.
	 */
	public static String group2List = BASEURL+"Position/group2List";
	/**
	 * Last of the three Position endpoints. Like the others, this is a fixed string with no
	 * placeholders, so it gets its selection criteria only from what the caller sends with the
	 * request.
	 */
	public static String positionList = BASEURL+"Position/positionList";

	// 手机修改时的服务器源共用接口
	public static String iphone_edit = BASEURL+"UserAny/changeMobile";

	//修改密码
	public static String changepass = BASEURL+"UserAny/changePsd";
	//设置发布者类型（个人/企业）
	public static String setUserTypeSub = BASEURL + "UserAny/setUserTypeSub";

	// 提现——>第三方
	public static String Money_withdraw_3rd = BASEURL + "Money/withdraw_3rd";

	// 余额查询
	public static String Money_myMoney = BASEURL + "Money/myMoney";

	//关于我们
	public static String about = BASEURL + "Article/detailById/12";
	//领取规则
	public static String lqgz = BASEURL + "Article/detailById/10";
	//提现规则
	public static String txgz = BASEURL + "Article/detailById/13";
	//滚动图片
	public static String banner = BASEURL + "Banner/itemHomeList";

	//注册协议
	public static String zcxy = BASEURL + "Article/detailById/15";
	//提现协议
	public static String tbxz = BASEURL + "Article/detailById/11";
	//支付宝回调
	public static String NotifyUrl_alipay = BASEURL  + "NotifyUrl/alipay";
	//购买vip， 支付宝charge
	public static String OrderPublish_makeVipOutTradeNo = BASEURL  + "OrderPublish/makeVipOutTradeNo";
	//微信回调
	public static String NotifyUrl_wxPay = BASEURL + "NotifyUrl/wxPay";
	//VIP购买 , 微信 && 支付宝查询
	public static String query_vip = BASEURL + "OrderPublish/payVipQuery";


	/**-----------------用户中心----------------end------**/



	/**-----------------顶部导航条----------------start------**/
	//所有消息
	public static String UserIm_msgAll = BASEURL + "UserIm/msgAll";
	//与单个用户的私信活动
	public static String UserIm_msgWith = BASEURL + "UserIm/msgWith";
	//删除与某用户的私信内容
	public static String UserIm_msgDeleteWith = BASEURL + "UserIm/msgDeleteWith";
	//系统通知列表
	public static String UserIm_msgSystem = BASEURL + "UserIm/msgSystem";
	//发送私信
	public static String UserIm_sendMsg = BASEURL + "UserIm/sendMsg";
	//当前用户基本信息
	public static String Account_baseInfo = BASEURL + "Account/baseInfo";

	/**-----------------顶部导航条----------------end------**/
	//回复
	//回复id_user_discuss
	public static String UserPublish_replyDiscuss = BASEURL + "UserPublish/replyDiscuss";

	//被雇佣公司或个人信息编辑，回显
	public static String company_info_query = BASEURL + "UserPublishCompany/infoQuery";
	//被雇佣公司信息编辑
	public static String company_info_save = BASEURL + "UserPublishCompany/infoSave";
	//被雇佣个人信息编辑
	public static String userpublisher_info_save = BASEURL + "UserPublishPeronal/infoSave";
	//被雇佣个人信息编辑，回显
	public static String userpublisher_info_query = BASEURL + "UserPublishPeronal/infoQuery";

	/**-----------------发布----------------start------**/


	//发布的服务接口
	public static String fabu = BASEURL + "UserPublish/saveJob";
	//候选人搜索接口
	public static String queryHunter = BASEURL + "Hunter/queryHunter";
	//猎手详情
	public static String detailHunter = BASEURL + "Hunter/detailHunter";
	//返回发布者发布的单子
	public static String job_queryJob = BASEURL + "UserPublish/queryJob";

/**-----------------发布----------------end------**/


/**-----------------雇佣订单的管理----------------start------**/
	//返回订单列表
	public static String OrderPublish_orderList = BASEURL + "OrderPublish/orderList";
	//返回对我发布单子的评论
	public static String UserPublish_discussListToMe = BASEURL + "UserPublish/discussListToMe";
	//返回我对单子的评论记录
	public static String UserPublish_discussListFromMe = BASEURL + "UserPublish/discussListFromMe";
	//返回任务详情数据
	public static String publisher_detailJob = BASEURL +"UserPublish/detailJob";
	//返回取消任务接口
	public static String publisher_cancelJob = BASEURL +"UserPublish/canceJob";
	//返回确认成交接口
	public static String publisher_agreeJob = BASEURL +"UserPublish/agreeJob";
	//返回付款接口
	public static String publisher_payJob = BASEURL +"UserPublish/payJobDemo";
	//返回订单详情
	public static String publisher_orderDetail = BASEURL +"OrderPublish/detail";
	//开始工作
	public static String publisher_setWorking = BASEURL +"OrderPublish/setWorking";
/**-----------------雇佣订单的管理----------------end------**/


/**-----------------订单详情----------------start------**/
	//discuss
	public static String OrderPublish_discuss = BASEURL +"OrderPublish/discuss";
	//关注猎手id_hunter
	public static String UserPublish_addHunterFav = BASEURL +"UserPublish/addHunterFav";
	//取消关注
	public static String UserPublish_removeHunterFav = BASEURL +"UserPublish/removeHunterFav";
	//我对于猎手的评论记录
	public static String UserAny_hunterDiscussList = BASEURL +"UserAny/hunterDiscussList";
	//id_order_discuss
	public static String OrderPublish_sendJob = BASEURL +"OrderPublish/sendJob";
	//可用红包,可均接口
	public static String UserAny_moneyTicketList = BASEURL +"UserAny/moneyTicketList";
	//check状态
	public static String OrderPublish_payQuery = BASEURL +"OrderPublish/payQuery";
	//生成订单号
	public static String OrderPublish_makeOutTradeNo = BASEURL +"OrderPublish/makeOutTradeNo";
	//删除任务
	public static String UserPublish_deleteJob = BASEURL +"UserPublish/deleteJob";

	//我发布的猎手评论的类型

	public static String UserAny_publishDiscussList = BASEURL +"UserAny/publishDiscussList";

/**-----------------订单详情----------------end------**/



	//回复
	//回复id_user_discuss
	public static String UserHunter_replyDiscuss = BASEURL + "UserHunter/replyDiscuss";
	//被雇佣公司或个人信息编辑，回显
	public static String userhunter_info_query = BASEURL + "UserHunter/infoQuery";
	//被雇佣任务编辑
	public static String userhunter_info_save = BASEURL + "UserHunter/infoSave";
	//搜索下边的页面
	public static String queryJob = BASEURL + "Job/queryJob";
	//首页任务详情页
	public static String detailJob = BASEURL + "Job/detailJob";
	//猎手订单详情
	public static String OrderHunter_detail = BASEURL +"OrderHunter/detail";
	//接取任务后点确定按钮
	public static String wantJob = BASEURL +"OrderHunter/wantJob";

	//对我的猎手评论列表
	public static String UserHunter_discussListToMe = BASEURL + "UserHunter/discussListToMe";

	//我对猎手的评论列表
	public static String UserHunter_discussListFromMe = BASEURL + "UserHunter/discussListFromMe";

	//返回猎手订单列表
	public static String OrderHunter_orderList = BASEURL + "OrderHunter/orderList";
	//收藏的任务列表接口
	public static String UserHunter_jobFavList = BASEURL + "UserHunter/jobFavList";
	//关注接口
	public static String UserHunter_addJobFav = BASEURL + "UserHunter/addJobFav";

	//取消关注
	public static String UserHunter_removeJobFav = BASEURL + "UserHunter/removeJobFav";
	//评论
	public static String OrderHunter_discuss = BASEURL +"OrderHunter/discuss";
	//确认工作结束
	public static String OrderHunter_end = BASEURL +"OrderHunter/end";


	//确认到账
	public static String OrderHunter_agreeJob = BASEURL +"OrderHunter/agreeJob";

	//取消接受订单
	public static String OrderHunter_canceJob = BASEURL +"OrderHunter/canceJob";

	//对我邀约
	public static String UserAny_invitationList = BASEURL +"UserAny/invitationList";


	//推送设置
	public static String UserHunter_jpushSet = BASEURL +"UserHunter/jpushSet";

}
