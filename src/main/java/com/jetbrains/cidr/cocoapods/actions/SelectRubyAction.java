/*
 * Opens the CocoaPods settings page so the user can pick a Ruby SDK. The action is shown only
 * while no SDK is selected, so it disappears once one is chosen.
 */
package com.jetbrains.cidr.cocoapods.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.cocoapods.CocoaPodsConfigurable;
import com.jetbrains.cidr.cocoapods.CocoaPodsUtils;

import org.jetbrains.annotations.NotNull;

public class SelectRubyAction extends AnAction {
  public SelectRubyAction() {
    super(AppCodeBundle.messagePointer("cocoapods.select.ruby.sdk"));
  }

  /**
   * This is the opposite of InstallGemAction's SDK check. Choosing a Ruby SDK comes before
   * installing the gem.
   */
  public static boolean isAvailable() {
    return CocoaPodsUtils.getCurrentSdk() == null;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    ShowSettingsUtil.getInstance().showSettingsDialog(e.getProject(), CocoaPodsConfigurable.class);
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    e.getPresentation().setEnabledAndVisible(isAvailable());
  }
}
