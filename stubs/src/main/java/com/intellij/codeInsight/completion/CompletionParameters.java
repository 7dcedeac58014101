// Stand-in for the host platform's CompletionParameters: where code completion was invoked.
package com.intellij.codeInsight.completion;

public final class CompletionParameters {
}
