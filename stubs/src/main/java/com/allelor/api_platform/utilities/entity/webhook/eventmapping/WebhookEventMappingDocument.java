// Stand-in for the platform's shared library (not served by any registry).
package com.allelor.api_platform.utilities.entity.webhook.eventmapping;

import com.allelor.api_platform.utilities.enums.webhook.WebhookEventMappingStatus;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTypeConvertedEnum;

import lombok.Data;

@Data
@DynamoDBTable(tableName = "webhook_event_mapping")
public class WebhookEventMappingDocument {
  /** "applicationName#eventType", e.g. "loans#CREATED". */
  @DynamoDBHashKey
  private String applicationDomainEvent;
  private String webhookEvent;
  /** "Y" or "N". */
  private String subscriptionEnabled;
  @DynamoDBTypeConvertedEnum
  private WebhookEventMappingStatus status;
}
