/*
 * Drives the running service end to end: each test saves mappings and subscriptions through the
 * repositories, publishes an Avro ResourceEvent to the Kafka topic, then waits with Awaitility for
 * webhook actions in the table, messages on the SQS queue or lines in the captured output. Each
 * test uses fresh random tenant and application names, so the tests share tables, topic and queue
 * without reading each other's data. The SQS client is a spy so one test can make a send fail, and
 * ResourceEventService is a spy so calls to process can be counted. A last test checks the secured
 * Swagger docs endpoint.
 */
package com.allelor.webhook_domain_events_consumer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.allelor.api_platform.avro.ResourceEvent;
import com.allelor.api_platform.utilities.entity.webhook.action.WebhookActionDocument;
import com.allelor.api_platform.utilities.entity.webhook.action.WebhookMessage;
import com.allelor.api_platform.utilities.entity.webhook.eventmapping.WebhookEventMappingDocument;
import com.allelor.api_platform.utilities.entity.webhook.subscription.WebhookSubscriptionDocument;
import com.allelor.api_platform.utilities.enums.webhook.WebhookActionStatus;
import com.allelor.api_platform.utilities.enums.webhook.WebhookEventMappingStatus;
import com.allelor.api_platform.utilities.enums.webhook.WebhookSubscriptionStatus;
import com.allelor.webhook_domain_events_consumer.repository.WebhookActionRepository;
import com.allelor.webhook_domain_events_consumer.repository.WebhookEventMappingRepository;
import com.allelor.webhook_domain_events_consumer.repository.WebhookSubscriptionRepository;
import com.allelor.webhook_domain_events_consumer.service.ResourceEventService;
import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.model.AmazonSQSException;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageRequest;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.awaitility.Awaitility;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Runs the whole service (profile test) against the hosts from stubs/hosts.sh.
 */
