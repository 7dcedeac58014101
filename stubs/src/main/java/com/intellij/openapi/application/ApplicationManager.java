// Stand-in for the host platform's ApplicationManager: where the one Application is found.
package com.intellij.openapi.application;

import com.intellij.openapi.application.impl.ApplicationImpl;

public class ApplicationManager {
  protected static volatile Application ourApplication;

  /** The launcher's application; created with nothing registered when nobody set one. */
  public static Application getApplication() {
    if (ourApplication == null) {
      synchronized (ApplicationManager.class) {
        if (ourApplication == null) ourApplication = new ApplicationImpl(java.util.List.of());
      }
    }
    return ourApplication;
  }

  public static void setApplication(Application application) {
    ourApplication = application;
  }
}
