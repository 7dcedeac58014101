// Stand-in for the host platform's SshBundle: the SSH support's messages (the key is its text here).
package com.intellij.ssh;

import org.jetbrains.annotations.NotNull;

public final class SshBundle {
  private SshBundle() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return key;
  }
}
