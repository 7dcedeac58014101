package com.jetbrains.cidr.lang.daemon;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/**
 * Decides whether the built-in annotators may report warnings in a file.
 */
public interface OCAnnotatorEnabler {
  boolean allowWarningAnnotations(@NotNull PsiFile file, boolean defaultValue);
}
