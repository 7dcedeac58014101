// Stand-in for the host platform's LocalQuickFix: a fix offered with a reported problem.
package com.intellij.codeInspection;

public interface LocalQuickFix {
  LocalQuickFix[] EMPTY_ARRAY = new LocalQuickFix[0];
}
