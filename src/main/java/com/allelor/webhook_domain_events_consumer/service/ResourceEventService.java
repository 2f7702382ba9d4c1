/*
 * Contract for turning one incoming resource event into webhook work.
 */
package com.allelor.webhook_domain_events_consumer.service;

import com.allelor.webhook_domain_events_consumer.dto.ResourceEventDto;

public interface ResourceEventService {

  void process(ResourceEventDto resourceEventDto);
}
