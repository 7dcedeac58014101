/*
 * Holds one traced message as its direction and raw text; request and response build it with the
 * kind fixed, and neither field changes after construction.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.trace;

import org.jetbrains.annotations.NotNull;

/**
 * One line of client/server traffic as the trace recorded it.
 */
public final class TraceClientServerMessage {
  private final @NotNull TraceClientServerMessageKind myKind;
  private final @NotNull String myMessage;

  public TraceClientServerMessage(@NotNull TraceClientServerMessageKind kind, @NotNull String message) {
    myKind = kind;
    myMessage = message;
  }

  public static @NotNull TraceClientServerMessage request(@NotNull String message) {
    return new TraceClientServerMessage(TraceClientServerMessageKind.Request, message);
  }

  public static @NotNull TraceClientServerMessage response(@NotNull String message) {
    return new TraceClientServerMessage(TraceClientServerMessageKind.Response, message);
  }

  public @NotNull TraceClientServerMessageKind getKind() {
    return myKind;
  }

  public @NotNull String getMessage() {
    return myMessage;
  }

  @Override
  public String toString() {
    // The enum constant's name comes first, e.g. a request with text "{}" prints as "Request: {}".
    return myKind + ": " + myMessage;
  }
}
