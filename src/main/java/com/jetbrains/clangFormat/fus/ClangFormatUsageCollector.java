/*
 * Declares the event log group "cidr.clang.format" at version 1 and registers one event in it,
 * exposed as a static field.
 */
package com.jetbrains.clangFormat.fus;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventId;

public final class ClangFormatUsageCollector {
  private static final EventLogGroup GROUP = new EventLogGroup("cidr.clang.format", 1);

  public static final EventId clangFormatFileCreated = GROUP.registerEvent("clang.format.file.created");

  /**
   * The private constructor leaves only the static members usable.
   */
  private ClangFormatUsageCollector() {
  }
}
