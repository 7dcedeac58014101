package com.jetbrains.cidr.system;

import com.intellij.remote.RemoteCredentials;
import org.jetbrains.annotations.NotNull;

/**
 * A host reached with credentials (a remote host over SSH).
 */
public interface AuthenticatedHost {
  @NotNull RemoteCredentials getCredentials();
}
