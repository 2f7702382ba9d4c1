package com.allelor.webhook_domain_events_consumer.kafka.constants;

import lombok.experimental.UtilityClass;

/**
 * Lombok makes the constructor private, so this class only holds constants.
 */
@UtilityClass
public final class KafkaHeader {

    // key for request id header
    public static final String REQUEST_ID_HEADER = "request-id";

}
