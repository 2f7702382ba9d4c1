/*
 * Gives DynamoDB-backed CRUD and paging over webhook action documents keyed by a string id, plus
 * lookups by action id and by tenant, with scans enabled for these derived queries.
 */
package com.allelor.webhook_domain_events_consumer.repository;

import com.allelor.api_platform.utilities.entity.webhook.action.WebhookActionDocument;

import java.util.List;
import java.util.Optional;

import org.socialsignin.spring.data.dynamodb.repository.EnableScan;
import org.socialsignin.spring.data.dynamodb.repository.EnableScanCount;
import org.springframework.data.repository.PagingAndSortingRepository;

@EnableScan
@EnableScanCount
public interface WebhookActionRepository extends PagingAndSortingRepository<WebhookActionDocument, String> {

  Optional<WebhookActionDocument> findByWebhookActionId(String webhookActionId);

  Optional<List<WebhookActionDocument>> findByTenantId(String tenantId);

}
