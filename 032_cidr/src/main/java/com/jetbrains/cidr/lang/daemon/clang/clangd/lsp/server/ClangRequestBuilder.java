/*
 * Fluent builder that collects a request name, an action, a recover flag and skip/reject
 * callbacks, then wraps them in an anonymous ClangInteraction. Each setter overwrites the earlier
 * value and returns this. Unset callbacks and an unset action do nothing, and requiresRecover
 * defaults to false.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.util.Consumer;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;

import java.util.function.BiConsumer;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClangRequestBuilder {
  @NotNull
  @NonNls
  private final String myRequestName;
  @Nullable
  private BiConsumer<? super ClangServer, ? super ClangRemoteWorkspace> myAction;
  private boolean myRequiresRecover;
  @Nullable
  private Runnable myOnSkipped;
  @Nullable
  private Runnable myOnRejected;

  public ClangRequestBuilder(@NonNls @NotNull String requestName) {
    myRequestName = requestName;
  }

  @NotNull
  public ClangRequestBuilder action(@NotNull Consumer<? super ClangServer> action) {
    myAction = (server, workspace) -> action.consume(server);
    return this;
  }

  @NotNull
  public ClangRequestBuilder action(@NotNull BiConsumer<? super ClangServer,? super ClangRemoteWorkspace> action) {
    myAction = action;
    return this;
  }

  @NotNull
  public ClangRequestBuilder requiresRecover() {
    return requiresRecover(true);
  }

  @NotNull
  public ClangRequestBuilder requiresRecover(boolean requiresRecover) {
    myRequiresRecover = requiresRecover;
    return this;
  }

  @NotNull
  public ClangRequestBuilder onSkipped(@NotNull Runnable runnable) {
    myOnSkipped = runnable;
    return this;
  }

  @NotNull
  public ClangRequestBuilder onRejected(@NotNull Runnable runnable) {
    myOnRejected = runnable;
    return this;
  }

  @NotNull
  public ClangInteraction create() {
    return new ClangInteraction() {
      @Override
      public String getName() {
        return myRequestName;
      }

      @Override
      public void send(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
        if (myAction != null) {
          myAction.accept(server, ws);
        }
      }

      @Override
      public boolean requiresRecover() {
        return myRequiresRecover;
      }

      @Override
      public void onSkipped(@NotNull ClangRemoteWorkspace ws) {
        if (myOnSkipped != null) {
          myOnSkipped.run();
        }
      }

      @Override
      public void onRejected() {
        if (myOnRejected != null) {
          myOnRejected.run();
        }
      }
    };
  }
}
