/*
 * Turns one resource event into webhook deliveries. It looks up the event mapping by application
 * name, hash key and event type, and stops if the mapping is missing, disabled for subscription or
 * inactive. It then loads every subscription of the tenant and keeps those listing the mapped
 * webhook event. For each ACTIVE or DISABLED match it saves an IN_PROGRESS webhook action, and for
 * ACTIVE ones it then sends an SQS message naming that action. Repository, mapping and SQS
 * failures propagate to the caller.
 */
package com.allelor.webhook_domain_events_consumer.service.impl;

import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.model.MessageAttributeValue;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.allelor.api_platform.session.utils.HMAuthenticationUtils;
import com.allelor.api_platform.utilities.entity.webhook.action.WebhookActionDocument;
import com.allelor.api_platform.utilities.entity.webhook.subscription.WebhookSubscriptionDocument;
import com.allelor.api_platform.utilities.enums.webhook.WebhookActionStatus;
import com.allelor.api_platform.utilities.enums.webhook.WebhookEventMappingStatus;
import com.allelor.api_platform.utilities.enums.webhook.WebhookSubscriptionStatus;
import com.allelor.api_platform.utilities.util.DateUtils;
import com.allelor.webhook_domain_events_consumer.dto.ResourceEventDto;
import com.allelor.webhook_domain_events_consumer.dto.WebhookSQSMessage;
import com.allelor.webhook_domain_events_consumer.dto.mapper.WebhookMessageMapper;
import com.allelor.webhook_domain_events_consumer.exception.WebhookIssuerServiceBaseException;
import com.allelor.webhook_domain_events_consumer.repository.WebhookActionRepository;
import com.allelor.webhook_domain_events_consumer.repository.WebhookEventMappingRepository;
import com.allelor.webhook_domain_events_consumer.repository.WebhookSubscriptionRepository;
import com.allelor.webhook_domain_events_consumer.service.ResourceEventService;
import com.allelor.webhook_domain_events_consumer.utils.Constants;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class ResourceEventServiceImpl implements ResourceEventService {

  private final WebhookSubscriptionRepository webhookSubscriptionRepository;
  private final WebhookActionRepository webhookActionRepository;
  private final WebhookEventMappingRepository webhookEventMappingRepository;

  private final AmazonSQSAsync amazonSQS;

  private final WebhookMessageMapper webhookMessageMapper;

  private final ObjectMapper jsonMapper;

  /**
   * The message group and deduplication ids set on each request are FIFO-queue features.
   */
  @Value("${amazon.sqs.queue.url}")
  private String webhookEventQueueUrl;

  public ResourceEventServiceImpl(WebhookSubscriptionRepository webhookSubscriptionRepository,
      WebhookActionRepository webhookActionRepository,
      WebhookEventMappingRepository webhookEventMappingRepository,
      AmazonSQSAsync amazonSQS,
      WebhookMessageMapper webhookMessageMapper,
      ObjectMapper jsonMapper) {
    this.webhookSubscriptionRepository = webhookSubscriptionRepository;
    this.webhookActionRepository = webhookActionRepository;
    this.webhookEventMappingRepository = webhookEventMappingRepository;
    this.amazonSQS = amazonSQS;
    this.webhookMessageMapper = webhookMessageMapper;
    this.jsonMapper = jsonMapper;
  }

  @Override
  public void process(ResourceEventDto resourceEventDto) {

    // Builds the mapping lookup key by string concatenation, e.g. application billing and event
    // type INVOICE_CREATED give billing + HASH_KEY + INVOICE_CREATED; a null name or type becomes
    // the text null in the key.
    String applicationDomainEvent = resourceEventDto.getApplicationName() + Constants.HASH_KEY + resourceEventDto.getEventType();
    log.info("Application Domain Event : {} , Event Id : {}", applicationDomainEvent, resourceEventDto.getEventId());

    // Every early exit below, including an absent mapping, only logs and returns without throwing,
    // so the Kafka error handler does not redeliver the record.
    webhookEventMappingRepository.findByApplicationDomainEvent(applicationDomainEvent)
        .ifPresentOrElse(webhookEventMappingDocument -> {

          // Objects.equals keeps a null subscriptionEnabled or status from throwing; a null just
          // fails to match, and processing continues.
          if (Objects.equals(webhookEventMappingDocument.getSubscriptionEnabled(), Constants.SUBSCRIPTION_DISABLED) || Objects
              .equals(webhookEventMappingDocument.getStatus(), WebhookEventMappingStatus.INACTIVE)) {
            log.error("ERROR : Webhook Event Mapping found, but it's either inactive or not eligible for subscription , "
                    + "Event Id : {} , Tenant Id : {} , Application Name : {} , Domain Event : {} . Exiting! ",
                resourceEventDto.getEventId(),
                resourceEventDto.getTenantId(),
                resourceEventDto.getApplicationName(),
                resourceEventDto.getEventType());
            return;
          }

          // Subscriptions are matched on the mapped webhook event name, not on the raw domain
          // event type.
          List<WebhookSubscriptionDocument> subscriptionDocuments = getMatchingSubscription(resourceEventDto,
              webhookEventMappingDocument.getWebhookEvent());

          // getMatchingSubscription returns a collected list that is never null, so this branch
          // fires when no subscription of the tenant lists the webhook event.
          if (CollectionUtils.isEmpty(subscriptionDocuments)) {
            log.info("Webhook subscription not found, tenantId: '{}', eventId: '{}', eventType: '{}'",
                resourceEventDto.getTenantId(), resourceEventDto.getEventId(), resourceEventDto.getEventType());
            return;
          }
          log.info("Matching webhook subscriptions : {}", subscriptionDocuments.size());
          // Subscriptions in any other status are skipped without a log line; DISABLED ones still
          // get an action record but no queue message.
          subscriptionDocuments.stream()
              //collect the webhook subscriptions with status ACTIVE / DISABLED .
              .filter(subscription -> subscription.getStatus() == WebhookSubscriptionStatus.ACTIVE || subscription.getStatus()  == WebhookSubscriptionStatus.DISABLED)
              .forEach(webhookSubscriptionDocument -> {

                // The id is derived from the event and the subscription, so a redelivered Kafka
                // record gives the same id and deduplication id, and SQS drops the repeat.
                String webhookId = UUID.nameUUIDFromBytes((resourceEventDto.getEventId() + Constants.HASH_KEY
                    + webhookSubscriptionDocument.getId()).getBytes(StandardCharsets.UTF_8)).toString();

                log.info("Webhook Id generated - {} - for subscription : {} - tenant id : {} ", webhookId,
                    webhookSubscriptionDocument.getId(),
                    webhookSubscriptionDocument.getTenantId());

                // Saving comes before sending, so the action named by the message is already
                // stored when the message goes out. If save or send throws, the remaining
                // subscriptions are not handled, and on redelivery the earlier ones are processed
                // again under the same deterministic webhookId.
                upsertWebhookAction(resourceEventDto, webhookSubscriptionDocument, webhookId,
                    webhookEventMappingDocument.getWebhookEvent());

                if (webhookSubscriptionDocument.getStatus() == WebhookSubscriptionStatus.ACTIVE) {
                  // The tenant id serves as both tenant and message group id, so SQS keeps
                  // messages in order per tenant.
                  generateSQSMessage(webhookId, resourceEventDto.getTenantId(), resourceEventDto.getTenantId());
                } else {
                  log.info("Not publishing the event since subscription is not ACTIVE. Subscription id : {} , Event id : {}, Webhook Id : {}",
                      webhookSubscriptionDocument.getId(), resourceEventDto.getEventId(), webhookId);
                }

              });
        }, () -> {
          //No WebhookEvent Document found
          log.error("ERROR : No WebhookEventMappingDocument found , Event Id : {} , Tenant Id : {} , Application Name : {} , Domain Event : {} . Exiting! ",
              resourceEventDto.getEventId(),
              resourceEventDto.getTenantId(),
              resourceEventDto.getApplicationName(),
              resourceEventDto.getEventType());
        });
  }

  private void upsertWebhookAction(ResourceEventDto resourceEventDto,
      WebhookSubscriptionDocument webhookSubscriptionDocument, String webhookId, String webhookEvent) {
    WebhookActionDocument webhookAction = WebhookActionDocument.builder()
        .webhookId(webhookId)
        .tenantId(resourceEventDto.getTenantId())
        .subscriptionId(webhookSubscriptionDocument.getId())
        .url(webhookSubscriptionDocument.getUrl())
        .webhookMessage(webhookMessageMapper.fromResourceEventDto(resourceEventDto, webhookEvent))
        .status(WebhookActionStatus.IN_PROGRESS)
        .updated(DateUtils.currentDateTime()).build();

    webhookActionRepository.save(webhookAction);
  }

  /**
   * Serializes webhook id and tenant into the body and uses webhookId as deduplication id, so a
   * repeat send of the same webhook within the SQS deduplication window is dropped.
   */
  private void generateSQSMessage(String webhookId, String tenantId, String groupId) {
    String sqsMessage = generateSqsMessageString(webhookId, tenantId);

    SendMessageRequest messageRequest = new SendMessageRequest()
        .withQueueUrl(webhookEventQueueUrl)
        .withMessageBody(sqsMessage)
        .withMessageDeduplicationId(webhookId)
        .withMessageGroupId(groupId);

    // The current session id, when present, travels as the HM-Session-Id attribute; a blank id
    // adds no attribute.
    String sessionId = HMAuthenticationUtils.getSession().getSessionId();

    if (StringUtils.isNotBlank(sessionId)) {
      messageRequest.addMessageAttributesEntry("HM-Session-Id", new MessageAttributeValue()
          .withStringValue(sessionId)
          .withDataType("String"));
    }

    // sendMessage blocks until SQS answers; an error propagates and leaves the action saved as
    // IN_PROGRESS with no queued message.
    SendMessageResult response = amazonSQS.sendMessage(messageRequest);

    log.info("Message successfully sent to sqs. Webhook id: '{}', sqs message id: '{}'", webhookId,
        response.getMessageId());

  }

  /**
   * Keeps the tenant's subscriptions whose events contain the webhook event, e.g. subscriptions
   * with events [A], [A, B] and [C] and webhook event A yield the first two.
   */
  private List<WebhookSubscriptionDocument> getMatchingSubscription(ResourceEventDto resourceEventDto,
      String webhookEvent) {
    log.info("Querying subscription by tenant id : " + resourceEventDto.getTenantId());
    List<WebhookSubscriptionDocument> subscriptions = webhookSubscriptionRepository.findAllByTenantId(
        resourceEventDto.getTenantId());

    log.info("Retrieved Subscriptions - Count : {}. Filtering by webhook event : {}", subscriptions.size(),
        webhookEvent);

    return subscriptions
        .stream()
        .filter(subscription -> subscription.getEvents()
            .contains(webhookEvent))
        .collect(Collectors.toList());
  }

  private String generateSqsMessageString(String webhookId, String tenantId) {
    try {
      // Because the method declares no throws clause, the base exception used below is unchecked;
      // a serialization failure therefore ends process for this and all later subscriptions.
      return jsonMapper.writeValueAsString(new WebhookSQSMessage(webhookId, tenantId));
    } catch (JsonProcessingException e) {
      log.error("While generating sqs message. Webhook id: '{}', tenant id: '{}'", webhookId, tenantId);
      throw new WebhookIssuerServiceBaseException("Failed to generate sqs message. Webhook id: {0}, tenant id: {1}",
          webhookId, tenantId);
    }
  }
}
