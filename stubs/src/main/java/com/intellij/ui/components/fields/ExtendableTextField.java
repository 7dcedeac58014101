// Stand-in for the host platform's ExtendableTextField: a text field that can carry extra buttons.
package com.intellij.ui.components.fields;

import com.intellij.ui.components.JBTextField;

public class ExtendableTextField extends JBTextField {
  public ExtendableTextField() {
  }
}
