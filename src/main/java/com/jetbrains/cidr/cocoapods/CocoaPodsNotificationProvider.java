/*
 * Shows an editor banner over Podfiles when CocoaPods cannot work: first when no Ruby SDK is
 * selected, otherwise when no gem version is found. Each banner has a link that runs an action by
 * id, either to pick Ruby or to install the gem. The constructor subscribes to the gem topic, so
 * every event there calls checkStatus. checkStatus schedules a refresh of all editor notifications
 * on the UI thread, and that refresh asks createNotificationPanel again for each open file.
 */
package com.jetbrains.cidr.cocoapods;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.ui.EditorNotifications;
import com.jetbrains.cidr.AppCodeBundle;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CocoaPodsNotificationProvider extends EditorNotifications.Provider<JComponent> {
  /**
   * Identifies this provider's panel among editor notifications, so the key must be unique to this
   * provider.
   */
  private static final Key<JComponent> KEY = Key.create("CocoaPodsNotificationProvider");

  public CocoaPodsNotificationProvider() {
    ApplicationManager.getApplication().getMessageBus().connect().subscribe(
      CocoaPodsUtils.GEM_TOPIC, () -> checkStatus());
  }

  public static void checkStatus() {
    // invokeLater lets checkStatus be called from any thread; the actual update runs later on the
    // UI thread.
    ApplicationManager.getApplication().invokeLater(() -> EditorNotifications.updateAll());
  }

  @Override
  public @NotNull Key<JComponent> getKey() {
    return KEY;
  }

  @Override
  public @Nullable JComponent createNotificationPanel(@NotNull VirtualFile file, @NotNull FileEditor fileEditor, @NotNull Project project) {
    if (!CocoaPodsUtils.isPodFile(file)) {
      return null;
    }

    // The SDK check comes first, so a missing Ruby shows only the Ruby banner even when the gem is
    // missing too.
    if (CocoaPodsUtils.getCurrentSdk() == null) {
      return createRubyPanel();
    }

    if (CocoaPodsUtils.getGemVersion() == null) {
      return createGemPanel();
    }

    // Once both checks pass, returning null removes any banner this provider was showing.
    return null;
  }

  private static JComponent createRubyPanel() {
    final EditorNotificationPanel panel = new EditorNotificationPanel();
    panel.setText(AppCodeBundle.message("link.label.current.version.ruby.not.selected.cocoapods.actions.analyses.will.not.work"));
    // The second argument is the id of a registered action, which runs when the link is clicked.
    panel.createActionLabel(AppCodeBundle.message("link.label.configure.ruby"), "CocoaPods.SelectRuby");

    return panel;
  }

  private static JComponent createGemPanel() {
    final EditorNotificationPanel panel = new EditorNotificationPanel();
    panel.setText(AppCodeBundle.message("link.label.cocoapods.gem.not.installed"));
    panel.createActionLabel(AppCodeBundle.message("link.label.install.gem"), "CocoaPods.InstallGem");

    return panel;
  }
}
