/*
 * Exposes the ObjectMapper supplied by JsonUtils as a bean, which takes the place of Spring Boot's
 * auto-configured Jackson mapper wherever one is injected.
 */
package com.allelor.webhook_domain_events_consumer.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.allelor.api_platform.utilities.util.JsonUtils;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class GeneralConfig {

  @Bean
  public ObjectMapper jacksonObjectMapper() {
    return JsonUtils.getObjectMapper();
  }
}
