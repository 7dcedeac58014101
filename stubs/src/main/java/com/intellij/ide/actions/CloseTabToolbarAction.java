// Stand-in for the host platform's CloseTabToolbarAction: the toolbar button that closes the tab it sits in.
package com.intellij.ide.actions;

import com.intellij.openapi.actionSystem.AnAction;

public abstract class CloseTabToolbarAction extends AnAction {
  protected CloseTabToolbarAction() {
    super("Close");
  }
}
