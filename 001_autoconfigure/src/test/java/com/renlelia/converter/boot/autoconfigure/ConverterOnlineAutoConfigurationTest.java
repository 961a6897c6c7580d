/*
 * Starts a context through auto-configuration with a base URL set, and checks that an
 * OnlineConverterClient bean appears only when converter-service.online.enabled is true and no
 * application bean named onlineConverterClient exists. Each test builds its own context from the
 * shared runner.
 */
package com.renlelia.converter.boot.autoconfigure;

import static org.assertj.core.api.Assertions.assertThat;

import com.renlelia.converter.client.online.OnlineConverterClient;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Configuration;

class ConverterOnlineAutoConfigurationTest {

  /**
   * Finds the auto-configuration the way a Spring Boot application does, through its registration.
   */
  @Configuration
  @EnableAutoConfiguration
  static class Application {
  }

  /**
   * Every run carries a url. Because withPropertyValues returns a new runner, the enabled values
   * added below never change this field or leak between tests.
   */
  private final ApplicationContextRunner runner = new ApplicationContextRunner()
      .withUserConfiguration(Application.class)
      .withPropertyValues("converter-service.online.url=http://localhost:8080");

  @Test
  void enabledGivesClient() {
    runner.withPropertyValues("converter-service.online.enabled=true")
        .run(context -> assertThat(context).hasSingleBean(OnlineConverterClient.class));
  }

  @Test
  void missingOrFalseGivesNoClient() {
    // An absent enabled property must behave like an explicit false and give no client.
    runner.run(context -> assertThat(context).doesNotHaveBean(OnlineConverterClient.class));
    runner.withPropertyValues("converter-service.online.enabled=false")
        .run(context -> assertThat(context).doesNotHaveBean(OnlineConverterClient.class));
  }

  @Test
  void backsOffForApplicationBeanOfThatName() {
    runner.withPropertyValues("converter-service.online.enabled=true")
        .withBean("onlineConverterClient", String.class, () -> "own")
        .run(context -> {
          assertThat(context).doesNotHaveBean(OnlineConverterClient.class);
          // The name still resolves to the application's own String, so no client was registered
          // beside it or in its place.
          assertThat(context.getBean("onlineConverterClient")).isEqualTo("own");
        });
  }

}
