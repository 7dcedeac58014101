// Stand-in for the host platform's RawCommandLineEditor: a field for a command line, kept as text.
package com.intellij.ui;

import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.BorderLayout;

public class RawCommandLineEditor extends JPanel {
  private final JTextField textField = new JTextField();

  public RawCommandLineEditor() {
    super(new BorderLayout());
    add(textField, BorderLayout.CENTER);
  }

  public String getText() {
    return textField.getText();
  }

  public void setText(String text) {
    textField.setText(text);
  }

  public JTextField getTextField() {
    return textField;
  }
}
