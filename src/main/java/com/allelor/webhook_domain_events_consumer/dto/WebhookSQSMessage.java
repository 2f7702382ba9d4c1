package com.allelor.webhook_domain_events_consumer.dto;

import lombok.Value;

/**
 * The SQS message body: {"webhookId":…,"tenantId":…}.
 */
@Value
public class WebhookSQSMessage {

  String webhookId;
  String tenantId;
}
