// Stand-in for the host SQL language's SqlCompositeElement: an SQL syntax tree node with children.
package com.intellij.sql.psi;

import com.intellij.psi.PsiElement;

public interface SqlCompositeElement extends PsiElement {
}
