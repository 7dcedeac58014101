// Stand-in for the host platform's UI designer ErrorInfo: a problem found in a property value.
package com.intellij.designer.model;

import com.intellij.lang.annotation.HighlightSeverity;
import org.jetbrains.annotations.NotNull;

public class ErrorInfo {
  private final String myName;
  private final String myPropertyName;
  private final HighlightSeverity myLevel;

  public ErrorInfo(@NotNull String name, @NotNull String propertyName, @NotNull HighlightSeverity level) {
    myName = name;
    myPropertyName = propertyName;
    myLevel = level;
  }

  public @NotNull String getName() {
    return myName;
  }

  public @NotNull String getPropertyName() {
    return myPropertyName;
  }

  public @NotNull HighlightSeverity getLevel() {
    return myLevel;
  }
}
