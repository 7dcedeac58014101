package com.jetbrains.cidr.cpp.toolchains.docker;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ApplicationManager;
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet;
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains;
import com.jetbrains.cidr.system.HostMachine;
import com.jetbrains.cidr.toolchains.SettingsHandler;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Docker integration of the toolchains, served by the Docker support when it is installed (an
 * application service of this type); without it, or while it is switched off, Docker toolchains are not offered.
 */
public abstract class DockerHelper {
  private final Map<List<Object>, HostMachine> myHosts = new ConcurrentHashMap<>();

  public static @Nullable DockerHelper getInstanceOrNull() {
    return ApplicationManager.getApplication() == null ? null : ApplicationManager.getApplication().getService(DockerHelper.class);
  }

  public static @NotNull DockerHelper getInstance() {
    DockerHelper helper = getInstanceOrNull();
    if (helper == null) throw new IllegalStateException("Docker support is not available");
    return helper;
  }

  public static boolean isDockerAvailable() {
    DockerHelper helper = getInstanceOrNull();
    return helper != null && helper.isAvailable();
  }

  public static @NotNull Icon getDockerIcon() {
    DockerHelper helper = getInstanceOrNull();
    return helper != null ? helper.getToolSetIcon() : AllIcons.Nodes.Console;
  }

  public abstract boolean isAvailable();

  public abstract @NotNull Icon getToolSetIcon();

  public abstract @Nullable SettingsHandler loadDockerSettings(@NotNull Element element);

  /** The tool set of a Docker toolchain (the tools of its image). */
  public abstract @NotNull CPPToolSet createDockerToolSet(@NotNull CPPToolSet.Kind kind);

  public abstract @NotNull HostMachine createHostMachine(@NotNull SettingsHandler dockerHandler, @Nullable File projectDir);

  /**
   * The host a Docker toolchain's tools run on: its container for the project directory, made once for equal settings
   * and directory and reused.
   */
  public @NotNull HostMachine createOrGetHostMachine(@NotNull SettingsHandler dockerHandler,
                                                     @Nullable File projectDir,
                                                     @NotNull String toolchainName,
                                                     @Nullable com.intellij.openapi.project.Project project) {
    return myHosts.computeIfAbsent(Arrays.asList(dockerHandler.copy(), projectDir), key -> createHostMachine(dockerHandler, projectDir));
  }

  public abstract void setupTestToolchain(@NotNull CPPToolchains.Toolchain toolchain, @NotNull String imageName);

  /** The Docker part of a Docker toolchain's settings page, added to the page's grid. */
  public abstract @Nullable DockerSettingsConfigurable createCredentialsEditor(@NotNull com.jetbrains.cidr.cpp.toolchains.ui.ToolchainPanel mainPanel,
                                                                             @NotNull com.intellij.util.ui.GridBag bag);
}
