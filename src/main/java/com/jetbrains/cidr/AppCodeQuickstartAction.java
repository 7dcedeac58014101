/*
 * An action whose text comes lazily from the "quickstart.guide" bundle key; invoking it opens the
 * quickstart guide page in the system's default browser.
 */
package com.jetbrains.cidr;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;

public class AppCodeQuickstartAction extends AnAction {

  public AppCodeQuickstartAction() {
    super(AppCodeBundle.messagePointer("quickstart.guide"));
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    BrowserUtil.browse("https://www.jetbrains.com/objc/quickstart/index.html");
  }
}
