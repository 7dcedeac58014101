// Stand-in for the host platform's IdeEventQueue: the IDE's event queue, here only its popup manager.
package com.intellij.ide;

import org.jetbrains.annotations.NotNull;

public final class IdeEventQueue {
  private static final IdeEventQueue INSTANCE = new IdeEventQueue();
  private final IdePopupManager myPopupManager = new IdePopupManager();

  public static @NotNull IdeEventQueue getInstance() {
    return INSTANCE;
  }

  public @NotNull IdePopupManager getPopupManager() {
    return myPopupManager;
  }
}
