package com.jetbrains.cidr.cpp.toolchains;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches;
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;
import com.jetbrains.cidr.system.HostData;
import com.jetbrains.cidr.system.HostMachine;
import com.jetbrains.cidr.toolchains.SettingsHandler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * The environment a toolchain runs in: its tool set, the tools it resolves (CMake, make, GDB), how
 * its command lines are prepared and quoted, and how its paths map to local files. The tools run on
 * the toolchain's host machine (see getHostMachine).
 */
public class CPPEnvironment extends CidrToolEnvironment {
  /** The environment of the element a data context is for (a CMake profile, a run configuration). */
  public static final com.intellij.openapi.actionSystem.DataKey<CPPEnvironment> KEY = com.intellij.openapi.actionSystem.DataKey.create("CPPEnvironment");

  private final @NotNull CPPToolchains.Toolchain myToolchain;
  private final @Nullable Project myProject;
  private final @Nullable File myProjectDir;

  public CPPEnvironment(@NotNull CPPToolchains.Toolchain toolchain) {
    this(toolchain, null, null);
  }

  public CPPEnvironment(@NotNull CPPToolchains.Toolchain toolchain, @Nullable Project project, @Nullable File projectDir) {
    myToolchain = toolchain;
    myProject = project;
    myProjectDir = projectDir;
  }

  private @Nullable HostMachine myHostMachine;

  /**
   * The machine the toolchain's tools run on, made once: the remote host of its SSH credentials, its
   * WSL distribution or Docker container, else this machine.
   */
  @Override
  public @NotNull HostMachine getHostMachine() {
    if (myHostMachine == null) {
      CPPToolSet.Kind kind = myToolchain.getToolSetKind();
      HostData hostData = myToolchain.getHostData();
      SettingsHandler dockerHandler = myToolchain.getDockerSettingsHandler();
      if (kind == CPPToolSet.Kind.SSH && hostData != null) {
        myHostMachine = HostFactory.createOrGetRemoteHost(hostData, myToolchain.getName(), myProject, myProjectDir);
      }
      else if (kind == CPPToolSet.Kind.WSL && getToolSet() instanceof WSL wsl) {
        myHostMachine = HostFactory.createWslHost(wsl);
      }
      else if (kind == CPPToolSet.Kind.DOCKER && dockerHandler != null) {
        myHostMachine = HostFactory.createOrGetDockerHost(dockerHandler, myToolchain.getName(), myProject, myProjectDir);
      }
      else {
        myHostMachine = HostFactory.createLocalHost();
      }
    }
    return myHostMachine;
  }

  public @NotNull CPPToolchains.Toolchain getToolchain() {
    return myToolchain;
  }

  public @NotNull CPPToolSet getToolSet() {
    return myToolchain.getToolSet();
  }

  public @Nullable Project getProject() {
    return myProject;
  }

  public @Nullable File getProjectDir() {
    return myProjectDir;
  }

  public boolean isCygwin() {
    return getToolSet().isCygwin();
  }

  public boolean isMinGW() {
    return getToolSet().isMinGW();
  }

  public boolean isMSVC() {
    return getToolSet().isMSVC();
  }

  public boolean isWsl() {
    return getToolSet().isWSL();
  }

  /** Tools that run on this Windows machine itself (not Cygwin, WSL or a remote host). */
  public boolean isNativeWindows() {
    return SystemInfo.isWindows && !isCygwin() && !getToolSet().getKind().isRemoteLike();
  }

  public @NotNull CidrFileSeparators getSupportedFileSeparators() {
    return getToolSet().getSupportedFileSeparators();
  }

  public @NotNull CidrCompilerSwitches.Format getFlagsFormat() {
    return isNativeWindows() ? CidrCompilerSwitches.Format.WINDOWS_SHELL : CidrCompilerSwitches.Format.BASH_SHELL;
  }

  /**
   * The CMake of the toolchain: its custom CMake path when set (a bare name is looked up on the
   * PATH), else the bundled one where it is supported, else cmake on the PATH. Null when none is
   * found.
   */
  public @Nullable CMakeExecutableTool getCMake() {
    String custom = CPPToolchainsUtil.preparePath(myToolchain.getCustomCMakePath());
    if (custom != null) {
      return new CMakeExecutableTool(new File(resolveLocal(myProjectDir, custom).path), this);
    }
    if (myToolchain.supportsBundledCMake()) {
      return CMakeExecutableTool.getBundledCMake(this);
    }
    ExecutablePathResult cmake = resolveLocal(myProjectDir, "cmake" + getToolSet().getKind().getDefaultExecutableExtension());
    return cmake.isResolvedToExecutable ? new CMakeExecutableTool(new File(cmake.path), this) : null;
  }

  /** As {@link #getCMake()}. */
  public @Nullable CMakeExecutableTool getCmake() {
    return getCMake();
  }

