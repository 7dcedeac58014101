// Stand-in for the host platform's NodeDescriptor: how one element of a tree is presented, below its parent's descriptor.
package com.intellij.ide.util.treeView;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

public abstract class NodeDescriptor<E> {
  protected final Project myProject;
  private final NodeDescriptor<?> myParentDescriptor;

  public NodeDescriptor(@Nullable Project project, @Nullable NodeDescriptor<?> parentDescriptor) {
    myProject = project;
    myParentDescriptor = parentDescriptor;
  }

  public final @Nullable NodeDescriptor<?> getParentDescriptor() {
    return myParentDescriptor;
  }

  public final @Nullable Project getProject() {
    return myProject;
  }

  public abstract E getElement();
}
