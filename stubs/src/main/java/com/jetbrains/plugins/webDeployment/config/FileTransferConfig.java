// Stand-in for the web deployment plug-in's FileTransferConfig: how files reach a deployment server, kept as given.
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.remote.AuthType;

public class FileTransferConfig {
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
}
