// Stand-in for the host platform's TextFieldWithBrowseButton: a text field with a "..." button that
// opens a file chooser for it (the FileChooser stand-in).
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.ui.components.JBTextField;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.BorderLayout;

public class TextFieldWithBrowseButton extends JPanel implements com.intellij.openapi.Disposable {
  private final JTextField textField;
  private final JButton button = new JButton("...");
  private @Nullable FileChooserDescriptor fileChooserDescriptor;

  public TextFieldWithBrowseButton() {
    this(new JBTextField());
  }

  public TextFieldWithBrowseButton(@NotNull JTextField field) {
    super(new BorderLayout());
    textField = field;
    add(textField, BorderLayout.CENTER);
    add(button, BorderLayout.EAST);
  }

  public @NotNull JTextField getTextField() {
    return textField;
  }

  public @NotNull JButton getButton() {
    return button;
  }

  /** Enables or disables the field and its button with it. */
  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    textField.setEnabled(enabled);
    button.setEnabled(enabled);
  }

  public String getText() {
    return textField.getText();
  }

  public void setText(String text) {
    textField.setText(text);
  }

  public @Nullable FileChooserDescriptor getFileChooserDescriptor() {
    return fileChooserDescriptor;
  }

  public void setFileChooserDescriptor(@Nullable FileChooserDescriptor descriptor) {
    fileChooserDescriptor = descriptor;
  }

  public TextFieldWithBrowseButton(@NotNull JTextField field, @Nullable java.awt.event.ActionListener browseActionListener) {
    this(field);
    if (browseActionListener != null) button.addActionListener(browseActionListener);
  }

  public void addActionListener(@NotNull java.awt.event.ActionListener listener) {
    button.addActionListener(listener);
  }

  /** The button lets the user pick a file with the descriptor; the accessor puts its path into the field. */
  public void addBrowseFolderListener(@Nullable String title, @Nullable String description, @Nullable com.intellij.openapi.project.Project project,
                                      @NotNull FileChooserDescriptor descriptor, @NotNull TextComponentAccessor<? super JTextField> accessor) {
    fileChooserDescriptor = descriptor;
    button.addActionListener(e -> {
      com.intellij.openapi.vfs.VirtualFile chosen = com.intellij.openapi.fileChooser.FileChooser.chooseFile(descriptor, project, null);
      if (chosen != null) accessor.setText(textField, chosen.getPath());
    });
  }

  public TextFieldWithBrowseButton(@NotNull JTextField field, @Nullable java.awt.event.ActionListener browseActionListener,
                                   @Nullable com.intellij.openapi.Disposable parent) {
    this(field, browseActionListener);
  }

  public void addBrowseFolderListener(@NotNull TextBrowseFolderListener listener) {
    setFileChooserDescriptor(listener.getFileChooserDescriptor());
    listener.field = this;
    button.addActionListener(listener);
  }

  /** The button lets the user pick a file with the descriptor for the field. */
  public void addBrowseFolderListener(@Nullable String title, @Nullable String description, @Nullable com.intellij.openapi.project.Project project,
                                      @NotNull FileChooserDescriptor descriptor) {
    addBrowseFolderListener(title, description, project, descriptor, TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT);
  }

  /** Disposed with its owner; the plain field holds nothing to release. */
  @Override
  public void dispose() {
  }
}
