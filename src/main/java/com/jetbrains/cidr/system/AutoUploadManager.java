/*
 * Keeps a per-project set of remote host ids and one local file listener that auto-uploads file
 * changes to the SFTP hosts among them. Message-bus events for deployment options, excluded paths,
 * server lists and project opening all rebuild that listener by calling subscribe with the stored
 * ids. subscribe keeps only ids that resolve to SFTP hosts, attaches a new listener built on a
 * cloned publish config, and then disposes the old one. The id set is persisted as XML through
 * getState and loadState. Marking or unmarking excluded roots can raise a notification whose
 * actions edit each SFTP host's excluded paths, and for unmarked paths also upload them.
 */
package com.jetbrains.cidr.system;

import com.intellij.configurationStore.XmlSerializer;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.util.ObjectUtils;
import com.intellij.util.TimeoutUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.cidr.cpp.ToolchainsBundle;
import com.jetbrains.cidr.project.CidrRootConfiguration;
import com.jetbrains.cidr.project.CidrRootConfigurationListener;
import com.jetbrains.plugins.webDeployment.DeploymentConfigChangeListener;
import com.jetbrains.plugins.webDeployment.WebDeploymentTopics;
import com.jetbrains.plugins.webDeployment.WebServerConfigsChangedListener;
import com.jetbrains.plugins.webDeployment.autoupload.AutoUploadAsyncFileListener;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.State(name = "AutoUploadManager", storages = @Storage("other.xml"))
public final class AutoUploadManager implements PersistentStateComponent<Element> {
  @NotNull
  private final Project myProject;
  /**
   * Null until subscribe first runs on an open project; each later subscribe on an open project
   * replaces it and disposes the previous listener.
   */
  @Nullable private AutoUploadAsyncFileListener myUploadListener;
  /**
   * Host ids last passed to subscribe; after a subscribe on an open project only the ids that
   * resolved to SFTP hosts remain. This set is what gets persisted and what the notification
   * actions iterate.
   */
  @NotNull private Set<String> myHosts = new HashSet<>();

  /**
   * Returned by getState only when serialization yields null.
   */
  private static final Element EMPTY_ELEMENT = new Element("hosts");

  private AutoUploadManager(@NotNull Project project) {
    myProject = project;

    final MessageBusConnection connection = project.getMessageBus().connect();
    connection.subscribe(WebDeploymentTopics.DEPLOYMENT_CONFIG, new DeploymentConfigChangeListener() {
      @Override
      public void optionsChanged() {
        updateUploadListener();
      }

      @Override
      public void excludedPathsChanged() {
        updateUploadListener();
      }
    });
    // This connection is tied to the project's GroupedServersConfigManager, so it is disconnected
    // when that object is disposed. Rebuilding on a server-list change re-resolves every id, which
    // drops hosts that were removed or are no longer SFTP.
    ApplicationManager.getApplication().getMessageBus().connect(GroupedServersConfigManager.getInstance(project))
      .subscribe(WebDeploymentTopics.WEB_SERVER_CONFIGS, (WebServerConfigsChangedListener)() -> updateUploadListener());

    // Completes the work that subscribe defers when it runs before the project is open.
    connection.subscribe(ProjectManager.TOPIC, new ProjectManagerListener() {
      @Override
      public void projectOpened(@NotNull Project project) {
        // re-subscribe the listener
        if (project == myProject) updateUploadListener();
      }
    });
    connection.subscribe(CidrRootConfigurationListener.TOPIC, new CidrRootConfigurationListener() {
      @Override
      public void configurationChanged() {
      }

      @Override
      public void rootsAdded(@NotNull List<@NotNull File> files,
                             @NotNull CidrRootConfiguration.RootType rootType) {
        // The whole exclusion-sync feature is gated by this registry flag.
        if (!Registry.is("clion.remote.mark.dir.excluded")) return;

        // Only roots of type EXCLUDED matter, and with no known hosts there is nothing to update.
        if (rootType != CidrRootConfiguration.RootType.EXCLUDED || myHosts.isEmpty()) return;

        List<String> paths = ContainerUtil.map(files, File::getPath);
        // No notification when every host already excludes all added paths; for example, if one
        // host lacks "/a/b", the user is asked.
        if (skipNotification(project, deploymentConfigExclude -> deploymentConfigExclude.containsAll(paths))) return;

        Notification notification = createNotification();
        // For added roots the only action is to add the paths to every SFTP host's exclusions.
        notification.addAction(createUpdateAction(paths, Collections.emptyList()));
        notification.notify(project);
      }

      @Override
      public void rootsRemoved(@NotNull List<@NotNull File> files,
                               @Nullable CidrRootConfiguration.RootType rootType) {
        if (!Registry.is("clion.remote.mark.dir.excluded")) return;

        if (rootType != CidrRootConfiguration.RootType.EXCLUDED || myHosts.isEmpty()) return;

        List<String> paths = ContainerUtil.map(files, File::getPath);
        // No notification when no host excludes any of the removed paths, since there is nothing
        // to take out.
        if (skipNotification(project, deploymentConfigExclude -> deploymentConfigExclude.stream().noneMatch(paths::contains))) return;

        Notification notification = createNotification();
        notification.addAction(createUpdateAction(Collections.emptyList(), paths));
        // The second action also uploads the now included paths, because auto-upload did not send
        // them while they were excluded.
        notification.addAction(createUpdateAndUploadAction(paths));
        notification.notify(project);
      }
    });
  }

