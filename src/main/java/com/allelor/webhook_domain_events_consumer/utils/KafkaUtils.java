/*
 * Builds Kafka record headers that carry a request id, stored as UTF-8 bytes under the request-id
 * header key.
 */
package com.allelor.webhook_domain_events_consumer.utils;

import com.allelor.webhook_domain_events_consumer.kafka.constants.KafkaHeader;

import java.nio.charset.StandardCharsets;

import lombok.experimental.UtilityClass;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;

@UtilityClass
public final class KafkaUtils {

    public static Headers generateDefaultHeaders(String requestId) {
        // Each call returns a new mutable RecordHeaders; a null requestId throws
        // NullPointerException at getBytes.
        return new RecordHeaders()
                .add(KafkaHeader.REQUEST_ID_HEADER, requestId.getBytes(StandardCharsets.UTF_8));
    }

}
