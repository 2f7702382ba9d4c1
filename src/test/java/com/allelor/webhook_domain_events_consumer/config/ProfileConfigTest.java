/*
 * Builds small Spring contexts from only the AWS configuration classes under a chosen profile and
 * checks which DynamoDB and SQS beans result, without starting the service.
 */
package com.allelor.webhook_domain_events_consumer.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.allelor.api_platform.utilities.entity.webhook.action.WebhookActionDocument;
import com.amazonaws.services.dynamodbv2.datamodeling.AttributeEncryptor;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.sqs.AmazonSQSAsync;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.test.util.ReflectionTestUtils;

class ProfileConfigTest {

  /**
   * Under prod the mapper config must save with PUT and join prefix, table and postfix names, the
   * mapper must encrypt attributes, and exactly one SQS client must exist.
   */
  @Test
  void deployedProfileBuildsEncryptedMapperWithPutSavesAndPrefixedTableNames() {
    // The SDK's default region chain reads this before it would ask the instance metadata service.
    System.setProperty("aws.region", "us-east-1");
    try {
      new ApplicationContextRunner()
          .withUserConfiguration(DynamoAWSConfig.class, SQSAWSConfig.class)
          .withPropertyValues("spring.profiles.active=prod", "amazon.dynamodb.region=us-east-1",
              "amazon.dynamodb.table-prefix=wh", "amazon.dynamodb.table-postfix=prod",
              "amazon.webhook.issuer.kms.arn=arn:aws:kms:us-east-1:000000000000:key/test")
          .run(context -> {
            DynamoDBMapperConfig config = context.getBean("dynamoDBMapperConfig", DynamoDBMapperConfig.class);
            assertThat(config.getSaveBehavior()).isEqualTo(DynamoDBMapperConfig.SaveBehavior.PUT);
            // "wh" + "webhook_action" + "prod" joined with hyphens gives "wh-webhook_action-prod".
            assertThat(config.getTableNameResolver().getTableName(WebhookActionDocument.class, config))
                .isEqualTo("wh-webhook_action-prod");
            // The mapper keeps its attribute transformer in a private field, so it is read by
            // reflection.
            assertThat(ReflectionTestUtils.getField(context.getBean(DynamoDBMapper.class), "transformer"))
                .isInstanceOf(AttributeEncryptor.class);
            assertThat(context).hasSingleBean(AmazonSQSAsync.class);
          });
    } finally {
      // Cleared in finally so the region does not leak into later tests in the same JVM.
      System.clearProperty("aws.region");
    }
  }

  @Test
  void localDockerProfileGetsTheLocalSqsClient() {
    // Only SQSLocalConfig is loaded, with its endpoint on the local host.
    new ApplicationContextRunner()
        .withUserConfiguration(SQSLocalConfig.class)
        .withPropertyValues("spring.profiles.active=local-docker", "amazon.sqs.region=us-east-1",
            "amazon.sqs.endpoint=http://127.0.0.1:9324")
        .run(context -> assertThat(context).hasSingleBean(AmazonSQSAsync.class));
  }
}
