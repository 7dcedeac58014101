/*
 * Keeps one project-level file listener that uploads local changes to a persisted set of remote
 * host ids. Changes to the deployment configuration, this project opening, and changes to the
 * "clion.remote.upload.external.changes" registry value all rebuild that listener by calling
 * subscribe with the stored ids. subscribe drops ids whose host no longer resolves and builds a
 * new listener from a cloned publish configuration. It then installs the new listener and disposes
 * the previous one. getState and loadState save and restore the id set through the State bean.
 */
package com.jetbrains.cidr.system;

import com.intellij.configurationStore.XmlSerializer;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.registry.RegistryValue;
import com.intellij.openapi.util.registry.RegistryValueListener;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.util.ObjectUtils;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.plugins.webDeployment.DeploymentConfigChangeListener;
import com.jetbrains.plugins.webDeployment.WebDeploymentTopics;
import com.jetbrains.plugins.webDeployment.autoupload.AutoUploadAsyncFileListener;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.State(name = "AutoUploadManager", storages = @Storage("other.xml"))
public final class AutoUploadManager implements PersistentStateComponent<Element> {
  /**
   * Fallback that getState returns when serialization yields null; one shared static instance is
   * handed out on every such call.
   */
  private static final Element EMPTY_ELEMENT = new Element("hosts");

  @Nullable
  private AutoUploadAsyncFileListener myUploadListener;
  /**
   * Always replaced with a new set, never changed in place; while the project is closed it may
   * hold ids that have not been checked against known hosts.
   */
  @NotNull private Set<String> myHosts = new HashSet<>();
  @NotNull private final Project myProject;

  private AutoUploadManager(@NotNull Project project) {
    myProject = project;
    final MessageBusConnection connection = project.getMessageBus().connect();
    connection.subscribe(WebDeploymentTopics.DEPLOYMENT_CONFIG, new DeploymentConfigChangeListener() {
      @Override
      public void deploymentConfigChanged() {
        updateUploadListener();
      }

      public void optionsChanged() {
        updateUploadListener();
      }

      public void excludedPathsChanged() {
        updateUploadListener();
      }
    });
    connection.subscribe(ProjectManager.TOPIC, new ProjectManagerListener() {
      public void projectOpened(@NotNull Project project) {
        if (project == myProject) {
          updateUploadListener();
        }
      }
    });

    RegistryValue value = Registry.get("clion.remote.upload.external.changes");
    // Passing myProject as the parent disposable detaches this registry listener when the project
    // is disposed.
    value.addListener(new RegistryValueListener.Adapter() {
      public void afterValueChanged(@NotNull RegistryValue value) {
        updateUploadListener();
      }
    }, myProject);
  }

  public static AutoUploadManager getInstance(@NotNull Project project) {
    return project.getComponent(AutoUploadManager.class);
  }

  private void updateUploadListener() {
    subscribe(myHosts);
  }

  @Override
  @NotNull
  public Element getState() {
    State stateBean = new State();
    // The bean uses a List, so the set is copied; element order then follows HashSet iteration
    // order.
    stateBean.hosts = new ArrayList<>(myHosts);
    Element element = ObjectUtils.chooseNotNull(XmlSerializer.serialize(stateBean), EMPTY_ELEMENT);
    return element;
  }

  @Override
  public void loadState(@NotNull Element state) {
    State stateBean = XmlSerializer.deserialize(state, State.class);
    List<String> hosts = stateBean.hosts;
    // If the stored state carries no hosts list, the current set is kept.
    if (hosts != null) {
      myHosts = new HashSet<>(hosts);
    }
  }

  public void subscribe(@NotNull Set<String> hostIds) {
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("AutoUploadManager: try to subscribe: " + hostIds);
    }
    // Before the project opens, only the ids are recorded. projectOpened later calls subscribe
    // with them, and at that point the listener is actually built.
    if (!myProject.isOpen() || myProject.isDisposed()) {
      myHosts = new HashSet<>(hostIds);
      return;
    }

    Set<String> validHostIds = new HashSet<>(hostIds.size());
    List<WebServerConfig> hosts = new ArrayList<>(hostIds.size());
    for (String hostId : hostIds) {
      WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
      // Ids without a host are neither uploaded to nor kept, so they disappear from the next saved
      // state; for example, {a, b} with only a resolvable leaves myHosts as {a}.
      if (host == null) {
        RemoteHostUtil.LOG.debug("Host: '" + hostId + "' is not relevant anymore...");
        continue;
      }
      hosts.add(host);
      validHostIds.add(hostId);
    }

    // Works on a clone so that forcing ALWAYS and the registry-driven flags leaves the project's
    // own publish configuration unchanged.
    final PublishConfig publishConfig = getPreparedPublishConfigClone(myProject);
    publishConfig.setAutoUploadState(PublishConfig.AutoUploadState.ALWAYS);
    final AutoUploadAsyncFileListener uploadListener = new AutoUploadAsyncFileListener(myProject, publishConfig, hosts, null);
    LocalFileSystem.getInstance().addVirtualFileListener(uploadListener);
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("AutoUploadManager: " + hostIds + " were subscribed");
    }
    // Tying the listener to the project disposes it with the project, even if it is never
    // replaced.
    Disposer.register(myProject, uploadListener);

    myHosts = validHostIds;
    // The new listener is installed before the old one is disposed, so at no point is there no
    // listener.
    unsubscribe(myUploadListener);
    myUploadListener = uploadListener;
  }

  private static PublishConfig getPreparedPublishConfigClone(@NotNull  Project project) {
    // Defaults to true when the key is absent, and the same flag drives both external-change
    // upload and deletion of missing items.
    boolean enabled = Registry.is("clion.remote.upload.external.changes", true);

    PublishConfig publishConfig = PublishConfig.getInstance(project).clone();
    publishConfig.setAutoUploadExternalChanges(enabled);
    publishConfig.setDeleteMissingItems(enabled);
    return publishConfig;
  }

  private static void unsubscribe(@Nullable AutoUploadAsyncFileListener uploadListener) {
    if (uploadListener != null) {
      if (RemoteHostUtil.LOG.isDebugEnabled()) {
        RemoteHostUtil.LOG.debug("AutoUploadManager: unsubscribe upload listener");
      }
      Disposer.dispose(uploadListener);
    }
  }

  public static class State {
    public List<String> hosts = new ArrayList<>();
  }
}
