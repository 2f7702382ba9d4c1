// Stand-in for the platform's shared library (not served by any registry).
package com.allelor.api_platform.utilities.enums.webhook;

public enum WebhookEventMappingStatus {
  ACTIVE, INACTIVE
}
