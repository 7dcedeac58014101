package com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.nodes;

import com.intellij.ui.SimpleColoredComponent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Color;
import java.util.List;

/**
 * A section of the package table tree. saveSelected and restoreSelected carry a selection across
 * rebuilds, which replace every child leaf.
 */
public abstract class PackageTableTreeNodeSource extends PackageTableTreeNode {
  public abstract void name(@NotNull SimpleColoredComponent component, @NotNull Color foreground, @NotNull Color background);

  public abstract void saveSelected(@NotNull List<? extends PackageTableTreeNodeLeaf> pkgs);

  public abstract @NotNull List<PackageTableTreeNodeLeaf> restoreSelected();

  public abstract @NotNull String getName();

  public abstract @Nullable Object getId();
}
