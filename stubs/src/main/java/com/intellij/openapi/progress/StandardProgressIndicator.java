// Stand-in for the host platform's StandardProgressIndicator marker interface.
package com.intellij.openapi.progress;

public interface StandardProgressIndicator extends ProgressIndicator {
}
