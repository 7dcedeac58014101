package com.jetbrains.cidr.lang.symbols;
import com.intellij.lang.PsiBuilder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.lang.parser.OCElementTypes;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.psi.OCElement;
import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.symbols.expression.OCArgumentListSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCInitializerSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCUnknownExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.symtable.OCNamesInterner;
import com.jetbrains.cidr.lang.types.OCAutoType;
import com.jetbrains.cidr.lang.types.OCStructuredBindingType;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.lang.util.OCElementUtil;
import com.jetbrains.cidr.lang.util.OCStringLiteral;
import com.jetbrains.cidr.lang.util.OCStringLiteralUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCBuilderDriver<T> extends BuilderDriverBase<T> {

  @Nullable
  private ComplexTextRange getComplexTextRange(@Nullable Object parent) {
    if (parent instanceof OCElement) {
      return OCSymbolOffsetUtil.getComplexRange((OCElement)parent);
    }
    else if (parent instanceof CompositeElement) {
      return OCSymbolOffsetUtil.getComplexRange(((CompositeElement)parent).getTextRange());
    }
    else if (parent instanceof PsiBuilder.Marker) {
      return OCSymbolOffsetUtil.getComplexRange(nodeStructure, parent);
    }
    return null;
  }

  @NotNull
  private OCStructuredBindingType createStructuredBindingType(@NotNull T initializer,
                                                              boolean isConst,
                                                              boolean isVolatile,
                                                              boolean inForeachStatement,
                                                              @NotNull DeclarationContext<T> context) {
    if (initializer == null) $$$reportNull$$$0(115);
    if (context == null) $$$reportNull$$$0(116);

    final OCExpressionSymbol initializerSymbol = getExpressionSymbol(initializer, context);
    final OCExpression initializerElement = getExpressionElement(initializer);
    final int declaratorIndex = context.myDeclaratorIndex;
    return new OCStructuredBindingType(initializerSymbol, initializerElement, declaratorIndex, isConst, isVolatile, inForeachStatement);
  }

  @NotNull
  private OCAutoType createAutoType(@NotNull T initializer, @Nullable OCType type, @NotNull DeclarationContext<T> context) {
    if (initializer == null) $$$reportNull$$$0(117);
    if (context == null) $$$reportNull$$$0(118);

    final OCExpressionSymbol initializerSymbol = getExpressionSymbol(initializer, context);
    final OCExpression initializerElement = getExpressionElement(initializer);
    return new OCAutoType(initializerSymbol, initializerElement, type, false, false);
  }

  /**
   * Returns the element count for an array declared without an explicit size, or -1 when a
   * designated initializer appears, because designators can place elements at any index and the
   * count of children then says nothing about the length.
   */
  private int evaluateArrayLengths(@NotNull T initializer, boolean isCharArray) {
    if (initializer == null) $$$reportNull$$$0(119);

    int length = 0;
    // A char array initialized directly by a string literal takes the literal's length plus the
    // terminator, e.g. "abc" gives 4.
    if (isCharArray && type(initializer) == OCElementTypes.LITERAL_EXPRESSION) return getStringLiteralLength(initializer);

    for (T child : getChildren(initializer)) {
      // For char arrays, parentheses around a string such as {("ab")} are peeled off so the
      // literal inside is still measured; a paren node with no expression child stops the
      // unwrapping.
      while (isCharArray && type(child) == OCElementTypes.PAREN_EXPRESSION) {
        T subexpression = getParenSubexpression(child);
        if (subexpression == null) break;
        child = subexpression;
      }

      IElementType elementType = type(child);

      if (isCharArray && elementType == OCElementTypes.LITERAL_EXPRESSION) {
        int stringLiteralLength = getStringLiteralLength(child);
        // A string literal with zero length is never taken as the array length; it falls through
        // and is counted as one element.
        if (stringLiteralLength > 0) {
          return stringLiteralLength;
        }
      }
      else if (elementType == OCElementTypes.DESIGNATED_INITIALIZER) {
        return -1;
      }
      // Only expression nodes count as elements, so commas, braces and other tokens do not add to
      // the length.
      if (OCElementTypes.EXPRESSIONS.contains(elementType)) {
        length++;
      }
    }

    return length;
  }

  /**
   * Adjacent string tokens are concatenated, so their lengths are summed, and one terminator is
   * added only if at least one string token was found; with none the result is 0.
   */
  private int getStringLiteralLength(T literalExpression) {
    OCLog.LOG.assertTrue(type(literalExpression) == OCElementTypes.LITERAL_EXPRESSION);
    int len = 0;
    boolean isPresent = false;
    for (T grChild : getChildren(literalExpression)) {
      IElementType childType = type(grChild);
      if (OCTokenTypes.ALL_STRINGS.contains(childType)) {
        OCStringLiteral literal = OCStringLiteralUtil.parseStringLiteral(nodeText(grChild));
        len += literal.getContentLengthInCharacters();
        isPresent = true;
      }
    }
    return len + (isPresent ? 1 : 0);
  }

  @NotNull
  public List<String> processAttributeList(@NotNull T node) {
    if (node == null) $$$reportNull$$$0(120);

    List<String> answer = new ArrayList<>();
    for (T child : getChildren(node)) {
      IElementType elementType = type(child);
      if (elementType == OCElementTypes.ATTRIBUTE) {
        // Stays empty if parameters come before any name, so the prefix is then built from an
        // empty name.
        String attributeName = "";
        for (T grChild : getChildren(child)) {
          if (type(grChild) == OCTokenTypes.IDENTIFIER) {
            attributeName = nodeText(grChild);
            answer.add(OCNamesInterner.intern(attributeName));
          }

          if (type(grChild) == OCElementTypes.ATTRIBUTE_PARAMETERS) {
            answer.add(
              OCNamesInterner.intern(OCAttributes.attributeParameterPrefix(attributeName) + nodeText(grChild)));
          }

          if (OCTokenTypes.CUDA_KEYWORDS.contains(type(grChild))) {
            attributeName = nodeText(grChild);
            answer.add(OCNamesInterner.intern(attributeName));
          }
        }
      }
    }

    return answer;
  }

  @Nullable
  private Object getIntegerConstValue(@NotNull T exprNode) {
    if (exprNode == null) $$$reportNull$$$0(122);

    for (T child : getChildren(exprNode)) {
      IElementType elementType = type(child);
      if (OCTokenTypes.LITERALS.contains(elementType) || OCTokenTypes.CPP_LITERALS.contains(elementType)) {
        return OCElementUtil.getConstValue(elementType, nodeText(child), null, context, project);
      }
    }
    return null;
  }

  @Nullable
  private T getParenSubexpression(@NotNull T parenExpr) {
    if (parenExpr == null) $$$reportNull$$$0(123);

    if (type(parenExpr) == OCElementTypes.PAREN_EXPRESSION) {
      for (T child : getChildren(parenExpr)) {
        if (OCElementTypes.EXPRESSIONS.contains(type(child))) {
          return child;
        }
      }
    }
    return null;
  }

  @Nullable
  private OCExpression getExpressionElement(@NotNull T child) {
    if (child == null) $$$reportNull$$$0(124);

    // Only tree nodes backed by PSI can yield an expression element; builder markers always return
    // null here.
    if (child instanceof CompositeElement) {
      final PsiElement element = ((CompositeElement)child).getPsi();
      if (element instanceof OCExpression) return (OCExpression)element;
    }
    return null;
  }

  @NotNull
  public OCExpressionSymbol getExpressionSymbol(@NotNull T child, @NotNull DeclarationContext<T> context) {
    if (child == null) $$$reportNull$$$0(125);
    if (context == null) $$$reportNull$$$0(126);

    final OCExpressionSymbol symbol = processExpression(child, context);
    // Never returns null: an expression that cannot be processed becomes an unknown symbol
    // anchored at the node's offset, so callers such as auto and structured binding types always
    // get a symbol.
    return symbol != null ? symbol : new OCUnknownExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(child));
  }

  @Nullable
  private OCInitializerSymbol processInitializer(@NotNull T expr, @NotNull DeclarationContext<T> context) {
    if (expr == null) $$$reportNull$$$0(127);
    if (context == null) $$$reportNull$$$0(128);

    // An argument list, as in constructor-style initialization, becomes one symbol holding every
    // argument in source order, rather than being handled as a single expression.
    if (type(expr) == OCElementTypes.ARGUMENT_LIST) {
      final List<OCExpressionSymbol> arguments = new ArrayList<>();
      collectExpressionsFromChildren(expr, context, arguments);
      return new OCArgumentListSymbol(myVirtualFile, getComplexOffsetFromNode(expr), arguments);
    }

    return processExpression(expr, context);
  }
}
