/*
 * Carries a webhook security failure's message and cause up to the shared base exception.
 */
package com.allelor.webhook_domain_events_consumer.exception;

public class WebhookSecurityException extends WebhookIssuerServiceBaseException {

  public WebhookSecurityException(String errorMessage, Throwable cause) {
    super(errorMessage, cause);
  }

}
