// Stand-in for the Swift language engine's SwiftParserTypes: the element types of the Swift syntax tree the callers name.
package com.jetbrains.swift;

import com.intellij.psi.tree.IElementType;

public interface SwiftParserTypes {
  IElementType ARGUMENT_LIST_ITEM = new IElementType("ARGUMENT_LIST_ITEM", SwiftLanguage.INSTANCE);
  IElementType ARGUMENT_NAME = new IElementType("ARGUMENT_NAME", SwiftLanguage.INSTANCE);
  IElementType ARRAY_DICTIONARY_EXPRESSION = new IElementType("ARRAY_DICTIONARY_EXPRESSION", SwiftLanguage.INSTANCE);
}
