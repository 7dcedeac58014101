/*
 * Base class for notifications tied to one file. It sends a notification only while the server
 * still accepts the file's version. When the send succeeds or is skipped, it moves the recorded
 * remote state forward and finishes the file's pending operation as successful. When the send
 * fails, it finishes the operation as unsuccessful.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;

import org.jetbrains.annotations.NotNull;

public abstract class ClangFileBasedNotification<T> extends ClangAbstractNotification<T> {
  @NotNull
  protected final ClangDaemonContext myContext;
  @NotNull
  protected final ClangFile myFile;
  /**
   * Fixed at construction, and every subclass in these files passes false.
   */
  private final boolean myShouldRecover;

  ClangFileBasedNotification(@NotNull final ClangDaemonContext context, @NotNull final ClangFile clangFile, final boolean shouldRecover,
                             @NotNull final T params) {
    super(params);
    // A notification may be built only while the file's operation is still open, because sending
    // or skipping finishes it.
    assert !clangFile.getOperationState().isDone();
    myContext = context;
    myFile = clangFile;
    myShouldRecover = shouldRecover;
  }

  @NotNull
  public ClangFile getFile() {
    return myFile;
  }

  @NotNull
  @Override
  public String getDescription() {
    return getType() +
           " for " + myFile.getUrl() +
           "[" + (myShouldRecover ? "recover needed" : "no recover") + "]";
  }

  @Override
  public boolean requiresRecover() {
    return myShouldRecover;
  }

  @Override
  protected boolean sendNotification(@NotNull final ClangServer server) {
    // A rejected version returns false before anything is sent, so the remote state and the
    // operation are left as they were.
    if (!ClangRequestsHelper.acceptVersion(myContext, myFile.getUrl(), myFile.getVersion())) {
      return false;
    }
    // The remote state is updated only after the subclass reports that the send succeeded.
    if (sendNotificationImpl(server)) {
      toNextRemoteState(myParams);
      ClangLanguageServiceUtils.finishOperation(myFile, true);
      return true;
    }
    return false;
  }

  @Override
  public void onSkipped() {
    // a skipped notification still advances the tracked remote state
    toNextRemoteState(myParams);
    ClangLanguageServiceUtils.finishOperation(myFile, true);
    // Only the skip path completes the file's pending answers. The send path finishes the
    // operation alone.
    ClangFile.completeAnswers(myFile);
  }

  @Override
  protected void onFailure() {
    // The remote state is not advanced on failure.
    ClangLanguageServiceUtils.finishOperation(myFile, false);
  }

  protected abstract boolean sendNotificationImpl(@NotNull ClangServer server);

  protected abstract void toNextRemoteState(@NotNull T params);
}
