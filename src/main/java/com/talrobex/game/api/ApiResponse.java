/*
 * Holds the code, message and typed data of a server reply, which Gson fills through the private
 * fields because no setters exist; toString prints all three.
 */
package com.talrobex.game.api;

/**
 * Description: api response, read by Gson <br>
 */

public class ApiResponse<T> {
    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ApiResponse{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", data=" + data +
                '}';
    }
}
