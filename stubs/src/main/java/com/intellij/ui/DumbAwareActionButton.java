// Stand-in for the host platform's DumbAwareActionButton: a toolbar button action that also runs while indexing.
package com.intellij.ui;

import com.intellij.openapi.project.DumbAware;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public abstract class DumbAwareActionButton extends AnActionButton implements DumbAware {
  public DumbAwareActionButton(@Nullable String text, @Nullable Icon icon) {
    super(text, icon);
  }
}
