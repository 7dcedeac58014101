// Stand-in for the host platform's TextFieldWithHistory: an editable combo box that offers earlier entries.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import java.util.List;

public class TextFieldWithHistory extends JComboBox<String> {
  public TextFieldWithHistory() {
    setEditable(true);
  }

  public @NotNull JTextField getTextEditor() {
    return (JTextField)getEditor().getEditorComponent();
  }

  /** Replaces the offered entries, keeping the text being edited. */
  public void setHistory(@NotNull List<String> history) {
    String text = getTextEditor().getText();
    removeAllItems();
    history.forEach(this::addItem);
    getTextEditor().setText(text);
  }
}
