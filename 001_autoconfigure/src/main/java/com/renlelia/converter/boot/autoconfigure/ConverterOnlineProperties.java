package com.renlelia.converter.boot.autoconfigure;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Properties of the online converter.
 */
@ConfigurationProperties(prefix = "converter-service.online")
public class ConverterOnlineProperties {

  /**
   * Base URL of the online converter web service.
   */
  private String url;

  public String getUrl() {
    return url;
  }

  public void setUrl(final String url) {
    this.url = url;
  }

}
