/*
 * Under the local, local-docker and test profiles, this replaces the deployed DynamoDB wiring with
 * a client pointed at a configured endpoint and signed with static credentials read from
 * properties. It builds the same resolver, mapper config and mapper chain as the deployed setup,
 * with the same prefix-name-postfix table names. Here, however, the mapper has no attribute
 * encryptor and the config keeps the default save behavior, so the mapper stores items without
 * encrypting them.
 */
package com.allelor.webhook_domain_events_consumer.config;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBAsyncClientBuilder;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapperConfig;

import org.socialsignin.spring.data.dynamodb.repository.config.EnableDynamoDBRepositories;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;

import software.amazon.awssdk.regions.Region;

@Profile({"local", "local-docker", "test"})
@Configuration
@EnableDynamoDBRepositories(basePackages = "com.allelor.webhook_domain_events_consumer.repository")
public class DynamoLocalConfig {

    /**
     * Amazon properties map to other variables, all of them are loaded from properties file.
     */
    @Value("${amazon.dynamodb.endpoint}")
    private String amazonDynamoDBEndpoint;

    @Value("${amazon.dynamodb.accesskey}")
    private String amazonAWSAccessKey;

    @Value("${amazon.dynamodb.secretkey}")
    private String amazonAWSSecretKey;

    @Value("${amazon.dynamodb.table-prefix}")
    private String prefix;

    @Value("${amazon.dynamodb.table-postfix}")
    private String postfix;

    /**
     * Builds the DynamoDB client against the configured local endpoint.
     */
    @Bean
    public AmazonDynamoDB amazonDynamoDB() {
        // The region is fixed to us-east-1 whatever the properties say, while requests go to the
        // configured endpoint.
        return AmazonDynamoDBAsyncClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(amazonAWSCredentials()))
                .withEndpointConfiguration(
                        new AwsClientBuilder.EndpointConfiguration(
                                amazonDynamoDBEndpoint, Region.US_EAST_1.toString())).build();

    }

    // This is exposed as a bean and also called directly above; Spring's configuration proxy
    // returns the same singleton for that inner call.
    @Bean
    public AWSCredentials amazonAWSCredentials() {
        return new BasicAWSCredentials(
                amazonAWSAccessKey, amazonAWSSecretKey);
    }

    @Bean
    @Primary
    public DynamoDBMapper dynamoDBMapper(AmazonDynamoDB amazonDynamoDB, DynamoDBMapperConfig dynamoDBMapperConfig) {
        // Without an AttributeEncryptor, attribute values are written and read as they are.
        return new DynamoDBMapper(amazonDynamoDB, dynamoDBMapperConfig);
    }

    @Bean
    public DynamoDBMapperConfig dynamoDBMapperConfig(DynamoDbTableNameResolver dynamoDbTableNameResolver) {
        // Only the table name resolver overrides DEFAULT here, so saves keep the mapper's default
        // UPDATE behavior.
        return new DynamoDBMapperConfig(
                DynamoDBMapperConfig.DEFAULT,
                new DynamoDBMapperConfig.Builder()
                        .withTableNameResolver(dynamoDbTableNameResolver)
                        .build()
        );
    }

    @Bean
    public DynamoDbTableNameResolver dynamoDbTableNameResolver() {
        return new DynamoDbTableNameResolver(prefix, postfix);
    }
}
