// Stand-in for the web deployment plug-in's WebServerGroupingWrap: one entry of the server list, a server or a named group.
package com.jetbrains.plugins.webDeployment.config;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class WebServerGroupingWrap {
  private final WebServerConfig myServer;
  private final String myGroupName;
  private final List<WebServerConfig> myGroupServers = new ArrayList<>();

  private WebServerGroupingWrap(@Nullable WebServerConfig server, @Nullable String groupName) {
    myServer = server;
    myGroupName = groupName;
  }

  public static @NotNull WebServerGroupingWrap single(@NotNull WebServerConfig server) {
    return new WebServerGroupingWrap(server, null);
  }

  public static @NotNull WebServerGroupingWrap group(@NotNull String name) {
    return new WebServerGroupingWrap(null, name);
  }

  public boolean isSingleServer() { return myServer != null; }
  public WebServerConfig getAsSingleServer() { return myServer; }
  public @Nullable String getGroupName() { return myGroupName; }
  public @NotNull List<WebServerConfig> getGroupServers() { return myGroupServers; }
}
