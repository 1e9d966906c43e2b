/*
 * Integer codes passed to MessageCallback.onError and QualityMonitor. The negative ones are
 * matched in EVMessageBase's connect-error handling or raised when the SDK is not initialized; the
 * CODE_ constants carry their number as their name.
 */
package com.brivatix.sdk.message.base;

public class ErrorCode {
	public static final int ERROR_CONNECT_LOST = -1001; // 连接断开
	public static final int ERROR_CONNECT_REFUSED = -1002; // 拒绝连接
	public static final int ERROR_CONNECT_RETRY = -1003;  //连接重试
	/**
	 * onConnectError reports any code it does not match as this one, and still reconnects.
	 */
	public static final int ERROR_CONNECT_UNKNOWN = -1101; //未知错误
	public static final int ERROR_NOT_INITIALIZED = -2001; // 未初始化

	public static final int CODE_501 = 501;
	public static final int CODE_601 = 601;
	public static final int CODE_602 = 602;
	public static final int CODE_603 = 603;
	public static final int CODE_605 = 605;
	public static final int CODE_606 = 606;
	public static final int CODE_607 = 607;
	public static final int CODE_608 = 608;
	public static final int CODE_620 = 620;
	public static final int CODE_621 = 621;
	public static final int CODE_622 = 622;
	public static final int CODE_623 = 623;
	public static final int CODE_624 = 624;
	public static final int CODE_625 = 625;
	public static final int CODE_626 = 626;
	public static final int CODE_630 = 630;
	public static final int CODE_631 = 631;
	public static final int CODE_632 = 632;
	public static final int CODE_633 = 633;
	public static final int CODE_700 = 700;
	public static final int CODE_701 = 701;
	public static final int CODE_702 = 702;
	public static final int CODE_703 = 703;
	public static final int CODE_1000 = 1000;

	public static final int CODE_10 = 10;
	public static final int CODE_0 = 0;
	public static final int CODE_1 = 1;
}
