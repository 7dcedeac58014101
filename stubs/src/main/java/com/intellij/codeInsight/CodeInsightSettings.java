// Stand-in for the host platform's CodeInsightSettings: the application's code insight options.
package com.intellij.codeInsight;

import com.intellij.openapi.application.ApplicationManager;
import org.jetbrains.annotations.NotNull;

/**
 * Options come from the application service, else from one shared default.
 */
public class CodeInsightSettings {
  private static final CodeInsightSettings DEFAULT = new CodeInsightSettings();

  public boolean AUTO_POPUP_JAVADOC_INFO = false;

  public static @NotNull CodeInsightSettings getInstance() {
    CodeInsightSettings service = ApplicationManager.getApplication().getService(CodeInsightSettings.class);
    return service != null ? service : DEFAULT;
  }

  public boolean SMART_INDENT_ON_ENTER = true;

  public boolean HIGHLIGHT_BRACES = true;
}
