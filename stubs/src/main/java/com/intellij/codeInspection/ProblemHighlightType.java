// Stand-in for the host platform's ProblemHighlightType: how a reported problem is highlighted.
package com.intellij.codeInspection;

public enum ProblemHighlightType {
  GENERIC_ERROR_OR_WARNING,
  LIKE_UNKNOWN_SYMBOL,
  LIKE_DEPRECATED,
  LIKE_UNUSED_SYMBOL,
  ERROR,
  WARNING,
  GENERIC_ERROR,
  INFORMATION,
  WEAK_WARNING
}
