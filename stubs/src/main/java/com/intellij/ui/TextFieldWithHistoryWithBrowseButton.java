// Stand-in for the host platform's TextFieldWithHistoryWithBrowseButton: an editable combo box of
// earlier entries with a browse button.
package com.intellij.ui;

import javax.swing.JButton;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class TextFieldWithHistoryWithBrowseButton extends JPanel {
  private final TextFieldWithHistory myCombo = new TextFieldWithHistory();

  public TextFieldWithHistoryWithBrowseButton() {
    super(new BorderLayout());
    myCombo.setEditable(true);
    add(myCombo, BorderLayout.CENTER);
    add(new JButton("..."), BorderLayout.EAST);
  }

  public TextFieldWithHistory getChildComponent() {
    return myCombo;
  }

  public String getText() {
    Object item = myCombo.getEditor().getItem();
    return item == null ? "" : item.toString();
  }

  public void setText(String text) {
    myCombo.getEditor().setItem(text);
  }
}
