// Stand-in for the host platform's ComboboxWithBrowseButton: a combo box with a browse button that picks a file.
package com.intellij.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.TextComponentAccessor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComboBox;

/**
 * Combo box plus browse button; this stub ignores the title and description the platform's chooser
 * shows.
 */
public class ComboboxWithBrowseButton extends ComponentWithBrowseButton<JComboBox> {
  public ComboboxWithBrowseButton() {
    super(new JComboBox());
  }

  public ComboboxWithBrowseButton(@NotNull JComboBox comboBox) {
    super(comboBox);
  }

  public @NotNull JComboBox getComboBox() {
    return getChildComponent();
  }

  public void addBrowseFolderListener(@Nullable String title, @Nullable String description, @Nullable Project project,
                                      @NotNull FileChooserDescriptor descriptor, @NotNull TextComponentAccessor<? super JComboBox> accessor) {
    addActionListener(new BrowseFolderActionListener<>(this, project, descriptor, accessor));
  }
}
