// Stand-in for the host platform's AbstractTreeNode: a node of a project-view tree.
package com.intellij.ide.util.treeView;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

public abstract class AbstractTreeNode<T> {
  private final Project project;
  private T value;

  protected AbstractTreeNode(Project project, @NotNull T value) {
    this.project = project;
    this.myProject = project;
    this.value = value;
  }

  public abstract @NotNull Collection<? extends AbstractTreeNode<?>> getChildren();

  public @Nullable String getName() {
    return value == null ? null : value.toString();
  }

  public final T getValue() {
    return value;
  }

  public final void setValue(T value) {
    this.value = value;
  }

  public Project getProject() {
    return project;
  }

  private AbstractTreeNode<?> parent;

  public @Nullable AbstractTreeNode<?> getParent() {
    return parent;
  }

  public void setParent(@Nullable AbstractTreeNode<?> parent) {
    this.parent = parent;
  }

  protected final Project myProject;

  /** Fills the presentation of the node; nothing by default. */
  protected void update(@NotNull com.intellij.ide.projectView.PresentationData presentation) {
  }

  /** The place of the node among its siblings; lighter nodes come first. */
  public int getWeight() {
    return 30;
  }
}
