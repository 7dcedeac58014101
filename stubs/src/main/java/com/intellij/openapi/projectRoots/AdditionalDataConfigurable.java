// Stand-in for the host platform's AdditionalDataConfigurable: the editor of an SDK type's extra settings.
package com.intellij.openapi.projectRoots;

public interface AdditionalDataConfigurable {
}
