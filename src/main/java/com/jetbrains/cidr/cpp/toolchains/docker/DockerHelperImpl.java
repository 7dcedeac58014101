/*
 * Connects Docker support to the toolchain framework: an availability flag, icon, credentials
 * editor, tool set, host machine creation, settings loading and setup of a test toolchain.
 * Toolchain Docker settings are held by CidrDockerSettingsHandler, which pairs credentials with
 * optional container settings. The handler stores the credentials directly on the settings element
 * and the container settings in a named child element. createHostMachine builds a DockerHost from
 * those two values, so it accepts only that handler class.
 */
package com.jetbrains.cidr.cpp.toolchains.docker;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.docker.DockerIcons;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.docker.remote.DockerContainerSettings;
import com.intellij.docker.remote.DockerCredentialsHolder;
import com.intellij.openapi.application.PathManagerEx;
import com.intellij.openapi.util.SystemInfoRt;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import com.intellij.util.ui.GridBag;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.cidr.cpp.toolchains.CPPToolSet;
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains;
import com.jetbrains.cidr.cpp.toolchains.ui.ToolchainPanel;
import com.jetbrains.cidr.system.HostMachine;
import com.jetbrains.cidr.toolchains.SettingsHandler;

import java.io.File;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DockerHelperImpl extends DockerHelper {

  /**
   * Child element name shared by save and load; changing it stops earlier saved container settings
   * from loading.
   */
  private static final String CIDR_CONTAINER_SETTINGS = "CIDR_DOCKER_CONTAINER_SETTINGS";

  @Override
  public boolean isAvailable() {
    return Registry.is("clion.docker");
  }

  @Override
  public Icon getToolSetIcon() {
    return DockerIcons.Docker;
  }

  @Override
  public DockerSettingsConfigurable createCredentialsEditor(@NotNull ToolchainPanel mainPanel, @NotNull GridBag bag) {
    return new DockerCredentialsComponent(mainPanel, bag);
  }

  @Override
  public CPPToolSet createDockerToolSet(@NotNull CPPToolSet.Kind kind) {
    return new DockerToolSet(kind);
  }

  /**
   * Passes the credentials, container settings (possibly null) and project directory to a new
   * DockerHost; a handler of another class fails in check.
   */
  @Override
  public HostMachine createHostMachine(@NotNull SettingsHandler handler, @Nullable File projectDir) {
    CidrDockerSettingsHandler internalHandler = check(handler);
    DockerCredentialsHolder credentials = internalHandler.getDockerCredentials();
    DockerContainerSettings settings = internalHandler.getContainerSettings();
    return new DockerHost(credentials, settings, projectDir);
  }

  @Override
  public SettingsHandler loadDockerSettings(@NotNull Element element) {
    CidrDockerSettingsHandler handler = new CidrDockerSettingsHandler();
    handler.load(element);
    return handler;
  }

  /**
   * Reuses the Docker server named DOCKER or creates it with the platform's default daemon
   * address. It then gives the toolchain a handler with the requested image, container settings
   * that clear the entrypoint and pass --rm, and two volume bindings. The CMake path is set to
   * /usr/bin/cmake.
   */
  @Override
  public void setupTestToolchain(CPPToolchains.Toolchain toolchain, String imageName) {
    RemoteServersManager remoteServersManager = RemoteServersManager.getInstance();
    String name = "DOCKER";
    RemoteServer<DockerCloudConfiguration> server = remoteServersManager.findByName(name, DockerCloudType.getInstance());
    if (server == null) {
      server = remoteServersManager.createServer(DockerCloudType.getInstance(), name);
      // On Windows the daemon is reached through a named pipe; elsewhere it is reached through a
      // Unix socket.
      server.getConfiguration().setApiUrl(SystemInfoRt.isWindows ? "npipe:////./pipe/docker_engine" : "unix:///var/run/docker.sock");
      remoteServersManager.addServer(server);
    }

    CidrDockerSettingsHandler settingsHandler = new CidrDockerSettingsHandler();
    settingsHandler.myCredentials.setImageName(imageName);
    settingsHandler.myCredentials.setAccountName(name);

    DockerContainerSettings settings = new DockerContainerSettings();
    settings.setRunCliOptions("--entrypoint= --rm");
    // The host temp directory is bound at /host_tmp and the application system directory at
    // /system_tmp.
    DockerVolumeBindingImpl hostTmpBinding = new DockerVolumeBindingImpl("/host_tmp", FileUtilRt.getTempDirectory(), false);
    DockerVolumeBindingImpl systemDirBinding = new DockerVolumeBindingImpl("/system_tmp", PathManagerEx.getAppSystemDir().toString(), false);
    settings.setVolumeBindings(List.of(hostTmpBinding, systemDirBinding));
    settingsHandler.myContainerSettings = settings;
    toolchain.setDockerSettingsHandler(settingsHandler);

    toolchain.setCustomCMakePath("/usr/bin/cmake");
  }

  /**
   * Casts the handler, turning a ClassCastException into IllegalStateException.
   */
  static CidrDockerSettingsHandler check(@NotNull SettingsHandler handler) {
    try {
      return (CidrDockerSettingsHandler)handler;
    }
    catch (ClassCastException e) {
      throw new IllegalStateException(e);
    }
  }

  static class CidrDockerSettingsHandler implements SettingsHandler {

    private final DockerCredentialsHolder myCredentials;
    /**
     * Null means no container settings: save then writes no child element.
     */
    private DockerContainerSettings myContainerSettings = null;

    CidrDockerSettingsHandler() {
      myCredentials = new DockerCredentialsHolder();
    }

    CidrDockerSettingsHandler(@NotNull DockerCredentialsHolder credentials, @Nullable DockerContainerSettings settings) {
      myCredentials = credentials;
      myContainerSettings = settings;
    }

    public DockerCredentialsHolder getDockerCredentials() {
      return myCredentials;
    }

    public DockerContainerSettings getContainerSettings() {
      return myContainerSettings;
    }

    /**
     * Credentials write onto root itself; container settings are serialized into their own child
     * element only when present.
     */
    @Override
    public void save(@NotNull Element root) {
      myCredentials.save(root);
      if (myContainerSettings != null) {
        Element settingElement = new Element(CIDR_CONTAINER_SETTINGS);
        XmlSerializer.serializeInto(myContainerSettings, settingElement);
        root.addContent(settingElement);
      }
    }

    /**
     * When the child element is absent, myContainerSettings keeps its current value, which is null
     * for a new handler. When present, it is deserialized and then passed to upgradeSettings with
     * version 2.
     */
    @Override
    public void load(@NotNull Element root) {
      myCredentials.load(root);
      Element settingsElement = root.getChild(CIDR_CONTAINER_SETTINGS);
      if (settingsElement != null) {
        myContainerSettings = XmlSerializer.deserialize(settingsElement, DockerContainerSettings.class);
        DockerContainerSettings.upgradeSettings(null, myContainerSettings, 2);
      }
    }

    /**
     * Builds a new credentials holder from the current one and a new settings object filled by
     * copyTo; null settings stay null.
     */
    @Override
    public @NotNull SettingsHandler copy() {
      DockerCredentialsHolder credentials = new DockerCredentialsHolder(myCredentials);
      DockerContainerSettings settings = null;
      if (myContainerSettings != null) {
        settings = new DockerContainerSettings();
        myContainerSettings.copyTo(settings);
      }
      return new CidrDockerSettingsHandler(credentials, settings);
    }

    /**
     * Equal when both credentials and container settings are equal; hashCode uses the same two
     * fields.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      CidrDockerSettingsHandler handler = (CidrDockerSettingsHandler)o;
      return Objects.equals(myCredentials, handler.myCredentials) && Objects.equals(myContainerSettings, handler.myContainerSettings);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myCredentials, myContainerSettings);
    }
  }
}
