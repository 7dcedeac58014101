/*
 * Base for file notifications that track what the server believes about a file. After a successful
 * send, or when the notification is skipped, toNextRemoteState checks the version against the
 * file's last recorded one and, only if it is newer, stores the new version and this class and
 * calls the per-file hook that subclasses override. Out-of-order versions are logged and leave the
 * file untouched.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;

import org.jetbrains.annotations.NotNull;

public abstract class ClangFileBasedNotification<T> extends ClangAbstractNotification<T> {
  @NotNull
  protected final ClangDaemonContext myContext;
  @NotNull
  protected final String myUrl;
  protected final int myVersion;
  /**
   * Fixed at construction and reported by both requiresRecover and getDescription.
   */
  private final boolean myShouldRecover;

  ClangFileBasedNotification(@NotNull ClangDaemonContext context,
                             @NotNull String url,
                             int version,
                             boolean shouldRecover,
                             @NotNull T params) {
    super(params);
    myContext = context;
    myUrl = url;
    myVersion = version;
    myShouldRecover = shouldRecover;
  }

  public @NotNull String getUrl() {
    return myUrl;
  }

  public int getVersion() {
    return myVersion;
  }

  @Override
  public @NotNull String getDescription() {
    // For example, a close notification for url u without recovery reads "Close for u[no
    // recover]".
    return getType() + " for " + myUrl +
           "[" + (myShouldRecover ? "recover needed" : "no recover") + "]";
  }

  @Override
  public boolean requiresRecover() {
    return myShouldRecover;
  }

  @Override
  protected boolean sendNotification(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    // State advances only when the subclass reports a successful send; on false the remote file
    // stays as it was.
    if (sendNotificationImpl(server, ws)) {
      toNextRemoteState(ws, myParams);
      return true;
    }

    return false;
  }

  @Override
  public void onSkipped(@NotNull ClangRemoteWorkspace ws) {
    // A skipped notification still advances the state, so later versions of the file do not look
    // out of order.
    toNextRemoteState(ws, myParams);
  }

  protected abstract boolean sendNotificationImpl(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws);

  protected void toNextRemoteState(@NotNull ClangRemoteWorkspace ws, @NotNull T params) {
    ws.modify(myUrl, wf -> {
      // check version order
      int prevVersion = wf.getOrDefault(RemoteWorkspaceFile.VERSION).intValue();
      Class<?> prevOpClass = wf.get(RemoteWorkspaceFile.OP_CLASS);
      // Equal versions count as out of order too: with a previous version of 5, version 5 logs an
      // error and changes nothing, while version 6 stores 6, records this class and runs the hook.
      if (myVersion <= prevVersion) {
        LOG.error("Wrong order of operations: " +
                  "prevVersion = " + prevVersion + ", prevOp = " + ((prevOpClass != null) ? prevOpClass.getSimpleName() : "unknown") + ", " +
                  "newVersion = " + myVersion + ", newOp = " + this.getClass().getSimpleName() +
                  (ClangRequestsHelper.isMacroFile(myContext, wf.getUrl()) ? ", for macros file" : ""));
      }
      else {
        wf.put(RemoteWorkspaceFile.VERSION, myVersion);
        wf.put(RemoteWorkspaceFile.OP_CLASS, this.getClass());
        toNextRemoteState(wf, params);
      }
    });
  }

  /**
   * Called only after the version check passes; subclasses set the file's flags here after calling
   * super.
   */
  protected void toNextRemoteState(@NotNull RemoteWorkspaceFile wf, @NotNull T params) {
  }
}
