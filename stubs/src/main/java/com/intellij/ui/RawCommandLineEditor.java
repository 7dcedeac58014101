// Stand-in for the host platform's RawCommandLineEditor: a field for a command line, kept as text.
package com.intellij.ui;

import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.BorderLayout;

public class RawCommandLineEditor extends JPanel implements TextAccessor {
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

  public RawCommandLineEditor(@org.jetbrains.annotations.NotNull java.util.function.Function<? super String, ? extends java.util.List<String>> splitter,
                              @org.jetbrains.annotations.NotNull java.util.function.Function<? super java.util.List<String>, String> joiner) {
    // The splitter and joiner are ignored in this stub; the platform's editor uses them when the
    // line is edited expanded.
    this();
  }

  public javax.swing.text.Document getDocument() {
    return textField.getDocument();
  }
}
