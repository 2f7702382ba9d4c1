/*
 * Copies the five fields of an Avro ResourceEvent one to one into a ResourceEventDto, with no
 * checks or conversion.
 */
package com.allelor.webhook_domain_events_consumer.dto.mapper;

import com.allelor.api_platform.avro.ResourceEvent;
import com.allelor.webhook_domain_events_consumer.dto.ResourceEventDto;

import org.springframework.stereotype.Component;

@Component
public class KafkaMessageMapper {

  /**
   * A null resourceEvent throws NullPointerException at the first getter, while null fields are
   * simply copied as null.
   */
  public ResourceEventDto fromAvroResourceEventToResourceEventDto(ResourceEvent resourceEvent) {
    return ResourceEventDto.builder()
        .eventId(resourceEvent.getEventId())
        .tenantId(resourceEvent.getTenantId())
        .applicationName(resourceEvent.getApplicationName())
        .eventType(resourceEvent.getEventType())
        .payload(resourceEvent.getPayload())
        .build();
  }
}
