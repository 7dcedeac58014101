// Stand-in for the host platform's IdeFrame: a main window of the IDE.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

public interface IdeFrame {
  @Nullable Project getProject();

  default @Nullable StatusBar getStatusBar() {
    return null;
  }

  default @org.jetbrains.annotations.Nullable com.intellij.ui.BalloonLayout getBalloonLayout() {
    return null;
  }

  default @org.jetbrains.annotations.Nullable javax.swing.JComponent getComponent() {
    return null;
  }
}
