/*
 * Runs the converter service stub on a free port once for all tests and drives one shared
 * OnlineConverterClient against it. The tests check that conversion writes re-encoded bytes to a
 * file or a stream and that an existing target file is left untouched. They also check how errors
 * surface: a JSON body with a message becomes WebServiceException, and any other error body
 * becomes HttpStatusCodeException. Each test gets a fresh temporary directory.
 */
package com.renlelia.converter.client.online;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renlelia.exception.WebServiceException;
import com.renlelia.stubs.ConverterServiceStub;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

class OnlineConverterClientTest {
    private static ConfigurableApplicationContext stub;
    private static OnlineConverterClient client;

    @TempDir
    Path dir;

    @BeforeAll
    static void startStub() {
        // Port 0 lets the server pick a free port, which is read back from local.server.port to
        // build the base URL.
        stub = SpringApplication.run(ConverterServiceStub.class, "--server.port=0");
        client = new OnlineConverterClient("http://localhost:" + stub.getEnvironment().getProperty("local.server.port"));
    }

    @AfterAll
    static void stopStub() {
        stub.close();
    }

    @Test
    void convertsToFileAndKeepsExistingTarget() throws Exception {
        // The source is written in ISO-8859-1 and its media type names that charset, so é decodes
        // correctly. In the UTF-8 output é takes two bytes instead of one, which the byte
        // comparison checks.
        Path source = Files.write(dir.resolve("in.txt"), "café".getBytes(ISO_8859_1));
        Path target = dir.resolve("out.txt");
        MediaType sourceType = MediaType.parseMediaType("text/plain;charset=ISO-8859-1");
        client.convertFile("text", source, sourceType, target, null, null, UTF_8);
        assertArrayEquals("café".getBytes(UTF_8), Files.readAllBytes(target));

        // A second conversion onto an existing file must fail with FileAlreadyExistsException
        // wrapped in ResourceAccessException, and must leave the file's content as it was.
        Files.writeString(target, "kept");
        Exception e = assertThrows(ResourceAccessException.class,
                () -> client.convertFile("text", source, sourceType, target, null, null, UTF_8));
        assertInstanceOf(FileAlreadyExistsException.class, e.getCause());
        assertEquals("kept", Files.readString(target));
    }

    @Test
    void convertsToStream() throws Exception {
        // writeString uses UTF-8 and no source type is given, so the stub's UTF-8 default decodes
        // it. The UTF-16 output starts with a byte order mark, which getBytes produces too.
        Path source = Files.writeString(dir.resolve("in.txt"), "žluť");
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        client.convertFile("text", source, null, target, MediaType.TEXT_PLAIN, null, UTF_16);
        assertArrayEquals("žluť".getBytes(UTF_16), target.toByteArray());
    }

    @Test
    void errorBodyBecomesWebServiceException() throws Exception {
        Path source = Files.writeString(dir.resolve("in.txt"), "x");
        WebServiceException e = assertThrows(WebServiceException.class,
                () -> client.convertFile("nope", source, null, new ByteArrayOutputStream(), null, null, null));
        assertEquals("unknown command: nope", e.getMessage());
    }

    @Test
    void otherErrorBodyBecomesStatusException() throws Exception {
        // A bare JDK server answers every request with 500 and a text/plain body, which cannot be
        // read as the service's JSON error form.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(500, 4);
            exchange.getResponseBody().write("boom".getBytes(UTF_8));
            exchange.close();
        });
        server.start();
        try {
            Path source = Files.writeString(dir.resolve("in.txt"), "x");
            OnlineConverterClient plainClient = new OnlineConverterClient("http://localhost:" + server.getAddress().getPort());
            HttpStatusCodeException e = assertThrows(HttpStatusCodeException.class,
                    () -> plainClient.convertFile("text", source, null, new ByteArrayOutputStream(), null, null, null));
            assertEquals(500, e.getRawStatusCode());
        } finally {
            server.stop(0);
        }
    }
}
