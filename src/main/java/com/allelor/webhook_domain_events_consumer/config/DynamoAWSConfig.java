/*
 * Active only under the deployed profiles, this wires the DynamoDB beans used by the repositories
 * in the repository package. Spring builds them in dependency order: the table-name resolver feeds
 * the mapper config, and that config together with the region-bound client feeds the primary
 * DynamoDBMapper. That mapper wraps every load and save in an AttributeEncryptor whose key
 * material comes from KMS under keyArn. Credentials come from the SDK's default provider chain,
 * not from properties.
 */
package com.allelor.webhook_domain_events_consumer.config;

import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBAsyncClientBuilder;
import com.amazonaws.services.dynamodbv2.datamodeling.AttributeEncryptor;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodbv2.datamodeling.encryption.DynamoDBEncryptor;
import com.amazonaws.services.dynamodbv2.datamodeling.encryption.providers.DirectKmsMaterialProvider;
import com.amazonaws.services.kms.AWSKMSClientBuilder;

import org.apache.commons.lang3.StringUtils;
import org.socialsignin.spring.data.dynamodb.repository.config.EnableDynamoDBRepositories;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;

@Profile({"dev", "prodsandbox", "stage", "qa", "qa1", "uat", "prod"})
@Configuration
@EnableDynamoDBRepositories(basePackages = "com.allelor.webhook_domain_events_consumer.repository")
public class DynamoAWSConfig {

  /**
   * Amazon properties map to other variables, all of them are loaded from properties file.
   */
  @Value("${amazon.dynamodb.region}")
  private String region;

  @Value("${amazon.dynamodb.table-prefix}")
  private String prefix;

  @Value("${amazon.dynamodb.table-postfix}")
  private String postfix;

  // The #{null} default makes both KMS endpoint properties optional; dynamoDBMapper checks them
  // before using them.
  @Value("${amazon.kms.url:#{null}}")
  private String kmsUrl;

  @Value("${amazon.kms.region:#{null}}")
  private String kmsRegion;

  @Value("${amazon.webhook.issuer.kms.arn}")
  private String keyArn;

  /**
   * Builds the DynamoDB client for the configured region.
   */
  @Bean
  public AmazonDynamoDB amazonDynamoDB() {
    return AmazonDynamoDBAsyncClientBuilder.standard().withRegion(region).build();
  }

  @Bean
  @Primary
  public DynamoDBMapper dynamoDBMapper(AmazonDynamoDB amazonDynamoDB,
      DynamoDBMapperConfig dynamoDBMapperConfig) {
    AWSKMSClientBuilder kmsBuilder = AWSKMSClientBuilder.standard();
    // The endpoint override applies only when both values are non-blank. If either is missing, the
    // KMS client keeps the SDK's default endpoint and region resolution.
    if (StringUtils.isNotBlank(kmsUrl) && StringUtils.isNotBlank(kmsRegion)) {
      kmsBuilder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(kmsUrl, kmsRegion));
    }

    /*
     * Encryption materials come directly from KMS using the configured key.
     */
    final DirectKmsMaterialProvider cmp =
        new DirectKmsMaterialProvider(kmsBuilder.build(), keyArn);

    final DynamoDBEncryptor encryptor = DynamoDBEncryptor.getInstance(cmp);

    // Passing the mapper config here is what gives every mapped class its prefixed table names and
    // PUT saves.
    return new DynamoDBMapper(amazonDynamoDB, dynamoDBMapperConfig,
        new AttributeEncryptor(encryptor));
  }

  @Bean
  public DynamoDBMapperConfig dynamoDBMapperConfig(
      DynamoDbTableNameResolver dynamoDbTableNameResolver) {
    // Fields set in the builder override DynamoDBMapperConfig.DEFAULT. PUT saves replace the whole
    // stored item instead of updating only the modeled attributes.
    return new DynamoDBMapperConfig(DynamoDBMapperConfig.DEFAULT,
        new DynamoDBMapperConfig.Builder()
            .withSaveBehavior(DynamoDBMapperConfig.SaveBehavior.PUT)
            .withTableNameResolver(dynamoDbTableNameResolver)
            .build());
  }

  @Bean
  public DynamoDbTableNameResolver dynamoDbTableNameResolver() {
    return new DynamoDbTableNameResolver(prefix, postfix);
  }
}
