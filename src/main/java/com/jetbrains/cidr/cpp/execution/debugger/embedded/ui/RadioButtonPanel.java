/*
 * Shows one radio button per value in a single button group and tracks the selected value by its
 * index: each button's change listener updates the index when the user picks it, and
 * setSelectedValue selects a button from code. The first button starts selected, so values must be
 * non-empty.
 */
package com.jetbrains.cidr.cpp.execution.debugger.embedded.ui;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.panels.HorizontalLayout;

import java.awt.LayoutManager;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

import org.jetbrains.annotations.NotNull;

public class RadioButtonPanel <T> extends JBPanel {
  @NotNull protected final T[] myValues;
  @NotNull protected final AbstractButton[] myButtons;
  @NotNull protected final ButtonGroup group;
  private int mySelectedIndex;

  public RadioButtonPanel(@NotNull T[] values) {
    this(values, new HorizontalLayout(16));
  }

  public RadioButtonPanel(@NotNull T[] values, LayoutManager layout) {
    super(layout);
    myValues = values;
    group = new ButtonGroup();
    myButtons = new AbstractButton[values.length];
    for (int i = 0; i < values.length; i++) {
      // A null value is shown as "-", and the label's first letter is capitalized.
      final String text = StringUtil.capitalize(Objects.toString(values[i], "-"));
      JRadioButton button = new JRadioButton(text);
      button.setIconTextGap(6);
      myButtons[i] = button;
      add(button);
      group.add(button);

      final int finalI = i;
      button.addChangeListener(__ -> {
        // Change events also fire when a button loses selection, so only the button now selected
        // writes its index.
        if (button.isSelected()) {
          RadioButtonPanel.this.mySelectedIndex = finalI;
        }
      });
    }
    myButtons[0].setSelected(true);
  }

  @NotNull
  public T getSelectedValue() {
    return myValues[mySelectedIndex];
  }

  public void setSelectedValue(@NotNull T value) {
    int selectedIndex = -1;
    // Stops at the first match, so with duplicates {a, b, a} selecting a picks index 0.
    for (int i = 0; i < myValues.length && (selectedIndex < 0); i++) {
      if (Objects.equals(value, myValues[i])) {
        selectedIndex = i;
      }
    }
    if (selectedIndex < 0) {
      // Thrown when no entry equals the value.
      throw new IllegalArgumentException();
    }
    if (mySelectedIndex != selectedIndex) {
      myButtons[selectedIndex].setSelected(true);
      mySelectedIndex = selectedIndex;
    }
  }
}
