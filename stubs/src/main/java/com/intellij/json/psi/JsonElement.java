// Stand-in for the host platform's JsonElement: a node of a JSON syntax tree.
package com.intellij.json.psi;

import com.intellij.psi.PsiElement;

public interface JsonElement extends PsiElement {
}
