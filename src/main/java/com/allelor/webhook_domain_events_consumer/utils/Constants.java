/*
 * Shared string constants: a hash-sign key and the disabled-subscription flag value.
 */
package com.allelor.webhook_domain_events_consumer.utils;

public final class Constants {

    public static final String HASH_KEY = "#";

    public static final String SUBSCRIPTION_DISABLED = "N";

}
