/*
 * Defines what the accessor needs from a request: a type, an optional description, whether a dead
 * server must be recovered, and exactly one of send or onSkipped. Builder and createSimple make
 * anonymous requests from a server action and a skip handler. They snapshot the builder's values
 * when create is called, so changing the builder later does not affect requests already created.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Consumer;

/**
 * Something sent to the clangd server once the accessor has a running session for it.
 */
public interface ClangRequest {
  @NotNull
  ClangRequestType getType();

  /**
   * Falls back to the type's enum name; an anonymous request from the Builder therefore describes
   * itself as its type, for example "Misc".
   */
  @NotNull
  default String getDescription() {
    return getType().name();
  }

  /**
   * Whether a server that is down must be restarted to send this request.
   */
  boolean requiresRecover();

  void send(@NotNull ClangServer server);

  /**
   * Called instead of {@link #send} when the request is dropped without reaching a server.
   */
  void onSkipped();

  @NotNull
  static Builder newRequest(@NotNull ClangRequestType type) {
    return new Builder(type);
  }

  /**
   * Defaults to not requiring recovery, so the action does not run if the server is down.
   */
  @NotNull
  static ClangRequest createSimple(@NotNull ClangRequestType type, @NotNull Consumer<ClangServer> action) {
    return createSimple(type, action, false);
  }

  @NotNull
  static ClangRequest createSimple(@NotNull ClangRequestType type, @NotNull Consumer<ClangServer> action, boolean requiresRecover) {
    return newRequest(type).action(action).requiresRecover(requiresRecover).create();
  }

  /**
   * Setters overwrite earlier values, and values left unset stay null or false. A request with no
   * action sends nothing, and one with no skip handler ignores skips.
   */
  final class Builder {
    @NotNull private final ClangRequestType myType;
    @Nullable private Consumer<ClangServer> myAction;
    @Nullable private Runnable myOnSkipped;
    private boolean myRequiresRecover;

    private Builder(@NotNull ClangRequestType type) {
      myType = type;
    }

    @NotNull
    public Builder action(@NotNull Consumer<ClangServer> action) {
      myAction = action;
      return this;
    }

    @NotNull
    public Builder onSkipped(@NotNull Runnable onSkipped) {
      myOnSkipped = onSkipped;
      return this;
    }

    @NotNull
    public Builder requiresRecover(boolean requiresRecover) {
      myRequiresRecover = requiresRecover;
      return this;
    }

    @NotNull
    public ClangRequest create() {
      // Copies are taken here so a later action or onSkipped call on the same builder does not
      // change a request already returned.
      final Consumer<ClangServer> action = myAction;
      final Runnable onSkipped = myOnSkipped;
      final boolean requiresRecover = myRequiresRecover;
      return new ClangRequest() {
        @NotNull
        @Override
        public ClangRequestType getType() {
          // Reads the builder's final field, which never changes after construction, so no copy is
          // needed.
          return myType;
        }

        @Override
        public boolean requiresRecover() {
          return requiresRecover;
        }

        @Override
        public void send(@NotNull ClangServer server) {
          // A null action makes send a no-op, not a failure.
          if (action != null) action.accept(server);
        }

        @Override
        public void onSkipped() {
          if (onSkipped != null) onSkipped.run();
        }

        // Delegates to getDescription, so logs show the type name unless a subclass gives a
        // description.
        @Override
        public String toString() {
          return getDescription();
        }
      };
    }
  }
}
