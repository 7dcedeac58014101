// Stand-in for the C/C++ language engine's OCFile: a C-family source file.
package com.jetbrains.cidr.lang.psi;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

public interface OCFile extends PsiFile, OCElement {
  @Nullable OCFile getAssociatedFile();

  com.intellij.openapi.util.Key<UnusedChecksMode> UNUSED_CHECKS = com.intellij.openapi.util.Key.create("OCFile.UNUSED_CHECKS");
  com.intellij.openapi.util.Key<UnusedChecksMode> DFA_UNUSED_CHECKS = com.intellij.openapi.util.Key.create("OCFile.DFA_UNUSED_CHECKS");

  enum UnusedChecksMode {
    ENABLED,
    DISABLED
  }

  /** The language of the file: the one its resolve configuration gives it (a header's is that of the root it is read in, a file including it), else by the extension (c, m, mm; anything else is C++). */
  default @org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.OCLanguageKind getKind() {
    com.intellij.openapi.vfs.VirtualFile file = getVirtualFile();
    com.jetbrains.cidr.lang.OCLanguageKind rootKind = file == null ? null
      : com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil.getResolveRootAndActiveConfiguration(file, getProject()).getKind();
    if (rootKind != null) return rootKind;
    String name = getName();
    String extension = name.substring(name.lastIndexOf('.') + 1);
    switch (extension) {
      case "c": return com.jetbrains.cidr.lang.CLanguageKind.C;
      case "m": return com.jetbrains.cidr.lang.CLanguageKind.OBJ_C;
      case "mm": return com.jetbrains.cidr.lang.CLanguageKind.OBJ_CPP;
      default: return com.jetbrains.cidr.lang.CLanguageKind.CPP;
    }
  }

  /** Whether the file is a header, by its extension. */
  default boolean isHeader() {
    String name = getName();
    String extension = name.substring(name.lastIndexOf('.') + 1);
    return java.util.Set.of("h", "hh", "hpp", "hxx", "h++", "inl", "tcc").contains(extension);
  }

  /** The companion file with the same name (a header for a source and back). */
  default @Nullable OCFile getAssociatedFileWithSameName() {
    return getAssociatedFile();
  }
  /** Whether the file lies in the project's sources (not a library or system header). */
  default boolean isInProjectSources() {
    com.intellij.openapi.vfs.VirtualFile file = getVirtualFile();
    return file != null && com.intellij.openapi.roots.ProjectFileIndex.getInstance(getProject()).isInSource(file);
  }
}