@SpringBootTest(properties = "spring.kafka.producer.value-serializer=org.apache.kafka.common.serialization.ByteArraySerializer")
@ActiveProfiles("test")
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class WebhookDomainEventsConsumerApplicationTests {

  /**
   * Webhook event name that every saved mapping translates to and that a subscription must list to
   * get an action.
   */
  private static final String EVENT = "loan.created";

  /**
   * Sends raw bytes, matching the ByteArraySerializer set in the test properties, so records carry
   * the Avro bytes made by record().
   */
  @Autowired
  private KafkaTemplate<String, byte[]> kafkaTemplate;
  @Autowired
  private WebhookEventMappingRepository mappingRepository;
  @Autowired
  private WebhookSubscriptionRepository subscriptionRepository;
  @Autowired
  private WebhookActionRepository actionRepository;
  /**
   * Wraps the real client, so calls reach the queue unless a test stubs them, as the failed-send
   * test does for one send.
   */
  @SpyBean
  private AmazonSQSAsync amazonSQS;
  @Autowired
  private MockMvc mockMvc;
  /**
   * Spied only so calls to process can be verified by argument; the real behaviour is kept.
   */
  @SpyBean
  private ResourceEventService resourceEventService;

  @Value("${spring.kafka.topics.resource-event}")
  private String topic;
  /**
   * The single queue that drainQueue reads and empties, shared by all tests.
   */
  @Value("${amazon.sqs.queue.url}")
  private String queueUrl;

  /**
   * The default set here is static, so it holds for every later await in the same JVM, not only in
   * this class.
   */
  @BeforeAll
  static void waitLongerForTheListener() {
    // The first record waits for the listener to join its group on a fresh broker.
    Awaitility.setDefaultTimeout(Duration.ofSeconds(30));
  }

  /**
   * Expects an action for each subscription of the tenant that lists the event, whatever its
   * status, but a queued message only for the ACTIVE one.
   */
  @Test
  void resourceEventBecomesWebhookActionsAndQueuesActiveOnes(CapturedOutput output) {
    String app = mapping(WebhookEventMappingStatus.ACTIVE, "Y");
    String tenant = UUID.randomUUID().toString();
    String active = subscription(tenant, WebhookSubscriptionStatus.ACTIVE, EVENT);
    // EVENT is listed second, so the match must look through the whole events list and not just
    // its first entry.
    String disabled = subscription(tenant, WebhookSubscriptionStatus.DISABLED, "other.event", EVENT);
    // Active but not listening to EVENT, so it must get neither an action nor a message.
    subscription(tenant, WebhookSubscriptionStatus.ACTIVE, "other.event");

    ProducerRecord<String, byte[]> record = record(app, tenant, "event-1");
    // A legacy method header, expected only to be logged as deprecated.
    record.headers().add("method", "POST".getBytes(StandardCharsets.UTF_8));
    kafkaTemplate.send(record);

    // until with a predicate returns the list from the poll that satisfied it, so the assertions
    // below see exactly those two actions.
    List<WebhookActionDocument> actions = await().until(() -> actions(tenant), list -> list.size() == 2);
    assertThat(actions).extracting(WebhookActionDocument::getSubscriptionId).containsExactlyInAnyOrder(active, disabled);
    assertThat(actions).allSatisfy(action -> {
      assertThat(action.getStatus()).isEqualTo(WebhookActionStatus.IN_PROGRESS);
      assertThat(action.getUrl()).isEqualTo("https://hooks.test/" + action.getSubscriptionId());
      assertThat(action.getUpdated()).isNotBlank();
      // The stored message names the mapping's webhook event, not the record's CREATED event type.
      assertThat(action.getWebhookMessage()).isEqualTo(new WebhookMessage("event-1", EVENT, tenant, "{\"id\":1}"));
    });
    // The queued body and deduplication id carry the action's webhook id rather than the
    // subscription id, so it is looked up here.
    String activeWebhookId = actions.stream().filter(action -> action.getSubscriptionId().equals(active))
        .findFirst().orElseThrow().getWebhookId();

    List<Message> messages = new ArrayList<>();
    // addAll is true only on a poll that took at least one message, so the wait ends once
    // something was dequeued and the log line naming the disabled subscription has appeared.
    await().until(() -> messages.addAll(drainQueue(tenant))
        && output.getAll().contains("Subscription id : " + disabled + " , Event id : event-1"));
    // One more drain so a second message arriving after the first would still be caught by
    // hasSize(1).
    messages.addAll(drainQueue(tenant));
    assertThat(messages).hasSize(1);
    assertThat(messages.get(0).getBody())
        .isEqualTo("{\"webhookId\":\"" + activeWebhookId + "\",\"tenantId\":\"" + tenant + "\"}");
    // FIFO attributes: messages are grouped per tenant and deduplicated per webhook id.
    assertThat(messages.get(0).getAttributes()).containsEntry("MessageGroupId", tenant)
        .containsEntry("MessageDeduplicationId", activeWebhookId);
    assertThat(output).contains("Deprecated method header still found. POST");
  }

  /**
   * Each record stops at a different check; with nothing stored or queued to wait for, the test
   * waits for the log line each case writes.
   */
  @Test
  void eventsWithoutEligibleMappingOrSubscriptionSendNothing(CapturedOutput output) {
    String tenant = UUID.randomUUID().toString();
    // This tenant has an active subscription to EVENT, so the first three records can only be
    // stopped by their mapping.
    subscription(tenant, WebhookSubscriptionStatus.ACTIVE, EVENT);
    // INACTIVE with subscriptions enabled and ACTIVE with subscriptionEnabled "N" must both be
    // rejected with the same log message.
    String inactive = mapping(WebhookEventMappingStatus.INACTIVE, "Y");
    String notEligible = mapping(WebhookEventMappingStatus.ACTIVE, "N");
    String active = mapping(WebhookEventMappingStatus.ACTIVE, "Y");
    String tenantWithout = UUID.randomUUID().toString();

    // An application name with no saved mapping at all.
    kafkaTemplate.send(record("unmapped-" + UUID.randomUUID(), tenant, "missing"));
    kafkaTemplate.send(record(inactive, tenant, "inactive"));
    kafkaTemplate.send(record(notEligible, tenant, "not-eligible"));
    // The mapping passes, but tenantWithout has no subscriptions.
    kafkaTemplate.send(record(active, tenantWithout, "no-subscription"));

    await().until(() -> output.getAll().contains("No WebhookEventMappingDocument found , Event Id : missing")
        && output.getAll().contains("inactive or not eligible for subscription , Event Id : inactive")
        && output.getAll().contains("inactive or not eligible for subscription , Event Id : not-eligible")
        && output.getAll().contains("Webhook subscription not found, tenantId: '" + tenantWithout));
    assertThat(actions(tenant)).isEmpty();
    assertThat(actions(tenantWithout)).isEmpty();
    assertThat(drainQueue(tenant)).isEmpty();
    assertThat(drainQueue(tenantWithout)).isEmpty();
  }

  /**
   * A record whose processing throws is retried and then skipped, and the listener goes on to the
   * following record.
   */
  @Test
  void failingRecordIsRetriedThenSkipped() {
    String app = mapping(WebhookEventMappingStatus.ACTIVE, "Y");
    String failing = UUID.randomUUID().toString();
    // A subscription without an events list makes processing throw.
    subscription(failing, WebhookSubscriptionStatus.ACTIVE, (String[]) null);
    String next = UUID.randomUUID().toString();
    // DISABLED, so the next record leaves one action but no queued message.
    subscription(next, WebhookSubscriptionStatus.DISABLED, EVENT);

    kafkaTemplate.send(record(app, failing, "failing"));
    kafkaTemplate.send(record(app, next, "next"));

    // The wait on next's action gives the failing record's retries time to finish before their
    // count is checked.
    await().until(() -> actions(next), list -> list.size() == 1);
    // max-attempt 3: the first delivery and three retries.
    verify(resourceEventService, times(4)).process(argThat(dto -> dto.getEventId().equals("failing")));
  }

  /**
   * A send failing partway makes the whole record run again; the test expects both subscriptions
   * to be sent again yet each to appear on the queue only once.
   */
  @Test
  void retryAfterAFailedSendQueuesEachSubscriptionOnce() {
    String app = mapping(WebhookEventMappingStatus.ACTIVE, "Y");
    String tenant = UUID.randomUUID().toString();
    subscription(tenant, WebhookSubscriptionStatus.ACTIVE, EVENT);
    subscription(tenant, WebhookSubscriptionStatus.ACTIVE, EVENT);
    // failed makes the fault happen a single time; sent counts only sends that reached the queue.
    AtomicBoolean failed = new AtomicBoolean();
    AtomicInteger sent = new AtomicInteger();
    // Stubs only sends whose group id is this tenant, so other tests' records pass through
    // untouched.
    doAnswer(invocation -> {
      // The send after the first one fails once, so the record is processed again.
      if (sent.get() == 1 && !failed.getAndSet(true)) {
        // Thrown before callRealMethod, so this call sends nothing and sent is not incremented.
        throw new AmazonSQSException("unavailable");
      }
      Object result = invocation.callRealMethod();
      sent.incrementAndGet();
      return result;
    }).when(amazonSQS).sendMessage(argThat((SendMessageRequest request) -> tenant.equals(request.getMessageGroupId())));

    kafkaTemplate.send(record(app, tenant, "resent"));

    // One send on the first run and two on the retry, so the first subscription is sent again
    // after the failure.
    await().until(() -> sent.get() == 3);
    // Three successful sends but two messages: the repeated send for the first subscription must
    // not add a second copy.
    assertThat(drainQueue(tenant)).hasSize(2);
  }

  /**
   * /v2/api-docs must refuse anonymous requests with 401 and, for any signed-in user, return a
   * Swagger 2.0 document listing both the http and https schemes.
   */
  @Test
  void apiDocsNeedAUserAndDescribeBothSchemes() throws Exception {
    mockMvc.perform(get("/v2/api-docs")).andExpect(status().isUnauthorized());
    mockMvc.perform(get("/v2/api-docs").with(user("user"))).andExpect(status().isOk())
        .andExpect(jsonPath("$.swagger").value("2.0"))
        .andExpect(jsonPath("$.schemes", containsInAnyOrder("http", "https")));
  }

  /**
   * Builds a ResourceEvent of type CREATED with payload {"id":1} in Avro's toByteBuffer encoding,
   * keyed by tenant; the checked IOException is rethrown unchecked so callers need no throws
   * clause.
   */
  private ProducerRecord<String, byte[]> record(String app, String tenant, String eventId) {
    try {
      ResourceEvent event = new ResourceEvent(eventId, tenant, app, "CREATED", "{\"id\":1}");
      return new ProducerRecord<>(topic, tenant, event.toByteBuffer().array());
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Saves a mapping for a new application's CREATED event and gives the application's name. */
  private String mapping(WebhookEventMappingStatus status, String subscriptionEnabled) {
    // A random application name gives each mapping its own hash key, matching only this test's
    // records.
    String app = "app-" + UUID.randomUUID();
    WebhookEventMappingDocument mapping = new WebhookEventMappingDocument();
    // Key format is applicationName#eventType, and record() always sends eventType CREATED, so
    // this key matches its records.
    mapping.setApplicationDomainEvent(app + "#CREATED");
    mapping.setWebhookEvent(EVENT);
    mapping.setSubscriptionEnabled(subscriptionEnabled);
    mapping.setStatus(status);
    mappingRepository.save(mapping);
    return app;
  }

  private String subscription(String tenant, WebhookSubscriptionStatus status, String... events) {
    WebhookSubscriptionDocument subscription = new WebhookSubscriptionDocument();
    // The url embeds the id, so each action can be checked against its own subscription's url.
    subscription.setId(UUID.randomUUID().toString());
    subscription.setTenantId(tenant);
    subscription.setUrl("https://hooks.test/" + subscription.getId());
    // A null array, passed as (String[]) null, is stored as a null events list instead of going to
    // List.of, which rejects nulls.
    subscription.setEvents(events == null ? null : List.of(events));
    subscription.setStatus(status);
    subscriptionRepository.save(subscription);
    return subscription.getId();
  }

  private List<WebhookActionDocument> actions(String tenant) {
    // An empty Optional counts as no actions.
    return actionRepository.findByTenantId(tenant).orElse(List.of());
  }

  /** Takes every message off the queue and gives those of the tenant. */
  private List<Message> drainQueue(String tenant) {
    List<Message> all = new ArrayList<>();
    List<Message> received;
    do {
      // Ten is the most one SQS receive may return; "All" also asks for system attributes such as
      // MessageGroupId.
      received = amazonSQS.receiveMessage(new ReceiveMessageRequest(queueUrl).withMaxNumberOfMessages(10)
          .withAttributeNames("All")).getMessages();
      // Every received message is deleted, other tenants' ones included, so a later drain cannot
      // see it again.
      received.forEach(message -> amazonSQS.deleteMessage(queueUrl, message.getReceiptHandle()));
      all.addAll(received);
    } while (!received.isEmpty());
    // Tenant ids are random UUIDs, so a body containing one belongs to that tenant's test.
    return all.stream().filter(message -> message.getBody().contains(tenant)).collect(Collectors.toList());
  }
}
