/*
 * Holds app-wide constants in a companion object. These are integer codes that pair a launched
 * screen with the result it sends back, string keys under which values are put into and read from
 * extras, and numeric codes for certification, feed, square and time-display kinds. The code used
 * to start a screen and the code checked when its result returns must come from the same constant.
 * Members marked @JvmField appear to Java callers as static fields, while the rest are reached
 * through the Companion getter. The var members are shared mutable state, so a write anywhere
 * changes the value for every later reader.
 */
package so.dian.framework.constant

class BaseConstant {
    
    companion object {

        /**
         * 本地相片等Type
         */
        val LOCAL = 0
        
        
        /**
         * 上传行为的type
         */
        val NETWORK = 1

        /**
         * 请求Code

         */

        /**
         * 地址选择
         */
        @JvmField
        val REQUEST_CODE_PICK_ADDRESS = 10

        /**
         * 地址创建
         */
        val REQUEST_CODE_CREATE_ADDRESS = 11

        /**
         * 修改性别
         */
        val REQUEST_CODE_CHANGE_GENDER = 12

        /**
         * 位置选择
         */
        val REQUEST_CODE_PICK_LOCATION = 13

        /**
         * 地址修改
         */
        val REQUEST_CODE_CHANGE_ADDRESS = 14

        /**
         * Request codes from 10 to 22 go up in steps of one. Every REQUEST_CODE value in this
         * object is distinct, so a new code must pick an unused number or two screens' results
         * would be handled by the same branch.
         */
        val REQUEST_CODE_CHANGE_NICKNAME = 15

        val REQUEST_CODE_CHANGE_PERSONAL_INTRODUCE = 16

        val REQUEST_CODE_CHANGE_WORK_NUMBER = 17

        val REQUEST_CODE_CHANGE_PROFILE_LABEL = 18

        /**
         * 发布作品
         */
        val REQUEST_CODE_PUBLISH_OPUS = 19

        val REQUEST_CODE_PICK_SERVICE = 20

        /**
         * 发布服务
         */
        val REQUEST_CODE_PUBLISH_SERVICE = 21
        /**
         * 服务认证
         */
        val REQUEST_CODE_SERVICE_CERT = 22

        /**
         * 选择相片
         */
        @JvmField
        val REQUEST_CODE_PICK_PHOTO = 30

        /**
         * 裁切照片
         */
        val REQUEST_CODE_CROP_PHOTO = 31

        /**
         * 拍摄小视频
         */
        val REQUEST_CODE_CAPTURE_VIDEO = 35

        /**
         * 选择视频
         */
        val REQUEST_CODE_PICK_VIDEO = 37

        /**
         * 选择城市
         */
        val REQUEST_CODE_PICK_CITY = 40

        /**
         * 选择省市
         */
        val REQUEST_CODE_PICK_MULTI_CITY = 41

        /**
         * 选择广场
         */
        val REQUEST_CODE_PICK_SQUARE = 42

        /**
         * 用以接收红包发送场景返回码
         */
        val REQUEST_CODE_PICK_RED_PACK = 43

        /**
         * 用以选择主页背景图
         */
        val REQUEST_CODE_PICK_BACKGROUND_PIC = 44

        /**
         * 时间管理
         */
        val REQUEST_CODE_TIME_MANAGE = 50

        /**
         * 扫码
         */
        val REQUEST_CODE_BARCODE_SCAN = 60

        /**
         * 快递公司
         */
        val REQUEST_CODE_EXPRESS_COMPANY = 70

        /**
         * 以创建悬赏
         */
        val REQUEST_CODE_REWARD = 80

        /**
         * 悬赏支付
         */
        val REQUEST_CODE_REWARD_PAY = 81

        /**
         * 资格考试
         */
        val REQUEST_CODE_SQUARE_EXAM = 90

        /**
         * 加入福利广场
         */
        val REQUEST_CODE_JOIN_SQUARE = 100

        /**
         * 福利广场详情
         */
        val REQUEST_CODE_ASK_DETAIL = 101

        /**
         * 选择服务属性
         */
        val REQUEST_CODE_SET_SERVICE_PROP = 110

        /**
         * 信息确认页面
         */
        val REQUEST_CODE_CONFIRM_CAREER = 120
        /**
         * 领取服务页面
         */
        val REQUEST_CODE_SELECT_CAREER = 121
        /**
         * 更新服务页面
         */
        val REQUEST_CODE_UPDATE_CAREER = 122

        /**
         * 预约页面
         */
        val REQUEST_CODE_PRE_ORDER = 130

        /**
         * 地址管理模式
         */
        val ADDRESS_ADAPTER_TYPE_MANAGE = 1

        /**
         * 签到
         */
        val REQUEST_CODE_SIGNIN = 300

        /**
         * 完善资料
         */
        val REQUEST_CODE_PERFECT_INFO = 301

        /**
         * 发布福利广场通告
         */
        val REQUEST_CODE_PUBLISH_NOTICE = 400

        /**
         * 删除福利广场
         */
        val REQUEST_CODE_DELETE_SQUARE = 401

        /**
         * 芝麻信用关闭页面
         */
        val REQUEST_CODE_ZM_AUTH_CLOSE = 1000
        /** 新增订货  */
        @JvmField
        val REQUEST_CODE_ADD_SHOP = 1001
        /** 搜索订货  */
        @JvmField
        val REQUEST_CODE_SEARCH_SHOP = 1002

        /**
         * 分享相关参数
         */
        val EXTRA_TAG_SHARE_TITLE = "shareTitle"
        /**
         * The share keys work as a set with EXTRA_TAG_SHARE_TITLE. The sender and the receiver
         * must use the same string, because a reader using any other key will not find the value.
         */
        val EXTRA_TAG_SHARE_CONTENT = "shareContent"
        val EXTRA_TAG_SHARE_ICON = "shareIcon"
        val EXTRA_TAG_SHARE_URL = "shareUrl"

        val EXTRA_TAG_ORDER_NO = "orderNo"
        val EXTRA_TAG_AMOUNT = "amount"
        val EXTRA_TAG_DESC = "desc"

        val EXTRA_TAG_REMARK_FLAG = "remarkFlag"
        val EXTRA_TAG_REMARK_CONTENT = "remarkContent"

        /**
         * The key string is geziId, not a spelling of the constant's name, so code that reads this
         * extra with a literal must use geziId.
         */
        val EXTRA_TAG_SQUARE_ID = "geziId"

        val EXTRA_TAG_ADDRESS = "address"
        val EXTRA_TAG_ADDRESS_ID = "addressId"
        val EXTRA_TAG_ADDRESS_STATUS = "addressStatus"

        val EXTRA_TAG_CAREER_ID = "careerId"

        val EXTRA_TAG_SKILL_ID = "skillId"

        val EXTRA_TAG_STD_CAT_ID = "stdCatId"

        val EXTRA_TAG_SQUARE_LIST = "squareList"

        val EXTRA_TAG_CITY_LIST = "cityList"

        val EXTRA_TAG_PROP_LIST = "propList"

        val EXTRA_TAG_SERVICE_CONTENT = "serviceContent"
        val EXTRA_TAG_SERVICE_TYPE = "serviceType"
        /**
         * The key string is feeRateAgree, which differs from the constant's name, so a literal
         * lookup must use feeRateAgree.
         */
        val EXTRA_TAG_SERVICE_FEE_RATE = "feeRateAgree"

        val EXTRA_TAG_EDIT_MODE = "editMode"

        val EXTRA_TAG_TITLE = "title"

        val EXTRA_TAG_PICKED_SERVICE = "pickedService"

        val EXTRA_TAG_PRE_ORDER_FORM = "preOrderFormVO"

        /**
         * Holds the same string as EXTRA_TAG_CAREER_ID. Both constants therefore address one extra
         * slot, and a value put under either one is the value read under the other.
         */
        val EXTRA_TAG_CAREER_IDS = "careerId"

        val EXTRA_TAG_RECOMMEND_KEYWORD = "recommendKeyword"
        val EXTRA_TAG_KEYWORD = "keyword"

        val EXTRA_TAG_FROM_NOTIFICATION = "fromNotification"
        val EXTRA_TAG_NOTIFICATION_ID = "notificationId"

        val EXTRA_TAG_ID = "id"


        val EXTRA_TAG_VIDEO_PATH = "videoPath"

        /**
         * 认证类型
         * 1:官方认证
         * 2:个人认证
         */
        val CERT_TYPE_OFFICIAL = 1
        val CERT_TYPE_PERSONAL = 2

        /**
         * 企业认证普通模板
         */

        val CERT_TEMPLATE_ENTERPRISE = 3

        /**
         * 认证状态
         * 1: 审核中
         * 2: 认证通过
         * 3: 认证失败
         */
        val CERT_STATUS_UNCOMMIT = -1
        /**
         * UNCOMMIT is -1, outside the 1 to 3 range listed in the comment above, so a check for any
         * listed status never matches it.
         */
        val CERT_STATUS_AUDIT = 1
        val CERT_STATUS_PASS = 2
        val CERT_STATUS_DENY = 3

        /**
         * 动态类型
         * 1: 语音
         * 2: 视频直播
         * 3: 视频录播
         * 4: 视频
         * 5: 纯文本
         * 6: 单张图片
         * 7: 多张图片
         */
        val FEED_TYPE_PIC = 0
        /**
         * FEED_TYPE_PIC is 0 and the list above stops at 7. ARTICLE adds 8 and RICH_TEXT adds 9,
         * so these constants cover 0 to 9 with no gaps.
         */
        val FEED_TYPE_AUDIO = 1
        val FEED_TYPE_VIDEO_LIVE = 2
        val FEED_TYPE_VIDEO_RECORD = 3
        val FEED_TYPE__VIDEO = 4
        val FEED_TYPE_TEXT_ONLY = 5
        val FEED_TYPE_SINGLE_PIC = 6
        val FEED_TYPE_MULTI_PICS = 7
        val FEED_TYPE_ARTICLE = 8
        val FEED_TYPE_RICH_TEXT = 9

        /**
         * Index 0 is Monday and index 6 is Sunday, so a Monday-first day number from 1 to 7 needs
         * one subtracted before lookup: day 7 gives index 6. Because this is a var, any code can
         * swap the whole array for every reader.
         */
        var DAY_OF_WEEK = arrayOf("星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日")
        // 预约或者动态图片最大数量
        var MAX_IMAGE_LENGTH = 9

        //订单可以发布的最大的数量
        var MAX_IMAGE_ORDER_UPLOAD_LENGTH=3;

        val KEY_TYPE = "type"
        /**
         * Same string as EXTRA_TAG_VIDEO_PATH, so either constant reads a value stored under the
         * other.
         */
        val KEY_VIDEO_PATh = "videoPath"

        /**
         * 音视频播放广播
         */
        val INTENT_MEDIA_PLAY = "INTENT_MEDIA_PLAY"

        /**
         * 位置相关参数

         */
        @JvmField
        var GPS_LAT = "latitude"  // 纬度

        @JvmField
        var GPS_LONG = "longitude"  // 经度

        val LBS_NAME = "lbsName"

        /**
         * 福利广场类型
         * 1:位置话区域广场
         * 2: 兴趣区域广场
         */
        val SQUARE_TYPE_POSITION = 1
        val SQUARE_TYPE_INTEREST = 2

        /**
         * 显示时间的方式
         * 1:只显示年月日
         */
        val TIME_DISPLAY_TYPE_MS = 1

        /**
         * This is a String, not an Int, so comparing it with a numeric id needs a conversion
         * first.
         */
        val APP_ID_ANDROID = "2"

    }
}
