/*
 * Checks that generateDefaultHeaders puts the request id in a "request-id" header as UTF-8 bytes.
 */
package com.allelor.webhook_domain_events_consumer.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class KafkaUtilsTest {

  @Test
  void requestIdGoesOutAsUtf8Header() {
    // The é is two bytes in UTF-8, so a single-byte charset would give a different array.
    assertThat(KafkaUtils.generateDefaultHeaders("réq-1").lastHeader("request-id").value())
        .isEqualTo("réq-1".getBytes(StandardCharsets.UTF_8));
  }
}
