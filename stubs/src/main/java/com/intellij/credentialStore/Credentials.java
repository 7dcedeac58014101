// Stand-in for the host platform's Credentials: a user name with a password or passphrase, kept as given.
package com.intellij.credentialStore;

import org.jetbrains.annotations.Nullable;

public final class Credentials {
  private final String myUserName;
  private final String myPassword;

  public Credentials(@Nullable String userName, @Nullable String password) {
    myUserName = userName;
    myPassword = password;
  }

  public @Nullable String getUserName() {
    return myUserName;
  }

  public @Nullable String getPasswordAsString() {
    return myPassword;
  }
}
