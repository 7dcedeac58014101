/*
 * Static helpers for the memory profiler UI. They render a profiler error and its stack frames as
 * indented text, and walk and prune the error tree. They pick a frame that has both a directory
 * and a file for source navigation, turning it into a file, a document and a zero-based line. They
 * find the tool environment of the selected CMake run configuration and check or resolve paths on
 * local or remote hosts. They also queue background work, tree status changes and notifications;
 * tree status changes go through invokeLater so the Swing tree is touched on the UI thread.
 */
package com.jetbrains.cidr.cpp.profiling;

import com.intellij.execution.ExecutionException;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.PathKt;
import com.intellij.util.ui.StatusText;
import com.jetbrains.cidr.cpp.CLionProfilingBundle;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace;
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration;
import com.jetbrains.cidr.cpp.profiling.error.MemoryProfileError;
import com.jetbrains.cidr.cpp.profiling.error.MemoryProfileFrame;
import com.jetbrains.cidr.cpp.profiling.error.MemoryProfileStack;
import com.jetbrains.cidr.cpp.profiling.tree.MemoryProfileErrorCaptionTreeNode;
import com.jetbrains.cidr.cpp.profiling.tree.MemoryProfileTree;
import com.jetbrains.cidr.cpp.profiling.tree.MemoryProfileTreeNode;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;
import com.jetbrains.cidr.system.HostMachine;
import com.jetbrains.cidr.system.LocalHost;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.tree.TreeNode;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MemoryProfileUtil {
  /**
   * Used only by tryResolvePath; deleteDirectorySilently logs through the logger its caller passes
   * in.
   */
  private static final Logger LOG = Logger.getInstance(MemoryProfileUtil.class);

  @NlsSafe
  public static @NotNull String dump(
    final @NotNull MemoryProfileError error,
    final int stackTraceIndent
  ) {
    // Uses the platform line separator.
    return dump(error, stackTraceIndent, System.lineSeparator());
  }

  @NlsSafe
  public static @NotNull String dump(
    final @NotNull MemoryProfileError error,
    final int stackTraceIndent,
    final @NotNull @NlsSafe String newLineSeparator
  ) {
    // Example: caption "Leak", one description "Lost 8 bytes" and one frame with pointer "0x10",
    // function "f", file "/a/b.c", line "5", indent 2, joined by "\n", gives "Leak\nLost 8 bytes\n
    // at 0x10 f (b.c:5)\n".
    final var dump = new StringBuilder();

    if (StringUtil.isNotEmpty(error.getCaption())) {
      dump.append(error.getCaption()).append(newLineSeparator);
    }
    for (final var problemDescription : error.getProblemDescriptions()) {
      if (StringUtil.isNotEmpty(problemDescription.getText())) {
        dump.append(problemDescription.getText()).append(newLineSeparator);
      }
      for (final var frame : problemDescription.getStack().getFrames()) {
        // Every frame gets its own line, even when all its fields are empty, which leaves just the
        // indent and "at ". Without a pointer the function follows after two spaces.
        dump.append(StringUtil.repeat(" ", stackTraceIndent)).append("at ");
        if (StringUtil.isNotEmpty(frame.getInstructionPointer())) {
          dump.append(frame.getInstructionPointer());
        }
        if (StringUtil.isNotEmpty(frame.getFunction())) {
          dump.append(" ").append(frame.getFunction());
        }
        if (StringUtil.isNotEmpty(frame.getFile())) {
          // Only the base name is shown. The line number is appended only when a file is present.
          final var fileName = new File(frame.getFile()).getName();
          dump.append(" (").append(fileName);
          if (StringUtil.isNotEmpty(frame.getLine())) {
            dump.append(":").append(frame.getLine());
          }
          dump.append(")");
        }
        dump.append(newLineSeparator);
      }
    }

    return dump.toString();
  }

  public static @Nullable MemoryProfileError findNearestErrorInTheParent(@NotNull TreeNode node) {
    // Starts at the node itself, so a caption node returns its own error. Returns null when no
    // ancestor up to the root is a caption node.
    while (node != null && !(node instanceof MemoryProfileErrorCaptionTreeNode)) {
      node = node.getParent();
    }
    return node != null ? ((MemoryProfileErrorCaptionTreeNode)node).getError() : null;
  }

  /**
   * If the function returns <code>false</code>, {@link #checkPathExist(HostMachine, String)} will <i>always</i> return <code>true</code>.
   */
  public static boolean checkPathExistAllowed(final @NotNull HostMachine hostMachine) {
    // Existence can be checked on the local host, on any non-remote host, or on a remote host that
    // exposes its filesystem.
    return hostMachine instanceof LocalHost || !hostMachine.isRemote() || hostMachine.hasRemoteFS();
  }

  public static boolean checkPathExist(final @NotNull HostMachine hostMachine, final @NotNull String path) {
    // When checks are not allowed the path counts as existing. Otherwise an empty path is false
    // and the host's Path decides.
    return !checkPathExistAllowed(hostMachine) ||
      !StringUtil.isEmpty(path) && Files.exists(hostMachine.getPath(path));
  }

  /**
   * Returns null when there is no selected configuration or target, when the target has no
   * build-and-run configurations, or when getProfileInfoFor throws ExecutionException.
   */
  public static @Nullable CidrToolEnvironment getEnvironment(final @NotNull Project project) {
    final var workspace = CMakeWorkspace.getInstance(project);

    final var configurationWithTarget = CMakeAppRunConfiguration.getSelectedConfigurationAndTarget(project);
    if (configurationWithTarget == null) return null;

    final var currentConfiguration = configurationWithTarget.getFirst();
    final var target = configurationWithTarget.getSecond();

    if (currentConfiguration == null || target == null) return null;

    final var buildAndRunConfigurations = currentConfiguration.getBuildAndRunConfigurations(target);
    if (buildAndRunConfigurations == null) return null;

    try {
      final var profileInfo = workspace.getProfileInfoFor(buildAndRunConfigurations.buildConfiguration);
      return profileInfo.getEnvironment();
    }
    catch (final ExecutionException e) {
      return null;
    }
  }

  public static void deleteDirectorySilently(final @NotNull Path directory, final Logger logger) {
    try {
      // A missing directory is a no-op. Any failure during deletion is logged as a warning and not
      // rethrown.
      if (!Files.exists(directory)) {
        return;
      }
      PathKt.delete(directory, true);
    }
    catch (final Exception e) {
      logger.warn("Cannot delete directory: " + directory, e);
    }
  }

  public static @NotNull List<Path> getFiles(final @NotNull Path outputDirectory) throws IOException {
    // try-with-resources closes the directory stream that Files.list opens. Entry order is not
    // defined, and IOException reaches the caller.
    try (final var paths = Files.list(outputDirectory)) {
      return paths.collect(Collectors.toList());
    }
  }

  public static boolean isModelNavigatable(final @NotNull MemoryProfileTreeDataModel model) {
    // The model is navigatable if at least one error has a frame with both a directory and a file.
    return model.getErrors().stream().anyMatch(e -> getInnermostNavigatableStackFrame(e) != null);
  }

  public static @Nullable MemoryProfileFrame getInnermostNavigatableStackFrame(final @NotNull MemoryProfileError error) {
    // Descriptions are tried in order, and the first one whose stack yields such a frame wins.
    for (final var problemDescription : error.getProblemDescriptions()) {
      if (!problemDescription.getStack().isEmpty()) {
        final var frame = getInnermostNavigatableStackFrame(problemDescription.getStack());
        if (frame != null) {
          return frame;
        }
      }
    }
    return null;
  }

  public static @Nullable MemoryProfileFrame getInnermostNavigatableStackFrame(final @NotNull MemoryProfileStack stack) {
    // "Innermost" is the first frame in the stack's list order that has both a directory and a
    // file name.
    return ContainerUtil.find(stack.getFrames(),
                                 frame -> StringUtil.isNotEmpty(frame.getDirectory()) && StringUtil.isNotEmpty(frame.getFile()));
  }

  public static void removeNode(final @NotNull MemoryProfileTreeNode node, final @NotNull MemoryProfileTreeDataModel dataModel) {
    MemoryProfileTreeNode innerNode = node;
    MemoryProfileTreeNode outerNode = (MemoryProfileTreeNode)node.getParent();

    // Climbs while the parent is neither null nor the root and has exactly one child, so removal
    // takes out the whole chain that held only this branch. Example: root -> A -> B -> node, with
    // A and B each having one child, removes A and notifies root. If node's parent has two
    // children, only node is removed.
    while (
      !(outerNode == null || outerNode == dataModel.getRoot() || outerNode.getChildCount() != 1)
    ) {
      innerNode = outerNode;
      outerNode = (MemoryProfileTreeNode)outerNode.getParent();
    }

    dataModel.removeNodeFromParent(innerNode); // Remove the topmost ancestor that holds only this branch.
    dataModel.nodeChanged(outerNode); // Notify the UI that outerNode has changed.
  }

  /**
   * Posted with invokeLater, so the busy flag and empty text change later on the UI thread and not
   * during this call.
   */
  private static void changeTreeStatus(final @NotNull MemoryProfileTree tree, final boolean isBusy, final @NotNull @Nls String emptyText) {
    final var application = ApplicationManager.getApplication();
    application.invokeLater(() -> {
      tree.setPaintBusy(isBusy);
      tree.getEmptyText().setText(emptyText);
    });
  }

  public static @Nullable MemoryProfileNavigationData getNavigationData(final @NotNull MemoryProfileFrame frame) {
    // A null directory becomes empty, so the lookup path is then just the file name.
    final var directory = StringUtil.notNullize(frame.getResolvedLocalDirectory());
    final var fileName = StringUtil.notNullize(frame.getFile());
    final var filePath = FileUtil.join(directory, fileName);
    final var file = LocalFileSystem.getInstance().findFileByPath(filePath);
    if (file == null) return null;
    // The document is fetched inside a read action.
    final var document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(file));
    if (document == null) return null;
    // Converts the 1-based frame line to 0-based: "12" becomes 11, and a missing or unparsable
    // line becomes -2.
    final var lineNumber = StringUtil.parseInt(frame.getLine(), -1) - 1;

    return new MemoryProfileNavigationData(file, document, lineNumber);
  }

  public static void showNotification(
    final @NotNull NotificationGroup notificationGroup,
    @NlsContexts.NotificationTitle @NotNull String title,
    @NlsContexts.NotificationContent @NotNull String content,
    final @NotNull NotificationType notificationType,
    final @NotNull Project project
  ) {
    // Creates the notification and shows it at once for the given project.
    notificationGroup.createNotification(title, content, notificationType).notify(project);
  }

  public static void processOutputFromRemote(final @NotNull @NlsSafe String toolName, final Runnable outputProcessor, final @NotNull Project project) {
    // The false argument makes the task non-cancellable. Its title names the tool, and the
    // runnable runs on a background thread once queued.
    final var task = new Task.Backgroundable(project, CLionProfilingBundle.message("memory.profile.process.output.from.remote", toolName), false) {
      @Override
      public void run(final @NotNull ProgressIndicator indicator) {
        outputProcessor.run();
      }
    };
    task.queue();
  }

  public static void setTreeDataReady(final @NotNull MemoryProfileTree tree) {
    // Clears the busy indicator and restores the default empty-tree text.
    changeTreeStatus(tree, false, StatusText.getDefaultEmptyText());
  }

  public static void setTreeBusy(final @NotNull MemoryProfileTree tree, final @NotNull @Nls String emptyText) {
    changeTreeStatus(tree, true, emptyText);
  }

  public static @Nullable String tryResolvePath(final @NotNull String path, final @NotNull CidrToolEnvironment environment) {
    try {
      final var hostMachine = environment.getHostMachine();
      // Canonicalizes the single path on the tool's host.
      final String[] canonicalPaths = hostMachine.toCanonicalPath(List.of(path), true);
      // Resolution happens only if every canonical path exists on the host. The result is returned
      // only when exactly one resolved path comes back; otherwise the method returns null.
      if (ContainerUtil.and(canonicalPaths, e -> Files.exists(hostMachine.getPath(e)))) {
        final List<String> resolvedPaths = hostMachine.resolveAndCache(Arrays.asList(canonicalPaths));
        return (resolvedPaths.size() == 1) ? resolvedPaths.get(0) : null;
      }
    }
    catch (final Exception e) {
      // Any exception from canonicalizing, the existence check or resolving is logged and yields
      // null.
      LOG.warn("Cannot resolveAndCache directory: " + path, e);
    }
    return null;
  }

  /**
   * Private constructor: the class holds only static helpers.
   */
  private MemoryProfileUtil() {}
}
