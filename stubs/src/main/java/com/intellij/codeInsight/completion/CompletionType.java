// Stand-in for the host platform's CompletionType: basic or smart completion.
package com.intellij.codeInsight.completion;

public enum CompletionType {
  BASIC, SMART, CLASS_NAME
}