  /** The make of the toolchain: its custom build tool path when set, else make on the PATH; null when none is found. */
  public @Nullable Make getMake() {
    String custom = CPPToolchainsUtil.preparePath(myToolchain.getCustomBuildToolPath());
    String name = custom != null ? custom : "make" + getToolSet().getKind().getDefaultExecutableExtension();
    ExecutablePathResult make = resolveLocal(myProjectDir, name);
    return custom != null || make.isResolvedToExecutable ? new Make(new File(make.path), this) : null;
  }

  /** The Ninja of the environment: the bundled one when it is there, else ninja on the PATH; null when none is found. */
  public @Nullable Ninja getNinja() {
    java.nio.file.Path bundled = Ninja.getBundledNinja(this);
    if (bundled != null && java.nio.file.Files.isRegularFile(bundled)) return new Ninja(bundled.toFile(), this);
    ExecutablePathResult ninja = resolveLocal(myProjectDir, "ninja" + getToolSet().getKind().getDefaultExecutableExtension());
    return ninja.isResolvedToExecutable ? new Ninja(new File(ninja.path), this) : null;
  }

  /**
   * The GDB the toolchain's debugger names: the custom GDB, the bundled one, or the tool set's own
   * (gdb on the PATH). Null when the debugger is not a GDB or none is found.
   */
  public @Nullable GDB getGDB() {
    CPPDebugger debugger = myToolchain.getDebugger();
    switch (debugger.getKind()) {
      case CUSTOM_GDB: {
        String path = debugger.getGdbExecutablePath();
        if (path == null) return null;
        return new GDB(new File(resolveLocal(myProjectDir, path).path), this);
      }
      case BUNDLED_GDB: {
        File bundled = GDB.getBundledGDBPath();
        if (bundled != null && bundled.isFile() && getToolSet().supportsDebugger(CPPDebugger.Kind.BUNDLED_GDB)) return new GDB(bundled, this);
        File own = getToolSet().getGDBPath();
        return own != null ? new GDB(own, this) : null;
      }
      default:
        return null;
    }
  }

  /**
   * Sets up a command line to run in this environment: the variables of the toolchain's environment
   * file (when one is set), then what the tool set needs.
   */
  public void prepare(@NotNull GeneralCommandLine commandLine, @NotNull CidrToolEnvironment.PrepareFor prepareFor) throws ExecutionException {
    applyEnvironmentFromFile(commandLine);
    getToolSet().prepareEnvironment(commandLine, prepareFor, myToolchain.getToolSetOptions());
  }

  /** Puts the variables the toolchain's environment file sets into the command line's environment. */
  public void applyEnvironmentFromFile(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    String environmentFile = StringUtil.nullize(myToolchain.getEnvironment(), true);
    if (environmentFile == null) return;
    try {
      Map<String, String> variables = getToolSet().readEnvironment(environmentFile, getHostMachine(), commandLine.getEffectiveEnvironment());
      commandLine.getEnvironment().putAll(variables);
    }
    catch (IOException e) {
      throw new ExecutionException(e.getMessage(), e);
    }
  }

  /** Drops what was read from the toolchain's environment file, so that it is read again. */
  public void invalidateEnvironmentCache() {
    String environmentFile = StringUtil.nullize(myToolchain.getEnvironment(), true);
    if (environmentFile != null) getToolSet().invalidateEnvironment(environmentFile, getHostMachine());
  }

  @Override
  public @NotNull String toLocalPath(@NotNull String path) {
    return path;
  }

  /** A relative path is taken against baseDir (when given). */
  @Override
  public @NotNull String toLocalPath(@Nullable File baseDir, @NotNull String path) {
    File file = new File(path);
    if (!file.isAbsolute() && baseDir != null) file = new File(baseDir, file.getPath());
    return file.getPath();
  }

  /**
   * A path with a separator is taken against baseDir; a bare name is looked up on the PATH.
   */
  public @NotNull ExecutablePathResult resolveEnvPathToLocalExecutable(@Nullable File baseDir, @NotNull String path) throws ExecutionException {
    return resolveLocal(baseDir, path);
  }

  /** As {@link #resolveEnvPathToLocalExecutable(File, String)}, against a directory given as a Path. */
  public @NotNull ExecutablePathResult resolveEnvPathToLocalExecutable(@Nullable java.nio.file.Path baseDir, @NotNull String path)
    throws ExecutionException {
    return resolveLocal(baseDir == null ? null : baseDir.toFile(), path);
  }

  private @NotNull ExecutablePathResult resolveLocal(@Nullable File baseDir, @NotNull String path) {
    if (path.contains("/") || path.contains(File.separator)) {
      File file = new File(toLocalPath(baseDir, path));
      return new ExecutablePathResult(file.getPath(), file.isFile() && file.canExecute());
    }
    String pathVariable = System.getenv("PATH");
    if (pathVariable != null) {
      for (String dir : pathVariable.split(File.pathSeparator)) {
        if (dir.isEmpty()) continue;
        for (String suffix : SystemInfo.isWindows ? new String[]{"", ".exe", ".cmd", ".bat"} : new String[]{""}) {
          File candidate = new File(dir, path + suffix);
          if (candidate.isFile() && candidate.canExecute()) return new ExecutablePathResult(candidate.getPath(), true);
        }
      }
    }
    return new ExecutablePathResult(path, false);
  }

