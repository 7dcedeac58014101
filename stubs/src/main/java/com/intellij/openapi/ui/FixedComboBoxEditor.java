// Stand-in for the host platform's FixedComboBoxEditor: a combo box editor over a JBTextField.
package com.intellij.openapi.ui;

import com.intellij.ui.components.JBTextField;

import javax.swing.plaf.basic.BasicComboBoxEditor;

public class FixedComboBoxEditor extends BasicComboBoxEditor {
  public FixedComboBoxEditor() {
    editor = new JBTextField();
  }

  public JBTextField getField() {
    return (JBTextField)editor;
  }
}
