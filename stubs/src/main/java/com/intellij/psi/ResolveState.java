// Stand-in for the host platform's ResolveState: values a resolve walk hands along; the walks here hand none.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

public final class ResolveState {
  private static final ResolveState INITIAL = new ResolveState();

  private ResolveState() {
  }

  public static @NotNull ResolveState initial() {
    return INITIAL;
  }
}
