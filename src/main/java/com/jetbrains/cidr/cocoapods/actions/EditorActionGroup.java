/*
 * Action group enabled and shown only while the focused editor displays a Podfile.
 */
package com.jetbrains.cidr.cocoapods.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;

import org.jetbrains.annotations.NotNull;

public class EditorActionGroup extends DefaultActionGroup {
  @Override
  public void update(@NotNull AnActionEvent e) {
    e.getPresentation().setEnabledAndVisible(CocoaPodFileAction.isInsidePodFileEditor(e));
  }
}
