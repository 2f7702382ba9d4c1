/*
 * Unchecked base exception whose message is either given together with a cause or formatted from a
 * MessageFormat pattern and its arguments.
 */
package com.allelor.webhook_domain_events_consumer.exception;

import java.text.MessageFormat;

public class WebhookIssuerServiceBaseException extends RuntimeException {

  public WebhookIssuerServiceBaseException(String errorMessage, Throwable cause) {
    super(errorMessage, cause);
  }

  /**
   * The pattern takes {0}, {1}, … as java.text.MessageFormat does.
   */
  public WebhookIssuerServiceBaseException(String pattern, Object... args) {
    // In the pattern a single quote starts quoted text, so a literal apostrophe must be written
    // twice.
    super(MessageFormat.format(pattern, args));
  }

}
