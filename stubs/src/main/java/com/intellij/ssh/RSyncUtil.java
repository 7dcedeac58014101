// Stand-in for the host platform's RSyncUtil: whether file transfers use rsync (not here).
package com.intellij.ssh;

public final class RSyncUtil {
  private RSyncUtil() {
  }

  public static boolean checkRsyncInstalled() {
    return false;
  }

  /** Whether transfers may go through rsync: not here, there is no rsync client support. */
  public static boolean canUseRSync() {
    return checkRsyncInstalled();
  }

  /** Transfers the remote path with rsync; there is no rsync client support here, so it fails. */
  public static void downloadWithRSync(@org.jetbrains.annotations.NotNull String localPath,
                                       @org.jetbrains.annotations.NotNull String remotePath,
                                       @org.jetbrains.annotations.NotNull com.intellij.remote.RemoteCredentials credentials,
                                       @org.jetbrains.annotations.Nullable com.intellij.openapi.progress.ProgressIndicator indicator,
                                       @org.jetbrains.annotations.Nullable java.io.File fileList,
                                       @org.jetbrains.annotations.NotNull String logFile) throws com.intellij.execution.ExecutionException {
    throw new com.intellij.execution.ExecutionException("rsync is not available: " + remotePath + " -> " + localPath);
  }

  /** As downloadWithRSync, for a folder. */
  public static void downloadFolderWithRSync(@org.jetbrains.annotations.NotNull String localPath,
                                             @org.jetbrains.annotations.NotNull String remotePath,
                                             @org.jetbrains.annotations.NotNull com.intellij.remote.RemoteCredentials credentials,
                                             @org.jetbrains.annotations.NotNull com.intellij.openapi.progress.ProgressIndicator indicator,
                                             @org.jetbrains.annotations.Nullable java.io.File fileList,
                                             @org.jetbrains.annotations.NotNull String logFile) throws com.intellij.execution.ExecutionException {
    downloadWithRSync(localPath, remotePath, credentials, indicator, fileList, logFile);
  }
}
