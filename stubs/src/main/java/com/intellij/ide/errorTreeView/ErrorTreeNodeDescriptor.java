// Stand-in for the host platform's ErrorTreeNodeDescriptor: the presentation of an error tree element.
package com.intellij.ide.errorTreeView;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ErrorTreeNodeDescriptor extends NodeDescriptor<ErrorTreeElement> {
  private final ErrorTreeElement myElement;

  public ErrorTreeNodeDescriptor(@Nullable Project project, @Nullable NodeDescriptor<?> parentDescriptor, @NotNull ErrorTreeElement element) {
    super(project, parentDescriptor);
    myElement = element;
  }

  @Override
  public ErrorTreeElement getElement() {
    return myElement;
  }
}
