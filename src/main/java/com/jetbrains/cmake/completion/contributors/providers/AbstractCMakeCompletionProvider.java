package com.jetbrains.cmake.completion.contributors.providers;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;

/**
 * The base of the CMake completion providers.
 */
public abstract class AbstractCMakeCompletionProvider extends CompletionProvider<CompletionParameters> {
}
