// Stand-in for the host platform's TreeUIHelper: installs the host's tree helpers (speed search); there are none here.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.JTree;

public class TreeUIHelper {
  private static final TreeUIHelper INSTANCE = new TreeUIHelper();

  public static @NotNull TreeUIHelper getInstance() {
    return INSTANCE;
  }

  public void installTreeSpeedSearch(@NotNull JTree tree) {
  }
}