  public static AutoUploadManager getInstance(@NotNull Project project) {
    return project.getComponent(AutoUploadManager.class);
  }

  /**
   * Passing the current set also prunes ids that no longer resolve to SFTP hosts.
   */
  private void updateUploadListener() {
    subscribe(myHosts);
  }

  @Override
  @NotNull
  public Element getState() {
    final State stateBean = new State();
    stateBean.hosts = new ArrayList<>(myHosts);
    @NotNull Element element = ObjectUtils.chooseNotNull(XmlSerializer.serialize(stateBean), EMPTY_ELEMENT);
    return element;
  }

  @Override
  public void loadState(@NotNull Element state) {
    // Only the stored set is restored; no listener is built here, that happens on the next
    // subscribe.
    State stateBean = XmlSerializer.deserialize(state, State.class);
    final List<String> hosts = stateBean.hosts;
    // A null list leaves the current set unchanged.
    if (hosts != null) {
      myHosts = new HashSet<>(hosts);
    }
  }

  public void subscribe(@NotNull Set<String> hostIds) {
    if (RemoteHostUtil.LOG.isDebugEnabled()) RemoteHostUtil.LOG.debug("AutoUploadManager: try to subscribe: " + hostIds);

    // A closed or disposed project keeps the requested hosts and leaves the current listener
    // unchanged; projectOpened calls this again later.
    if (!myProject.isOpen() || myProject.isDisposed()) {
      myHosts = new HashSet<>(hostIds);
      return;
    }

    // Sized from the request; invalid ids are dropped below, so both may end up smaller.
    final Set<String> validHostIds = new HashSet<>(hostIds.size());
    final List<WebServerConfig> hosts = new ArrayList<>(hostIds.size());

    for (String hostId : hostIds) {
      final WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
      // Unknown or non-SFTP ids are neither watched nor kept in myHosts.
      if (host == null || host.getAccessType() != AccessType.SFTP) {
        RemoteHostUtil.LOG.debug("Host: '" + hostId + "' is not relevant anymore...");
        continue;
      }

      hosts.add(host);
      validHostIds.add(hostId);
    }

    final PublishConfig publishConfigClone = getPreparedPublishConfigClone(myProject);
    // The clone leaves the project's own publish config untouched while this listener uploads
    // regardless of the user's auto-upload mode.
    publishConfigClone.setAutoUploadState(PublishConfig.AutoUploadState.ALWAYS);

    // A listener is built even when no host was valid; it then has an empty host list.
    AutoUploadAsyncFileListener uploadListener = new AutoUploadAsyncFileListener(myProject, publishConfigClone, hosts, null);
    LocalFileSystem.getInstance().addVirtualFileListener(uploadListener);
    if (RemoteHostUtil.LOG.isDebugEnabled()) RemoteHostUtil.LOG.debug("AutoUploadManager: " + hostIds + " were subscribed");

    // Registering with the project disposes the listener when the project is disposed, if
    // subscribe has not already replaced it.
    Disposer.register(myProject, uploadListener);
    myHosts = validHostIds;

    // The new listener is attached before the old one is disposed, so file events are watched
    // without a gap.
    unsubscribe(myUploadListener);
    myUploadListener = uploadListener;
  }

  @NotNull
  public HashSet<String> getHosts() {
    // A copy, so callers cannot change the stored set.
    return new HashSet<>(myHosts);
  }

  /**
   * Returns true at once when no listener exists. Otherwise it sleeps one registry step (default
   * 200 ms) at least once, then stops when the host's queue is empty or maxTimeoutMs has elapsed.
   * With 1000 ms and 200 ms steps it gives up after about five steps. On success one more step is
   * slept, and cancellation surfaces as ProcessCanceledException.
   */
  public boolean waitForSync(@NotNull String hostId, int maxTimeoutMs, @NotNull ProgressIndicator pi)
    throws ProcessCanceledException {
    final AutoUploadAsyncFileListener uploadListener = myUploadListener;
    if (uploadListener == null) return true;

    final int timeout = Registry.intValue("clion.remote.sync.step.timeout", 200);
    final long start = System.currentTimeMillis();

    boolean isTimeout = false;

    do {
      pi.checkCanceled();
      TimeoutUtil.sleep(timeout);
    }
    while (!uploadListener.isUploadQueueEmpty(hostId) && !(isTimeout = (System.currentTimeMillis() - start) >= maxTimeoutMs));

    // wait a bit for external async uploads
    if (!isTimeout) {
      pi.checkCanceled();
      TimeoutUtil.sleep(timeout);
    }

    return !isTimeout;
  }

