// Stand-in for the host platform's ThreadingAssertions: checks which thread runs the code.
package com.intellij.util.concurrency;

import com.intellij.openapi.application.ApplicationManager;

public final class ThreadingAssertions {
  private ThreadingAssertions() {
  }

  public static void assertBackgroundThread() {
    if (ApplicationManager.getApplication() != null && ApplicationManager.getApplication().isDispatchThread()) {
      throw new IllegalStateException("Access is allowed from background threads only");
    }
  }

  /**
   * The check does nothing in this stub, whereas the platform's version throws when it is called
   * off the event dispatch thread.
   */
  public static void assertEventDispatchThread() {
  }

  public static void softAssertReadAccess() {
    if (!ApplicationManager.getApplication().isReadAccessAllowed()) {
      com.intellij.openapi.diagnostic.Logger.getInstance(ThreadingAssertions.class).error("Read access is allowed from inside read-action only");
    }
  }

  public static void assertWriteAccess() {
    if (!ApplicationManager.getApplication().isWriteAccessAllowed()) {
      throw new IllegalStateException("Write access is allowed inside write-action only");
    }
  }

  public static void softAssertWriteAccess() {
    if (!ApplicationManager.getApplication().isWriteAccessAllowed()) {
      com.intellij.openapi.diagnostic.Logger.getInstance(ThreadingAssertions.class).error("Write access is allowed inside write-action only");
    }
  }

  public static void assertReadAccess() {
    if (!ApplicationManager.getApplication().isReadAccessAllowed()) {
      throw new IllegalStateException("Read access is allowed from inside read-action only");
    }
  }

  /** Reports, without failing, a call off the event thread; threads are not checked here. */
  public static void softAssertEventDispatchThread() {
  }
}
