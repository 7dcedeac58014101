/*
 * Builds and starts processes that run inside a Docker container for the C/C++ toolchain. The
 * server name and image come from a DockerCredentialsHolder. createDockerProcess is the main path:
 * it gets a deployment config from getConfig, maps the local command line, input file and working
 * directory into container paths, and hands the config to
 * DockerExecProcess.Factory.startProcessWithRemove. The registry flag read by
 * isContainerOptionsEnabled decides whether the user's container settings (run options, volumes,
 * ports, explicit user) are applied. If they are not, the process starts through a direct path
 * with an empty entrypoint. suggestPath and isValid build a local directory path keyed by IDE
 * version, account and image.
 */
package com.jetbrains.cidr.cpp.toolchains.docker;

import com.github.dockerjava.api.command.CreateContainerCmd;
import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.docker.agent.ApiTaskException;
import com.intellij.docker.agent.cli.model.DockerRunCliParser;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.connection.DockerConnectionConfigurator;
import com.intellij.docker.connection.DockerDefaultConnectionConfigurator;
import com.intellij.docker.connection.DockerWslConnectionConfiguratorKt;
import com.intellij.docker.remote.DockerContainerSettings;
import com.intellij.docker.remote.DockerCredentialsHolder;
import com.intellij.docker.remote.DockerProcessUtil;
import com.intellij.docker.remote.run.common.EnvsBuilder;
import com.intellij.docker.remote.run.common.PortsBuilder;
import com.intellij.docker.remote.run.runtime.DockerAgentDeploymentConfigImpl;
import com.intellij.docker.remote.run.runtime.DockerExecProcess;
import com.intellij.docker.remoteRunRuntime.RemoteDockerRuntime;
import com.intellij.execution.CommandLineUtil;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.wsl.WSLDistribution;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.PathMapper;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.execution.ParametersListUtil;
import com.jetbrains.cidr.system.CidrProcessBuilder;
import com.jetbrains.cidr.system.RemoteHostUtil;
import com.jetbrains.cidr.toolchains.CidrToolsUtil;
import com.jetbrains.cidr.toolchains.wsl.WSLCidrUtil;
import com.sun.security.auth.module.UnixSystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CidrDockerUtil {
  public static final Logger LOG = Logger.getInstance("#com.jetbrains.cidr.docker");

  /**
   * Same as the two-argument overload with a null project.
   */
  public static RemoteDockerRuntime getDockerRuntime(@NotNull DockerCredentialsHolder holder) throws ExecutionException {
    return getDockerRuntime(null, holder);
  }

  /**
   * Looks up the Docker server registered under the holder's account name. It throws
   * ExecutionException when the name is null or no Docker server has that name. A
   * ServerRuntimeException from runtime creation is rethrown with its cause unwrapped when one
   * exists.
   */
  public static RemoteDockerRuntime getDockerRuntime(@Nullable Project project, @NotNull DockerCredentialsHolder holder)
    throws ExecutionException {
    String serverName = holder.getAccountName();
    if (serverName == null) {
      throw new ExecutionException(CidrDockerBundle.message("docker.message.empty.server.name"));
    }
    RemoteServer<DockerCloudConfiguration> server = RemoteServersManager.getInstance().findByName(serverName, DockerCloudType.getInstance());
    if (server == null) {
      throw new ExecutionException(CidrDockerBundle.message("docker.message.cannot.find.server", serverName));
    }
    DockerCloudConfiguration configuration = server.getConfiguration();
    try {
      return RemoteDockerRuntime.create(configuration, project);
    }
    catch (ServerRuntimeException e) {
      throw new ExecutionException(e.getCause() != null ? e.getCause() : e);
    }
  }

  @NotNull
  public static DockerExecProcess createDockerProcess(@NotNull DockerCredentialsHolder holder,
                                                      @Nullable DockerContainerSettings containerSettings,
                                                      @NotNull RemoteDockerRuntime dockerRuntime,
                                                      @NotNull List<DockerVolumeBinding> implicitBindVolumes,
                                                      @NotNull PathMapper pathMapper,
                                                      @NotNull GeneralCommandLine commandLine,
                                                      @NotNull CidrProcessBuilder.Parameters parameters) throws ExecutionException {
    // Sets a marker variable in the environment of the command line. Both container paths forward
    // this environment: through prepareConfig when options are enabled, or through EnvsBuilder in
    // prepareAndStartProcessInternal.
    commandLine.getEnvironment().put("JETBRAINS_REMOTE_RUN", "1");

    DockerAgentDeploymentConfigImpl config = getConfig(holder, containerSettings, dockerRuntime, implicitBindVolumes, parameters);

    // The executable and every argument are translated to container paths, so host paths passed as
    // arguments still resolve inside the container.
    String remoteExePath = FileUtil.toSystemIndependentName(pathMapper.convertToRemote(commandLine.getExePath()));
    List<String> commands = pathMapper.convertToRemote(commandLine.getCommandLineList(remoteExePath));
    File redirectInputFile = commandLine.getInputFile();
    // The container command has no stdin redirect of its own, so redirection is done by a shell
    // inside the container. For example, an app run with argument "a b" and input file /work/in
    // becomes the remote shell with "-c" and the posix-quoted "app 'a b' < /work/in".
    if (redirectInputFile != null) {
      String resource = commands.stream().map(CommandLineUtil::posixQuote).collect(Collectors.joining(" "))
                        + " < "
                        + CommandLineUtil.posixQuote(pathMapper.convertToRemote(redirectInputFile.getPath()));
      // Clears the original arguments so the rebuilt command line holds only the shell, "-c" and
      // the composed script.
      commandLine.getParametersList().clearAll();
      remoteExePath = RemoteHostUtil.remoteShell();
      commandLine.withExePath(remoteExePath).withParameters("-c", resource);
      commands = commandLine.getCommandLineList(remoteExePath);
    }

    config.withCommand(ArrayUtilRt.toStringArray(commands));
    // Leaves the command line pointing at the remote executable, which the later config
    // preparation reads from commandLine.
    commandLine.setExePath(remoteExePath);
    File workDirectory = commandLine.getWorkDirectory();
    if (workDirectory != null) {
      config.withWorkingDir(pathMapper.convertToRemote(workDirectory.getPath()));
    }
    try {
      // With options enabled, DockerProcessUtil applies the container settings to the config.
      // Ports are set up only when run/debug environment setup was requested. Otherwise the
      // command line environment is applied directly.
      if (isContainerOptionsEnabled()) {
        boolean setupPorts = parameters.getSetupRunDebugEnv();
        DockerProcessUtil.prepareConfig(config, commandLine, containerSettings, PortsBuilder.builder(), false, setupPorts);
        return DockerExecProcess.Factory.startProcessWithRemove(dockerRuntime, config);
      }
      else {
        return prepareAndStartProcessInternal(config, commandLine, dockerRuntime);
      }
    }
    catch (IOException | ServerRuntimeException e) {
      throw new ExecutionException(e);
    }
  }

  /**
   * Assembles the config for the holder's image. Custom run options and user volume settings are
   * used only when the registry flag is on. Implicit bindings are always added. parameters may be
   * null, which means no TTY and no elevated user.
   */
  @NotNull
  public static DockerAgentDeploymentConfigImpl getConfig(@NotNull DockerCredentialsHolder holder,
                                                          @Nullable DockerContainerSettings containerSettings,
                                                          @NotNull RemoteDockerRuntime dockerRuntime,
                                                          @NotNull List<DockerVolumeBinding> implicitBindVolumes,
                                                          @Nullable CidrProcessBuilder.Parameters parameters) {
    boolean isOptionsEnabled = isContainerOptionsEnabled();
    // Null disables custom run options entirely when the flag is off.
    String[] customRunOptions = isOptionsEnabled ? getCustomRunOptions(containerSettings) : null;
    DockerVolumeBinding[] volumeBinding = DockerProcessUtil.setupVolumesBinds(null, isOptionsEnabled ? containerSettings : null)
      .addBoundVolumes(implicitBindVolumes).build();
    // An anonymous subclass overrides the getters so the config reports the values computed above.
    // The lambdas capture volumeBinding, customRunOptions and parameters, which is why these must
    // be effectively final.
    DockerAgentDeploymentConfigImpl config = new DockerAgentDeploymentConfigImpl(holder.getImageName(), null) {
      @Override
      public DockerVolumeBinding @NotNull [] getVolumeBindings() {
        return volumeBinding;
      }

      @Override
      public String @Nullable [] getCustomRunOptions() {
        return customRunOptions;
      }

      @Override
      public boolean withTty() {
        return parameters != null && parameters.isPty();
      }
    };
    // An explicit user in the run options wins. The user is picked automatically only when there
    // are no settings, the flag is off, or the options do not set a user.
    if (containerSettings == null || !isOptionsEnabled || !optionsHaveUserSpecified(dockerRuntime, containerSettings.getRunCliOptions())) {
      tweakUserInConfig(dockerRuntime, parameters, config);
    }
    return config;
  }

  /**
   * Chooses the container user in priority order: root, then the host uid:gid on Unix, then the
   * uid:gid of the WSL distribution. On any other host, or if the WSL lookup fails, no user is
   * set.
   */
  private static void tweakUserInConfig(@NotNull RemoteDockerRuntime dockerRuntime,
                                        @Nullable CidrProcessBuilder.Parameters parameters,
                                        DockerAgentDeploymentConfigImpl config) {
    DockerCloudConfiguration account = dockerRuntime.getAccount();
    String url = account.getApiUrl();
    // The && binds before the ||, so root is chosen when elevation was requested or the daemon URL
    // is rootless, even with null parameters.
    if (parameters != null && parameters.isElevated() || DockerDefaultConnectionConfigurator.isRootless(url)) {
      config.withUser("root");
    }
    else if (SystemInfo.isUnix) {
      // Running as the host uid:gid keeps files written into bound volumes owned by the local
      // user.
      UnixSystem unixSystem = new UnixSystem();
      config.withUser(unixSystem.getUid() + ":" + unixSystem.getGid());
    }
    else if (DockerConnectionConfigurator.isWsl(account.getCustomConfiguratorId())) {
      String wsl = DockerWslConnectionConfiguratorKt.getWSLId(account);
      if (wsl != null) {
        WSLDistribution wslDistribution = WSLCidrUtil.getDistributionByMsId(wsl);
        if (wslDistribution != null) {
          try {
            // Runs "id -u" and "id -g" in the distribution and parses the trimmed output. Output
            // that is not numeric raises NumberFormatException.
            int uid = Integer.parseInt(wslDistribution
                                         .executeOnWsl(CidrToolsUtil.DEFAULT_COMMAND_TIMEOUT, "id", "-u")
                                         .getStdout()
                                         .trim());
            int gid = Integer.parseInt(wslDistribution
                                         .executeOnWsl(CidrToolsUtil.DEFAULT_COMMAND_TIMEOUT, "id", "-g")
                                         .getStdout()
                                         .trim());
            config.withUser(uid + ":" + gid);
          }
          catch (ExecutionException | NumberFormatException e) {
            LOG.warn("Failed to get uid/gid for WSL user: ", e);
          }
        }
      }
    }
  }

  /**
   * Tries to parse the options and provide a container creation cmd
   */
  @Nullable
  static CreateContainerCmd tryParseContainerCmd(@NotNull RemoteDockerRuntime dockerRuntime, @NotNull String options) {
    // The container name is only a placeholder. The command object is used solely as a target for
    // parsing, not to create a container.
    CreateContainerCmd createCommand = dockerRuntime.getAgent().getDockerClient().createContainerCmd("just-something");
    DockerRunCliParser parser = new DockerRunCliParser();
    try {
      parser.parse(createCommand, ParametersListUtil.parseToArray(options));
      return createCommand;
    }
    catch (ApiTaskException ex) {
      LOG.warn(ex);
      return null;
    }
  }

  /**
   * A null cmd from a failed parse is allowed by try-with-resources, which then skips close and
   * yields false.
   */
  private static boolean optionsHaveUserSpecified(@NotNull RemoteDockerRuntime dockerRuntime, @Nullable String options) {
    if (options == null) return false;
    try (CreateContainerCmd cmd = tryParseContainerCmd(dockerRuntime, options)) {
      return cmd != null && cmd.getUser() != null;
    }
  }

  /**
   * Defaults to false when the registry key is not defined.
   */
  public static boolean isContainerOptionsEnabled() {
    return Registry.is("clion.docker.enable.options", false);
  }

  private static DockerExecProcess prepareAndStartProcessInternal(@NotNull DockerAgentDeploymentConfigImpl config,
                                                                  @NotNull GeneralCommandLine commandLine,
                                                                  @NotNull RemoteDockerRuntime dockerRuntime)
    throws ServerRuntimeException, RemoteSdkException, IOException {
    // run the command directly, without the image's entrypoint
    config.withEntrypoint(ArrayUtil.EMPTY_STRING_ARRAY);

    // Passes the command line environment together with the parent environment into the container.
    EnvsBuilder envsBuilder = EnvsBuilder.builder().addEnvs(commandLine.getEnvironment());
    config.withEnvs(envsBuilder.withPassParentEnvironment(true).buildEnvs());
    return DockerExecProcess.Factory.startProcessWithRemove(dockerRuntime, config);
  }

  /**
   * Splits the stored run options into arguments and drops "--rm" and "--rm=..." so they do not
   * conflict with the removal done by startProcessWithRemove. For example, "--rm -e A=1" becomes
   * ["-e", "A=1"].
   */
  static String @Nullable [] getCustomRunOptions(@Nullable DockerContainerSettings containerSettings) {
    if (containerSettings == null) return null;
    String runOptions = containerSettings.getRunCliOptions();
    return runOptions == null
           ? null
           : ArrayUtilRt.toStringArray(
             ContainerUtil.filter(ParametersListUtil.parse(runOptions),
                                  option -> !option.equals("--rm") && !option.startsWith("--rm="))
           );
  }

  /**
   * With invalid credentials the result is just root/name. Otherwise it is
   * root/name/version/account/image, with each added segment made file-name safe. For example,
   * root "/cache", name "docker", account "Docker" and image "gcc:12" give
   * /cache/docker/version/Docker/ plus a safe form of "gcc:12". The version segment is skipped
   * when ApplicationInfo is unavailable.
   */
  @NotNull
  public static Path suggestPath(@NotNull String root, @NotNull String name, @NotNull DockerCredentialsHolder credentialsHolder) {
    Path result = Paths.get(root, name);
    if (!isValid(credentialsHolder)) return result;

    ApplicationInfo info = ApplicationInfo.getInstance();
    if (info != null) {
      result = result.resolve(PathUtil.suggestFileName(info.getShortVersion()));
    }

    result = result.resolve(PathUtil.suggestFileName(credentialsHolder.getAccountName()))
      .resolve(PathUtil.suggestFileName(credentialsHolder.getImageName()));
    return result;
  }

  /**
   * True only when both the account name and the image name are non-null and non-empty.
   */
  public static boolean isValid(@NotNull DockerCredentialsHolder credentialsHolder) {
    return StringUtil.isNotEmpty(credentialsHolder.getAccountName()) && StringUtil.isNotEmpty(credentialsHolder.getImageName());
  }
}
