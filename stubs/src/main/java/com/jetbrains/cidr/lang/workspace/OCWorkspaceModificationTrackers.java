// Stand-in for the C/C++ language engine's OCWorkspaceModificationTrackers: counts the changes of the resolve configurations.
package com.jetbrains.cidr.lang.workspace;

import java.util.concurrent.atomic.AtomicLong;

public class OCWorkspaceModificationTrackers {
  private final AtomicLong myProjectModelCount = new AtomicLong();

  public long getProjectModelModificationCount() {
    return myProjectModelCount.get();
  }

  public void incProjectModelModificationCount() {
    myProjectModelCount.incrementAndGet();
  }
}
