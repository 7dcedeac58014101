/*
 * Shared helpers for the memory profiler views: finding a source-backed stack frame in a reported
 * error, turning that frame into a file, document and line for navigation, and pruning the results
 * tree. Other helpers post notifications, run output parsing from a remote run as a background
 * task, and switch the result tree between busy and ready. Tree status updates are queued to the
 * event dispatch thread, so callers on any thread may use them.
 */
package com.jetbrains.cidr.cpp.profiling;

import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ui.StatusText;
import com.jetbrains.cidr.cpp.CLionProfilingBundle;
import com.jetbrains.cidr.cpp.profiling.error.MemoryProfileError;
import com.jetbrains.cidr.cpp.profiling.error.MemoryProfileFrame;
import com.jetbrains.cidr.cpp.profiling.error.MemoryProfileProblemDescription;
import com.jetbrains.cidr.cpp.profiling.error.MemoryProfileStack;
import com.jetbrains.cidr.cpp.profiling.tree.MemoryProfileTree;
import com.jetbrains.cidr.cpp.profiling.tree.MemoryProfileTreeNode;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MemoryProfileUtil {
  private MemoryProfileUtil() {}

  @Nullable
  public static MemoryProfileFrame getInnermostNavigatableStackFrame(@NotNull MemoryProfileError error) {
    // Descriptions are scanned in their own order and the first one whose stack yields a frame
    // with a source location wins; empty stacks are skipped.
    for (MemoryProfileProblemDescription problemDescription : error.getProblemDescriptions()) {
      if (!problemDescription.getStack().isEmpty()) {
        final MemoryProfileFrame navigatableFrame = getInnermostNavigatableStackFrame(problemDescription.getStack());
        if (navigatableFrame != null) {
          return navigatableFrame;
        }
      }
    }
    return null;
  }

  @Nullable
  public static MemoryProfileFrame getInnermostNavigatableStackFrame(@NotNull MemoryProfileStack stack) {
    // Picks the first frame, in the stack's own order, that has both a directory and a file name;
    // frames missing either cannot be opened in an editor.
    return stack.getFrames().stream()
      .filter(it -> StringUtil.isNotEmpty(it.getDirectory()) && StringUtil.isNotEmpty(it.getFile()))
      .findFirst().orElse(null);
  }

  public static void removeNode(@NotNull MemoryProfileTreeNode node, @NotNull MemoryProfileTreeDataModel dataModel) {
    MemoryProfileTreeNode child = node;
    MemoryProfileTreeNode item = (MemoryProfileTreeNode)node.getParent();

    // Ancestors left without other children are removed together with the node
    while (item != null && item != dataModel.getRoot() && item.getChildCount() == 1) {
      child = item;
      item = (MemoryProfileTreeNode)item.getParent();
    }

    // The removed node is the highest ancestor emptied by the removal, and the surviving parent
    // gets a change event so its view updates.
    dataModel.removeNodeFromParent(child);
    dataModel.nodeChanged(item);
  }

  @Nullable
  public static MemoryProfileNavigationData getNavigationData(@NotNull MemoryProfileFrame frame) {
    // A null directory or file is joined as an empty string.
    final String path = FileUtil.join(StringUtil.notNullize(frame.getDirectory()), StringUtil.notNullize(frame.getFile()));
    final VirtualFile vf = LocalFileSystem.getInstance().findFileByPath(path);
    if (vf != null) {
      // The document is fetched under a read action because this may run off the event dispatch
      // thread.
      final Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(vf));
      if (document != null) {
        // Converts the 1-based line text to 0-based: "12" gives 11, and text that does not parse
        // gives -2.
        final int line = StringUtil.parseInt(frame.getLine(), -1) - 1;
        return new MemoryProfileNavigationData(vf, document, line);
      }
    }
    return null;
  }

  public static void showNotification(@NotNull String toolId,
                                      @NlsContexts.NotificationTitle @Nullable String toolWindowTitle,
                                      @NlsContexts.NotificationContent @NotNull String message,
                                      @NotNull NotificationType notificationType,
                                      @NotNull Project project) {
    // The group is keyed by toolId and tied to the "Run" tool window.
    final NotificationGroup notificationGroup = NotificationGroup.toolWindowGroup(toolId, "Run");
    notificationGroup.createNotification(toolWindowTitle, null, message, notificationType).notify(project);
  }

  public static void processOutputFromRemote(@NotNull @NlsSafe String toolName,
                                             Runnable parser,
                                             @NotNull Project project) {
    // false makes the task non-cancellable, so the parser always runs to completion in the
    // background.
    final Task.Backgroundable backgroundable = new Task.Backgroundable(
      project,
      CLionProfilingBundle.message("memory.profile.process.output.from.remote", toolName),
      false) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        parser.run();
      }
    };
    backgroundable.queue();
  }

  public static void setTreeDataReady(@NotNull MemoryProfileTree tree) {
    changeTreeStatus(tree, false, StatusText.getDefaultEmptyText());
  }

  public static void setTreeBusy(@NotNull MemoryProfileTree tree, @NotNull @Nls String emptyText) {
    changeTreeStatus(tree, true, emptyText);
  }

  /**
   * Swing components must be changed on the event dispatch thread, so both updates are posted
   * there together.
   */
  private static void changeTreeStatus(@NotNull MemoryProfileTree tree, boolean paintBusy, @NotNull @Nls String emptyText) {
    ApplicationManager.getApplication().invokeLater(() -> {
      tree.setPaintBusy(paintBusy);
      tree.getEmptyText().setText(emptyText);
    });
  }
}
