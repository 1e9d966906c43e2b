/*
 * Holds the server URL and handshake code, copied once from a MessageParamsBuilder and read by
 * EVMessageBase.setParameter.
 */
package com.brivatix.sdk.message.base;

public class MessageParams {
	private String url;
	private String code;

	/**
	 * 处理连接服务器需要的信息.
	 *
	 * @param builder 用来生成实例.
	 */
	public MessageParams(MessageParamsBuilder builder) {
		this.url = builder.url;
		this.code = builder.code;
	}

	public String getUrl() {
		return url;
	}

	public String getCode() {
		return code;
	}
}
