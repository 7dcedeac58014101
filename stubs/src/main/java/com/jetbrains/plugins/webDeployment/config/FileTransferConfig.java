// Stand-in for the web deployment plug-in's FileTransferConfig: how files reach a deployment server, kept as given.
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.remote.AuthType;

public class FileTransferConfig implements Cloneable {
  private AccessType myAccessType;
  private String myHost;
  private String myLiteralPort;
  private boolean myAnonymous;
  private AuthType myAuthType;
  private String myPrivateKeyFile;

  public AccessType getAccessType() { return myAccessType; }
  public void setAccessType(AccessType accessType) { myAccessType = accessType; }
  public String getHost() { return myHost; }
  public void setHost(String host) { myHost = host; }
  public String getLiteralPort() { return myLiteralPort; }
  public void setLiteralPort(String literalPort) { myLiteralPort = literalPort; }
  public boolean isAnonymous() { return myAnonymous; }
  public void setAnonymous(boolean anonymous) { myAnonymous = anonymous; }
  public AuthType getAuthType() { return myAuthType; }
  public void setAuthType(AuthType authType) { myAuthType = authType; }
  public String getPrivateKeyFile() { return myPrivateKeyFile; }
  public void setPrivateKeyFile(String privateKeyFile) { myPrivateKeyFile = privateKeyFile; }

  /** Where a transfer configuration comes from. */
  public enum Origin { Default }

  private String myRootFolder;
  private com.intellij.ssh.config.unified.SshConfig mySshConfig;
  private boolean myUseRsync;

  public FileTransferConfig() {
  }

  public FileTransferConfig(RemoteCredentialsVerifiableHolder credentials) {
    myHost = credentials.getHost();
    myLiteralPort = credentials.getLiteralPort();
    myAuthType = credentials.getAuthType();
    myPrivateKeyFile = credentials.getPrivateKeyFile();
  }

  public String getRootFolder() { return myRootFolder; }
  public void setRootFolder(String rootFolder) { myRootFolder = rootFolder; }
  public com.intellij.ssh.config.unified.SshConfig getSshConfig() { return mySshConfig; }
  public void setSshConfig(com.intellij.ssh.config.unified.SshConfig sshConfig) { mySshConfig = sshConfig; }
  public boolean isUseRsync() { return myUseRsync; }
  public void setUseRsync(boolean useRsync) { myUseRsync = useRsync; }

  @Override
  public FileTransferConfig clone() {
    try {
      return (FileTransferConfig)super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
