// Stand-in for the host platform's Lookup: the completion popup shown in an editor.
package com.intellij.codeInsight.lookup;

import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public interface Lookup {
  @NotNull JComponent getComponent();
}
