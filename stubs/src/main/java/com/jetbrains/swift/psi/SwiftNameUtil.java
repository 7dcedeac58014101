// Stand-in for the Swift language engine's SwiftNameUtil (called members only).
package com.jetbrains.swift.psi;

import org.jetbrains.annotations.Nullable;

public final class SwiftNameUtil {
  private SwiftNameUtil() {
  }

  /** Whether the text is an editor placeholder such as <#name#>. */
  public static boolean isTemplate(@Nullable String text) {
    return text != null && text.startsWith("<#") && text.endsWith("#>");
  }
}
