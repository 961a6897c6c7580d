package com.renlelia.converter.client.online;

import com.renlelia.spring.client.ResourceProgressTracker;
import com.renlelia.spring.client.TrackedResourceHttpMessageConverter;
import com.renlelia.util.FileUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.support.AllEncompassingFormHttpMessageConverter;
import org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter;
import org.springframework.http.converter.xml.SourceHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestTemplate;

/**
 * Client to access online converter web service REST API.
 *
 */
public class OnlineConverterClient {
    private static final Logger LOG = LoggerFactory.getLogger(OnlineConverterClient.class);

    private final RestTemplate restTemplate;
    private final String baseUrl;

    /**
     * Creates new online converter client.
     *
     * @param baseUrl base URL of the web service
     */
    public OnlineConverterClient(String baseUrl) {
        this.baseUrl = baseUrl;
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        // Streams the request body instead of holding it in memory, so large source files are not
        // buffered whole before sending.
        requestFactory.setBufferRequestBody(false);
        restTemplate = new RestTemplate(requestFactory);
        FormHttpMessageConverter formConverter = new CallbackFormHttpMessageConverter(progress -> { });
        List<HttpMessageConverter<?>> messageConverters = restTemplate.getMessageConverters();
        // Replaces only the first form converter, in its own position, so converter order is kept;
        // instanceof also matches its subclasses.
        for (int i = 0; i < messageConverters.size(); i++) {
            if (messageConverters.get(i) instanceof FormHttpMessageConverter) {
                messageConverters.set(i, formConverter);
                break;
            }
        }
        // Gets the same live converter list, so error bodies are parsed with the same converters,
        // including the replacement.
        restTemplate.setErrorHandler(new ConverterResponseErrorHandler(messageConverters));
    }

    /**
     * Converts file in online converter web service and stores the result in the file system.
     *
     * @param command command name to run
     * @param sourcePath path to the source file to be converted
     * @param sourceType source MIME type (optional)
     * @param targetPath path to the target file
     * @param targetType target MIME type (optional)
     * @param locale locale for the output
     * @param charset charset for the output
     * @throws Exception conversion or communication failed
     */
    public void convertFile(String command, Path sourcePath, MediaType sourceType, Path targetPath, MediaType targetType, Locale locale, Charset charset) throws Exception {
        // Files.copy without REPLACE_EXISTING throws FileAlreadyExistsException if targetPath
        // already exists.
        convertFile(command, sourcePath, sourceType, response -> Files.copy(response.getBody(), targetPath), targetType, locale, charset);
    }

    /**
     * Converts file in online converter web service and stores the result in the output stream.
     *
     * @param command command name to run
     * @param sourcePath path to the source file to be converted
     * @param sourceType source MIME type (optional)
     * @param target result output stream
     * @param targetType target MIME type (optional)
     * @param locale locale for the output
     * @param charset charset for the output
     * @throws Exception conversion or communication failed
     */
    public void convertFile(String command, Path sourcePath, MediaType sourceType, OutputStream target, MediaType targetType, Locale locale, Charset charset) throws Exception {
        // The target stream is not closed here; the caller keeps ownership of it.
        convertFile(command, sourcePath, sourceType, response -> IOUtils.copy(response.getBody(), target, FileUtil.BUFFER_SIZE), targetType, locale, charset);
    }

    /**
     * Null optional arguments are left out of the form entirely rather than sent as empty fields.
     */
    private void convertFile(String command, Path sourcePath, MediaType sourceType, ResponseHandler responseHandler, MediaType targetType, Locale locale, Charset charset) throws Exception {
        MultiValueMap<String, Object> bodyMap = new LinkedMultiValueMap<>();
        bodyMap.add("file",  new FileSystemResource(sourcePath.toFile()));
        if (sourceType != null) {
            bodyMap.add("sourcetype", sourceType.toString());
        }
        if (targetType != null) {
            bodyMap.add("targetType", targetType.toString());
        }
        if (locale != null) {
            bodyMap.add("locale", locale.toString());
        }
        if (charset != null) {
            bodyMap.add("charset", charset.toString());
        }

        RequestCallback requestCallback = request -> {
            // Prefers octet-stream but also accepts any type, so the server can still answer with
            // other types, such as an error body.
            request.getHeaders().setAccept(Arrays.asList(MediaType.APPLICATION_OCTET_STREAM, MediaType.ALL));
            request.getHeaders().setContentType(MediaType.MULTIPART_FORM_DATA);
            // Writes the form with a new converter inside the callback, so the converters
            // registered on restTemplate do not serialize this request body.
            new FormHttpMessageConverter().write(bodyMap, MediaType.MULTIPART_FORM_DATA, request);
        };
        // The handler must finish reading the body before returning; the response is closed once
        // the extractor returns.
        ResponseExtractor<Void> responseExtractor = response -> {
            responseHandler.handleResponse(response);
            return null;
        };

        String url = this.baseUrl + "/convert/{command}";
        if (LOG.isDebugEnabled()) {
            LOG.debug("convert request url={} command={} args={}", url, command, bodyMap);
        }
        try {
            restTemplate.execute(url, HttpMethod.POST, requestCallback, responseExtractor,
                    Collections.singletonMap("command", command));
        } catch (Exception e) {
            // Logs the request context, then rethrows, so callers still get the original
            // exception.
            LOG.error("convert request failed url={} command={} args={}", url, command, bodyMap);
            throw e;
        }
    }

    /*
     * Form converter whose part converters include a tracked resource converter.
     */
    private static final class CallbackFormHttpMessageConverter extends AllEncompassingFormHttpMessageConverter {

        /**
         * Part converters are tried in list order; the tracked resource converter sits ahead of
         * the plain one, so it gets first chance at Resource parts such as the file.
         */
        public CallbackFormHttpMessageConverter(ResourceProgressTracker callback) {
            List<HttpMessageConverter<?>> partConverters = new ArrayList<>();
            partConverters.add(new ByteArrayHttpMessageConverter());
            StringHttpMessageConverter stringHttpMessageConverter = new StringHttpMessageConverter();
            // Keeps string parts from carrying an Accept-Charset header that lists every available
            // charset.
            stringHttpMessageConverter.setWriteAcceptCharset(false);
            partConverters.add(stringHttpMessageConverter);
            partConverters.add(new TrackedResourceHttpMessageConverter(callback));
            partConverters.add(new ResourceHttpMessageConverter());
            partConverters.add(new SourceHttpMessageConverter<>());
            partConverters.add(new Jaxb2RootElementHttpMessageConverter());
            partConverters.add(new MappingJackson2HttpMessageConverter());
            setPartConverters(partConverters);
        }
    }

    /**
     * Unlike Consumer, this lets the copy lambdas throw IOException.
     */
    private interface ResponseHandler {
        void handleResponse(ClientHttpResponse response) throws IOException;
    }
}
