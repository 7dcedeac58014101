package com.jetbrains.cidr.lang.editor;

import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

import static com.jetbrains.cidr.lang.parser.OCTokenTypes.*;

/**
 * What the editor needs to know of the code being typed: the kind of construct a block belongs to.
 */
public class OCTypedHandlerDelegate {
  /** The construct whose header comes before a block's opening brace. */
  public enum ContextType {
    Namespace,
    ClassCPP,
    StructLike,
    SwitchStatement,
    Other
  }

  /**
   * Reads the header that ends at the iterator (the tokens before a block's opening brace) back to the end of the
   * statement before it. The leftmost of the namespace, class, struct, union, enum and switch keywords outside
   * parentheses and angle brackets decides, so that "enum class" is struct-like and the parameters of a template
   * header do not count.
   */
  @NotNull
  public static ContextType getContextTypeFromPosition(@NotNull HighlighterIterator iterator) {
    ContextType result = ContextType.Other;
    int parentheses = 0;
    int angles = 0;
    while (!iterator.atEnd()) {
      IElementType type = iterator.getTokenType();
      if (type == RPAR || type == RBRACKET) {
        parentheses++;
      }
      else if (type == LPAR || type == LBRACKET) {
        if (parentheses == 0) break;
        parentheses--;
      }
      else if (parentheses == 0) {
        if (type == SEMICOLON || type == LBRACE || type == RBRACE) break;
        if (type == GT) angles++;
        else if (type == GTGT) angles += 2;
        else if (type == LT) angles = Math.max(angles - 1, 0);
        else if (angles == 0) {
          if (type == NAMESPACE_CPP_KEYWORD) result = ContextType.Namespace;
          else if (type == CLASS_KEYWORD) result = ContextType.ClassCPP;
          else if (type == STRUCT_KEYWORD || type == UNION_KEYWORD || type == ENUM_KEYWORD) result = ContextType.StructLike;
          else if (type == SWITCH_KEYWORD) result = ContextType.SwitchStatement;
        }
      }
      iterator.retreat();
    }
    return result;
  }
}
