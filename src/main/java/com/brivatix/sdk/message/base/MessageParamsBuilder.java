package com.brivatix.sdk.message.base;

/**
 * Unset fields stay null. build() copies the current values, so later setter calls do not change a
 * MessageParams that was already built.
 */
public class MessageParamsBuilder {
	String url;
	String code;

	public MessageParams build() {
		return new MessageParams(this);
	}

	/**
	 * Message Server 的地址.
	 *
	 * @param url url地址.
	 * @return 当前实例，用来链式调用.
	 */
	public MessageParamsBuilder setUrl(String url) {
		this.url = url;
		return this;
	}

	/**
	 * 握手使用的编码.
	 *
	 * @param code 编码.
	 * @return 当前实例，用来链式调用.
	 */
	public MessageParamsBuilder setCode(String code) {
		this.code = code;
		return this;
	}
}
