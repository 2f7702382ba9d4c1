/*
 * Turns on Springfox Swagger 2 generation with one Docket. It covers every request handler under
 * the application's base package, accepts every path, and lists both HTTP and HTTPS as schemes.
 */
package com.allelor.webhook_domain_events_consumer.config;

import io.swagger.models.Scheme;

import java.util.Arrays;
import java.util.HashSet;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

@Configuration
@EnableSwagger2
public class SwaggerConfig {

  @Bean
  public Docket apiDocket() {
    // Handlers in other packages are left out of the generated spec, even though any path is
    // accepted.
    return new Docket(DocumentationType.SWAGGER_2)
        .protocols(new HashSet<>(Arrays.asList(Scheme.HTTP.toValue(), Scheme.HTTPS.toValue())))
        .select()
        .apis(RequestHandlerSelectors.basePackage("com.allelor.webhook_domain_events_consumer"))
        .paths(PathSelectors.any()).build();
  }
}
