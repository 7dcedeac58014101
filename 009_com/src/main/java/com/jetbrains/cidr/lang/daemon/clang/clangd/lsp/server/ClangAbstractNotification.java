/*
 * Base for one-way messages to the server. send runs the subclass's sendNotification and calls
 * onRejected when it returns false or throws; the finally block guarantees that callback while
 * still letting the exception propagate.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.util.UserDataHolderBase;

import org.jetbrains.annotations.NotNull;

public abstract class ClangAbstractNotification<T> extends UserDataHolderBase implements ClangInteraction {
  @NotNull protected final T myParams;

  protected ClangAbstractNotification(@NotNull T params) {
    myParams = params;
  }

  @Override
  public final void send(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
    boolean success = false;
    try {
      success = sendNotification(server, ws);
    }
    finally {
      if (!success) {
        onRejected();
      }
    }
  }

  protected abstract boolean sendNotification(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws);
}
