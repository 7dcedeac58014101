/*
 * Per-project startup activity that may run before indexing finishes and sets up two CocoaPods
 * refreshes. It subscribes to editor openings, so opening a file of the Podfile type refreshes the
 * list of available pods. It then resolves the current Ruby SDK on a pooled thread and configures
 * roots with it, under an empty progress indicator so that code checking for progress or
 * cancellation has an indicator to query.
 */
package com.jetbrains.cidr.cocoapods;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

final class CocoaPodsInitializer implements StartupActivity.DumbAware {
  @Override
  public void runActivity(@NotNull final Project project) {
    // connect() is given no parent disposable here, so the subscription is not tied to any
    // shorter-lived object.
    project.getMessageBus().connect().subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileEditorManagerListener() {
      @Override
      public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
        if (FileTypeRegistry.getInstance().isFileOfType(file, CocoaPodsFileType.FILE_TYPE)) {
          CocoaPodsUtils.updateAvailablePods();
        }
      }
    });
    // Runs off the calling thread. The SDK may be null and is passed to configureRootsAndRefresh
    // unchanged.
    ApplicationManager.getApplication().executeOnPooledThread(() -> ProgressManager.getInstance().runProcess(() -> {
      final Sdk sdk = CocoaPodsUtils.getCurrentSdk();
      CocoaPodsUtils.configureRootsAndRefresh(sdk, null);
    }, new EmptyProgressIndicator()));
  }
}
