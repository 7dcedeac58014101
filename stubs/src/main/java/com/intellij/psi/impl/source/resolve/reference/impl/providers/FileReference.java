// Stand-in for the host platform's FileReference: a reference to a file or folder by a path segment.
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.psi.PsiReference;

public abstract class FileReference implements PsiReference {
}
