/*
 * Launches CMake generation for a CMakeListRunConfiguration, adding debug-server arguments when
 * the Debug executor is used. startProcess resolves the profile named by the execution target and
 * rejects missing or unsupported toolchains or tools. It then builds the command line in
 * getCMakeCommandLine, prepares it through the profile's CPPEnvironment and starts an
 * OSProcessHandler carrying that environment under CPP_ENVIRONMENT_KEY. startProcess also records
 * the profile name that getConsoleBuilder passes to the console filter. The debug port, token and
 * token file are only stored here and exposed through getters.
 */
package com.jetbrains.cidr.cpp.execution.debugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.BaseOutputReader;
import com.jetbrains.cidr.cpp.CLionCMakeBundle;
import com.jetbrains.cidr.cpp.cmake.model.CMakeGenerator;
import com.jetbrains.cidr.cpp.cmake.model.CMakeGeneratorParameters;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeProfileInfo;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace;
import com.jetbrains.cidr.cpp.execution.CMakeBuildProfileExecutionTarget;
import com.jetbrains.cidr.cpp.toolchains.CMakeExecutableTool;
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment;
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet;
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CMakeRunProfileState extends CommandLineState {
  /**
   * Lets code holding the process handler read back the environment that prepared the command
   * line.
   */
  static final Key<CPPEnvironment> CPP_ENVIRONMENT_KEY = Key.create("CMakeRunProfileState.CPPEnvironment");

  @Nullable
  private final Integer myDebugPort;
  @Nullable
  private final String myDebugToken;
  @Nullable
  private final File myDebugTokenFile;

  /**
   * Set by startProcess; until then it is null, and getConsoleBuilder would pass null to the
   * filter.
   */
  private String myCMakeProfileName;

  public CMakeRunProfileState(ExecutionEnvironment environment,
                              @Nullable Integer debugPort,
                              @Nullable String debugToken,
                              @Nullable File debugTokenFile) {
    super(environment);
    myDebugPort = debugPort;
    myDebugToken = debugToken;
    myDebugTokenFile = debugTokenFile;
  }

  @Override
  @NotNull
  protected ProcessHandler startProcess() throws ExecutionException {
    try {
      Project project = getEnvironment().getProject();
      CMakeWorkspace cmakeWorkspace = CMakeWorkspace.getInstance(project);
      CMakeListRunConfiguration config = ObjectUtils.tryCast(getEnvironment().getRunProfile(), CMakeListRunConfiguration.class);
      if (config == null) {
        throw new ExecutionException(CLionCMakeBundle.message("cmake.dbg.unexpected.run.configuration.type"));
      }
      ExecutionTarget target = getEnvironment().getExecutionTarget();
      if (!(target instanceof CMakeBuildProfileExecutionTarget)) {
        throw new ExecutionException(ProgramRunnerUtil.getCannotRunOnErrorMessage(getEnvironment().getRunProfile(), target));
      }
      CMakeBuildProfileExecutionTarget cmakeTarget = (CMakeBuildProfileExecutionTarget)target;
      String cmakeProfileName = cmakeTarget.getProfileName();

      // The profile is looked up by the target's profile name; a target naming a profile absent
      // from the workspace fails with that name in the message.
      CMakeProfileInfo cmakeProfileInfo = ContainerUtil.find(cmakeWorkspace.getProfileInfos(),
                                                             it -> cmakeProfileName.equals(it.getProfile().getName()));
      if (cmakeProfileInfo == null) {
        throw new ExecutionException(CLionCMakeBundle.message("cmake.dbg.cmake.profile.not.found", cmakeProfileName));
      }
      myCMakeProfileName = cmakeProfileInfo.getProfile().getName();
      CPPEnvironment environment = cmakeProfileInfo.getEnvironment();
      CPPToolchains.Toolchain toolchain = environment == null ? null : environment.getToolchain();
      if (toolchain == null) {
        throw new ExecutionException(CLionCMakeBundle.message("cmake.dbg.toolchain.not.found"));
      }
      if (!isSupportedToolchain(toolchain)) {
        throw new ExecutionException(CLionCMakeBundle.message("cmake.dbg.toolchain.not.supported"));
      }
      CMakeExecutableTool tool = environment.getCMake();
      if (tool == null) {
        throw new ExecutionException(CLionCMakeBundle.message("cmake.dbg.failed.to.create.cmake.tool"));
      }

      GeneralCommandLine cmd = getCMakeCommandLine(project, cmakeWorkspace, tool, cmakeProfileInfo);
      // Environment preparation for BUILD runs before the CONSOLE parent-environment setting; a
      // toolchain environment file is applied afterwards, and only when its path is non-empty.
      environment.prepare(cmd, CidrToolEnvironment.PrepareFor.BUILD);
      cmd.withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE);

      if (StringUtil.isNotEmpty(toolchain.getEnvironment())) {
        environment.applyEnvironmentFromFile(toolchain.getEnvironment(), cmd);
      }

      // forMostlySilentProcess reader options suit a process that writes output only occasionally.
      OSProcessHandler processHandler = new OSProcessHandler(cmd) {
        @NotNull
        @Override
        protected BaseOutputReader.Options readerOptions() {
          return BaseOutputReader.Options.forMostlySilentProcess();
        }
      };
      processHandler.putUserData(CPP_ENVIRONMENT_KEY, environment);
      return processHandler;
    }
    catch (ExecutionException e) {
      throw e;
    }
    catch (Exception e) {
      CMakeDebugProcess.LOG.warn("Failed to start cmake", e);
      throw new ExecutionException(CLionCMakeBundle.message("cmake.dbg.failed.to.start.cmake"), e);
    }
  }

  /**
   * Produces: <cmake> [--debug-server-port N [--debug-token-path F]] -S <project> -B
   * <generationDir> [options]. E.g. Debug executor, port 5000 and no token file give: cmake
   * --debug-server-port 5000 -S /p -B /p/build followed by the generator, build-type and
   * additional options.
   */
  @NotNull
  private GeneralCommandLine getCMakeCommandLine(@NotNull Project project,
                                                 @NotNull CMakeWorkspace cmakeWorkspace,
                                                 @NotNull CMakeExecutableTool tool,
                                                 @NotNull CMakeProfileInfo cmakeProfileInfo) {
    CMakeGeneratorParameters generatorParameters = CMakeGeneratorParameters.calculateFromProfileInfo(project, cmakeProfileInfo, 0);

    List<String> cmakeParams;
    if (generatorParameters != null) {
      // -G is omitted when the additional options already choose a generator or the profile
      // disables the generator, so two generators are never passed.
      boolean hasUserSpecifiedGenerator =
        CMakeGenerator.hasUserSpecifiedGenerator(generatorParameters.getAdditionalOptions()) || cmakeProfileInfo.getProfile().getNoGenerator();

      ParametersList cmakeParamList = new ParametersList();
      if (!hasUserSpecifiedGenerator) {
        cmakeParamList.add("-G");
        cmakeParamList.add(generatorParameters.getGeneratorSpec().asCommandLineOption());
      }

      // addParametersString splits the option string into separate arguments, so the build-type
      // option can expand into more than one argument.
      String buildTypeOption = CMakeGenerator.getBuildTypeOption(generatorParameters.getBuildType());
      if (StringUtil.isNotEmpty(buildTypeOption)) {
        cmakeParamList.addParametersString(buildTypeOption);
      }

      cmakeParamList.addAll(generatorParameters.getAdditionalOptions());
      cmakeParams = cmakeParamList.getList();
    }
    else {
      // Without generator parameters only the executable, debug, -S and -B arguments are passed,
      // and no extra environment is set.
      cmakeParams = new ArrayList<>();
    }

    List<String> params = new ArrayList<>();
    params.add(tool.getExecutablePath());
    // Debug-server arguments are added only for the executor whose id is "Debug"; a plain Run
    // launches ordinary generation.
    if ("Debug".equals(getEnvironment().getExecutor().getId())) {
      params.add("--debug-server-port");
      params.add(String.valueOf(myDebugPort));
      // Only the token file path reaches the command line; myDebugToken itself is never passed to
      // CMake.
      if (myDebugTokenFile != null) {
        params.add("--debug-token-path");
        params.add(myDebugTokenFile.getAbsolutePath());
      }
    }
    params.add("-S");
    params.add(cmakeWorkspace.getProjectPath().toAbsolutePath().toString());

    params.add("-B");
    params.add(cmakeProfileInfo.getGenerationDir().getAbsolutePath());

    params.addAll(cmakeParams);
    GeneralCommandLine cmd = new GeneralCommandLine(params);

    // The parent console environment is inherited only when the generator parameters request the
    // system environment; their additional variables are then added either way.
    if (generatorParameters != null) {
      if (generatorParameters.getPassSystemEnvironment()) {
        cmd.withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE);
      }
      cmd.withEnvironment(generatorParameters.getAdditionalEnvironment());
    }
    // CMake runs from the generation directory, the same directory passed after -B.
    cmd.setWorkDirectory(cmakeProfileInfo.getGenerationDir());
    return cmd;
  }

  @Override
  public TextConsoleBuilder getConsoleBuilder() {
    TextConsoleBuilder result = super.getConsoleBuilder();
    // The filter receives whatever profile name startProcess has recorded at the time the console
    // is built.
    result.addFilter(new CMakeDebugConsoleFilterProvider.CMakeDebuggerFilter(getEnvironment().getProject(), myCMakeProfileName));
    return result;
  }

  @Nullable
  public Integer getDebugPort() {
    return myDebugPort;
  }

  @Nullable
  public String getDebugToken() {
    return myDebugToken;
  }

  @Nullable
  public File getDebugTokenFile() {
    return myDebugTokenFile;
  }

  /**
   * Only local toolchains qualify: Docker, WSL and remote tool sets are rejected. The line marker
   * provider applies the same rule before it shows its marker.
   */
  static boolean isSupportedToolchain(@NotNull CPPToolchains.Toolchain toolchain) {
    CPPToolSet toolset = toolchain.getToolSet();
    return !toolset.isDocker() && !toolset.isWSL() && !toolset.isRemote();
  }
}
