/*
 * Holds the constants used by log collection. Each of ten playback stages has an integer status
 * code and a matching lowercase string. Further string values cover the log module, log action,
 * live interrupt reason and live stop reason fields. Nothing here has behavior, and every field
 * except DEBUG is a final compile-time constant. Several values repeat across groups: for example,
 * START and LOG_ACTION_WATCH_START are both "start", so related groups must be edited together.
 */
package com.brivatix.sdk.core.stats.logcollector.utils;

/**
 * 日志常量
 */

public class LogConstants {

    /**
     * Unlike every other field here, DEBUG is neither final nor constant. Any code may flip it at
     * runtime, and readers see the current value rather than one inlined at compile time. It
     * defaults to false.
     */
    public static boolean DEBUG = false;

    /** 播放阶段日志状态码 （svr） */
    public final static int PLAYBACK_START = 0;
    /**
     * The stage codes run consecutively from 0 (PLAYBACK_START) to 9 (PLAYBACK_DRAG), one per
     * stage with no gaps. A code therefore fits an index into a ten-element array, and a new stage
     * would naturally take 10.
     */
    public final static int PLAYBACK_OPEN_INPUT = 1;
    /**
     * These are compile-time constants, so the compiler copies their values into calling classes.
     * Renumbering a stage only takes effect in callers after they are recompiled.
     */
    public final static int PLAYBACK_FIND_STREAM_INFO = 2;
    public final static int PLAYBACK_PREPARED = 3;
    /**
     * Buffering has two separate codes, 4 for its start and 5 for its end, rather than one code
     * with a flag.
     */
    public final static int PLAYBACK_BUFFERING_START = 4;
    public final static int PLAYBACK_BUFFERING_END = 5;
    /**
     * PLAYBACK_STATISTICS sits at 6, between the buffering codes and PLAYBACK_CLOSE. The numbering
     * follows the listed order, not the order in which any events occur.
     */
    public final static int PLAYBACK_STATISTICS = 6;
    public final static int PLAYBACK_CLOSE = 7;
    public final static int PLAYBACK_ERROR = 8;
    /**
     * PLAYBACK_DRAG is the highest code, 9, and pairs with the string DRAG below.
     */
    public final static int PLAYBACK_DRAG = 9;

    /**
     * The strings follow the codes above in the same order: START pairs with 0 and "start", and
     * DRAG pairs with 9 and "drag". They are the same values as the player-side LOG_ACTION
     * constants, so changing one string without its twin makes the two groups disagree.
     */
    public final static String START = "start";
    /**
     * The stage strings are all lowercase with no separators: "openinput" is written as one word,
     * not "open_input".
     */
    public final static String OPEN_INPUT = "openinput";
    public final static String FIND_STREAM_INFO = "findstreaminfo";
    public final static String PREPARED = "prepared";
    public final static String BUFFERING_START = "bufferingstart";
    public final static String BUFFERING_END = "bufferingend";
    /**
     * STATISTICS is shortened to "stat", the same value as LOG_ACTION_WATCH_STAT. Its name and its
     * value do not match in length.
     */
    public final static String STATISTICS = "stat";
    public final static String CLOSE = "close";
    public final static String ERROR = "error";
    /**
     * DRAG is the last stage string and matches LOG_ACTION_VOD_DRAG, which is also "drag".
     */
    public final static String DRAG = "drag";

    /** 日志模块（log_module） */
    /** SDK 日志信息 */
    public final static String LOG_MODULE_SDK = "sdk";

    /** 直播推流调度系统 */
    public final static String LOG_MODULE_LIVE_PUSH_SCHED = "livepushsched";

    /** 直播推流系统 */
    public final static String LOG_MODULE_LIVE_PUSH = "livepush";

    /** 直播观看调度系统 */
    public final static String LOG_MODULE_LIVE_WATCH_SCHED = "livewatchsched";

    /** 直播观看系统 */
    public final static String LOG_MODULE_LIVE_WATCH = "livewatch";

    /** 录制回播调度系统 */
    public final static String LOG_MODULE_VOD_SCHED = "vodsched";

    /** 录制回播观看系统 */
    public final static String LOG_MODULE_VOD_WATCH = "vodwatch";

    /** 消息调度系统 */
    public final static String LOG_MODULE_MSG_SCHED = "msgsched";

    /** 消息登录系统 */
    public final static String LOG_MODULE_MSG_LOGGIN = "msgloggin";

    /** 消息事件系统 */
    public final static String LOG_MODULE_MSG_EVENT = "msgevent";

    /** 日志行为（log_action） */

    /** 观看直播（主播端） */
    public final static String LOG_ACTION_WATCH_LIVE = "watchlive";


    /** 推流定位（主播端） */
    public final static String LOG_ACTION_PUSH_LOCATE = "pushlocate";

