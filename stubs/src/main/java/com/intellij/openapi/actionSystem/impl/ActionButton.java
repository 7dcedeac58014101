// Stand-in for the host platform's ActionButton: a toolbar button that performs an action.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.Presentation;

import com.intellij.openapi.actionSystem.AnAction;

import javax.swing.JComponent;

public class ActionButton extends JComponent {
  private final AnAction action;
  private Presentation presentation;

  public ActionButton(AnAction action) {
    this.action = action;
  }

  public ActionButton(AnAction action, Presentation presentation, String place, java.awt.Dimension minimumSize) {
    this(action);
    setMinimumSize(minimumSize);
    this.presentation = presentation;
  }

  public AnAction getAction() {
    return action;
  }

  /** The presentation the button was made with; the action's own one when none was given. */
  public Presentation getPresentation() {
    return presentation != null ? presentation : action.getTemplatePresentation();
  }
}
