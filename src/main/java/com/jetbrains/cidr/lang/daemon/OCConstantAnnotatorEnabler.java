/*
 * Answers with the flag fixed at construction, whatever file is asked about.
 */
package com.jetbrains.cidr.lang.daemon;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/**
 * Gives the same answer for every file.
 */
public class OCConstantAnnotatorEnabler implements OCAnnotatorEnabler {
  private final boolean myAllowWarnings;

  public OCConstantAnnotatorEnabler(boolean allowWarnings) {
    myAllowWarnings = allowWarnings;
  }

  @Override
  public boolean allowWarningAnnotations(@NotNull PsiFile file, boolean defaultValue) {
    // The caller's defaultValue is ignored, so the fixed flag always wins.
    return myAllowWarnings;
  }
}
