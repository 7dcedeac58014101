// Stand-in for the host platform's ModificationTracker: a counter that grows on every change.
package com.intellij.openapi.util;

public interface ModificationTracker {
  long getModificationCount();

  ModificationTracker NEVER_CHANGED = () -> 0;
}
