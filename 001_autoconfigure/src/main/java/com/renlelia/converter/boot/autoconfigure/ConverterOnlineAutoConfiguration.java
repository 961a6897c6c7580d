/*
 * Registers an OnlineConverterClient bean pointed at the configured URL, but only when that class
 * is on the classpath and converter-service.online.enabled is "true"; a missing property leaves it
 * disabled. The bound ConverterOnlineProperties arrive through the constructor and are read when
 * the bean is built.
 */
package com.renlelia.converter.boot.autoconfigure;

import com.renlelia.converter.client.online.OnlineConverterClient;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Automatic configuration (autoconfiguration) for the online converter.
 */
@Configuration
@ConditionalOnClass(OnlineConverterClient.class)
@ConditionalOnProperty(prefix = "converter-service.online", name = "enabled",
    havingValue = "true", matchIfMissing = false)
@EnableConfigurationProperties(ConverterOnlineProperties.class)
public class ConverterOnlineAutoConfiguration {

  private final ConverterOnlineProperties properties;

  public ConverterOnlineAutoConfiguration(final ConverterOnlineProperties properties) {
    this.properties = properties;
  }

  /**
   * Reads the URL at bean creation, so it reflects the bound property value.
   */
  private OnlineConverterClient createClient() {
    return new OnlineConverterClient(this.properties.getUrl());
  }

  /**
   * Skipped when a bean named onlineConverterClient already exists, letting an application supply
   * its own client.
   */
  @Bean
  @ConditionalOnMissingBean(name = {"onlineConverterClient"})
  public OnlineConverterClient onlineConverterClient() {
    return createClient();
  }

}
