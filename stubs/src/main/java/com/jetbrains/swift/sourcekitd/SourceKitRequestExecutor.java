// Stand-in for the Swift language engine's SourceKitRequestExecutor: runs requests against SourceKit with a time limit; no SourceKit runs here, so it only keeps the limit.
package com.jetbrains.swift.sourcekitd;

public final class SourceKitRequestExecutor {
  private static volatile long ourRequestTimeoutMs = 30000;

  private SourceKitRequestExecutor() {
  }

  public static void setRequestTimeoutMs(long timeoutMs) {
    ourRequestTimeoutMs = timeoutMs;
  }

  public static long getRequestTimeoutMs() {
    return ourRequestTimeoutMs;
  }
}
