// Stand-in for the host platform's PsiComment.
package com.intellij.psi;

public interface PsiComment extends PsiElement {
}
