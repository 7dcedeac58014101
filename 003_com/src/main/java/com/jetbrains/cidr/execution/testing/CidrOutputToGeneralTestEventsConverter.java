package com.jetbrains.cidr.execution.testing;

import com.intellij.openapi.util.Key;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

/**
 * What the test output converters share: the line the run prints when the test process ends, and
 * the debug log of the raw output.
 */
public final class CidrOutputToGeneralTestEventsConverter {
  @NonNls
  public static final Pattern PROCESS_FINISHED_PATTERN = Pattern.compile("\\s*Process finished with exit code -?\\d+\\s*");

  private CidrOutputToGeneralTestEventsConverter() {
  }

  public static void logOutput(@Nullable String text, @Nullable Key outputType) {
    if (CidrTestLog.LOG.isDebugEnabled()) {
      CidrTestLog.LOG.debug("[" + outputType + "] " + text);
    }
  }
}
