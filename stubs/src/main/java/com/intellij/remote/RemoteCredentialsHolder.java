// Stand-in for the host platform's RemoteCredentialsHolder: credentials kept as given.
package com.intellij.remote;

public class RemoteCredentialsHolder implements RemoteCredentials {
  private String myHost;
  private int myPort;
  private String myUserName;

  public RemoteCredentialsHolder() {
  }

  /** The user, host and port of the credentials as one string: user@host:port. */
  public static String getCredentialsString(RemoteCredentials credentials) {
    return credentials.getUserName() + "@" + credentials.getHost() + ":" + credentials.getLiteralPort();
  }

  public RemoteCredentialsHolder(String host, int port, String userName) {
    myHost = host;
    myPort = port;
    myUserName = userName;
  }

  @Override
  public String getHost() {
    return myHost;
  }

  public void setHost(String host) {
    myHost = host;
  }

  @Override
  public int getPort() {
    return myPort;
  }

  public void setPort(int port) {
    myPort = port;
  }

  @Override
  public String getUserName() {
    return myUserName;
  }

  public void setUserName(String userName) {
    myUserName = userName;
  }

  private String myPassword;
  private String myPassphrase;
  private AuthType myAuthType = AuthType.PASSWORD;
  private String myPrivateKeyFile;

  /**
   * The literal port is derived from the numeric port, unlike the platform holder, which keeps it
   * as its own settable string.
   */
  @Override
  public String getLiteralPort() {
    return Integer.toString(myPort);
  }

  @Override
  public String getPassword() {
    return myPassword;
  }

  public void setPassword(String password) {
    myPassword = password;
  }

  @Override
  public String getPassphrase() {
    return myPassphrase;
  }

  public void setPassphrase(String passphrase) {
    myPassphrase = passphrase;
  }

  @Override
  public AuthType getAuthType() {
    return myAuthType;
  }

  public void setAuthType(AuthType authType) {
    myAuthType = authType;
  }

  @Override
  public String getPrivateKeyFile() {
    return myPrivateKeyFile;
  }

  public void setPrivateKeyFile(String privateKeyFile) {
    myPrivateKeyFile = privateKeyFile;
  }

  /**
   * Only host, port and user name are compared, whereas the platform holder also compares
   * password, passphrase, auth type and key file.
   */
  @Override
  public boolean equals(Object o) {
    return o instanceof RemoteCredentialsHolder other && java.util.Objects.equals(myHost, other.myHost) && myPort == other.myPort
           && java.util.Objects.equals(myUserName, other.myUserName);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(myHost, myPort, myUserName);
  }
}
