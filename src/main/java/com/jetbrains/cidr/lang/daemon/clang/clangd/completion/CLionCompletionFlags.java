package com.jetbrains.cidr.lang.daemon.clang.clangd.completion;

/**
 * The bits of {@link CLionCompletionItem#getCLionFlags()}.
 */
public final class CLionCompletionFlags {
  /** The completed symbol is declared in a function body. */
  public static final int LOCAL = 1;

  private CLionCompletionFlags() {
  }

  public static boolean isLocal(int flags) {
    return (flags & LOCAL) != 0;
  }
}
