// Stand-in for the host platform's HighlightDisplayLevel: the level an inspection's problems are shown at.
package com.intellij.codeHighlighting;

import com.intellij.lang.annotation.HighlightSeverity;
import org.jetbrains.annotations.NotNull;

/**
 * Pairs a display level with its severity; this stub defines just three levels.
 */
public class HighlightDisplayLevel {
  public static final HighlightDisplayLevel WARNING = new HighlightDisplayLevel(HighlightSeverity.WARNING);
  public static final HighlightDisplayLevel ERROR = new HighlightDisplayLevel(HighlightSeverity.ERROR);
  public static final HighlightDisplayLevel WEAK_WARNING = new HighlightDisplayLevel(HighlightSeverity.WEAK_WARNING);

  private final HighlightSeverity mySeverity;

  public HighlightDisplayLevel(@NotNull HighlightSeverity severity) {
    mySeverity = severity;
  }

  public @NotNull HighlightSeverity getSeverity() {
    return mySeverity;
  }
}
