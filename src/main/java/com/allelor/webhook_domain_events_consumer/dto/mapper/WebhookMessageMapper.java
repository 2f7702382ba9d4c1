package com.allelor.webhook_domain_events_consumer.dto.mapper;

import com.allelor.api_platform.utilities.entity.webhook.action.WebhookMessage;
import com.allelor.webhook_domain_events_consumer.dto.ResourceEventDto;

import org.springframework.stereotype.Component;

@Component
public class WebhookMessageMapper {

  /**
   * The message stored on the webhook action: the event, named by the mapping's webhook event.
   */
  public WebhookMessage fromResourceEventDto(ResourceEventDto resourceEventDto, String webhookEvent) {
    return new WebhookMessage(resourceEventDto.getEventId(), webhookEvent, resourceEventDto.getTenantId(),
        resourceEventDto.getPayload());
  }
}
