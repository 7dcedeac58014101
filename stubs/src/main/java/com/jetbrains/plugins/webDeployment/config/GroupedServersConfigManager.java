// Stand-in for the web deployment plug-in's GroupedServersConfigManager: the deployment servers, alone or in groups.
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

public class GroupedServersConfigManager implements Disposable {
  private static final GroupedServersConfigManager ourApplicationInstance = new GroupedServersConfigManager();
  private static final Map<Project, GroupedServersConfigManager> ourProjectInstances = new WeakHashMap<>();
  private final List<WebServerGroupingWrap> myServers = new ArrayList<>();

  /** The application's servers for null, else the project's own. */
  public static synchronized @NotNull GroupedServersConfigManager getInstance(@Nullable Project project) {
    return project == null ? ourApplicationInstance : ourProjectInstances.computeIfAbsent(project, p -> new GroupedServersConfigManager());
  }

  public synchronized @NotNull List<WebServerGroupingWrap> getGroupedServers() {
    return new ArrayList<>(myServers);
  }

  public synchronized void setGroupedServers(@NotNull List<WebServerGroupingWrap> servers) {
    myServers.clear();
    myServers.addAll(servers);
  }

  /** Adds the server to the group of that name, made first if there is none. */
  public synchronized void addServerToPredefinedGroup(@NotNull WebServerConfig server, @NotNull String groupName, boolean select) {
    WebServerGroupingWrap group = null;
    for (WebServerGroupingWrap wrap : myServers) {
      if (!wrap.isSingleServer() && groupName.equals(wrap.getGroupName())) group = wrap;
    }
    if (group == null) {
      group = WebServerGroupingWrap.group(groupName);
      myServers.add(group);
    }
    group.getGroupServers().add(server);
  }

  public synchronized @Nullable WebServerConfig findServer(@NotNull String id) {
    for (WebServerGroupingWrap wrap : myServers) {
      if (wrap.isSingleServer()) {
        if (id.equals(wrap.getAsSingleServer().getId())) return wrap.getAsSingleServer();
      }
      else {
        for (WebServerConfig server : wrap.getGroupServers()) {
          if (id.equals(server.getId())) return server;
        }
      }
    }
    return null;
  }

  public synchronized boolean removeServer(@NotNull String id) {
    boolean removed = myServers.removeIf(wrap -> wrap.isSingleServer() && id.equals(wrap.getAsSingleServer().getId()));
    for (WebServerGroupingWrap wrap : myServers) {
      if (!wrap.isSingleServer()) removed |= wrap.getGroupServers().removeIf(server -> Objects.equals(id, server.getId()));
    }
    return removed;
  }

  @Override
  public void dispose() {
  }
}
