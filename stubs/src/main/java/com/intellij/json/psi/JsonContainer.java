// Stand-in for the host platform's JsonContainer: a node of a JSON syntax tree.
package com.intellij.json.psi;

import com.intellij.psi.PsiElement;

public interface JsonContainer extends JsonValue {
}
