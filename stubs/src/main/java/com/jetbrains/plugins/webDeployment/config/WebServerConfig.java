// Stand-in for the web deployment plug-in's WebServerConfig: a named deployment server, kept as given.
package com.jetbrains.plugins.webDeployment.config;

public class WebServerConfig {
  private final FileTransferConfig myFileTransferConfig = new FileTransferConfig();
  private String myName;
  private String myId;
  private boolean myIsProjectLevel;

  public FileTransferConfig getFileTransferConfig() { return myFileTransferConfig; }
  public String getName() { return myName; }
  public void setName(String name) { myName = name; }
  public String getId() { return myId; }
  public void setId(String id) { myId = id; }
  public boolean isProjectLevel() { return myIsProjectLevel; }
  public void setIsProjectLevel(boolean isProjectLevel) { myIsProjectLevel = isProjectLevel; }

  /** A path on the server. */
  public static class RemotePath {
    public final String path;

    public RemotePath(String path) {
      this.path = path;
    }
  }
}
