// Stand-in for the host platform's WindowManagerEx: the IDE's project frames; there are none here.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.WindowManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WindowManagerEx extends WindowManager {
  private static final WindowManagerEx INSTANCE = new WindowManagerEx();

  public static @NotNull WindowManagerEx getInstanceEx() {
    return INSTANCE;
  }

  public @Nullable IdeFrame findFrameFor(@Nullable Project project) {
    return null;
  }
}
