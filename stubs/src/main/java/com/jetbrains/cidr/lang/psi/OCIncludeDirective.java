// Stand-in for the C/C++ language engine's OCIncludeDirective: an #include / #import directive.
package com.jetbrains.cidr.lang.psi;

public interface OCIncludeDirective extends OCDirective {

  enum Delimiters {
    NONE, QUOTES, ANGLE_BRACKETS
  }

  /** How the included name is delimited; NONE unless the engine parsed it. */
  default @org.jetbrains.annotations.NotNull Delimiters getDelimiters() {
    return Delimiters.NONE;
  }

  /** The included name as written, without its delimiters. */
  default @org.jetbrains.annotations.NotNull String getReferenceText() {
    return "";
  }

  /** The file the directive includes; null when it was not resolved (nothing is resolved here). */
  default @org.jetbrains.annotations.Nullable com.intellij.psi.PsiFile getIncludedFile() {
    return null;
  }
}
