/*
 * Holds a success flag, a payload and an error code, set only through create because the fields
 * have no setters.
 */
package com.zalnelia.web.auth.helper;

/**
 * Body of the error answers of API features
 */
public class GeneralRestResponse {

    private boolean success;
    private Object data;
    private String errorCode;

    /**
     * Stores the values unchecked, so data and errorCode may be null.
     */
    public static GeneralRestResponse create(boolean success, Object data, String errorCode) {
        GeneralRestResponse response = new GeneralRestResponse();
        response.success = success;
        response.data = data;
        response.errorCode = errorCode;
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
