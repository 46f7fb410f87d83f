/*
 * Holds the relative service paths of the app's backend and builds full URLs from them. Each path
 * constant is joined to the app's hostdomain string by getUrl, while the notify, APK,
 * download-page and share helpers add fixed paths of their own. The host is read from the
 * application context on every call, so the context must be available before any helper runs.
 */
package com.android.jacoustic.url;

import com.android.jacoustic.R;
import com.android.jacoustic.SCSDBaseApplication;

public class HttpUrl {
    /**
     * Every path here is relative and has no leading slash, because getUrl adds the slash.
     */
    public static final String GET_BANNERS = "services/getBanners.aspx";// 首页轮播图
    public final static String ADD_BUYED_BOOK = "services/addBuyedBook.aspx";// 添加购买资源
    public final static String ADD_BOOK_DOWNLOAD = "services/addBookDownload.aspx";// 上传下载记录
    public final static String IN_OUT_CIRCLE = "services/CircleInOrOut.aspx";// 加入/退出社团
    public final static String DELETE_PLAY_RECORD = "services/deletePlayRecord.aspx";// 删除播放记录
    public final static String MODIFY_PLAY_RECORD = "services/modifyPlayRecord.aspx";// 修改播放记录
    /**
     * SIGN posts a check-in, while GET_MEMBER_IS_SIGN below only asks whether one was already
     * made.
     */
    public static final String SIGN = "services/Sign.aspx";// 签到
    /**
     * REGIST and USER_REGISTER hold the same path, so either one reaches the same endpoint.
     */
    public static final String REGIST = "services/UserRegister.aspx";// 注册
    public static final String GET_HOME_RECOMMENDS = "services/GetHomeRecommends.aspx";// 首页推荐
    public static final String GET_HOME_SEARCH_KEYS = "services/getHotSearchKeys.aspx";// 首页搜索关键词
    public static final String GET_BOOK_BY_RECOMMENDID = "services/GetBooksByRecommendId.aspx";// 首页推荐列表
    public static final String GET_SPECIALS = "services/GetSpecials.aspx";// 专辑列表
    public static final String GET_CATEGORY = "services/GetCategory.aspx";// 所有分类
    public static final String GET_BOOKS_BY_CATEGORY = "services/GetBooksByCategory.aspx";// 通过小分类获取书籍列表
    public static final String GET_BOOKS_BY_SPECIAL = "services/GetBooksBySpecial.aspx";// 通过专辑获取书籍列表
    public static final String GET_BOOK_DETAIL = "services/GetBookDetail.aspx";// 书籍详情
    public static final String GET_SEARCH_BOOKS = "services/GetSearchBooks.aspx";// 搜索页面
    public static final String LOGIN = "services/Login.aspx";// 登录
    /**
     * Third-party login has its own endpoint, separate from LOGIN and PHONE_LOGIN.
     */
    public static final String LOGIN_THIRD = "services/ThirdPartyLogin.aspx";// 第三方登录
    public static final String GET_RECHARGE_RECORDS = "services/GetRechargeRecords.aspx";// 兑换记录
    public static final String GET_RANKS = "services/GetRanks.aspx";// 排行榜
    public static final String GET_NOTICES = "services/GetNotifications.aspx";// 消息列表
    public static final String GET_MEMBER_IS_SIGN = "services/GetMemberIsSign.aspx";// 是否已经签到
    public static final String GET_MEMBER_IS_GIVE = "services/GetMemberIsGive.aspx";// 是否可以赠送讯币
    public static final String USER_REGISTER = "services/UserRegister.aspx";// 注册
    public static final String IDENTIFT_CODE = "services/IdentifyCode.aspx";// 发送验证码
    public static final String ADD_SUGGESTION = "services/AddSuggestion.aspx";// 意见反馈
    public static final String ANCHOR_OPERATION = "services/AnchorOperation.aspx";// 关注/取消关注主播
    public static final String GET_NEWS = "services/GetNews.aspx";// 新闻列表
    public static final String BIND_PHONE = "services/BindPhone.aspx";// 绑定手机
    public static final String PHONE_LOGIN = "services/PhoneLogin.aspx";// 手机登录
    public static final String PHONE_REGISTER = "services/PhoneRegister.aspx";// 手机注册
    public static final String PHONE_RESET_PASSWORD = "services/PhoneResetPassword.aspx";// 重置密码
    /**
     * Exchanges a code for coins; PURCHASE_BOOK below spends them on a book.
     */
    public static final String CODE_EXCHANGE = "services/CodeExchange.aspx";// 兑换码兑换讯币
    public static final String GET_CHANG_AREA_BOOK = "services/GetChangAreaBook.aspx";// 朗读专区书籍
    public static final String GET_SHOWS = "services/getShows.aspx";// 剧场列表
    public static final String GET_CIRCLES = "services/getCircles.aspx";// 社团列表
    public static final String GET_CIRCLEMEMBERS = "services/getCircleMembers.aspx";// 社团成员列表
    public static final String GET_ANCHORS = "services/getAnchors.aspx";// 明星列表
    public static final String GET_NEWS_DETAIL = "services/GetNewsDetail.aspx";// 新闻详情
    public static final String COLLECT_BOOK = "services/CollectBook.aspx";// 收藏书籍
    public static final String PURCHASE_BOOK = "services/PurchaseTheBook.aspx";// 兑换书籍
    public static final String GET_MY_COLLECTIONS = "services/GetMyCollections.aspx";// 用户的收藏列表
    public static final String GET_PLAY_RECORDS = "services/getPlayRecords.aspx";// 用户的播放记录
    public static final String GET_RECOMMENDS = "services/GetRecommends.aspx";// 猜你喜欢列表
    public static final String GET_USERINFO = "services/GetUserInfo.aspx";// 获取用户信息
    public static final String RECEIVE_GIFT = "services/ReceiveGift.aspx";// 领取礼物
    public static final String SAVE_LISTEN_BOOK_TIME = "services/SaveListenBookTime.aspx";// 保存听书时长
    public static final String GET_DISCOVER_STATE = "services/DiscoverState.aspx";// 发现界面点赞或评论
    public static final String GET_DISCOVER_DETAIL = "services/getDiscoverDetail.aspx";// 发现详情
    public static final String GET_DISCOVER_SEARCH = "services/DiscoverSearch.aspx";// 发现搜索
    public static final String COMMENT_PRAISE = "services/Praise.aspx";// 点赞
    public static final String COMMENT_SHARE = "services/Share.aspx";// 分享数量
    public static final String COMMENT_GET = "services/getComments.aspx";// 获取评论
    public static final String COMMENT_Add = "services/AddComment.aspx";// 添加评论
    public static final String CHANGE_PASSWORD = "services/ChangePassword.aspx";// 修改密码
    public static final String CHECK_UPDATE = "services/CheckUpdate.aspx";// 版本更新
    public static final String GET_ORDER_ID = "services/GetOrderId.aspx";// 获取订单号
    public static final String CIRCLE_DETAIL = "services/getCircleDetail.aspx";// 社团详情
    public static final String CIRCLE_ADD_EDIT = "services/AddCircle.aspx";// 社团申请
    public static final String DISCOVER = "services/Discover.aspx";// 发现
    public static final String MODIFY_USER = "services/ModifyUser.aspx";// 修改资料
    public static final String MODIFY_USER_HEAD = "services/ModifyUserHead.aspx";// 手机上传头像
    /**
     * Same relative form as the rest, joined through getUrl.
     */
    public static final String GET_RELATIVE_BOOKS = "services/GetRelativeBooks.aspx";
    public static final String GET_MY_COMMENT = "services/GetMyDynamic.aspx";// 我的动态
    public static final String GET_SHELF_MY_BUYEDS = "services/GetShelfMyBuyeds.aspx";// 获取购买的书籍列表
    public static final String USER_RECHARGE = "services/UserRecharge.aspx";// 快速充值
    public static final String GET_MY_REPLAY = "services/GetMyReplies.aspx";// 我的回复
    public static final String DELETE_COLLECTION = "services/DeleteCollection.aspx";// 删除收藏
    public static final String DELETE_BUYED = "services/DeleteBuyed.aspx";// 删除购买
    public static final String GET_RESUME_RECORD = "services/GetConsumeRecords.aspx";// 讯币消费记录
    public static final String GET_ACTIVITIES = "services/getActivities.aspx";// 朗读活动
    public static final String GET_RECOMMEND_LIST = "services/GetRecommendList.aspx";// 推荐列表
    /**
     * GET_MY_RANK is the user's own listening rank; GET_LISTEN_RANKS gives the full ranking.
     */
    public static final String GET_MY_RANK = "services/GetMyListenRank.aspx";// 我的听书排行

