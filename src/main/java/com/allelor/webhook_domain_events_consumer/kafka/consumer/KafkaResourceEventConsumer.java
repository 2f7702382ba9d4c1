/*
 * Receives resource events from the configured Kafka topic, maps each Avro record to a DTO and
 * hands it to the resource event service. Any exception from the mapper or the service leaves the
 * handler, and the DefaultErrorHandler bean declared here redelivers the failed record on a fixed
 * back-off built from the retry interval and max-attempt properties.
 */
package com.allelor.webhook_domain_events_consumer.kafka.consumer;

import com.allelor.api_platform.avro.ResourceEvent;
import com.allelor.webhook_domain_events_consumer.dto.ResourceEventDto;
import com.allelor.webhook_domain_events_consumer.dto.mapper.KafkaMessageMapper;
import com.allelor.webhook_domain_events_consumer.service.ResourceEventService;

import datadog.trace.api.Trace;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.kafka.annotation.KafkaHandler;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.listener.DefaultErrorHandler;
import org.springframework.lang.Nullable;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Service;
import org.springframework.util.backoff.FixedBackOff;

@Service
@Slf4j
@KafkaListener(topics = "${spring.kafka.topics.resource-event}")
public class KafkaResourceEventConsumer {

  private final ResourceEventService resourceEventService;

  private final KafkaMessageMapper kafkaMessageMapper;

  /**
   * Kept as a String and parsed in errorHandler, so it must be a whole number of milliseconds.
   */
  @Value("${spring.kafka.consumer.retry-interval}")
  private String retryInterval;

  @Value("${spring.kafka.consumer.max-attempt}")
  private String maxRetry;

  public KafkaResourceEventConsumer(final ResourceEventService resourceEventService,
      final KafkaMessageMapper kafkaMessageMapper) {
    this.resourceEventService = resourceEventService;
    this.kafkaMessageMapper = kafkaMessageMapper;
  }

  @Trace
  @KafkaHandler
  public void consume(@Payload ResourceEvent resourceEvent,
      @Nullable @Header(name = "method") String method) {
    // A non-blank method header is only logged and does not change how the event is handled.
    if (StringUtils.isNotBlank(method)) {
      log.warn("Deprecated method header still found. {}", method);
    }
    log.info("Received kafka message, event id: '{}'", resourceEvent.getEventId());
    ResourceEventDto resourceEventDto = kafkaMessageMapper.fromAvroResourceEventToResourceEventDto(resourceEvent);

    resourceEventService.process(resourceEventDto);

  }

  @Bean
  public DefaultErrorHandler errorHandler() {

    // Both properties are parsed when the bean is created, and a non-numeric value throws
    // NumberFormatException. FixedBackOff's second argument counts retries after the first
    // attempt, so interval 1000 and max-attempt 3 allow up to four deliveries one second apart
    // before the handler gives up.
    return new DefaultErrorHandler(new FixedBackOff(Long.parseLong(retryInterval), Long.parseLong(maxRetry)));

  }

}
