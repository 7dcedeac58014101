/*
 * Action that runs `pod init` to create a Podfile in the directory holding the Xcode project or
 * workspace file, then opens the new file. It is offered only when that directory exists, the
 * event carries a selected Xcode project, no Podfile is present yet and a CocoaPods gem version
 * can be found. perform builds the command arguments and passes an ActionHandler to
 * performPodCommand. On success the handler refreshes the directory, then opens the created
 * Podfile inside a write action on the UI thread. In unit-test mode the refresh and opening are
 * skipped.
 */
package com.jetbrains.cidr.cocoapods.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.AppCodeDataKeys;
import com.jetbrains.cidr.cocoapods.CocoaPodsUsageTrigger;
import com.jetbrains.cidr.cocoapods.CocoaPodsUtils;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import java.io.File;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreatePodFileAction extends CocoaPodConsoleAction {
  public CreatePodFileAction() {
    super(AppCodeBundle.messagePointer("create.cocoapods.podfile"));
  }

  @Override
  protected boolean isAvailable(@NotNull Project project, @NotNull AnActionEvent e) {
    PBXProjectFile projectFile = getSelectedProjectFile(e);
    return isApplicable(project, projectFile);
  }

  /**
   * Public and static so other callers can test the same four conditions; any one failing hides
   * the action through update.
   */
  public static boolean isApplicable(@NotNull Project project, @Nullable PBXProjectFile projectFile) {
    return getNewPodFileDir(project) != null
           && projectFile != null
           && CocoaPodsUtils.findPodFile(project) == null
           && CocoaPodsUtils.getGemVersion() != null;
  }

  @Override
  protected void actionPerformed(@NotNull Project project, @NotNull AnActionEvent event) {
    PBXProjectFile projectFile = getSelectedProjectFile(event);
    // isAvailable already required a selected project, so a null here is logged as an error
    // instead of being handled.
    OCLog.LOG.assertTrue(projectFile != null, "no selected project found");
    perform(projectFile);
  }

  protected static void perform(@NotNull final PBXProjectFile projectFile) {
    CocoaPodsUsageTrigger.trigger("createPodfile");

    final Project project = projectFile.getProject();
    final VirtualFile dir = getNewPodFileDir(project);
    OCLog.LOG.assertTrue(dir != null, "no root dir found");

    // The path is passed relative to the working directory, e.g. dir /work/App and project
    // /work/App/App.xcodeproj give "App.xcodeproj".
    String projectFilePath = FileUtil.getRelativePath(dir.getPath(), projectFile.getXcodeProjFile().getPath(), File.separatorChar);

    // Runs `pod init <relative project path>` with the Podfile directory as the working directory.
    performPodCommand("Create Podfile", project, dir.getPath(), Arrays.asList("init", projectFilePath),
                      new ActionHandler() {
                        @Override
                        public void onSuccess(@NotNull Project project) {
                          if (ApplicationManager.getApplication().isUnitTestMode()) {
                            return;
                          }

                          // Asynchronous, non-recursive refresh so the virtual file system sees
                          // the file pod wrote to disk; only then can findPodFile locate it. The
                          // callback hops to the UI thread and takes a write action before opening
                          // the editor.
                          dir.refresh(true, false,
                                      () -> ApplicationManager.getApplication().invokeLater(
                                        () -> ApplicationManager.getApplication().runWriteAction(
                                          (Runnable)() -> {
                                            final PsiFile podFile = CocoaPodsUtils.findPodFile(project);
                                            // If pod produced no Podfile, or it has no virtual
                                            // file, nothing is opened and no error is shown.
                                            if (podFile != null) {
                                              VirtualFile vFile = podFile.getVirtualFile();
                                              if (vFile != null) {
                                                FileEditorManager.getInstance(project).openFile(vFile, true);
                                              }
                                            }
                                          }
                                        )));
                        }

                        // Nothing to undo after the command, whatever its outcome.
                        @Override
                        public void onFinished() {
                        }

                      });
  }

  private static PBXProjectFile getSelectedProjectFile(@NotNull AnActionEvent e) {
    return e.getData(AppCodeDataKeys.PROJECT_FILE);
  }

  @Nullable
  public static VirtualFile getNewPodFileDir(@NotNull Project project) {
    // The new Podfile goes next to the project or workspace file; with no such file this returns
    // null, which makes isApplicable false.
    final VirtualFile file = XcodeMetaData.getInstance(project).getProjectOrWorkspaceFile();
    return file == null ? null : file.getParent();
  }
}
