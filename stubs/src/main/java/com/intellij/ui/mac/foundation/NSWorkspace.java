// Stand-in for the host platform's NSWorkspace: the macOS shared workspace object; there is no Objective-C runtime here, so it is nil.
package com.intellij.ui.mac.foundation;

import org.jetbrains.annotations.NotNull;

public final class NSWorkspace {
  private NSWorkspace() {
  }

  public static @NotNull ID getInstance() {
    return Foundation.invoke("NSWorkspace", "sharedWorkspace");
  }
}
