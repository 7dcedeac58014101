package com.jetbrains.cidr.cpp.toolchains.docker;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ApplicationManager;
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains;
import com.jetbrains.cidr.toolchains.SettingsHandler;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

/**
 * The Docker integration of the toolchains, served by the Docker support when it is installed (an
 * application service of this type); without it Docker toolchains are not offered.
 */
public abstract class DockerHelper {
  public static @Nullable DockerHelper getInstanceOrNull() {
    return ApplicationManager.getApplication() == null ? null : ApplicationManager.getApplication().getService(DockerHelper.class);
  }

  public static @NotNull DockerHelper getInstance() {
    DockerHelper helper = getInstanceOrNull();
    if (helper == null) throw new IllegalStateException("Docker support is not available");
    return helper;
  }

  public static boolean isDockerAvailable() {
    return getInstanceOrNull() != null;
  }

  public static @NotNull Icon getDockerIcon() {
    DockerHelper helper = getInstanceOrNull();
    return helper != null ? helper.getIcon() : AllIcons.Nodes.Console;
  }

  protected abstract @NotNull Icon getIcon();

  public abstract @Nullable SettingsHandler loadDockerSettings(@NotNull Element element);

  /** The host a Docker toolchain's tools run on: its container for the project directory, made once and reused. */
  public abstract @NotNull com.jetbrains.cidr.system.HostMachine createOrGetHostMachine(@NotNull SettingsHandler dockerHandler,
                                                                                       @Nullable java.io.File projectDir,
                                                                                       @NotNull String toolchainName,
                                                                                       @Nullable com.intellij.openapi.project.Project project);

  public abstract void setupTestToolchain(@NotNull CPPToolchains.Toolchain toolchain, @NotNull String imageName);

  /** The Docker part of a Docker toolchain's settings page, added to the page's grid. */
  public abstract @Nullable DockerSettingsConfigurable createCredentialsEditor(@NotNull com.jetbrains.cidr.cpp.toolchains.ui.ToolchainPanel mainPanel,
                                                                             @NotNull com.intellij.util.ui.GridBag bag);
}
