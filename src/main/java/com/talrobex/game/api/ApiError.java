/*
 * Unchecked exception that carries the ApiResponse behind a failed API call; each constructor
 * mirrors a RuntimeException one and also stores that response.
 */
package com.talrobex.game.api;

/**
 * Description: api request error <br>
 */

public class ApiError extends RuntimeException {
    private ApiResponse response;

    public ApiError(ApiResponse response) {
        this.response = response;
    }

    public ApiError(String detailMessage, ApiResponse response) {
        super(detailMessage);
        this.response = response;
    }

    public ApiError(String message, Throwable cause, ApiResponse response) {
        super(message, cause);
        this.response = response;
    }

    public ApiError(Throwable cause, ApiResponse response) {
        super(cause);
        this.response = response;
    }

    /**
     * Reports only the response, so the detail message and the cause do not appear in this text.
     */
    @Override
    public String toString() {
        return "ApiError{" +
                "response=" + response +
                '}';
    }
}
