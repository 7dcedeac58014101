package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.trace;

/**
 * Direction of a traced message: a request goes from the client to the server, a response comes
 * back from the server.
 */
public enum TraceClientServerMessageKind {
  Request, Response
}
