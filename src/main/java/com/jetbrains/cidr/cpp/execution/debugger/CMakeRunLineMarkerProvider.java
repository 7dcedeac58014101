/*
 * Puts a run/debug gutter marker on the name of the first command in a CMake file that sits
 * directly in the workspace project directory and contains a top-level project() command. The
 * marker appears only when the CMake debugger is enabled, a profile can be resolved, its toolchain
 * is local and its CMake executable reports debug support. All checks run in getSlowInfo, and the
 * debug-support answer comes from a background probe cached in a volatile field. When the cache
 * misses, no marker is shown until the probe finishes and restarts highlighting of the file.
 */
package com.jetbrains.cidr.cpp.execution.debugger;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.execution.lineMarker.ExecutorAction;
import com.intellij.execution.lineMarker.RunLineMarkerContributor;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.cpp.CLionCMakeBundle;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeProfileInfo;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace;
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration;
import com.jetbrains.cidr.cpp.execution.CMakeBuildProfileExecutionTarget;
import com.jetbrains.cidr.cpp.toolchains.CMakeExecutableTool;
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment;
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains;
import com.jetbrains.cmake.psi.CMakeCommand;
import com.jetbrains.cmake.psi.CMakeCommandName;
import com.jetbrains.cmake.psi.CMakeFile;

