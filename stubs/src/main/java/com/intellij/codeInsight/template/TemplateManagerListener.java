// Stand-in for the host platform's TemplateManagerListener: told when a live template starts in an editor.
package com.intellij.codeInsight.template;

import com.intellij.codeInsight.template.impl.TemplateState;
import org.jetbrains.annotations.NotNull;

public interface TemplateManagerListener {
  void templateStarted(@NotNull TemplateState state);
}
