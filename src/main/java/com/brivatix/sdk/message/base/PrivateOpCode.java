/*
 * Action codes for createPrivateObject; unknown values are sent as update.
 */
package com.brivatix.sdk.message.base;

public class PrivateOpCode {
	public static final int OP_UPDATE = 0;//更新
	public static final int OP_ADD = 1;//增加
	public static final int OP_SUB = 2;//减少
}