import java.nio.file.Path;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CMakeRunLineMarkerProvider extends RunLineMarkerContributor {

  /**
   * Last probe result, written by the background task and read on highlighting threads, hence
   * volatile; it is replaced as a whole object so readers never see a half-updated record.
   */
  private volatile CMakeDebugSupportInfo myDebugSupportInfo;

  @Override
  @Nullable
  public Info getInfo(@NotNull PsiElement element) {
    // No marker in the fast pass: every condition needs workspace or executable state, which is
    // checked in getSlowInfo.
    return null;
  }

  @Override
  public Info getSlowInfo(@NotNull PsiElement element) {
    if (!CMakeDebugProcess.isEnabled()) return null;
    // The cheap PSI-shape check runs before anything that touches the workspace, so most elements
    // are rejected early.
    if (!isFirstCommandId(element)) return null;

    Project project = element.getProject();
    CMakeProfileInfo cmakeProfile = getCMakeProfileInfo(project);
    if (cmakeProfile == null) return null;

    PsiFile file = element.getContainingFile();
    if (!isMainProjectFile(file)) return null;

    if (!isCMakeSupportsDebug(cmakeProfile, element.getProject(), file)) return null;

    // The tooltip lambda ignores its element argument, so every marker shows the same bundle text.
    return new Info(AllIcons.RunConfigurations.TestState.Run,
                    ignored -> CLionCMakeBundle.message("cmake.dbg.gutter.icon.tooltip"),
                    ExecutorAction.getActions(0));
  }

  /**
   * True only when the file's parent directory equals the workspace project path, e.g.
   * /p/CMakeLists.txt with project path /p; a file under /p/sub, or one with no virtual file,
   * gives false.
   */
  private static boolean isMainProjectFile(@Nullable PsiFile file) {
    if (file == null) return false;
    Project project = file.getProject();
    CMakeWorkspace cmakeWorkspace = CMakeWorkspace.getInstance(project);
    VirtualFile vfile = file.getVirtualFile();
    VirtualFile dir = vfile == null ? null : vfile.getParent();
    String dirPath = dir == null ? null : dir.getPath();
    return dirPath != null
      && cmakeWorkspace.getProjectPath().equals(Path.of(dirPath));
  }

  /**
   * The element must be the child of the CMakeCommandName of the first CMakeCommand found in the
   * file, and some top-level command must be named exactly "project".
   */
  private static boolean isFirstCommandId(@NotNull PsiElement element) {
    CMakeFile file = ObjectUtils.tryCast(element.getContainingFile(), CMakeFile.class);
    if (file == null) return false;
    PsiElement parent = element.getParent();
    if (!(parent instanceof CMakeCommandName)) return false;
    parent = parent.getParent();
    if (!(parent instanceof CMakeCommand)) return false;
    if (parent != PsiTreeUtil.findChildOfType(file, CMakeCommand.class)) return false;
    return ContainerUtil.find(file.getTopLevelCommands(), it -> "project".equals(it.getName())) != null;
  }

  /**
   * Docker, WSL and remote toolchains, or a missing CMake tool, give false. The cache counts as a
   * hit only when path, length and lastModified all match, so a replaced executable triggers a new
   * probe. Each miss starts its own probe, and the last one to finish wins.
   */
  private boolean isCMakeSupportsDebug(@NotNull CMakeProfileInfo cmakeProfileInfo,
                                       @NotNull Project project,
                                       @NotNull PsiFile cmakeFile) {
    CPPEnvironment environment = cmakeProfileInfo.getEnvironment();
    CPPToolchains.Toolchain toolchain = environment == null ? null : environment.getToolchain();
    if (toolchain == null || !CMakeRunProfileState.isSupportedToolchain(toolchain)) {
      return false;
    }
    CMakeExecutableTool tool = environment.getCMake();
    if (tool == null) {
      return false;
    }
    var cmake = tool.getExecutable();

    var debugSupportInfo = myDebugSupportInfo;
    if (debugSupportInfo != null && cmake.getPath().equals(debugSupportInfo.cmakePath)
        && cmake.length() == debugSupportInfo.length && cmake.lastModified() == debugSupportInfo.lastModified) {
      return debugSupportInfo.supportDebug;
    }

    // Not cached yet: query the cmake executable in background and re-highlight the file afterwards
    ProgressManager.getInstance().runProcessWithProgressAsynchronously(new Task.Backgroundable(project, CLionCMakeBundle.message("cmake.dbg.read.version.progress")) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        // The result is stored before the restart so the re-run of getSlowInfo finds it in the
        // cache.
        myDebugSupportInfo =
          new CMakeDebugSupportInfo(cmake.getPath(), cmake.length(), cmake.lastModified(), tool.supportsDebug());
        DaemonCodeAnalyzer.getInstance(project).restart(cmakeFile);
      }
    }, new EmptyProgressIndicator());
    // Returns false while the probe is pending; the marker appears after the restart above.
    return false;
  }

  /**
   * Returns null while the workspace is uninitialized. With no selected build profile it falls
   * back to the first profile info; otherwise it matches by name and gives null when none matches.
   */
  @Nullable
  static CMakeProfileInfo getCMakeProfileInfo(@NotNull Project project) {
    CMakeWorkspace cmakeWorkspace = CMakeWorkspace.getInstance(project);
    if (!cmakeWorkspace.isInitialized()) return null;
    CMakeBuildProfileExecutionTarget selectedProfile = CMakeAppRunConfiguration.getSelectedBuildProfile(project);
    return selectedProfile == null
           ? ContainerUtil.getFirstItem(cmakeWorkspace.getProfileInfos())
           : getCMakeProfileInfoByName(cmakeWorkspace, selectedProfile.getProfileName());
  }

  @Nullable
  @Contract("_, null -> null")
  static CMakeProfileInfo getCMakeProfileInfoByName(@NotNull CMakeWorkspace cmakeWorkspace, @Nullable String profileName) {
    if (profileName == null) return null;
    return ContainerUtil.find(cmakeWorkspace.getProfileInfos(), it -> profileName.equals(it.getProfile().getName()));
  }

  /**
   * Identity of a probed executable (path, size, modification time) paired with whether it
   * supports debugging.
   */
  private static class CMakeDebugSupportInfo {
    private final String cmakePath;
    private final long length;
    private final long lastModified;
    private final boolean supportDebug;

    private CMakeDebugSupportInfo(@NotNull String cmakePath, long length, long lastModified, boolean supportDebug) {
      this.cmakePath = cmakePath;
      this.length = length;
      this.lastModified = lastModified;
      this.supportDebug = supportDebug;
    }
  }
}
