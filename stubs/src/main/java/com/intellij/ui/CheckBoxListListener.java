// Stand-in for the host platform's CheckBoxListListener: told when a box of a CheckBoxList is ticked or cleared.
package com.intellij.ui;

public interface CheckBoxListListener {
  void checkBoxSelectionChanged(int index, boolean value);
}
