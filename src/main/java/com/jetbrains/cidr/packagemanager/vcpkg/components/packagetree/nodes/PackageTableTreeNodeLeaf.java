package com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.nodes;

import com.intellij.ui.SimpleColoredComponent;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;
import java.awt.Color;

/**
 * One package row of the package table tree.
 */
public abstract class PackageTableTreeNodeLeaf extends PackageTableTreeNode {
  /** Identity of the leaf within its section, built by each subclass. */
  public abstract @NotNull String id();

  /** Append cell text to the given component, using these colours for the name. */
  public abstract void name(@NotNull SimpleColoredComponent component, @NotNull Color foreground, @NotNull Color background);

  public abstract void version(@NotNull SimpleColoredComponent component, @NotNull Color foreground, @NotNull Color background);

  public void update(@NotNull JComponent component) {
  }

  public abstract @NotNull String clipboardString();
}
