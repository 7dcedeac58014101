/*
 * Fixes the sending path of notifications: send calls the subclass's sendNotification and routes
 * every unsuccessful outcome to onFailure. It never asks for server recovery and ignores skips, so
 * a subclass only supplies the message and, optionally, failure handling.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.diagnostic.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Base for one-way messages; a message that could not be sent, including by a thrown exception,
 * ends in onFailure.
 */
public abstract class ClangAbstractNotification<T> implements ClangRequest {
  protected static final Logger LOG = Logger.getInstance(ClangAbstractNotification.class.getName());

  @NotNull protected final T myParams;

  protected ClangAbstractNotification(@NotNull T params) {
    myParams = params;
  }

  @NotNull
  public T getParams() {
    return myParams;
  }

  @Override
  public boolean requiresRecover() {
    // A notification never makes a stopped server restart; if the server is down, the notification
    // is not sent.
    return false;
  }

  @Override
  public final void send(@NotNull ClangServer server) {
    // Starts false so that an exception thrown before the assignment also counts as failure.
    boolean success = false;
    try {
      success = sendNotification(server);
    }
    finally {
      // Runs when sendNotification returns false or throws. After a throw, onFailure runs first
      // and then the exception keeps propagating to the caller.
      if (!success) {
        onFailure();
      }
    }
  }

  /**
   * A skipped notification needs no cleanup, so skipping is silent by default.
   */
  @Override
  public void onSkipped() {
  }

  @Override
  public String toString() {
    return getDescription();
  }

  protected abstract boolean sendNotification(@NotNull ClangServer server);

  /**
   * Empty hook; subclasses override it to undo or report a message that did not go out.
   */
  protected void onFailure() {
  }
}
