// Stand-in for the host platform's RevealFileAction: opens a file in the system's file manager (there is none here).
package com.intellij.ide.actions;

import org.jetbrains.annotations.NotNull;

import java.io.File;

public final class RevealFileAction {
  private RevealFileAction() {
  }

  public static void openFile(@NotNull File file) {
  }
}
