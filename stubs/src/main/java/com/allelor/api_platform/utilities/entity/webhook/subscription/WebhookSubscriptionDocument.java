// Stand-in for the platform's shared library (not served by any registry).
package com.allelor.api_platform.utilities.entity.webhook.subscription;

import com.allelor.api_platform.utilities.enums.webhook.WebhookSubscriptionStatus;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTable;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBTypeConvertedEnum;

import java.util.List;

import lombok.Data;

@Data
@DynamoDBTable(tableName = "webhook_subscription")
public class WebhookSubscriptionDocument {
  @DynamoDBHashKey
  private String id;
  private String tenantId;
  private String url;
  /** Names of the webhook events this subscription listens to. */
  private List<String> events;
  @DynamoDBTypeConvertedEnum
  private WebhookSubscriptionStatus status;
}
