// Stand-in for the host platform's ComponentContainer: a disposable holder of a component.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public interface ComponentContainer extends Disposable {
  @NotNull JComponent getComponent();

  JComponent getPreferredFocusableComponent();
}
