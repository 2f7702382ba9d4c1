/*
 * Under the deployed profiles, provides the async SQS client.
 */
package com.allelor.webhook_domain_events_consumer.config;

import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.AmazonSQSAsyncClientBuilder;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Profile({"dev", "prodsandbox", "stage", "qa", "qa1", "uat", "prod"})
@Configuration
public class SQSAWSConfig {

    /**
     * AWS SQS
     */
    @Bean
    public AmazonSQSAsync amazonSQS() {
        // With no overrides, the builder takes region and credentials from the SDK's default
        // provider chains, and building fails if no region can be found.
        return AmazonSQSAsyncClientBuilder.standard().build();
    }

}
