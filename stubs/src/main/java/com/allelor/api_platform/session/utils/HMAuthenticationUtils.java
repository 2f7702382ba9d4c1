// Stand-in for the platform's sign-in service client, which is not rebuilt here: no user signs in
// on a listener thread, so the session it gives has no id.
package com.allelor.api_platform.session.utils;

import lombok.Value;

public final class HMAuthenticationUtils {

  private HMAuthenticationUtils() {
  }

  public static Session getSession() {
    return new Session(null);
  }

  @Value
  public static class Session {
    String sessionId;
  }
}
