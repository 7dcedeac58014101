// Stand-in for the web deployment plug-in's WebServerConfig: a named deployment server, kept as given.
package com.jetbrains.plugins.webDeployment.config;

public class WebServerConfig implements Cloneable {
  private FileTransferConfig myFileTransferConfig = new FileTransferConfig();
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

  private String myUrl;

  public WebServerConfig() {
  }

  public WebServerConfig(String id) {
    myId = id;
  }

  /** A new unique server id. */
  public static String getNextId() { return java.util.UUID.randomUUID().toString(); }
  public void setUrl(String url) { myUrl = url; }
  public void setFileTransferConfig(FileTransferConfig fileTransferConfig) { myFileTransferConfig = fileTransferConfig; }
  public AccessType getAccessType() { return myFileTransferConfig.getAccessType(); }
  public com.intellij.ssh.config.unified.SshConfig findSshConfig(com.intellij.openapi.project.Project project) {
    return myFileTransferConfig.getSshConfig();
  }

  @Override
  public WebServerConfig clone() {
    try {
      WebServerConfig copy = (WebServerConfig)super.clone();
      copy.myFileTransferConfig = myFileTransferConfig.clone();
      return copy;
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
