// Stand-in for the host platform's ActionButton: a toolbar button that performs an action.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.Presentation;

import com.intellij.openapi.actionSystem.AnAction;

import javax.swing.JComponent;

public class ActionButton extends JComponent {
  private final AnAction action;

  public ActionButton(AnAction action) {
    this.action = action;
  }

  public ActionButton(AnAction action, Presentation presentation, String place, java.awt.Dimension minimumSize) {
    this(action);
    setMinimumSize(minimumSize);
  }

  public AnAction getAction() {
    return action;
  }
}
