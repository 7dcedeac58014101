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

  /** Goes to what the node stands for; nothing by default. */
  public void navigate(boolean requestFocus) {
  }

  public boolean canNavigate() {
    return false;
  }

  public boolean canNavigateToSource() {
    return false;
  }

  /** The version-control state the node is shown with. */
  public com.intellij.openapi.vcs.FileStatus getFileStatus() {
    return com.intellij.openapi.vcs.FileStatus.NOT_CHANGED;
  }

  /** Whether the node stands for the element (the view selects it for the element). */
  public boolean canRepresent(Object element) {
    return element != null && element.equals(getValue());
  }

  /** The text tests compare the node by. */
  public @Nullable String getTestPresentation() {
    return toString();
  }
}
