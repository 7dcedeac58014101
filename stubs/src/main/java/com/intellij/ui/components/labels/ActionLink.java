// Stand-in for the host platform's ActionLink: a label that performs an action when clicked.
package com.intellij.ui.components.labels;

import com.intellij.openapi.actionSystem.AnAction;

import javax.swing.JLabel;

public class ActionLink extends JLabel {
  private final AnAction myAction;

  public ActionLink(String text, AnAction action) {
    super(text);
    myAction = action;
  }

  public AnAction getAction() {
    return myAction;
  }
}
