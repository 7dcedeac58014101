/*
 * Finds, for each expanded node, the files that include its file by visiting every file under the
 * project base directory and keeping each C-family file whose includedFiles set from
 * OCImportSuperHierarchyTreeStructure contains the node's element. The whole tree is scanned again
 * for each expanded node, and every child is built as a non-base descriptor under the node.
 */
package com.jetbrains.cidr.lang.hierarchy.include;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.jetbrains.cidr.lang.hierarchy.OCClassHierarchyNodeDescriptor;
import com.jetbrains.cidr.lang.psi.OCFile;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The included-by view: below each file, the project's C-family files whose include directives
 * resolve to it, in the order they lie under the project directory.
 */
public class OCImportSubHierarchyTreeStructure extends HierarchyTreeStructure {
  public OCImportSubHierarchyTreeStructure(@NotNull Project project, @NotNull OCFile file) {
    super(project, new OCClassHierarchyNodeDescriptor(project, null, file, true));
  }

  @Override
  protected Object @NotNull [] buildChildren(@NotNull HierarchyNodeDescriptor descriptor) {
    PsiElement element = descriptor.getPsiElement();
    List<OCClassHierarchyNodeDescriptor> result = new ArrayList<>();
    // Only files under this directory are considered, so includers elsewhere do not appear.
    VirtualFile projectDir = myProject.getBaseDir();
    // A node that is not a C-family file, or a project without a base directory, gets no children.
    if (!(element instanceof OCFile) || projectDir == null) return result.toArray();

    PsiManager psiManager = PsiManager.getInstance(myProject);
    VfsUtilCore.visitChildrenRecursively(projectDir, new VirtualFileVisitor<Void>() {
      @Override
      public boolean visitFile(@NotNull VirtualFile file) {
        if (!file.isDirectory()) {
          PsiFile psiFile = psiManager.findFile(file);
          if (psiFile instanceof OCFile && OCImportSuperHierarchyTreeStructure.includedFiles(psiFile).contains(element)) {
            result.add(new OCClassHierarchyNodeDescriptor(myProject, descriptor, psiFile, false));
          }
        }
        // Returning true lets the visit descend into every directory.
        return true;
      }
    });
    return result.toArray();
  }
}
