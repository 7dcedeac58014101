// Stand-in for the host platform's AppMode: how the IDE process runs; here always as one local
// process (no remote front end).
package com.intellij.idea;

public final class AppMode {
  private AppMode() {
  }

  public static boolean isMonolith() {
    return true;
  }

  public static boolean isDevServer() {
    return false;
  }

  /** Whether the IDE runs as the host of a remote development client; it does not here. */
  public static boolean isRemoteDevHost() {
    return false;
  }
}
