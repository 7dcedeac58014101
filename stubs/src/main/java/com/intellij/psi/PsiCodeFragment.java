// Stand-in for the host platform's PsiCodeFragment: a file made of a piece of code typed in a dialog.
package com.intellij.psi;

public interface PsiCodeFragment extends PsiFile {
}
