package com.jetbrains.cidr.lang.daemon.clang.clangd;

import org.jetbrains.annotations.NotNull;

/**
 * Who asked to keep a document open in clangd; the document is closed there when the last one
 * lets it go. Equal ids name the same requester.
 */
public interface OpenRequestId {
  @NotNull
  String getId();
}
