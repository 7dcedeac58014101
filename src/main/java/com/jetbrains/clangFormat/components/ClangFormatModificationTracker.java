/*
 * A single modification counter, fetched as a service, whose increments invalidate cached
 * clang-format content and mark configuration changes.
 */
package com.jetbrains.clangFormat.components;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.util.SimpleModificationTracker;

public class ClangFormatModificationTracker extends SimpleModificationTracker {

  public static ClangFormatModificationTracker getInstance() {
    return ServiceManager.getService(ClangFormatModificationTracker.class);
  }
}
