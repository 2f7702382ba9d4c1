/*
 * Holds one resource event's ids, source application, event type and JSON payload, as copied from
 * an Avro ResourceEvent.
 */
package com.allelor.webhook_domain_events_consumer.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ResourceEventDto {

  private String eventId;
  private String tenantId;
  private String applicationName;
  private String eventType;
  // The resource as JSON.
  private String payload;
}
