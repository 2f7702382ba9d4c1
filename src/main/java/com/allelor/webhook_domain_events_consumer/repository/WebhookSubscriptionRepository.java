/*
 * Reads webhook subscriptions from DynamoDB; the resource event service loads all of a tenant's
 * subscriptions through findAllByTenantId and filters them by event in memory.
 */
package com.allelor.webhook_domain_events_consumer.repository;

import com.allelor.api_platform.utilities.entity.webhook.subscription.WebhookSubscriptionDocument;

import java.util.List;

import org.socialsignin.spring.data.dynamodb.repository.EnableScan;
import org.socialsignin.spring.data.dynamodb.repository.EnableScanCount;
import org.springframework.data.repository.PagingAndSortingRepository;

@EnableScan
@EnableScanCount
public interface WebhookSubscriptionRepository extends PagingAndSortingRepository<WebhookSubscriptionDocument, String> {

  List<WebhookSubscriptionDocument> findAllByTenantId(String tenantId);

}
