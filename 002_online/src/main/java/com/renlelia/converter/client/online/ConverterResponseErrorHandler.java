/*
 * Turns HTTP error responses into exceptions. handleError first tries to read the body as an
 * ErrorDto with the given message converters and, if that works, throws a WebServiceException
 * carrying it. If reading fails or yields null, the failure is only logged at debug level and
 * Spring's default status-based handling applies.
 */
package com.renlelia.converter.client.online;

import com.renlelia.dto.ErrorDto;
import com.renlelia.exception.WebServiceException;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.HttpMessageConverterExtractor;
import org.springframework.web.client.ResponseExtractor;

/**
 * Default response error handler which interprets {@link ErrorDto} from the body of the message.
 *
 */
public class ConverterResponseErrorHandler extends DefaultResponseErrorHandler {
    private static final Logger LOG = LoggerFactory.getLogger(ConverterResponseErrorHandler.class);

    /**
     * These are used on every error response; if none can parse the body's content type, each
     * error falls back to the default handling.
     */
    private List<HttpMessageConverter<?>> messageConverters;

    /**
     * Creates new instance of the handler.
     *
     * @param messageConverters message converters to use for the message parsing
     */
    public ConverterResponseErrorHandler(List<HttpMessageConverter<?>> messageConverters) {
        this.messageConverters = messageConverters;
    }

    @Override
    public void handleError(ClientHttpResponse response) throws IOException {
        ErrorDto errorDto = null;

        try {
            ResponseExtractor<ErrorDto> extractor = new HttpMessageConverterExtractor<>(ErrorDto.class, messageConverters);
            errorDto = extractor.extractData(response);
        } catch (Exception e) {
            // Any parse failure is swallowed so the default handling below still runs.
            LOG.debug("unable to read error response", e);
        }

        if (errorDto != null) {
            throw new WebServiceException(errorDto);
        } else {
            super.handleError(response);
        }
    }
}
