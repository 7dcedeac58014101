// Stand-in for the C/C++ formatter's CidrFormattingModelBuilder: only the requests for full formatting models
// (a nesting count) that edits made outside the editor take around their changes.
package com.jetbrains.cidr.lang.formatting;

import java.util.concurrent.atomic.AtomicInteger;

public final class CidrFormattingModelBuilder {
  private static final AtomicInteger ourFullModelRequests = new AtomicInteger();

  private CidrFormattingModelBuilder() {
  }

  public static void requestAlwaysCreateFullModel() {
    ourFullModelRequests.incrementAndGet();
  }

  public static void releaseAlwaysCreateFullModel() {
    ourFullModelRequests.decrementAndGet();
  }

  public static boolean isAlwaysCreateFullModel() {
    return ourFullModelRequests.get() > 0;
  }
}
