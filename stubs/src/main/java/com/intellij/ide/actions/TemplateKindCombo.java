// Stand-in for the host platform's TemplateKindCombo: a combo box of template kinds, each shown by its name.
package com.intellij.ide.actions;

import com.intellij.ui.ComboboxWithBrowseButton;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public class TemplateKindCombo extends ComboboxWithBrowseButton {
  @SuppressWarnings("unchecked")
  public void addItem(@NotNull String presentableName, @Nullable Icon icon, @NotNull String templateName) {
    getComboBox().addItem(presentableName);
  }
}
