// Stand-in for the host platform's TemplateEditingAdapter: hears when a live template ends.
package com.intellij.codeInsight.template;

import org.jetbrains.annotations.NotNull;

public abstract class TemplateEditingAdapter {
  public void templateFinished(@NotNull Template template, boolean brokenOff) {
  }
}
