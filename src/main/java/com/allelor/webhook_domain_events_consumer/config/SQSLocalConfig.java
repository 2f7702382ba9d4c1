package com.allelor.webhook_domain_events_consumer.config;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.AmazonSQSAsyncClientBuilder;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * This covers the same profiles as DynamoLocalConfig; SQSAWSConfig serves the deployed ones.
 */
@Profile({"local", "local-docker", "test"})
@Configuration
public class SQSLocalConfig {

    /**
     * Amazon properties map to other variables, all of them are loaded from properties file.
     */
    @Value("${amazon.sqs.region}")
    private String region;

    @Value("${amazon.sqs.endpoint}")
    private String amazonSQSEndpoint;

    /**
     * AWS SQS
     */
    @Bean
    public AmazonSQSAsync amazonSQS() {
        // Anonymous credentials mean requests go unsigned. The endpoint and region both come from
        // properties.
        return AmazonSQSAsyncClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new AnonymousAWSCredentials())
                ).withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(amazonSQSEndpoint, region))
                .build();
    }

}
