// Stand-in for the platform's shared library (not served by any registry).
package com.allelor.api_platform.utilities.util;

import java.time.Instant;

public final class DateUtils {

  private DateUtils() {
  }

  /** Now, as an ISO-8601 UTC string. */
  public static String currentDateTime() {
    return Instant.now().toString();
  }
}
