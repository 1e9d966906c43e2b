package com.brivatix.sdk.message.base;

/**
 * Ordinals are 0, 1 and 2 in declaration order, the same numbers as the PrivateOpCode constants.
 */
public enum PrivateUpdateType {
	/**
	 * 0：update
	 */
	UPDATE,
	/**
	 * 1：add
	 */
	ADD,
	/**
	 * 2：sub
	 */
	SUBTRACT
}
