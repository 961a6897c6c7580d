package com.renlelia.exception;

import com.renlelia.dto.ErrorDto;

/**
 * Error reported by the web service.
 *
 */
public class WebServiceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final transient ErrorDto errorDto;

    /**
     * Creates new exception from the error reported by the web service.
     *
     * @param errorDto error read from the response
     */
    public WebServiceException(ErrorDto errorDto) {
        super(errorDto.getMessage());
        this.errorDto = errorDto;
    }

    /**
     * @return error read from the response
     */
    public ErrorDto getErrorDto() {
        return errorDto;
    }
}
