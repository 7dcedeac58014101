/*
 * Describes a machine, local or remote, on which commands run, processes are managed and paths are
 * resolved. Implementations supply the abstract members, chiefly createProcessBuilder, getOSType
 * and the path and process operations. The default methods are built on top of those: runProcess
 * and createProcess configure a process builder, getOS and getName derive from getOSType, and the
 * three-argument sendSignal falls back to the two-argument one. findFilesWithExtension works
 * through java.nio Files on the given Path, not through the host.
 */
package com.jetbrains.cidr.system;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.ProcessInfo;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.system.OS;
import com.jetbrains.cidr.NamedPipe;
import com.jetbrains.cidr.execution.CidrRunProcessUtil;
import com.jetbrains.cidr.toolchains.OSType;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public interface HostMachine {
  boolean isRemote();

  /**
   * Only WSL-backed implementations need to override this; every other host reports false.
   */
  default boolean isWsl() {
    return false;
  }

  boolean hasRemoteFS();

  /** @deprecated use {@link #getOS()} instead. */
  @Deprecated(forRemoval = true, since = "2024.3")
  @NotNull OSType getOSType();

  @SuppressWarnings("deprecation")
  default @NotNull OS getOS() {
    // Implementations that supply only the deprecated getOSType still get a working getOS through
    // this conversion.
    return getOSType().toOS();
  }

  default @NotNull ProcessOutput runProcess(@NotNull GeneralCommandLine cl, int timeoutMs) throws ExecutionException {
    // Passing a null indicator means the run has no progress indicator to report to; the timeout
    // is forwarded unchanged.
    return runProcess(cl, null, timeoutMs);
  }

  default @NotNull ProcessOutput runProcess(@NotNull GeneralCommandLine cl, @Nullable ProgressIndicator indicator, int timeoutMs)
    throws ExecutionException {
    // The handler is built to capture its output and is marked short-lived with the caller's
    // indicator. The handler, indicator and timeout then go to CidrRunProcessUtil.runProcess,
    // whose ProcessOutput is returned.
    BaseProcessHandler<?> processHandler =
      createProcessBuilder()
        .withCapturedOutput(true)
        // all invocations of runProcess are marked as short-lived
        .withShortLived(true)
        .withProgressIndicator(indicator)
        .build(cl);
    return CidrRunProcessUtil.runProcess(processHandler, indicator, timeoutMs);
  }

  /** @deprecated use {@link #createProcessBuilder()} */
  @Deprecated(forRemoval = true)
  default @NotNull BaseProcessHandler<?> createProcess(@NotNull GeneralCommandLine cl, boolean colored, boolean usePty)
    throws ExecutionException {
    // Only colour and pty are set here, so output capture stays at whatever the builder uses by
    // default.
    return createProcessBuilder()
      .withColoredOutput(colored)
      .withPty(usePty)
      .build(cl);
  }

  /** As the three-argument form, with the output captured as asked; the process builder offers no line splitting, so readers split the output into lines. */
  default @NotNull BaseProcessHandler<?> createProcess(@NotNull GeneralCommandLine cl, boolean colored, boolean usePty,
                                                       boolean capturedOutput, boolean splitLines) throws ExecutionException {
    return createProcessBuilder()
      .withColoredOutput(colored)
      .withPty(usePty)
      .withCapturedOutput(capturedOutput)
      .build(cl);
  }

  @NotNull CidrProcessBuilder createProcessBuilder();

  void destroyProcess(@NotNull BaseProcessHandler<?> processHandler);

  void killProcessTree(@NotNull BaseProcessHandler<?> processHandler);

  @NotNull List<ProcessInfo> getProcessList() throws ExecutionException;

  /**
   * The default implementation ignores {@code mainProcess} and delegates to {@link #sendSignal(int, String)}.
   */
  default int sendSignal(int pid, @NotNull String signalName, @NotNull Process mainProcess) {
    return sendSignal(pid, signalName);
  }

  int sendSignal(int pid, @NotNull String signalName);

  @NotNull Path getPath(@NotNull @NonNls String first, @NotNull @NonNls String @NotNull ... more);

  @NotNull String @NotNull [] toCanonicalPath(@NotNull List<@NonNls String> paths, boolean replaceVars);

  @NotNull Path getTempDirectory();

  @NotNull Path createTempDirectory(@NotNull @NonNls String prefix, @Nullable @NonNls String suffix) throws IOException;

  @NotNull NamedPipe openNamedPipe() throws ExecutionException;

  @NotNull File resolvePath(@NotNull Path remotePath) throws IOException;

  @NotNull File resolvePath(@NotNull File config) throws IOException;

  @NotNull @Unmodifiable List<String> resolveAndCache(@NotNull List<String> paths);

  @NotNull @NonNls String getHostId();

  default void invalidateCache() { }

  default @NotNull @NonNls String getName() {
    // The OS part comes from the OSType's string form, giving names of the form "Local " or
    // "Remote " followed by that value.
    return (isRemote() ? "Remote " : "Local ") + getOSType();
  }

  /**
   * Returns all files with specified extension in the search path, depending on recursiveness of search
   * @param rootPath: directory to search in
   * @param isSearchRecursive: whether files should be searched recursively
   * @param extensions: extensions of files to be included in the file list
   */
  default @NotNull @Unmodifiable List<Path> findFilesWithExtension(
    @NotNull Path rootPath,
    Boolean isSearchRecursive,
    String... extensions
  ) throws IOException, ExecutionException {
    // A root that does not exist yields an empty list rather than the IOException that walking or
    // listing it would raise.
    if (!Files.exists(rootPath)) {
      return ContainerUtil.emptyList();
    }

    // The flag is a boxed Boolean and is unboxed here, so callers must not pass null.
    if (isSearchRecursive) {
      // try list files recursively
      final List<Path> files = new ArrayList<>();
      // The walk descends into every subdirectory under the root. A file matches when its full
      // path string ends with one of the extensions. An extension given without a dot, such as
      // "h", therefore also matches "build.sh". An empty extensions array matches nothing and
      // gives an empty list.
      Files.walkFileTree(rootPath, new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult visitFile(@Nullable Path file, @Nullable BasicFileAttributes attrs) {
          if (file != null && Files.isRegularFile(file) &&
              ContainerUtil.exists(extensions, extension -> file.toString().endsWith(extension))) {
            files.add(file);
          }
          // Returning CONTINUE for every file, matched or not, lets the walk cover the whole tree.
          return FileVisitResult.CONTINUE;
        }
      });
      return files;
    }
    else {
      // try list only files in surface level
      try (Stream<Path> filesStream = Files.list(rootPath)) {
        // Only the direct children of the root are examined, using the same regular-file and
        // suffix test. The try-with-resources closes the directory stream opened by Files.list.
        return filesStream
          .filter(p -> Files.isRegularFile(p) &&
                       ContainerUtil.exists(extensions, extension -> p.toString().endsWith(extension)))
          .collect(Collectors.toList());
      }
    }
  }

  /**
   * No-op by default.
   */
  @RequiresBackgroundThread
  default void waitForFilesSync() { }
}
