/*
 * Offers a console action that installs or updates the CocoaPods gem for the current Ruby SDK. It
 * shows an error dialog when the install reports a failure. The action is available only when an
 * SDK is selected and no gem version is found.
 */
package com.jetbrains.cidr.cocoapods.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.NlsContexts;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.cocoapods.CocoaPodsUtils;

import org.jetbrains.annotations.NotNull;

/**
 * The base class calls the project-level actionPerformed and isAvailable overrides below.
 */
public class InstallGemAction extends CocoaPodConsoleAction {
  public InstallGemAction() {
    super(AppCodeBundle.messagePointer("install.cocoapods.gem"));
  }

  @Override
  protected void actionPerformed(@NotNull Project project, @NotNull AnActionEvent event) {
    performInstall(project);
  }

  @NotNull
  @NlsContexts.DialogTitle
  public static String getErrorTitle(boolean update) {
    return update ?
           AppCodeBundle.message("dialog.title.can.t.update.cocoapods") :
           AppCodeBundle.message("dialog.title.can.t.install.cocoapods");
  }

  /**
   * Returns silently when no Ruby SDK is selected, because there is nothing to install into.
   */
  private static void performInstall(@NotNull Project project) {
    Sdk sdk = CocoaPodsUtils.getCurrentSdk();
    if (sdk == null) {
      return;
    }
    // This is read before installing, since afterwards a version would always be found. A version
    // already present means the run is an update, which picks the "can't update" title.
    boolean update = CocoaPodsUtils.getGemVersion(sdk) != null;
    // A non-null result is the error text to show to the user, and null means success.
    String error = CocoaPodsUtils.installOrUpdateGem(sdk);
    if (error != null) {
      Messages.showErrorDialog(project, error, getErrorTitle(update));
    }
  }

  @Override
  protected boolean isAvailable(@NotNull Project project, @NotNull AnActionEvent e) {
    return isAvailable();
  }

  public static boolean isAvailable() {
    return CocoaPodsUtils.getCurrentSdk() != null && CocoaPodsUtils.getGemVersion() == null;
  }
}
