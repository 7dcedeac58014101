// Stand-in for the host platform's HierarchyTreeStructure: the nodes of one hierarchy view, built from its base node down.
package com.intellij.ide.hierarchy;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public abstract class HierarchyTreeStructure {
  protected final Project myProject;
  protected final HierarchyNodeDescriptor myBaseDescriptor;

  protected HierarchyTreeStructure(@NotNull Project project, @NotNull HierarchyNodeDescriptor baseDescriptor) {
    myProject = project;
    myBaseDescriptor = baseDescriptor;
  }

  public final @NotNull HierarchyNodeDescriptor getBaseDescriptor() {
    return myBaseDescriptor;
  }

  protected abstract Object @NotNull [] buildChildren(@NotNull HierarchyNodeDescriptor descriptor);

  public Object @NotNull [] getChildElements(@NotNull Object element) {
    return buildChildren((HierarchyNodeDescriptor)element);
  }
}