    public static final String GET_LISTEN_RANKS = "services/GetListenRank.aspx";// 听书排行

    /**
     * A test endpoint, built through getUrl like the others.
     */
    public static final String TEST_MP3 = "services/test.aspx";
    /**
     * A shared count of 15 kept with the endpoints; it is an int, not a path.
     */
    public static final int PAGE_SIZE = 15;
    /**
     * A MIME type for JSON content, not a path, so it is never passed to getUrl.
     */
    public static final String CONTENT_TEXT = "application/json";
    /**
     * TEST_REGIST and RESET_PASSWORD point at endpoints separate from REGIST and
     * PHONE_RESET_PASSWORD.
     */
    public static final String TEST_REGIST = "services/Register.aspx";
    public static final String RESET_PASSWORD = "services/ResetPassword.aspx";

    /**
     * Joins the host and the path with one slash; for example getUrl(LOGIN) gives the hostdomain
     * value followed by "/services/Login.aspx".
     */
    public static String getUrl(String url) {
        return SCSDBaseApplication.getAppContext().getString(R.string.hostdomain) + "/" + url;
    }

    /**
     * Fixed order-result path on the same host, built without getUrl.
     */
    public static String getNotifyUrl() {
        return SCSDBaseApplication.getAppContext().getString(R.string.hostdomain) + "/services/OrderResult.aspx";
    }

    /**
     * The APK path is fixed, so each call gives the same address for a given host.
     */
    public static String getApkUrl() {
        return SCSDBaseApplication.getAppContext().getString(R.string.hostdomain) + "/APP/AcousticReader.apk";
    }

    // 下载页面
    public static String getDownloadUrl() {
        // The full URL of the app's download web page on the same host.
        return SCSDBaseApplication.getAppContext().getString(R.string.hostdomain) + "/AppDownLoad/index.html";
    }

    /**
     * The bookId is appended as given, so getShareBookUrl("12") ends in
     * "/Player/index.aspx?bookid=12".
     */
    public static String getShareBookUrl(String bookId) {
        return SCSDBaseApplication.getAppContext().getString(R.string.hostdomain) + "/Player/index.aspx?bookid=" + bookId;
    }

    /**
     * Adds the chapter as a second query parameter, so ("12", "3") ends in
     * "?bookid=12&chapterid=3".
     */
    public static String getShareChapterUrl(String bookId, String chapterId) {
        return SCSDBaseApplication.getAppContext().getString(R.string.hostdomain) + "/Player/index.aspx?bookid=" + bookId + "&chapterid=" + chapterId;
    }

}
