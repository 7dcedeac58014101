package com.jetbrains.cidr.cpp.execution.gdbserver;

import javax.swing.AbstractButton;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;

/**
 * A row of radio buttons, one per value, that tells listeners when the choice changes.
 */
public class RadioButtonPanel<T> extends com.jetbrains.cidr.cpp.execution.debugger.embedded.ui.RadioButtonPanel<T> {
  public RadioButtonPanel(@NotNull T[] values) {
    super(values);
  }

  public void addChangeListener(@NotNull ChangeListener listener) {
    for (AbstractButton button : myButtons) {
      button.addChangeListener(listener);
    }
  }
}
