// Stand-in for the host platform's HelpManager: opens a help topic. There is no help viewer here.
package com.intellij.openapi.help;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HelpManager {
  private static final HelpManager INSTANCE = new HelpManager();

  public static @NotNull HelpManager getInstance() {
    return INSTANCE;
  }

  public void invokeHelp(@Nullable String id) {
  }
}
