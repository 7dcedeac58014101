/*
 * Test fixture for C/C++ projects that adds to the generic project fixture: platform-specific
 * allowed filesystem roots, removal of leftover Windows toolchain processes after the project
 * closes, an optional extra check when the project opens, queries over the workspace's resolve
 * configurations, and helpers that run compile, build, clean and install tasks. The instance
 * method collectAllowedRoots takes the parent's roots first and then the static platform list.
 * Workspace queries give empty results while no project is open. Every build helper hands off to
 * the inherited executeProjectTask or executeProjectTasks and returns the Pair that call produces.
 */
package com.jetbrains.cidr.cpp;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.util.ExecUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.CidrTestDataFixture;
import com.jetbrains.cidr.cpp.execution.build.tasks.CLionCleanTaskImpl;
import com.jetbrains.cidr.cpp.execution.build.tasks.CLionInstallTaskImpl;
import com.jetbrains.cidr.cpp.toolchains.Cygwin;
import com.jetbrains.cidr.cpp.toolchains.MinGW;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import com.jetbrains.cidr.lang.search.scopes.OCSearchScope;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jvnet.winp.WinProcess;
import org.jvnet.winp.WinpException;

public abstract class CPPProjectFixture<BUILD_CONFIGURATION_TYPE> extends CidrProjectFixture<BUILD_CONFIGURATION_TYPE> {
  /**
   * Read by checkProjectOpenedCorrectly and true by default; clearing it through
   * setShouldCheckProjectErrors skips only the subclass check, while the parent's check still
   * runs.
   */
  protected boolean myShouldCheckProjectErrors = true;

  public CPPProjectFixture(@NotNull CidrTestDataFixture testDataFixture) {
    super(testDataFixture);
  }

  @Override
  public void collectAllowedRoots(@NotNull List<? super String> roots) {
    super.collectAllowedRoots(roots);
    collectAllowedRootsBase(roots);
  }

  /**
   * Static so the same roots can be collected without a fixture instance. If xcode-select cannot
   * be run, the exception is swallowed, the path stays null and the Xcode roots are skipped. Both
   * the printed path and its canonical form are added, because the canonical path resolves
   * symbolic links and may differ. Mac always reaches the shared /usr block too, through the isMac
   * test in its condition.
   */
  public static void collectAllowedRootsBase(@NotNull List<? super String> roots) {
    if (SystemInfo.isMac) {
      String xcodeSelectPrint;
      try {
        xcodeSelectPrint = ExecUtil.execAndReadLine(new GeneralCommandLine("xcode-select", "-print-path"));
      }
      catch (Exception e) {
        xcodeSelectPrint = null;
      }
      if (xcodeSelectPrint != null) {
        roots.add(xcodeSelectPrint);
        try {
          roots.add(new File(xcodeSelectPrint).getCanonicalPath());
        }
        catch (IOException e) {
          // A failure to canonicalize the Xcode path fails the test instead of being skipped.
          fail(e.getMessage());
        }
      }
      Collections.addAll(roots, "/System/Library/Frameworks", "/Library");
      Collections.addAll(roots, "/opt/local/include/", "/opt/local/lib/");
      Collections.addAll(roots, "/usr/local/Cellar");
    }
    if (SystemInfo.isUnix || SystemInfo.isMac) {
      Collections.addAll(roots,
              "/usr/lib", "/usr/include",
              "/usr/local/lib", "/usr/local/include",
              "/opt/rh/devtoolset-2/root/usr/lib", "/opt/rh/devtoolset-2/root/usr/include");
    }
    if (SystemInfo.isWindows) {
      final List<String> basePaths = new ArrayList<String>();
      // A 64-bit MinGW adds its GCC home as a second base and a 32-bit one adds its mingw32
      // subdirectory. Each base then expands to three roots, so a home X gives X/lib, X/usr and
      // X/include.
      final MinGW mingW = CPPTestCase.getTestMinGW();
      if (mingW != null) {
        basePaths.add(mingW.getHomePath());
        if (mingW.isMinGW64())
          basePaths.add(mingW.getGCCHomePath());
        else
          basePaths.add(mingW.getSubFilePath("mingw32"));
      }
      final Cygwin cygwin = CPPTestCase.getTestCygwin();
      if (cygwin != null) {
        basePaths.add(cygwin.getHomePath());
      }
      for (String each : basePaths) {
        roots.add(each + "/lib");
        roots.add(each + "/usr");
        roots.add(each + "/include");
      }
    }
  }

  @Override
  public void closeProjectAndCleanup() {
    super.closeProjectAndCleanup();
    // Runs after the parent cleanup and kills, with their children, Windows processes whose
    // command line contains a toolchain name in any case. Java processes are skipped first, so a
    // command line that mentions both java and gcc is left alone. A WinpException on one process
    // is ignored so the scan goes on, and the outer catch covers a failure to enumerate processes.
    if (SystemInfo.isWindows) {
      try {
        for (WinProcess p : WinProcess.all()) {
          try {
            String cmdLine = p.getCommandLine();
            if (StringUtil.containsIgnoreCase(cmdLine, "java")) continue;
            for (String each : Arrays.asList("mingw", "cygwin", "cmake.exe", "gcc.exe", "g++.exe", "collect2.exe", "ld.exe", "cc1.exe", "cc1plus")) {
              if (StringUtil.containsIgnoreCase(cmdLine, each)) {
                p.killRecursively();
                break;
              }
            }
          }
          catch (WinpException e) {
          }
        }
      }
      catch (WinpException e) {
      }
    }
  }

