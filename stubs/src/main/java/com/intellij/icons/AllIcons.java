// Stand-in for the host platform's AllIcons: the platform's icons, as plain icons that remember their path.
package com.intellij.icons;

import com.intellij.ui.IconManager;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public final class AllIcons {
  private static @NotNull Icon load(@NotNull String path) {
    return IconManager.getInstance().getIcon(path, AllIcons.class);
  }

  public static final class Nodes {
    public static final @NotNull Icon Project = load("nodes/project.svg");
    public static final @NotNull Icon PpLib = load("nodes/ppLib.svg");
  }

  public static final class FileTypes {
    public static final @NotNull Icon Text = load("fileTypes/text.svg");
    public static final @NotNull Icon Properties = load("fileTypes/properties.svg");
  }
}
