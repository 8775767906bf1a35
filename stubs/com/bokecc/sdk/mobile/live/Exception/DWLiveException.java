// Stand-in for DWLiveException (an SDK failure): a code and a message.
package com.bokecc.sdk.mobile.live.Exception;

public class DWLiveException extends Exception {
    private final int code;

    public DWLiveException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
