/*
 * Empty type parsed from the genstream response; it exposes no fields.
 */
package com.brivatix.sdk.core.bean;

public class StreamInfoEntity {
}
