// Stand-in for the web deployment plug-in's Deployable: something files can be deployed to.
package com.jetbrains.plugins.webDeployment.config;

public interface Deployable {
  WebServerConfig getServer();

  void setCredentials(com.intellij.credentialStore.Credentials credentials, boolean memoryOnly, boolean store, boolean notify);

  static Deployable create(WebServerConfig server) {
    return new ServerDeployableWithTempCredentials(server);
  }

  static Deployable create(WebServerConfig server, com.intellij.openapi.project.Project project) {
    return create(server);
  }

  default String getName() {
    return getServer().getName();
  }

  /** The path of a server file as shown to the user. */
  default String getPresentablePath(org.apache.commons.vfs2.FileObject file) {
    return file.getName().getPath();
  }
}
