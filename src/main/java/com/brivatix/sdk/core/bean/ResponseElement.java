package com.brivatix.sdk.core.bean;

/**
 * One message cut from a websocket frame: its header line and its body.
 */
public class ResponseElement {
    private int bodyLen;
    private String cmdLine;
    private String cmdBody;

    public void setBodyLen(int bodyLen) {
        this.bodyLen = bodyLen;
    }

    public String getCmdLine() {
        return cmdLine;
    }

    public void setCmdLine(String cmdLine) {
        this.cmdLine = cmdLine;
    }

    public String getCmdBody() {
        return cmdBody;
    }

    public void setCmdBody(String cmdBody) {
        this.cmdBody = cmdBody;
    }
}
