/*
 * Stand-in for the online converter web service, which can't be had here. It serves only what
 * OnlineConverterClient sends, and knows a single command, "text".
 */
package com.renlelia.stubs;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Converter web service stand-in.
 *
 */
@SpringBootApplication
@RestController
public class ConverterServiceStub {

    public static void main(String[] args) {
        SpringApplication.run(ConverterServiceStub.class, args);
    }

    /**
     * Command "text" re-encodes the file from the charset of sourcetype to charset (UTF-8 by
     * default); any other command is answered with 404 and an error body.
     */
    @PostMapping("/convert/{command}")
    public ResponseEntity<?> convert(@PathVariable String command, @RequestParam MultipartFile file,
            @RequestParam(required = false) String sourcetype, @RequestParam(required = false) String targetType,
            @RequestParam(required = false) String locale, @RequestParam(required = false) String charset)
            throws IOException {
        if (!"text".equals(command)) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).contentType(MediaType.APPLICATION_JSON)
                    .body(Map.of("message", "unknown command: " + command));
        }
        Charset sourceCharset = sourcetype == null ? null : MediaType.parseMediaType(sourcetype).getCharset();
        String text = new String(file.getBytes(), sourceCharset == null ? StandardCharsets.UTF_8 : sourceCharset);
        Charset targetCharset = charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset);
        ResponseEntity.BodyBuilder answer = ResponseEntity.ok();
        if (targetType != null) {
            answer.contentType(MediaType.parseMediaType(targetType));
        }
        return answer.body(text.getBytes(targetCharset));
    }
}
