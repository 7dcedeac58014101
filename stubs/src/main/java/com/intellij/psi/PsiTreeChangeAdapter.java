// Stand-in for the host platform's PsiTreeChangeAdapter: a syntax tree listener that ignores every change.
package com.intellij.psi;

public abstract class PsiTreeChangeAdapter implements PsiTreeChangeListener {
}
