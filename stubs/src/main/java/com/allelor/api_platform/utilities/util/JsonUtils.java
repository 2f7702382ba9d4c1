// Stand-in for the platform's shared library (not served by any registry): one shared ObjectMapper.
package com.allelor.api_platform.utilities.util;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class JsonUtils {

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private JsonUtils() {
  }

  public static ObjectMapper getObjectMapper() {
    return OBJECT_MAPPER;
  }
}
