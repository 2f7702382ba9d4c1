// Stand-in for the platform's shared library (not served by any registry): the message a webhook
// action carries.
package com.allelor.api_platform.utilities.entity.webhook.action;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBDocument;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@DynamoDBDocument
public class WebhookMessage {
  private String eventId;
  private String event;
  private String tenantId;
  private String payload;
}
