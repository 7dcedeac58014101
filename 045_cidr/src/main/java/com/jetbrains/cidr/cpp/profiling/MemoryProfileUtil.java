/*
 * Static helpers for the memory profiler, used on their own rather than in a fixed order. They
 * check whether a path on a host can be tested and exists, and find the toolchain environment of
 * the selected CMake run configuration and build profile. They pick a stack frame that has a
 * source location and turn it into a file, document and zero-based line. They also prune emptied
 * nodes from the result tree, post notifications, queue background work, and switch the tree's
 * busy state through invokeLater. The only shared state is the logger.
 */
package com.jetbrains.cidr.cpp.profiling;

import com.intellij.execution.ExecutionException;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.PathKt;
import com.intellij.util.ui.StatusText;
import com.jetbrains.cidr.cpp.CLionProfilingBundle;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeProfileInfo;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace;
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration;
import com.jetbrains.cidr.cpp.execution.CMakeBuildProfileExecutionTarget;
import com.jetbrains.cidr.cpp.profiling.error.MemoryProfileError;
import com.jetbrains.cidr.cpp.profiling.error.MemoryProfileFrame;
import com.jetbrains.cidr.cpp.profiling.error.MemoryProfileProblemDescription;
import com.jetbrains.cidr.cpp.profiling.error.MemoryProfileStack;
import com.jetbrains.cidr.cpp.profiling.tree.MemoryProfileTree;
import com.jetbrains.cidr.cpp.profiling.tree.MemoryProfileTreeNode;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;
import com.jetbrains.cidr.system.HostMachine;
import com.jetbrains.cidr.system.LocalHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MemoryProfileUtil {
  private static final Logger LOG = Logger.getInstance(MemoryProfileUtil.class);

  private MemoryProfileUtil() {}

  /**
   * True when the host's file system can be checked from here: a LocalHost, any host that is not
   * remote, or a remote host that exposes a remote file system.
   */
  public static boolean checkPathExistAllowed(@NotNull HostMachine host) {
    return host instanceof LocalHost || !host.isRemote() || host.hasRemoteFS();
  }

  /**
   * When the check is not possible the path counts as present, so a remote host without a remote
   * file system gives true even for an empty path; otherwise the path must be non-empty and exist
   * through host.getPath.
   */
  public static boolean checkPathExist(@NotNull HostMachine host, @NotNull String path) {
    return !checkPathExistAllowed(host) || StringUtil.isNotEmpty(path) && Files.exists(host.getPath(path));
  }

  /**
   * Walks from the selected configuration and target pair to its build-and-run configurations and
   * then to the workspace profile info; any null link on the way gives null.
   */
  public static @Nullable CidrToolEnvironment getEnvironment(@NotNull Project project) {
    CMakeWorkspace cMakeWorkspace = CMakeWorkspace.getInstance(project);
    Pair<CMakeAppRunConfiguration, CMakeBuildProfileExecutionTarget> myTarget = CMakeAppRunConfiguration.getSelectedConfigurationAndTarget(project);

    if (myTarget == null) return null;

    CMakeAppRunConfiguration myConfiguration = myTarget.getFirst();
    CMakeBuildProfileExecutionTarget mySelectedProfile = myTarget.getSecond();
    if (myConfiguration == null || mySelectedProfile == null) return null;

    CMakeAppRunConfiguration.BuildAndRunConfigurations buildAndRunConfigurations = myConfiguration.getBuildAndRunConfigurations(mySelectedProfile);
    if (buildAndRunConfigurations == null) return null;

    try {
      CMakeProfileInfo profileInfo = cMakeWorkspace.getProfileInfoFor(buildAndRunConfigurations.buildConfiguration);
      return profileInfo.getEnvironment();
    } catch (ExecutionException e) {
      // A failure to get profile info is reported as "no environment" rather than thrown.
      return null;
    }
  }

  /**
   * Deletion is attempted only when the directory exists, and any failure is logged as a warning
   * through the given logger instead of being thrown.
   */
  public static void deleteDirectorySilently(@NotNull Path directory, Logger logger) {
    try {
      if (Files.exists(directory)) {
        PathKt.delete(directory, true);
      }
    } catch (Exception e) {
      logger.warn("Cannot delete directory: " + directory, e);
    }
  }

  /**
   * Lists only the direct entries of the directory, since Files.list does not recurse;
   * try-with-resources closes the directory stream.
   */
  public static @NotNull List<Path> getFiles(@NotNull Path outputDirectory) throws IOException {
    try (Stream<Path> pathStream = Files.list(outputDirectory)) {
      List<Path> paths = pathStream.collect(Collectors.toList());
      return paths;
    }
  }

  /**
   * Checks problem descriptions in order, skips those with an empty stack, and returns the first
   * frame found; null if no description has a frame with both a directory and a file.
   */
  public static @Nullable MemoryProfileFrame getInnermostNavigatableStackFrame(@NotNull MemoryProfileError error) {
    for (MemoryProfileProblemDescription description : error.getProblemDescriptions()) {
      if (!description.getStack().isEmpty()) {
        MemoryProfileFrame frame = getInnermostNavigatableStackFrame(description.getStack());
        if (frame != null) {
          return frame;
        }
      }
    }

    return null;
  }

  /**
   * The first frame in list order with a non-empty directory and file is returned;
   * ContainerUtil.find gives null when none matches.
   */
  public static @Nullable MemoryProfileFrame getInnermostNavigatableStackFrame(@NotNull MemoryProfileStack stack) {
    return ContainerUtil.find(
            stack.getFrames(),
            frame -> StringUtil.isNotEmpty(frame.getDirectory()) && StringUtil.isNotEmpty(frame.getFile()));
  }

  /**
   * Never removes the root. Example: root > A > B > leaf, where A and B each have one child: the
   * climb moves to B, then to A, and stops at root, so A is removed and root gets nodeChanged.
   */
  public static void removeNode(@NotNull MemoryProfileTreeNode node, @NotNull MemoryProfileTreeDataModel dataModel) {
    MemoryProfileTreeNode toRemove = node;
    MemoryProfileTreeNode parent = (MemoryProfileTreeNode)node.getParent();

    // Climb up through ancestors that would be left empty, so they are removed too
    while (parent != null && parent != dataModel.getRoot() && parent.getChildCount() == 1) {
      toRemove = parent;
      parent = (MemoryProfileTreeNode)parent.getParent();
    }

    dataModel.removeNodeFromParent(toRemove);
    // The first ancestor that keeps other children, or the root, is refreshed after losing its
    // child.
    dataModel.nodeChanged(parent);
  }

  /**
   * Joins the resolved local directory and the file name, with null parts treated as empty.
   * Returns null when the local file system has no such file or the file has no document.
   */
  public static @Nullable MemoryProfileNavigationData getNavigationData(@NotNull MemoryProfileFrame frame) {
    @NlsSafe String rawDirectory = StringUtil.notNullize(frame.getResolvedLocalDirectory());
    @NlsSafe String rawPath = StringUtil.notNullize(frame.getFile());

    String fullPath = FileUtil.join(rawDirectory, rawPath);
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(fullPath);
    if (file == null) return null;

    // Getting the document for a file reads model state, so it runs inside a read action.
    Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(file));
    if (document == null) return null;

    // Frame lines are one-based text, so "12" becomes 11; an unparsable line falls back to -1 and
    // becomes -2.
    int line = StringUtil.parseInt(frame.getLine(), -1) - 1;

    return new MemoryProfileNavigationData(file, document, line);
  }

  public static void showNotification(@NotNull String toolId,
                                      @NlsContexts.NotificationTitle @NotNull String title,
                                      @NlsContexts.NotificationContent @NotNull String description,
                                      @NotNull NotificationType type,
                                      @NotNull Project project) {
    // The group uses the tool id and is tied to the "Run" tool window.
    NotificationGroup group = NotificationGroup.toolWindowGroup(toolId, "Run");
    Notification notification = group.createNotification(title, description, type);
    notification.notify(project);
  }

  /**
   * Runs the task on a background thread as a task that cannot be cancelled, with a title built
   * from the tool id; the progress indicator is not used.
   */
  public static void processOutputFromRemote(@NotNull @NlsSafe String toolId,
                                             Runnable task,
                                             @NotNull Project project) {
    String message = CLionProfilingBundle.message("memory.profile.process.output.from.remote", toolId);

    new Task.Backgroundable(project, message, false) {
      @Override
      public void run(@NotNull ProgressIndicator progressIndicator) {
        task.run();
      }
    }.queue();
  }

  /**
   * Stops busy painting and restores the default empty-tree text.
   */
  public static void setTreeDataReady(@NotNull MemoryProfileTree tree) {
    changeTreeStatus(tree, false, StatusText.getDefaultEmptyText());
  }

  public static void setTreeBusy(@NotNull MemoryProfileTree tree, @Nls @NotNull String emptyText) {
    changeTreeStatus(tree, true, emptyText);
  }

  /**
   * Canonicalises the path on the environment's host and then resolves it, accepting the result
   * only when exactly one path comes back. Any exception is logged and gives null.
   */
  public static @Nullable String tryResolvePath(@NotNull String path, @NotNull CidrToolEnvironment environment) {
    try {
      String canonicalPath = environment.getHostMachine().toCanonicalPath(path, true);
      List<String> result = environment.getHostMachine().resolveAndCache(Collections.singletonList(canonicalPath));
      return result.size() == 1 ? result.get(0) : null;
    } catch (Exception e) {
      LOG.warn("Cannot resolveAndCache directory: " + path, e);
      return null;
    }
  }

  /**
   * Both changes are posted together to the event dispatch thread, so this can be called from any
   * thread.
   */
  private static void changeTreeStatus(@NotNull MemoryProfileTree tree, boolean isBusy, @Nls @NotNull String emptyText) {
    ApplicationManager.getApplication().invokeLater(() -> {
      tree.setPaintBusy(isBusy);
      tree.getEmptyText().setText(emptyText);
    });
  }
}
