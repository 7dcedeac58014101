// Stand-in for the host Docker plugin's DockerIcons: its icons, as plain icons that remember their path.
package com.intellij.docker;

import com.intellij.ui.IconManager;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public final class DockerIcons {
  public static final @NotNull Icon Docker = IconManager.getInstance().getIcon("icons/docker.svg", DockerIcons.class);
}
