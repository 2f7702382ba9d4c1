package com.allelor.webhook_domain_events_consumer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;

/**
 * Component scanning starts at this package, so every config class below it is found. Which
 * DynamoDB and SQS beans load depends on the active Spring profile.
 */
@SpringBootApplication
/**
 * Enables Spring's annotation-driven method security.
 * <p>
 * The {@link EnableGlobalMethodSecurity#prePostEnabled()} property controls if Spring Security's pre/post annotations
 * ({@link org.springframework.security.access.prepost.PreAuthorize @PreAuthorize},
 * {@link org.springframework.security.access.prepost.PreFilter @PreFilter},
 * {@link org.springframework.security.access.prepost.PostAuthorize @PostAuthorize}, and
 * {@link org.springframework.security.access.prepost.PostFilter @PostFilter}) are enabled.
 */
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class WebhookDomainEventsConsumerApplication {

	public static void main(String[] args) {
		SpringApplication.run(WebhookDomainEventsConsumerApplication.class, args);
	}

}
