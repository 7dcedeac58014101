// Stand-in for the C/C++ language engine's OCClassDeclaration: a class declaration of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCClassDeclaration<S extends com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol> extends OCClassDeclarationBase, OCSymbolDeclarator<S> {
  java.util.List<OCMethod> getMethods();

  java.util.List<OCProperty> getProperties();

  S getSymbol();

  /** The category name: null for a class, empty for a class extension. */
  String getCategory();

  /** Where the declaration's (instance or class) methods begin. */
  default int getMethodsStartOffset(boolean instance) {
    java.util.List<OCMethod> methods = getMethods();
    return methods.isEmpty() ? getTextRange().getEndOffset() : methods.get(0).getTextRange().getStartOffset();
  }

  /** Where a new method goes for a caret among the methods: after the method that holds or precedes the caret. */
  default int getMethodsInsertPosition(boolean instance, @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement at, int caretOffset) {
    int position = getMethodsStartOffset(instance);
    for (OCMethod method : getMethods()) {
      if (method.getTextRange().getStartOffset() < caretOffset) position = method.getTextRange().getEndOffset();
    }
    return position;
  }
}
