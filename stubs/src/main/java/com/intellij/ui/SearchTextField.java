// Stand-in for the host platform's SearchTextField: a search box (a plain text field in a panel).
package com.intellij.ui;

import com.intellij.ui.components.JBTextField;
import org.jetbrains.annotations.NotNull;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;
import java.awt.BorderLayout;

public class SearchTextField extends JPanel {
  private final JBTextField textField = new JBTextField();

  public SearchTextField() {
    this(true);
  }

  public SearchTextField(boolean historyEnabled) {
    super(new BorderLayout());
    add(textField, BorderLayout.CENTER);
  }

  /** A search box whose entries are remembered under the key (not kept here). */
  public SearchTextField(@NotNull String historyPropertyName) {
    this(true);
  }

  public @NotNull JBTextField getTextEditor() {
    return textField;
  }

  public String getText() {
    return textField.getText();
  }

  public void setText(String text) {
    textField.setText(text);
  }

  public void addDocumentListener(@NotNull DocumentListener listener) {
    textField.getDocument().addDocumentListener(listener);
  }

  public void removeDocumentListener(@NotNull DocumentListener listener) {
    textField.getDocument().removeDocumentListener(listener);
  }
}
