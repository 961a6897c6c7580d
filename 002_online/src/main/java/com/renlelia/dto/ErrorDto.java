package com.renlelia.dto;

/**
 * Error reported by the online converter web service in the body of an error response.
 *
 */
public class ErrorDto {
    private String message;

    /**
     * @return error message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message error message
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
