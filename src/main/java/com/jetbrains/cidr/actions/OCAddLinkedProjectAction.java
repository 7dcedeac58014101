/*
 * Lets the user pick an .xcodeproj bundle, starting in the project's base directory, and links the
 * chosen bundles into the current Xcode project file. doPerform builds the chooser and hands the
 * user's selection to addLinkedProjects. addLinkedProjects is public and static, so other callers
 * can reuse it, but it must be called outside a write action because it shows dialogs. For each
 * file it refuses duplicates and self-links, loads the project, adds the link inside a write
 * action, and then asks about header paths. It stops at the first failure, so files handled
 * earlier stay linked.
 */
package com.jetbrains.cidr.actions;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.lang.quickfixes.OCRegisterHeaderPathFix;
import com.jetbrains.cidr.xcode.XCLog;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OCAddLinkedProjectAction extends OCBaseAddAction {

  public OCAddLinkedProjectAction() {
    super(
        AppCodeBundle.messagePointer("action.linked.project.text"),
        AppCodeBundle.messagePointer("action.add.linked.project.to.xcode.project.description")
    );
  }

  @Override
  protected void doPerform(@NotNull final Project project, @NotNull final PBXProjectFile projectFile, DataContext dataContext) {
    String home = projectFile.getBaseDir().getPath();
    // When the base path is null, homeDir stays null and the chooser gets no starting directory.
    final VirtualFile homeDir = home != null ?
                                LocalFileSystem.getInstance().findFileByIoFile(new File(home))
                                :
                                null;
    // The arguments allow only single files, not multiple selection; the override replaces the
    // default selectability rule with an extension check, so a .xcodeproj bundle can be picked.
    final FileChooserDescriptor descriptor = new FileChooserDescriptor(true, false, false, false, false, false) {
      @Override
      public boolean isFileSelectable(final VirtualFile file) {
        return FileUtilRt.extensionEquals(file.getName(), "xcodeproj");
      }
    };

    // The callback runs with the confirmed selection; the boolean that addLinkedProjects returns
    // is ignored here.
    FileChooser
        .chooseFiles(descriptor, project, homeDir, files -> addLinkedProjects(files, projectFile, project));
  }

  /**
   * Returns false at the first rejected or unloadable file, and true when every file was linked;
   * an empty list returns true and changes nothing.
   */
  public static boolean addLinkedProjects(final List<VirtualFile> files, final PBXProjectFile projectFile, final Project project) {
    // The error dialogs and the header-path question below are modal, so this must not run under a
    // write action.
    XCLog.LOG.assertTrue(!ApplicationManager.getApplication().isWriteAccessAllowed(),
                         "Dialogs cannot be showing under writeAction");

    for (final VirtualFile file : files) {
      // Each chosen bundle is compared with every project already directly linked; a match shows
      // an error and ends the whole batch.
      for (final PBXProjectFile linkedProject : projectFile.getDirectlyLinkedProjects()) {
        if (linkedProject.getXcodeProjFile().equals(file)) {
          Messages.showErrorDialog(AppCodeBundle.message("dialog.message.project.already.linked.to",
                                                         file.getNameWithoutExtension(), project.getName()),
                                   AppCodeBundle.message("dialog.title.error.adding.linked.project"));
          return false;
        }
      }

      // A bundle that is the current project's own bundle is treated as the project itself and
      // is refused.
      if (file.equals(projectFile.getXcodeProjFile())) {
        Messages.showErrorDialog(AppCodeBundle.message("can.t.link.the.project.0.to.itself", project.getName()),
                                 AppCodeBundle.message("dialog.title.error.adding.linked.project"));
        return false;
      }

      final PBXProjectFile linkedProject = XcodeMetaData.getInstance(project).loadProject(file);
      // A project that fails to load ends the batch here without a dialog of its own.
      if (linkedProject == null) return false;

      // Only the model change runs inside the write action, so the dialogs around it stay legal.
      ApplicationManager.getApplication().runWriteAction(
          (Runnable)() -> projectFile.getManipulator().addLinkedProject(linkedProject)
      );

      // After linking, asks the user whether to register header paths for the new project, outside
      // the write action.
      new OCRegisterHeaderPathFix(null, linkedProject, file).invokeWithQuestion(project);
    }

    return true;
  }
}
