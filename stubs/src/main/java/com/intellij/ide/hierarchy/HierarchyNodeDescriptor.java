// Stand-in for the host platform's HierarchyNodeDescriptor: one node of a hierarchy tree, holding its PSI element.
package com.intellij.ide.hierarchy;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class HierarchyNodeDescriptor extends NodeDescriptor<PsiElement> {
  private final PsiElement myElement;
  protected final boolean myIsBase;

  protected HierarchyNodeDescriptor(@NotNull Project project, @Nullable NodeDescriptor<?> parentDescriptor,
                                    @NotNull PsiElement element, boolean isBase) {
    super(project, parentDescriptor);
    myElement = element;
    myIsBase = isBase;
  }

  public final @Nullable PsiElement getPsiElement() {
    return myElement;
  }

  @Override
  public PsiElement getElement() {
    return myElement;
  }

  /** The name shown for the node: a file's name, else the element's text form. */
  @Override
  public String toString() {
    return myElement instanceof PsiFileSystemItem ? ((PsiFileSystemItem)myElement).getName() : String.valueOf(myElement);
  }
}
