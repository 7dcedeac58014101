// Stand-in for the host platform's ErrorViewStructure: the tree of messages an error tree view shows; the kinds of view define how messages are kept.
package com.intellij.ide.errorTreeView;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.util.ui.MutableErrorTreeView;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * The platform's class is concrete and keeps the messages and groups itself. Here every operation
 * is abstract and left to a subclass, and the constructor only stores the project and the warnings
 * flag.
 */
public abstract class ErrorViewStructure {
  private final Project myProject;
  private final boolean myCanHideWarnings;

  public ErrorViewStructure(@NotNull Project project, boolean canHideWarnings) {
    myProject = project;
    myCanHideWarnings = canHideWarnings;
  }

  public boolean isCanHideWarnings() {
    return myCanHideWarnings;
  }

  public abstract boolean shouldShowByKind(@NotNull ErrorTreeElementKind kind);

  public abstract boolean isToBuildChildrenInBackground(@NotNull Object element);

  public abstract @Nullable ErrorTreeElement getFirstMessage(@NotNull ErrorTreeElementKind kind);

  public abstract void removeGroup(String name);

  public abstract void removeElement(ErrorTreeElement element);

  public abstract ErrorTreeElement @NotNull [] getChildElements(@NotNull Object element);

  public abstract @Nullable ErrorTreeElement getParentElement(@NotNull Object element);

  public abstract @NotNull NodeDescriptor createDescriptor(@NotNull Object element, NodeDescriptor parentDescriptor);

  public abstract int getChildCount(GroupingElement groupingElement);

  public abstract void clear();

  public abstract @NotNull ErrorTreeElement getRootElement();

  public abstract ErrorTreeElement addMessage(@NotNull ErrorTreeElementKind kind, String @NotNull [] text, @Nullable VirtualFile underFileGroup,
                                              @Nullable VirtualFile file, int line, int column, @Nullable Object data);

  public abstract List<Object> getGroupChildrenData(String groupName);

  public abstract void addFixedHotfixGroup(String text, List<? extends SimpleErrorData> children);

  public abstract void addHotfixGroup(HotfixData hotfixData, List<? extends SimpleErrorData> children, MutableErrorTreeView treeView);

  public abstract ErrorTreeElement addMessage(@NotNull ErrorTreeElementKind kind, String[] text, Object data);

  public abstract ErrorTreeElement addNavigatableMessage(@Nullable String groupName, Navigatable navigatable, @NotNull ErrorTreeElementKind kind,
                                                         String[] message, Object data, String exportText, String rendererTextPrefix,
                                                         VirtualFile file);
}
