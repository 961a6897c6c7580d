/*
 * Spring Boot command-line application that receives the auto-configured OnlineConverterClient
 * through its constructor. Once the context is up, it converts the file at args[1] into args[2]
 * with the command in args[0].
 */
package com.renlelia.example;

import com.renlelia.converter.client.online.OnlineConverterClient;

import java.nio.charset.Charset;
import java.nio.file.Path;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Converts one file with the auto-configured client: {@code <command> <source> <target> [charset]}.
 */
@SpringBootApplication
public class ExampleApplication implements CommandLineRunner {

  private final OnlineConverterClient client;

  public ExampleApplication(final OnlineConverterClient client) {
    this.client = client;
  }

  public static void main(final String[] args) {
    SpringApplication.run(ExampleApplication.class, args);
  }

  @Override
  public void run(final String... args) throws Exception {
    // An optional fourth argument names the target charset; without it null is passed. Fewer than
    // three arguments cause ArrayIndexOutOfBoundsException.
    Charset charset = args.length > 3 ? Charset.forName(args[3]) : null;
    client.convertFile(args[0], Path.of(args[1]), null, Path.of(args[2]), null, null, charset);
  }

}
