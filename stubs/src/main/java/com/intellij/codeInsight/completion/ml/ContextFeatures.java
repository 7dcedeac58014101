// Stand-in for the host platform's ContextFeatures: features of the completion context for machine-learned ranking.
package com.intellij.codeInsight.completion.ml;

public interface ContextFeatures {
}
