/*
 * Keeps, for one project, a set of deployment host ids and a single local file-system listener
 * that auto-uploads file changes to those hosts. The main path is subscribe: it drops ids that no
 * longer resolve to a host, builds a FileListenerImpl from a clone of the project's PublishConfig,
 * registers it, and then removes the previous listener. Deployment-config changes, this project
 * opening and a change of the upload registry flag all re-run subscribe with the stored ids. The
 * id set is persisted as a "hosts" list through getState and loadState.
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
import com.jetbrains.plugins.webDeployment.autoupload.FileListenerImpl;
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
   * Returned by getState when serialization produces null, so a non-null element is always handed
   * back.
   */
  private static final Element EMPTY_ELEMENT = new Element("hosts");

  /**
   * The listener currently registered with LocalFileSystem; it stays null until subscribe runs on
   * an open project.
   */
  @Nullable private FileListenerImpl myUploadListener;
  /**
   * After subscribe on an open project this holds only the ids that resolved to a host; while the
   * project is closed it holds the ids exactly as given.
   */
  @NotNull private Set<String> myHosts = new HashSet<>();

  @NotNull private final Project myProject;

  private AutoUploadManager(@NotNull Project project) {
    myProject = project;
    // The current listener is removed on project disposal; a replaced one was removed by subscribe.
    Disposer.register(project, () -> unsubscribe(myUploadListener));

    MessageBusConnection connection = project.getMessageBus().connect();
    // Each of these changes rebuilds the listener, so it works from a fresh PublishConfig clone
    // rather than the one taken when it was created.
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

    // projectOpened fires for every project, and only this one reacts; this installs a listener
    // for ids stored while the project was closed, for example by loadState.
    connection.subscribe(ProjectManager.TOPIC, new ProjectManagerListener() {
      @Override
      public void projectOpened(@NotNull Project project) {
        if (project == myProject) {
          updateUploadListener();
        }
      }
    });

    // The flag is read only when a listener is built, so a change needs this rebuild to take
    // effect; the listener is tied to the project's lifetime.
    RegistryValue value = Registry.get("clion.remote.upload.external.changes");
    value.addListener(new RegistryValueListener.Adapter() {
      @Override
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
    stateBean.hosts = new ArrayList<>(myHosts);
    return ObjectUtils.chooseNotNull(XmlSerializer.serialize(stateBean), EMPTY_ELEMENT);
  }

  @Override
  public void loadState(@NotNull Element state) {
    final State stateBean = XmlSerializer.deserialize(state, State.class);
    List<String> hosts = stateBean.hosts;
    // A missing list keeps the current ids; loadState installs no listener, which waits for
    // projectOpened or a config change.
    if (hosts != null) {
      myHosts = new HashSet<>(hosts);
    }
  }

  public void subscribe(@NotNull Set<String> hostIds) {
    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("AutoUploadManager: try to subscribe: " + hostIds);
    }
    // Nothing is installed while the project is closed or disposed; the hosts are kept for
    // projectOpened, which subscribes them again.
    if (!myProject.isOpen() || myProject.isDisposed()) {
      myHosts = new HashSet<>(hostIds);
      return;
    }
    
    Set<String> validHostIds = new HashSet<>(hostIds.size());
    List<WebServerConfig> hosts = new ArrayList<>(hostIds.size());
    // Example: ids {"a", "b"} where "b" no longer resolves give a listener for host a only, and
    // myHosts becomes {"a"}.
    for (String hostId : hostIds) {
      WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
      if (host == null) {
        RemoteHostUtil.LOG.debug("Host: '" + hostId + "' is not relevant anymore...");
      }
      else {
        hosts.add(host);
        validHostIds.add(hostId);
      }
    }

    // The listener gets a clone with both upload flags set from the registry value.
    PublishConfig publishConfigClone = getPreparedPublishConfigClone(myProject);
    FileListenerImpl uploadListener = new FileListenerImpl(myProject, publishConfigClone, hosts);
    LocalFileSystem.getInstance().addVirtualFileListener(uploadListener);

    if (RemoteHostUtil.LOG.isDebugEnabled()) {
      RemoteHostUtil.LOG.debug("AutoUploadManager: " + hostIds + " were subscribed");
    }

    // Unresolved ids are forgotten here, so later rebuilds do not try them again.
    myHosts = validHostIds;

    // The new listener is registered before the old one is removed, so there is no gap in which
    // changes go unwatched.
    unsubscribe(myUploadListener);
    myUploadListener = uploadListener;
  }

  private static PublishConfig getPreparedPublishConfigClone(@NotNull Project project) {
    // Defaults to true when the registry key is absent.
    boolean enabled = Registry.is("clion.remote.upload.external.changes", true);

    PublishConfig publishConfigClone = PublishConfig.getInstance(project).clone();
    publishConfigClone.setAutoUploadExternalChanges(enabled);
    publishConfigClone.setDeleteMissingItems(enabled);
    return publishConfigClone;
  }

  /**
   * The disposer lambda calls this with whatever listener the field holds at disposal time. The
   * listener is detached from the file system first, so no new events arrive while its action
   * listener is unregistered and its upload is stopped.
   */
  private static void unsubscribe(@Nullable FileListenerImpl uploadListener) {
    if (uploadListener != null) {
      if (RemoteHostUtil.LOG.isDebugEnabled()) {
        RemoteHostUtil.LOG.debug("AutoUploadManager: unsubscribe upload listener");
      }
      LocalFileSystem.getInstance().removeVirtualFileListener(uploadListener);
      uploadListener.unregisterActionListener();
      uploadListener.stopUpload();
    }
  }

  /**
   * Serialization bean whose public list is what getState writes and loadState reads.
   */
  public static class State {
    public List<String> hosts = new ArrayList<>();
  }
}
