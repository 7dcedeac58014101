// Stand-in for the host platform's JBTextArea: a plain Swing text area.
package com.intellij.ui.components;

import javax.swing.JTextArea;

public class JBTextArea extends JTextArea {
  public JBTextArea() {
    super();
  }

  public JBTextArea(String text) {
    super(text);
  }

  public JBTextArea(javax.swing.text.Document document) {
    super(document);
  }
}
