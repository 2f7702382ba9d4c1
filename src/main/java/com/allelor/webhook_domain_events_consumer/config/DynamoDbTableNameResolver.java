/*
 * Extends the mapper's default resolver so that each table name it derives from a class is wrapped
 * as prefix-name-postfix before the mapper uses it.
 */
package com.allelor.webhook_domain_events_consumer.config;

import com.amazonaws.services.dynamodbv2.datamodeling.DynamoDBMapperConfig;

import org.springframework.context.annotation.Profile;

@Profile({"dev", "prodsandbox", "stage", "qa", "qa1", "uat", "prod"})
public class DynamoDbTableNameResolver extends DynamoDBMapperConfig.DefaultTableNameResolver {

  private String prefix;
  private String postfix;

  public DynamoDbTableNameResolver() {
  }

  public DynamoDbTableNameResolver(final String prefix, final String postfix) {
    this.prefix = prefix;
    this.postfix = postfix;
  }

  @Override
  public String getTableName(Class<?> clazz, DynamoDBMapperConfig config) {
    String rawTableName = super.getTableName(clazz, config);
    return buildTableName(rawTableName, prefix, postfix);
  }

  public static String buildTableName(String rawTableName, String prefix, String postfix) {
    // For prefix "app", raw name "Events" and postfix "dev", this yields "app-Events-dev". A null
    // prefix or a null postfix makes concat throw NullPointerException.
    return prefix.concat("-").concat(rawTableName).concat("-").concat(postfix);
  }

}