  private static PublishConfig getPreparedPublishConfigClone(@NotNull Project project) {
    // One registry flag, on by default, drives both uploading external changes and deleting remote
    // items that are missing locally.
    boolean enabled = Registry.is("clion.remote.upload.external.changes", true);

    @NotNull PublishConfig publishConfigClone = PublishConfig.getInstance(project).clone();
    publishConfigClone.setAutoUploadExternalChanges(enabled);
    publishConfigClone.setDeleteMissingItems(enabled);

    return publishConfigClone;
  }

  private static void unsubscribe(@Nullable AutoUploadAsyncFileListener uploadListener) {
    if (uploadListener == null) return;

    if (RemoteHostUtil.LOG.isDebugEnabled()) RemoteHostUtil.LOG.debug("AutoUploadManager: unsubscribe upload listener");
    // Disposal ends the listener that subscribe registered under the project.
    Disposer.dispose(uploadListener);
  }

  /**
   * Serialization bean; its public field is what XmlSerializer writes and reads.
   */
  public static class State {
    public List<String> hosts = new ArrayList<>();
  }

  private static Notification createNotification() {
    return RemoteUtil.NOTIFICATION_GROUP.getValue().createNotification(ToolchainsBundle.message("remote.development"),
                                                            ToolchainsBundle.message("remote.excluded.paths.update"),
                                                            NotificationType.INFORMATION);
  }

  /**
   * True only when every host passes the condition; the first host that fails returns false. It
   * iterates a copy of the set.
   */
  private boolean skipNotification(@NotNull Project project, @NotNull Predicate<List<String>> skipCondition) {
    final Application app = ApplicationManager.getApplication();
    RemoteDeployment helper = app.getService(RemoteDeployment.class);

    for (String hostId : new HashSet<>(myHosts)) {
      List<String> deploymentConfigExclude = helper.getExcludedPaths(hostId, project);
      if (!skipCondition.test(deploymentConfigExclude)) {
        return false;
      }
    }
    return true;
  }

  private NotificationAction createUpdateAction(@NotNull List<@NotNull String> pathsAdd, @NotNull List<@NotNull String> pathsRemove) {
    // A simple expiring action closes the notification once clicked.
    return NotificationAction.createSimpleExpiring(ToolchainsBundle.message("remote.excluded.paths.update.action"),
                                                   () -> updateDeploymentConfigs(pathsAdd, pathsRemove));
  }

  private NotificationAction createUpdateAndUploadAction(@NotNull List<@NotNull String> pathsRemove) {
    return NotificationAction.createSimpleExpiring(ToolchainsBundle.message("remote.excluded.paths.upload.action"),
                                                   () -> updateDeploymentConfigsAndUpload(pathsRemove));
  }

  private void updateDeploymentConfigs(@NotNull List<@NotNull String> pathsAdd, @NotNull List<@NotNull String> pathsRemove) {
    final Application app = ApplicationManager.getApplication();
    RemoteDeployment helper = app.getService(RemoteDeployment.class);

    for (String hostId : new HashSet<>(myHosts)) {
      // Non-SFTP hosts are left alone, matching the filter in subscribe.
      if (!helper.isDeploymentConfigSFTP(hostId)) {
        continue;
      }

      helper.updatedExcludePaths(hostId, myProject, pathsAdd, pathsRemove);
    }

    // The synchronous publish reaches the constructor's listener, which calls
    // updateUploadListener, so the upload listener is rebuilt with the new exclusions before this
    // method returns.
    DeploymentConfigChangeListener publisher = myProject.getMessageBus().syncPublisher(WebDeploymentTopics.DEPLOYMENT_CONFIG);
    publisher.excludedPathsChanged();
  }

  private void updateDeploymentConfigsAndUpload(@NotNull List<@NotNull String> pathsRemove) {
    // Exclusions are removed for every SFTP host before any path is uploaded.
    updateDeploymentConfigs(Collections.emptyList(), pathsRemove);
    // Outside a progress context an empty indicator is used, so the uploads then run with no
    // visible progress.
    ProgressIndicator pi = ProgressManager.getInstance().getProgressIndicator();
    if (pi == null) {
      pi = new EmptyProgressIndicator();
    }

    final Application app = ApplicationManager.getApplication();
    RemoteDeployment helper = app.getService(RemoteDeployment.class);

    for (String hostId : new HashSet<>(myHosts)) {
      if (!helper.isDeploymentConfigSFTP(hostId)) {
        continue;
      }

      for (String pathToUpdateAndUpload : pathsRemove) {
        try {
          helper.upload(hostId, myProject, pathToUpdateAndUpload, pi);
        }
        catch (IOException e) {
          // A failed upload is only logged; the loop continues with the next path and host.
          RemoteHostUtil.LOG.warn("Cannot upload un-excluded path: " + pathToUpdateAndUpload, e);
        }
      }
    }
  }
}
