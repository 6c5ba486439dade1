// Stand-in for the Tuya SDK's BusinessResponse: the cloud's answer to one request.
package com.tuya.smart.android.network.http;

public class BusinessResponse {
    private final boolean success;
    private final Object result;
    private final String errorCode;
    private final String errorMsg;

    public BusinessResponse(boolean success, Object result, String errorCode, String errorMsg) {
        this.success = success;
        this.result = result;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public boolean isSuccess() { return success; }

    public Object getResult() { return result; }

    public String getErrorCode() { return errorCode; }

    public String getErrorMsg() { return errorMsg; }

    @Override
    public String toString() {
        return success ? "success " + result : "failure " + errorCode + " " + errorMsg;
    }
}
