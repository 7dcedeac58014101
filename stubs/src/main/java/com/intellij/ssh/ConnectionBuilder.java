// Stand-in for the host platform's ConnectionBuilder: opens SSH connections (no SSH client here: connecting fails).
package com.intellij.ssh;

import com.intellij.remote.RemoteCredentials;
import org.jetbrains.annotations.NotNull;

import java.util.concurrent.TimeUnit;

public class ConnectionBuilder {
  private final RemoteCredentials myCredentials;
  private long myTimeoutMs;

  public ConnectionBuilder(@NotNull RemoteCredentials credentials) {
    myCredentials = credentials;
  }

  public @NotNull ConnectionBuilder withConnectionTimeout(long timeout, @NotNull TimeUnit unit) {
    // This stub never reads the timeout, whereas the real builder uses it to bound the connection
    // attempt.
    myTimeoutMs = unit.toMillis(timeout);
    return this;
  }

  public @NotNull RemoteCredentials getCredentials() {
    return myCredentials;
  }

  public boolean checkCanAuthenticate(boolean interactive) {
    throw new SshException("No SSH client: cannot connect to " + myCredentials.getHost());
  }
}
