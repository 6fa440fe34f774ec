/*
 * Unchecked exception that carries one ErrorEnum code. The two shorter constructors chain to the
 * three-argument one, which builds the message and stores the enum. For ERROR_NETWORK only, it
 * also posts a network-error MessageEvent on the default PopEventBus. The event fires when the
 * exception is constructed, whether or not it is ever thrown.
 */
package com.cyrenex.android.location.api;

import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.location.impl.EventTypeConstants;

/**
 * LocationPop交互异常类
 *
 */
public class WzException extends RuntimeException {
    /**
     * Set once in the constructor; getErrorCode reads its code.
     */
    private ErrorEnum mErrorEnum;

    public enum ErrorEnum {
        ERROR_UNKNOWN(1, "未知的错误"),
        ERROR_NETWORK(2, "无法访问网络"),
        ERROR_SERVER(3, "服务端返回错误"),
        ERROR_FAILURE_AUTH(4, "鉴权失败"),
        ERROR_INVALID_PARAMETER(5, "无效的参数"),
        ERROR_SDK_UPGRADE_REQUIRED(6, "SDK版本过低需要升级"),
        ERROR_SDK_SETTING_NOT_INITIALIZED(7, "WzSdkSetting未初始化"),
        ERROR_WZ_LOCATION_MANAGER_CLOSED(8, "WzLocationManager已关闭"),
        ERROR_UNKNOWN_RTCM_FORMAT(9, "未知的RTCM格式，RTCM格式必须为RTCM2或RTCM3"),
        ERROR_CLOSED_GPS(10, "GPS没有打开"),
        ERROR_MOCK_LOCATION_NOT_ALLOWED(11, "Mock位置不被允许"),
        ERROR_DOWNLOAD(12, "下载文件失败"),
        ERROR_BLUETOOTH(13, "无法访问蓝牙"),
        ERROR_NTRIP_ACCOUNT(14, "Ntrip账号为空"),
        ERROR_MAX_NTRIP_USER_NUM_ERROR(15, "POP用户下面的账号数已达到最高值"),
        ERROR_POP_USER_NOT_EXIST_WITH_APP_ID(16, "POP用户下没有此应用ID"),
        ERROR_TRACK_ID_NO_EXIT(17, "传入的Track ID 不存在"),
        ERROR_WAYPOINT(18, "Waypoint数据为空"),
        ERROR_APPKEY(19, "AppKey为空"),
        ERROR_EXECUTE_EXCEPTION(20, "获取数据异常"),
        ERROR_TIMEOUT_EXCEPTION(21, "获取数据超时"),
        ERROR_GETDATA_FAILED(22, "获取数据失败"),
        ERROR_GETCONFIG_FAILED(23, "获取配置失败");

        public int code;
        public String message;

        ErrorEnum(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    public WzException(ErrorEnum errorEnum) {
        this(errorEnum, null);
    }

    public WzException(ErrorEnum errorEnum, String message) {
        this(errorEnum, message, null);
    }

    public WzException(ErrorEnum errorEnum, String message, Throwable e) {
        // A null message keeps the enum text alone; otherwise the caller's text follows " - ", so
        // ERROR_SERVER with "timeout" gives the server-error text, then " - ", then "timeout". A
        // null errorEnum fails here with NullPointerException.
        super(message == null ? errorEnum.message : errorEnum.message + " - " + message, e);
        mErrorEnum = errorEnum;
        // Compared by numeric code, so only code 2 triggers the notification.
        if (mErrorEnum.code == ErrorEnum.ERROR_NETWORK.code) {
            // 通知检查网络连接
            MessageEvent msgEvent = new MessageEvent(EventTypeConstants.TYPE_NET_WORK_ERROR);
            PopEventBus.getDefault().post(msgEvent);
        }
    }

    public int getErrorCode() {
        return mErrorEnum.code;
    }
}
