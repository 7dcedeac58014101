// Stand-in for the host platform's NlsContexts: annotations that say where a localized string is shown.
package com.intellij.openapi.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class NlsContexts {
  private NlsContexts() {
  }

  @Retention(RetentionPolicy.CLASS)
  public @interface AttributeDescriptor {
  }
}