  /** The CMake of the toolchain; when there is none, a problem saying so is added and null is returned. */
  public @Nullable CMakeExecutableTool getCMakeChecked(@Nullable Project project, @NotNull com.jetbrains.cidr.toolchains.EnvironmentProblems problems) {
    CMakeExecutableTool cmake = getCMake();
    if (cmake == null) {
      problems.addProblem(com.jetbrains.cidr.cpp.ToolchainsBundle.message("cpp.toolchains.error.cmake.not.found", myToolchain.getName()),
                          CPPToolchains.getGenericToolchainsFix(project, myToolchain));
    }
    return cmake;
  }

  /** The GDB of the toolchain; when there is none, a problem saying so is added and null is returned. */
  public @Nullable GDB getGDBChecked(@Nullable Project project, @NotNull com.jetbrains.cidr.toolchains.EnvironmentProblems problems) {
    GDB gdb = getGDB();
    if (gdb == null) {
      problems.addProblem(com.jetbrains.cidr.cpp.ToolchainsBundle.message("cpp.toolchains.error.gdb.not.found", myToolchain.getName()),
                          CPPToolchains.getGenericToolchainsFix(project, myToolchain));
    }
    return gdb;
  }

  /**
   * What identifies the toolchain's settings: a project generated with another hash was generated
   * with other tools or options.
   */
  public @NotNull String calcToolchainHash() {
    CPPToolchains.Toolchain t = myToolchain;
    StringBuilder hash = new StringBuilder()
      .append("Toolchain: ").append(t.getName()).append('\n')
      .append("Tool set: ").append(t.getToolSetKind()).append('@').append(StringUtil.notNullize(t.getToolSetPath())).append('\n');
    for (CPPToolSet.Option option : t.getToolSetOptions()) {
      hash.append("Option: ").append(option.getUniqueID()).append('=').append(option.getValue()).append('\n');
    }
    return hash.append("CMake: ").append(StringUtil.notNullize(t.getCustomCMakePath())).append('\n')
      .append("Build tool: ").append(StringUtil.notNullize(t.getCustomBuildToolPath())).append('\n')
      .append("C compiler: ").append(StringUtil.notNullize(t.getCustomCCompilerPath())).append('\n')
      .append("C++ compiler: ").append(StringUtil.notNullize(t.getCustomCXXCompilerPath())).append('\n')
      .append("Environment: ").append(StringUtil.notNullize(t.getEnvironment())).append('\n')
      .toString();
  }

  /** Programs run in a Windows console of their own (native Windows tools), not in a terminal emulation. */
  public boolean useWindowsConsole() {
    return isNativeWindows();
  }

  /** Writes the entries of the command line's PATH as the tools see them. */
  public void convertPathVariableToEnv(@NotNull GeneralCommandLine commandLine) {
    String path = commandLine.getEnvironment().get("PATH");
    if (path == null) return;
    StringBuilder converted = new StringBuilder();
    for (String entry : path.split(File.pathSeparator)) {
      if (converted.length() > 0) converted.append(File.pathSeparator);
      converted.append(entry.isEmpty() ? entry : toEnvPath(entry));
    }
    commandLine.getEnvironment().put("PATH", converted.toString());
  }

  /** Whether the path, as the tools see it, is absolute. */
  public boolean isEnvAbsolute(@NotNull String envPath) {
    if (envPath.startsWith("/")) return true;
    return getSupportedFileSeparators() == CidrFileSeparators.WINDOWS_UNIX && envPath.matches("^([A-Za-z]:)?[\\\\/].*");
  }

  @Override
  public String toString() {
    return "CPPEnvironment(" + myToolchain.getName() + ", " + getHostMachine() + ")";
  }

  /** An executable path in local terms, and whether an executable file stands there. */
  public static final class ExecutablePathResult {
    public final @NotNull String path;
    public final boolean isResolvedToExecutable;

    public ExecutablePathResult(@NotNull String path, boolean isResolvedToExecutable) {
      this.path = path;
      this.isResolvedToExecutable = isResolvedToExecutable;
    }
  }

  /** Puts the variables the given environment file (e.g. one a run configuration names) sets into the command line's environment. */
  public void applyEnvironmentFromFile(@NotNull String environmentFile, @NotNull GeneralCommandLine commandLine) throws ExecutionException {
    try {
      Map<String, String> variables = getToolSet().readEnvironment(environmentFile, getHostMachine(), commandLine.getEffectiveEnvironment());
      commandLine.getEnvironment().putAll(variables);
    }
    catch (IOException e) {
      throw new ExecutionException(e.getMessage(), e);
    }
  }
}
