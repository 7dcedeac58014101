// Stand-in for the host platform's DialogSshSudoPasswordStringProvider: asks the user for the sudo password of a host.
package com.intellij.ssh;

import com.intellij.remote.RemoteCredentials;
import org.jetbrains.annotations.NotNull;

public class DialogSshSudoPasswordStringProvider {
  private final RemoteCredentials myCredentials;

  public DialogSshSudoPasswordStringProvider(@NotNull RemoteCredentials credentials) {
    myCredentials = credentials;
  }

  public @NotNull RemoteCredentials getCredentials() {
    return myCredentials;
  }
}
