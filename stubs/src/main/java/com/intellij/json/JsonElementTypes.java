// Stand-in for the host platform's JsonElementTypes: the token and node types of JSON syntax trees.
package com.intellij.json;

import com.intellij.psi.tree.IElementType;

public interface JsonElementTypes {
  IElementType L_CURLY = new IElementType("{", JsonLanguage.INSTANCE);
  IElementType R_CURLY = new IElementType("}", JsonLanguage.INSTANCE);
  IElementType L_BRACKET = new IElementType("[", JsonLanguage.INSTANCE);
  IElementType R_BRACKET = new IElementType("]", JsonLanguage.INSTANCE);
  IElementType COMMA = new IElementType(",", JsonLanguage.INSTANCE);
  IElementType COLON = new IElementType(":", JsonLanguage.INSTANCE);
  IElementType DOUBLE_QUOTED_STRING = new IElementType("DOUBLE_QUOTED_STRING", JsonLanguage.INSTANCE);
}
