/*
 * Runs `pod install` for the project's Podfile, then reopens the IDE project through the generated
 * Xcode workspace if it is not already open through one. Before the command it reads the argument
 * of the Podfile's first `workspace` call and turns off workspace notifications in the Xcode
 * metadata. onFinished turns them back on and runs the optional callback. On success,
 * findWorkspace resolves either the path given in the Podfile or a workspace named after the first
 * .xcodeproj in the Podfile directory. If neither is found, the user gets an error notification.
 */
package com.jetbrains.cidr.cocoapods.actions;

import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.SystemProperties;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.cocoapods.CocoaPodsUsageTrigger;
import com.jetbrains.cidr.fileTypes.XcodeProjFileType;
import com.jetbrains.cidr.fileTypes.XcodeWorkspaceFileType;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RubyPsiUtil;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall;

public class InstallAction extends CocoaPodConsoleAction {
  public InstallAction() {
    super(AppCodeBundle.messagePointer("cocoa.pods.install"));
  }

  @Override
  protected void actionPerformed(@NotNull Project project, @NotNull AnActionEvent event) {
    // No callback: the action only needs the install and the workspace switch.
    performInstall(getPodFile(project), null);
  }

  public static void performInstall(@NotNull PsiFile podFile, @Nullable Runnable callback) {
    CocoaPodsUsageTrigger.trigger("install");

    // Both values are computed before the command runs and captured by the handler, so the Podfile
    // is parsed in its state at launch.
    final VirtualFile podDir = getParentDir(podFile);
    final File workspaceFile = calcSpecifiedWorkspaceFile(podFile);

    XcodeMetaData metaData = XcodeMetaData.getInstance(podFile.getProject());
    // Paired with enableWorkspaceNotifications in onFinished; skipping that call would leave
    // notifications off.
    metaData.disableWorkspaceNotifications();

    performPodCommand("Install", podFile, "install", new ActionHandler() {
      @Override
      public void onSuccess(@NotNull Project project) {
        XcodeMetaData metaData = XcodeMetaData.getInstance(project);

        VirtualFile projectOrWorkspaceFile = metaData.getProjectOrWorkspaceFile();
        boolean hasWorkspace = projectOrWorkspaceFile != null &&
                               FileTypeRegistry.getInstance().isFileOfType(projectOrWorkspaceFile, XcodeWorkspaceFileType.INSTANCE);
        // Already opened through a workspace, so there is nothing to switch to.
        if (hasWorkspace) return;

        VirtualFile workspace = findWorkspace(podDir, workspaceFile);

        if (workspace != null) {
          VirtualFile finalWorkspace = workspace;
          // Reopening is deferred to the UI thread. The disposed check covers a project closed
          // before the runnable runs.
          ApplicationManager.getApplication().invokeLater(() -> {
            if (!project.isDisposed()) {
              XcodeMetaData.getInstance(project).reopenWithProjectOrWorkspaceFile(finalWorkspace);
            }
          });
        } else {
          notifyUser(project, AppCodeBundle.message("notification.content.can.t.find.workspace.at", podDir.getPath()), NotificationType.ERROR);
        }
      }

      @Override
      public void onFinished() {
        metaData.enableWorkspaceNotifications();

        if (callback != null) {
          callback.run();
        }
      }
    });
  }

  @Nullable
  private static VirtualFile findWorkspace(@NotNull VirtualFile podDir, @Nullable File workspaceFile) {
    // An explicit path wins. A leading "~/" becomes the user home, e.g. "~/ws/App.xcworkspace"
    // becomes home + "/ws/App.xcworkspace". Other relative paths resolve against the Podfile
    // directory. A refreshing lookup is used so a just-created workspace is found.
    if (workspaceFile != null) {
      String path = workspaceFile.getPath();
      if (path.startsWith("~" + File.separator)) {       //NON-NLS
        path = SystemProperties.getUserHome() + path.substring(1);
      }
      File file = FileUtil.isAbsolute(path) ? new File(path) : new File(podDir.getPath(), path);
      return VfsUtil.findFileByIoFile(file, true);
    }

    LocalFileSystem fs = LocalFileSystem.getInstance();
    // Refresh first so the children list includes a workspace pod has just written.
    fs.refreshFiles(Collections.singletonList(podDir));

    // Only the first .xcodeproj child counts: App.xcodeproj leads to App.xcworkspace. If that
    // workspace is absent the result is null, and other project files are not tried.
    for (VirtualFile child : podDir.getChildren()) {
      if (FileTypeRegistry.getInstance().isFileOfType(child, XcodeProjFileType.INSTANCE)) {
        String name = FileUtilRt.getNameWithoutExtension(child.getName());
        return podDir.findChild(name + '.' + XcodeWorkspaceFileType.INSTANCE.getDefaultExtension());
      }
    }

    return null;
  }

  @Nullable
  private static File calcSpecifiedWorkspaceFile(PsiFile podFile) {
    String workspacePath = ReadAction.compute(() -> {
      // A Podfile no longer valid yields no explicit workspace, so findWorkspace falls back to the
      // directory scan.
      if (!podFile.isValid()) return null;

      Collection<RCall> calls = PsiTreeUtil.findChildrenOfType(podFile, RCall.class);

      for (RCall call : calls) {
        // Only the first `workspace` call is used. If it has no arguments, the result is null even
        // when later calls exist.
        if ("workspace".equals(call.getCommand())) {
          List<RPsiElement> args = call.getArguments();
          return args.size() > 0 ? RubyPsiUtil.getElementText(args.get(0)) : null;
        }
      }

      return null;
    });
    if (workspacePath == null) return null;

    File file = new File(workspacePath);
    // the workspace name may be given without its extension
    if (!FileUtilRt.extensionEquals(file.getName(), "xcworkspace")) {
      // "App" becomes "App.xcworkspace" and "ws/App" becomes "ws/App.xcworkspace". A bare name has
      // a null parent, and File then uses the name alone.
      file = new File(file.getParent(), file.getName() + ".xcworkspace");
    }
    return file;
  }
}
