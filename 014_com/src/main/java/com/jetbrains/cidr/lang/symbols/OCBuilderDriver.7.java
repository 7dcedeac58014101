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
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.symbols.expression.OCArgumentListSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCInitializerSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCUnknownExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.symtable.OCNamesInternary;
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

public class OCBuilderDriver<T> extends BuilderDriverBase<T, OCFile> {

  private ComplexTextRange getTextRange(Object parent) {
    if (parent instanceof OCElement) {
      return OCSymbolOffsetUtil.getComplexRange((OCElement)parent);
    }
    if(parent instanceof CompositeElement) {
      return OCSymbolOffsetUtil.getComplexRange(((CompositeElement) parent).getTextRange());
    }
    if(parent instanceof PsiBuilder.Marker) {
      return OCSymbolOffsetUtil.getComplexRange(nodeStructure, parent);
    }
    // Returns null for node kinds with no known range.
    return null;
  }
    @NotNull
    private OCStructuredBindingType createStructuredBindingType(@NotNull T initializer,
                                                                boolean isConst,
                                                                boolean isVolatile,
                                                                boolean inForeachStatement,
                                                                @NotNull DeclarationContext<T> context) {
        OCExpressionSymbol initializerSymbol = getExpressionSymbol(initializer, context);
        OCExpression initializerElement = getExpressionElement(initializer);

        // The declarator index selects which binding of the structured declaration this type
        // describes.
        int declaratorIndex = context.myDeclaratorIndex;
        return new OCStructuredBindingType(initializerSymbol, initializerElement, declaratorIndex, isConst, isVolatile, inForeachStatement);
    }

    @NotNull
    private OCAutoType createAutoType(@NotNull T initializer, @Nullable OCType type, @NotNull DeclarationContext<T> context) {
        OCExpressionSymbol initializerSymbol = getExpressionSymbol(initializer, context);
        OCExpression initializerElement = getExpressionElement(initializer);
        return new OCAutoType(initializerSymbol, initializerElement, type, false, false);
    }

    /**
     * Returns the element count of a brace initializer, or -1 when a designated initializer makes
     * the count unknown. For a char array initialized from a string literal, returns the literal's
     * length including its terminator. For example, {1, 2, 3} gives 3 and "ab" gives 3.
     */
    private int evaluateArrayLengths(@NotNull T initializer, boolean isCharArray) {
        int length = 0;
        if (isCharArray && type(initializer) == OCElementTypes.LITERAL_EXPRESSION) {
            return getStringLiteralLength(initializer);
        }
      for(T child : getChildren(initializer)) {
            // Only for char arrays, parentheses around an element are unwrapped so that a
            // parenthesized string literal still gives the literal's length. The loop stops at a
            // paren expression with no inner expression.
            while (isCharArray && type(child) == OCElementTypes.PAREN_EXPRESSION) {
                T subexpression = getParenSubexpression(child);
                if (subexpression == null) {
                    break;
                }
                child = subexpression;
            }
            IElementType tt = type(child);
            if (isCharArray && tt == OCElementTypes.LITERAL_EXPRESSION) {
                int stringLiteralLength = getStringLiteralLength(child);
                // A literal with no string tokens yields 0. It is then counted like any other
                // expression instead of ending the scan.
                if (stringLiteralLength > 0) {
                    return stringLiteralLength;
                }
            }
            else if (tt == OCElementTypes.DESIGNATED_INITIALIZER) {
                return -1;
            }
            if (OCElementTypes.EXPRESSIONS.contains(tt)) {
                ++length;
            }
        }
        return length;
    }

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

        // Adjacent string tokens are concatenated and counted once for the terminator: "ab" "cd"
        // gives 2 + 2 + 1 = 5. The terminator is added only when at least one string token was
        // found, so this returns 0 when there is none.
        return len + (isPresent ? 1 : 0);
    }

    @NotNull
    public List<String> processAttributeList(@NotNull T node) {
        List<String> answer = new ArrayList<String>();
        for (T child : getChildren(node)) {
            IElementType tt = type(child);
            if (tt == OCElementTypes.ATTRIBUTE) {
                String attributeName = "";
                for (T grChild : getChildren(child)) {
                  if (type(grChild) == OCTokenTypes.IDENTIFIER) {
                        attributeName = nodeText(grChild);
                        answer.add(OCNamesInternary.intern(attributeName));
                    }
                  // Parameters are prefixed with the most recent identifier seen in the same
                  // attribute. The identifier itself was already added as a separate entry, so a
                  // parameterized attribute adds two entries.
                  if (type(grChild) == OCElementTypes.ATTRIBUTE_PARAMETERS) {
                        answer.add(OCNamesInternary.intern(OCAttributes.attributeParameterPrefix(attributeName) + nodeText(grChild)));
                    }
                }
            }
        }
        return answer;
    }

    @Nullable
    private Object getIntegerConstValue(@NotNull T exprNode) {
        for (T child : getChildren(exprNode)) {
            IElementType tt = type(child);
            if (OCTokenTypes.LITERALS.contains(tt) || OCTokenTypes.CPP_LITERALS.contains(tt)) {
                return OCElementUtil.getConstValue(tt, nodeText(child), null, context, project);
            }
        }
        return null;
    }

    @Nullable
    private T getParenSubexpression(@NotNull T parenExpr) {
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
        if(child instanceof CompositeElement) {
            PsiElement element = ((CompositeElement) child).getPsi();
            if (element instanceof OCExpression) {
                return (OCExpression)element;
            }
        }
        return null;
    }
    @NotNull
    public OCExpressionSymbol getExpressionSymbol(@NotNull T child, @NotNull BuilderDriverBase.DeclarationContext<T> context) {
        OCExpressionSymbol symbol = processExpression(child, context);
        return symbol != null ? symbol : new OCUnknownExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(child));
    }

    @Nullable
    private OCInitializerSymbol processInitializer(@NotNull T expr, @NotNull BuilderDriverBase.DeclarationContext<T> context) {
        // An argument list becomes a single symbol holding one symbol per argument expression. Any
        // other node is processed as a plain expression and may give null.
        if (type(expr) == OCElementTypes.ARGUMENT_LIST) {
            List<OCExpressionSymbol> arguments = new ArrayList<OCExpressionSymbol>();
            collectExpressionsFromChildren(expr, context, arguments);
            return new OCArgumentListSymbol(myVirtualFile, getComplexOffsetFromNode(expr), arguments);
        }
        else {
            return processExpression(expr, context);
        }
    }

}
