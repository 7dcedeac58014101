/*
 * Builds a node's children from the files that its file's include directives resolve to, each as a
 * non-base descriptor under the node. The included-by view reuses includedFiles and tests
 * membership in the returned set.
 */
package com.jetbrains.cidr.lang.hierarchy.include;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.hierarchy.OCClassHierarchyNodeDescriptor;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.psi.OCIncludeDirective;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The including view: below each file, the files its include directives resolve to, in directive
 * order, each file once.
 */
public class OCImportSuperHierarchyTreeStructure extends HierarchyTreeStructure {
  public OCImportSuperHierarchyTreeStructure(@NotNull Project project, @NotNull OCFile file) {
    super(project, new OCClassHierarchyNodeDescriptor(project, null, file, true));
  }

  @Override
  protected Object @NotNull [] buildChildren(@NotNull HierarchyNodeDescriptor descriptor) {
    return includedFiles(descriptor.getPsiElement()).stream()
      .map(file -> new OCClassHierarchyNodeDescriptor(myProject, descriptor, file, false))
      .toArray();
  }

  /** The files the element's include directives name that resolve to C-family files. */
  static @NotNull Set<OCFile> includedFiles(PsiElement element) {
    // Insertion-ordered set: directives for a.h, b.h and a.h again yield a.h then b.h.
    Set<OCFile> result = new LinkedHashSet<>();
    // Other elements give an empty set.
    if (!(element instanceof OCFile)) return result;
    // Directives anywhere in the file's tree count, not only those at the top level.
    for (OCIncludeDirective directive : PsiTreeUtil.findChildrenOfType(element, OCIncludeDirective.class)) {
      PsiFile included = directive.getIncludedFile();
      // Unresolved directives and ones naming files that are not OCFile are dropped.
      if (included instanceof OCFile) result.add((OCFile)included);
    }
    return result;
  }
}
