package com.allelor.webhook_domain_events_consumer.enumeration;

/**
 * Enum representing the status of an event:
 * - SUCCESS: Indicates the event was processed successfully
 * - FAILED: Indicates the event processing failed
 */
public enum EventStatus {
    /**
     * Neither constant is read by the listener or service code in this package.
     */
    SUCCESS,  // event has been successfully processed
    FAILED    // event processing has failed
}
