// Stand-in for the Ruby plugin's RPsiElement: a node of a Ruby file's syntax tree.
package org.jetbrains.plugins.ruby.ruby.lang.psi;

import com.intellij.psi.PsiElement;

public interface RPsiElement extends PsiElement {
}
