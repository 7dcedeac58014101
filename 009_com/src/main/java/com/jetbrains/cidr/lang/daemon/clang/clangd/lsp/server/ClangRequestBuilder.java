/*
 * Fluent builder for simple ClangInteraction objects whose send runs a stored action against the
 * server and remote workspace. Every setter overwrites any earlier value and returns the same
 * builder. create returns an anonymous interaction that reads the builder's fields each time a
 * method is called, so settings changed after create are still seen by interactions already
 * created.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.util.Consumer;

import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClangRequestBuilder {
  @NotNull
  private final ClangInteractionType myRequestType;

  @Nullable
  private BiConsumer<? super ClangServer, ? super ClangRemoteWorkspace> myAction;
  /**
   * Stays false unless requiresRecover is called.
   */
  private boolean myRequiresRecover;

  @Nullable
  private Runnable myOnSkipped;

  @Nullable
  private Runnable myOnRejected;

  public ClangRequestBuilder(@NotNull ClangInteractionType requestType) {
    myRequestType = requestType;
  }

  @NotNull
  public ClangRequestBuilder action(@NotNull Consumer<? super ClangServer> action) {
    // The single-argument form adapts a server-only action by ignoring the workspace argument.
    myAction = (server, workspace) -> action.consume(server);
    return this;
  }

  @NotNull
  public ClangRequestBuilder action(@NotNull BiConsumer<? super ClangServer, ? super ClangRemoteWorkspace> action) {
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
      @NotNull
      public ClangInteractionType getType() {
        return myRequestType;
      }

      @Override
      public void send(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
        // With no action set, send does nothing; unset skip and reject callbacks are likewise
        // no-ops.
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