    /** 直播注册（主播端） */
    public final static String LOG_ACTION_LIVE_REGISTER = "liveregister";

    /** 直播显示（主播端） */
    public final static String LOG_ACTION_LIVE_SHOW = "liveshow";

    /** 观看录制（主播端） */
    public final static String LOG_ACTION_WATCH_VOD = "watchvod";

    /** 录制显示（主播端） */
    public final static String LOG_ACTION_VOD_SHOW = "vodshow";

    /** 502 跳转（主播端） */
    public final static String LOG_ACTION_REDIRECT = "redirect";

    /** 绑定视频（主播端） */
    public final static String LOG_ACTION_BIND_VIDEO = "bindvideo";

    /** 初始化 SDK（主播端） */
    public final static String LOG_ACTION_INIT_SDK = "initsdk";

    /** 直播开始（主播端） */
    public final static String LOG_ACTION_LIVE_START = "livestart";

    /** 直播重连（主播端） */
    public final static String LOG_ACTION_RECONNECT = "reconnect";

    /** 推流 pub（主播端） */
    public final static String LOG_ACTION_PUBLISH = "publish";

    /** 推流中断（主播端） */
    public final static String LOG_ACTION_INTERRUPT = "interrupt";

    /** 直播停止（主播端） */
    public final static String LOG_ACTION_LIVE_STOP = "livestop";

    /** 推流恢复/继续推流（主播端） */
    public final static String LOG_ACTION_HEART_BEAT = "heartbeat";

    /** 推送消息错误（主播端） */
    public final static String LOG_ACTION_MSG_ERROR = "msgerror";

    /** 观看开始（播放端） */
    public final static String LOG_ACTION_WATCH_START = "start";

    /** 发起数据请求（播放端） */
    public final static String LOG_ACTION_OPEN_INPUT = "openinput";

    /** 解析完成（播放端） */
    public final static String LOG_ACTION_FIND_STREAM_INFO = "findstreaminfo";

    /** 准备完成（播放端） */
    public final static String LOG_ACTION_PREPARED = "prepared";

    /** 缓冲开始（播放端） */
    public final static String LOG_ACTION_BUFFERING_START = "bufferingstart";

    /** 缓冲结束（播放端） */
    public final static String LOG_ACTION_BUFFERING_END = "bufferingend";

    /** 关闭（播放端） */
    public final static String LOG_ACTION_WATCH_CLOSE = "close";

    /** 错误退出（播放端） */
    public final static String LOG_ACTION_WATCH_ERROR = "error";

    /** 播放数据（播放端） */
    public final static String LOG_ACTION_WATCH_STAT = "stat";

    /** 拖动（播放端） */
    public final static String LOG_ACTION_VOD_DRAG = "drag";

    /*** live_interrupt 直播中断的原因，
     * 取
     * bkg-手机锁屏或主播切到后台
     * share-分享
     * call-来电话*/

    /** 手机锁屏或主播切到后台 */
    public final static String LOG_LIVE_INTERRUPT_BKG = "bkg";

    /** 分享 */
    public final static String LOG_LIVE_INTERRUPT_SHARE = "share";

    /** 来电话 */
    public final static String LOG_LIVE_INTERRUPT_CALL = "call";

    /*** live_stop_reason 直播异常停止原因
     * normal-正常停止
     * reconfail-连接中断重连超时
     * socketio-输出/输入错误
     * phonecall-来电
     * encodererror– 编码异常
     * audiorecorderror – 录音异常
     * unknown-未知原因
     * serverstop-服务端主动关闭
     * ***/

    /** 正常停止 */
    public final static String LOG_LIVE_STOP_REASON_NORMAL = "normal";

    /** 连接中断重连超时 */
    public final static String LOG_LIVE_STOP_REASON_RECONNECT_FAIL = "reconfail";

    /** 输出/输入错误 */
    public final static String LOG_LIVE_STOP_REASON_SOCKET_IO = "socketio";

    /** 来电 */
    public final static String LOG_LIVE_STOP_REASON_PHONE_CALL= "phonecall";

    /** 编码异常 */
    public final static String LOG_LIVE_STOP_REASON_ENCODER_ERROR = "encodererror";

    /** 未知原因 */
    public final static String LOG_LIVE_STOP_REASON_UNKNOWN = "unknown";

    /** 服务端主动关闭 */
    public final static String LOG_LIVE_STOP_REASON_SERVER_STOP = "serverstop";

    /** 录音异常 */
    public final static String LOG_LIVE_STOP_REASON_AUDIORECORD_ERROR = "audiorecorderror";

    /** 摄像头异常 */
    public final static String LOG_LIVE_STOP_REASON_CAMERA_ERROR = "cameraerror";

    /** 消息发送失败 */
    public final static String LOG_LIVE_STOP_REASON_SEND_FAIL = "sendfail";
}
