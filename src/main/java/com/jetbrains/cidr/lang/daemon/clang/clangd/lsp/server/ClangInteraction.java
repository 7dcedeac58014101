/*
 * Builds a named request from optional callbacks and carries a remote workspace to the action and
 * the skip handler. The Builder gathers the callbacks and create attaches a new empty workspace,
 * and withWorkspace returns a copy bound to another workspace. The interaction is immutable: each
 * change of workspace yields a new instance.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A named request to the clangd server whose action (and skip handler) may also update the remote
 * workspace, the IDE's record of what the server was told. It is rejected when the server is
 * stopped and cannot take it.
 */
public final class ClangInteraction implements ClangRequest {
  @NotNull private final String myName;
  /**
   * Null when the builder never got an action; send then does nothing.
   */
  @Nullable private final BiConsumer<ClangServer, ClangRemoteWorkspace> myAction;
  /**
   * Gets the workspace as well, so a skip can update the IDE's record of the server just as the
   * action would.
   */
  @Nullable private final Consumer<ClangRemoteWorkspace> myOnSkipped;
  /**
   * Not part of ClangRequest: only code that knows this concrete class can trigger it, through
   * onRejected.
   */
  @Nullable private final Runnable myOnRejected;
  private final boolean myRequiresRecover;
  /**
   * Always set, either to the fresh workspace from create or to the one passed to withWorkspace.
   */
  @NotNull private final ClangRemoteWorkspace myWorkspace;

  private ClangInteraction(@NotNull String name,
                           @Nullable BiConsumer<ClangServer, ClangRemoteWorkspace> action,
                           @Nullable Consumer<ClangRemoteWorkspace> onSkipped,
                           @Nullable Runnable onRejected,
                           boolean requiresRecover,
                           @NotNull ClangRemoteWorkspace workspace) {
    myName = name;
    myAction = action;
    myOnSkipped = onSkipped;
    myOnRejected = onRejected;
    myRequiresRecover = requiresRecover;
    myWorkspace = workspace;
  }

  @NotNull
  public static Builder newInteraction(@NotNull String name) {
    return new Builder(name);
  }

  /**
   * The same interaction acting on the given workspace.
   */
  @NotNull
  public ClangInteraction withWorkspace(@NotNull ClangRemoteWorkspace workspace) {
    // Copies every callback and flag, so both instances share the same lambdas; the receiver keeps
    // its old workspace.
    return new ClangInteraction(myName, myAction, myOnSkipped, myOnRejected, myRequiresRecover, workspace);
  }

  @Override
  public @NotNull ClangRequestType getType() {
    // Every interaction reports the same type, so its name is what tells one interaction from
    // another, in logs and in toString.
    return ClangRequestType.Misc;
  }

  @Override
  public @NotNull String getDescription() {
    return myName;
  }

  @Override
  public boolean requiresRecover() {
    return myRequiresRecover;
  }

  @Override
  public void send(@NotNull ClangServer server) {
    // The server and this instance's workspace are passed together, so the action's workspace
    // updates land where the owner of the instance looks.
    if (myAction != null) myAction.accept(server, myWorkspace);
  }

  @Override
  public void onSkipped() {
    // With no handler this is a no-op, and the workspace is left untouched.
    if (myOnSkipped != null) myOnSkipped.accept(myWorkspace);
  }

  public void onRejected() {
    // Runs without arguments, so the rejection handler sees neither the server nor the workspace.
    if (myOnRejected != null) myOnRejected.run();
  }

  @Override
  public String toString() {
    return myName;
  }

  /**
   * Each setter replaces the previous value rather than adding to it; calling action twice keeps
   * only the second action.
   */
  public static final class Builder {
    @NotNull private final String myName;
    @Nullable private BiConsumer<ClangServer, ClangRemoteWorkspace> myAction;
    @Nullable private Consumer<ClangRemoteWorkspace> myOnSkipped;
    @Nullable private Runnable myOnRejected;
    private boolean myRequiresRecover;

    private Builder(@NotNull String name) {
      myName = name;
    }

    @NotNull
    public Builder action(@NotNull Consumer<ClangServer> action) {
      // Adapts a server-only action by dropping the workspace argument.
      myAction = (server, ws) -> action.accept(server);
      return this;
    }

    @NotNull
    public Builder action(@NotNull BiConsumer<ClangServer, ClangRemoteWorkspace> action) {
      myAction = action;
      return this;
    }

    @NotNull
    public Builder onSkipped(@NotNull Runnable onSkipped) {
      // Same adaptation for a skip handler that does not need the workspace.
      myOnSkipped = ws -> onSkipped.run();
      return this;
    }

    @NotNull
    public Builder onSkipped(@NotNull Consumer<ClangRemoteWorkspace> onSkipped) {
      myOnSkipped = onSkipped;
      return this;
    }

    @NotNull
    public Builder onRejected(@NotNull Runnable onRejected) {
      myOnRejected = onRejected;
      return this;
    }

    @NotNull
    public Builder requiresRecover(boolean requiresRecover) {
      myRequiresRecover = requiresRecover;
      return this;
    }

    @NotNull
    public Builder requiresRecover() {
      // Shorthand for requiresRecover(true); without either call, the flag stays false.
      return requiresRecover(true);
    }

    /**
     * Until it is sent through a planner the interaction acts on a workspace of its own.
     */
    @NotNull
    public ClangInteraction create() {
      // Each create call makes a new workspace, so two interactions built from one builder do not
      // share one.
      return new ClangInteraction(myName, myAction, myOnSkipped, myOnRejected, myRequiresRecover, new ClangRemoteWorkspace());
    }
  }
}
