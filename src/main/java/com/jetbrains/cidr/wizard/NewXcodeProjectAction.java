/*
 * Menu action that opens the new Xcode project wizard, or shows an info message naming the
 * expected Xcode base path when Xcode is not installed.
 */
package com.jetbrains.cidr.wizard;

import com.intellij.ide.IdeBundle;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.wm.impl.welcomeScreen.NewWelcomeScreen;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.CocoaCommonBundle;
import com.jetbrains.cidr.xcode.XcodeBase;

import org.jetbrains.annotations.NotNull;

public class NewXcodeProjectAction extends AnAction implements DumbAware {

  public NewXcodeProjectAction() {
    super(IdeBundle.messagePointer("title.new.project"),
          AppCodeBundle.messagePointer("project.wizard.create.a.new.xcode.project"), null);
  }

  @Override
  public void update(@NotNull final AnActionEvent e) {
    // Only the welcome-screen icon handling is applied; the action is never disabled here.
    NewWelcomeScreen.updateNewProjectIconIfWelcomeScreen(e);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    // The wizard needs an installed Xcode, so the action stops after the message.
    if (!XcodeBase.isInstalled()) {
      Messages.showInfoMessage(
          CocoaCommonBundle.message("settings.xcode.notFound", XcodeBase.getBasePath()),
          CocoaCommonBundle.message("settings.xcode.notFound.title")
      );
      return;
    }
    // Runs the project wizard with a null argument.
    new NewXcodeProjectWizard(null).runWizard();
  }
}