  @Override
  protected void checkProjectOpenedCorrectly() {
    super.checkProjectOpenedCorrectly();
    // The subclass check runs only after the parent's check has passed.
    if (myShouldCheckProjectErrors) {
      checkCPPProjectOpenedCorrectly();
    }
  }

  protected abstract void checkCPPProjectOpenedCorrectly();

  public void setShouldCheckProjectErrors(boolean myShouldCheckProjectErrors) {
    this.myShouldCheckProjectErrors = myShouldCheckProjectErrors;
  }

  @NotNull
  public Collection<VirtualFile> getWorkspaceSourceVirtualFiles() {
    // Collected into a Set, so a source shared by several configurations appears once.
    if (!isProjectOpened()) {
      return Collections.emptyList();
    }

    return OCWorkspace.getInstance(getProject()).getConfigurations().stream()
      .flatMap((conf) -> conf.getSources().stream())
      .collect(Collectors.toSet());
  }

  @NotNull
  public Collection<File> getWorkspaceSystemLibraryRoots() {
    // System roots are header search paths that are neither framework paths nor user headers. The
    // user-root query below takes the user headers instead, so framework paths appear in neither
    // list. Both collect to lists, so duplicate paths are kept.
    return getWorkspaceSearchPaths()
      .filter(it -> !it.isFrameworksSearchPath() && !it.isUserHeaders())
      .map(it -> new File(it.getPath()))
      .collect(Collectors.toList());
  }

  @NotNull
  public Collection<File> getWorkspaceUserLibraryRoots() {
    return getWorkspaceSearchPaths()
      .filter(it -> !it.isFrameworksSearchPath() && it.isUserHeaders())
      .map(it -> new File(it.getPath()))
      .collect(Collectors.toList());
  }

  private Stream<HeadersSearchPath> getWorkspaceSearchPaths() {
    if (!isProjectOpened()) {
      return Stream.empty();
    }

    // Flattens configurations into their compiler settings and then into each setting's header
    // search paths.
    return OCWorkspace.getInstance(getProject()).getConfigurations().stream()
      .flatMap(OCResolveConfiguration::getAllCompilerSettings)
      .flatMap(it -> it.getHeadersSearchPaths().stream());
  }

  public void assertWorkspaceSourceFiles(String... expectedRelativePaths) {
    // Compares the deduplicated workspace sources with the expected paths, which are given
    // relative to the test data.
    assertFiles(getWorkspaceSourceVirtualFiles(), expectedRelativePaths);
  }

  public void assertSearchScopeProjectVirtualFiles(String... expectedRelativePaths) {
    // Checks the source files that the search scope lists explicitly for the project, not the
    // workspace configurations.
    assertFiles(OCSearchScope.getExplicitlySpecifiedProjectSourceFiles(getProject()), expectedRelativePaths);
  }

  public Pair<Boolean, String> compileFiles(@NotNull VirtualFile... files) throws Exception {
    // Each lambda gets the project task manager and a callback, and chains onProcessed(callback)
    // so that the inherited executor learns when the task has finished.
    return executeProjectTask((projectTaskManager, callback) ->
                                projectTaskManager.compile(files).onProcessed(callback));
  }

  public Pair<Boolean, String> buildConfiguration(@NotNull CidrBuildConfiguration... configurations) throws Exception {
    return executeProjectTask((projectTaskManager, callback) ->
                                projectTaskManager.build(configurations).onProcessed(callback));
  }

  public Pair<Boolean, String> rebuildConfiguration(@NotNull CidrBuildConfiguration... configurations) throws Exception {
    return executeProjectTask((projectTaskManager, callback) ->
                                projectTaskManager.rebuild(configurations).onProcessed(callback));
  }

  public Pair<Boolean, String> cleanConfiguration(@NotNull CidrBuildConfiguration configuration) throws Exception {
    // Clean and install pass a concrete task object to executeProjectTasks instead of a
    // task-manager lambda.
    return executeProjectTasks(new CLionCleanTaskImpl(configuration));
  }

  public Pair<Boolean, String> installConfiguration(@NotNull CidrBuildConfiguration configuration) throws Exception {
    return executeProjectTasks(new CLionInstallTaskImpl(configuration));
  }

  public Pair<Boolean, String> buildModule(@NotNull Module module) throws Exception {
    return executeProjectTask((projectTaskManager, callback) ->
                                projectTaskManager.build(module).onProcessed(callback));
  }

  public Pair<Boolean, String> rebuildModule(@NotNull Module module) throws Exception {
    return executeProjectTask((projectTaskManager, callback) ->
                                projectTaskManager.rebuild(module).onProcessed(callback));
  }
}
