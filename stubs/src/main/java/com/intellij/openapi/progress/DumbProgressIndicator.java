// Stand-in for the host platform's DumbProgressIndicator: a progress indicator that shows nothing and is never cancelled.
package com.intellij.openapi.progress;

public class DumbProgressIndicator extends EmptyProgressIndicator {
  public static final DumbProgressIndicator INSTANCE = new DumbProgressIndicator();
}
