// Stand-in for the C/C++ language engine's OCTestFrameworks: whether this thread may block on test indexing (not the event thread).
package com.jetbrains.cidr.lang;

import com.intellij.openapi.application.ApplicationManager;

public final class OCTestFrameworks {
  public static boolean canWaitInThisThread() {
    return !ApplicationManager.getApplication().isDispatchThread();
  }
}
