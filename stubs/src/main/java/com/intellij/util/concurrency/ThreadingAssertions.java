// Stand-in for the host platform's ThreadingAssertions: logs when the current thread lacks the expected access.
package com.intellij.util.concurrency;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;

public final class ThreadingAssertions {
  private static final Logger LOG = Logger.getInstance(ThreadingAssertions.class);

  public static void softAssertReadAccess() {
    if (!ApplicationManager.getApplication().isReadAccessAllowed()) LOG.error("Read access is allowed from inside read-action only");
  }
}
