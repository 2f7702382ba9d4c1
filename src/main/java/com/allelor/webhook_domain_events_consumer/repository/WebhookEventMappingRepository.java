/*
 * Stores webhook event mappings in DynamoDB and finds the one for an application domain event key,
 * which the resource event service builds from application name, hash key and event type.
 */
package com.allelor.webhook_domain_events_consumer.repository;

import com.allelor.api_platform.utilities.entity.webhook.eventmapping.WebhookEventMappingDocument;

import java.util.Optional;

import org.socialsignin.spring.data.dynamodb.repository.EnableScan;
import org.socialsignin.spring.data.dynamodb.repository.EnableScanCount;
import org.springframework.data.repository.PagingAndSortingRepository;

@EnableScan
@EnableScanCount
public interface WebhookEventMappingRepository extends PagingAndSortingRepository<WebhookEventMappingDocument, String> {

  Optional<WebhookEventMappingDocument> findByApplicationDomainEvent(String domainEvent);

}
