// Stand-in for the host platform's SeverityRegistrar: the highlighting of each severity in a project.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SeverityRegistrar {
  private static final SeverityRegistrar INSTANCE = new SeverityRegistrar();

  public static @NotNull SeverityRegistrar getSeverityRegistrar(@Nullable Project project) {
    return INSTANCE;
  }

  /** The highlighting type of the severity: the error or warning attributes by its level. */
  public @NotNull HighlightInfoType getHighlightInfoTypeBySeverity(@NotNull HighlightSeverity severity) {
    TextAttributesKey key = severity.compareTo(HighlightSeverity.ERROR) >= 0 ? TextAttributesKey.createTextAttributesKey("ERRORS_ATTRIBUTES")
                                                                            : TextAttributesKey.createTextAttributesKey("WARNING_ATTRIBUTES");
    return new HighlightInfoType.HighlightInfoTypeImpl(severity, key);
  }
}
