// Stand-in for the host platform's TextFieldWithStoredHistory: a text field that remembers the texts entered under a key.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

public class TextFieldWithStoredHistory extends JPanel {
  private final String myPropertyName;
  private final JTextField myTextField = new JTextField();
  private final List<String> myHistory = new ArrayList<>();

  public TextFieldWithStoredHistory(@NotNull String propertyName) {
    super(new BorderLayout());
    myPropertyName = propertyName;
    add(myTextField, BorderLayout.CENTER);
  }

  public String getText() {
    return myTextField.getText();
  }

  public void setText(String text) {
    myTextField.setText(text);
  }

  public @NotNull JTextField getTextEditor() {
    return myTextField;
  }

  /** Keeps the current text as the most recent history entry. */
  public void addCurrentTextToHistory() {
    String text = getText();
    if (text == null || text.isEmpty()) return;
    myHistory.remove(text);
    myHistory.add(0, text);
  }

  public @NotNull List<String> getHistory() {
    return List.copyOf(myHistory);
  }
}
