package com.jetbrains.cidr.lang.symbols;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.parser.OCElementType;
import com.jetbrains.cidr.lang.parser.OCElementTypes;
import com.jetbrains.cidr.lang.parser.OCKeywordElementType;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.psi.OCCastKind;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCArrayIndexExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCBinaryExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCCallExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCCastExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCCommaExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCConditionalExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCLambdaExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCLiteralExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCNewExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCNoexceptExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCPostfixExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCPrefixExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCQualifiedExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCReferenceExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCSizeofExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCThrowExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCUnaryExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCVariadicPackExpressionSymbol;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.lang.types.OCTypeArgument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCBuilderDriver<T> extends BuilderDriverBase<T, OCFile> {
  // Converts an expression syntax node into an expression symbol, recursively, by kind of node.
  @Nullable
  private OCExpressionSymbol processExpression(@NotNull final T expr,
                                               @NotNull DeclarationContext<T> context) {
    final IElementType tt = type(expr);

    if (tt == OCElementTypes.BINARY_EXPRESSION) {
      T left = null;
      T right = null;
      OCElementType operator = null;
      for (T child : getChildren(expr)) {
        IElementType childType = type(child);
        if (OCElementTypes.EXPRESSIONS.contains(childType)) {
          // The first expression child is the left operand; every later one overwrites right, so
          // with more than two, the last one wins.
          if (left == null) {
            left = child;
          }
          else {
            right = child;
          }
        }
        else if (OCTokenTypes.BINARY_OPERATIONS.contains(childType)) {
          // The cast requires every token in BINARY_OPERATIONS to be an OCElementType.
          operator = (OCElementType)childType;
        }
      }
      OCExpressionSymbol leftSymbol = left != null ? processExpression(left, context) : null;
      OCExpressionSymbol rightSymbol = right != null ? processExpression(right, context) : null;
      // If any part is missing or fails to convert, the whole binary expression gives null.
      if (operator == null || leftSymbol == null || rightSymbol == null) return null;
      return new OCBinaryExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), operator, leftSymbol, rightSymbol);
    }
    else if (tt == OCElementTypes.UNARY_EXPRESSION || tt == OCElementTypes.CPP_UDL_EXPRESSION) {
      T operand = null;
      OCElementType operator = null;
      for (T child : getChildren(expr)) {
        IElementType childType = type(child);
        if (OCElementTypes.EXPRESSIONS.contains(childType)) {
          // Only the first expression child becomes the operand, and later ones are ignored.
          if (operand == null) {
            operand = child;
          }
        }
        else if (OCTokenTypes.UNARY_OPERATIONS.contains(childType)) {
          operator = (OCElementType)childType;
        }
      }
      OCExpressionSymbol operandSymbol = operand != null ? processExpression(operand, context) : null;
      if (operator == null || operandSymbol == null) return null;
      return new OCUnaryExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), operator, operandSymbol);
    }
    else if (tt == OCElementTypes.PREFIX_EXPRESSION || tt == OCElementTypes.POSTFIX_EXPRESSION) {
      T operand = null;
      OCElementType operator = null;
      for (T child : getChildren(expr)) {
        IElementType childType = type(child);
        if (OCElementTypes.EXPRESSIONS.contains(childType)) {
          if (operand == null) {
            operand = child;
          }
        }
        else {
          // Only tokens in ARITHMETIC_OPERATIONS count as the operator; without one the result is
          // null.
          if (OCTokenTypes.ARITHMETIC_OPERATIONS.contains(childType)) {
            operator = (OCElementType)childType;
          }
        }
      }

      OCExpressionSymbol operandSymbol = operand != null ? processExpression(operand, context) : null;
      if (operator == null || operandSymbol == null) return null;
      return tt == OCElementTypes.PREFIX_EXPRESSION
             ? new OCPrefixExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), operator, operandSymbol)
             : new OCPostfixExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), operator, operandSymbol);
    }
    else if (tt == OCElementTypes.CONDITIONAL_EXPRESSION) {
      T cond = null;
      T left = null;
      T right = null;
      for (T child : getChildren(expr)) {
        IElementType childType = type(child);
        if (OCElementTypes.EXPRESSIONS.contains(childType)) {
          // The children are taken in order as condition, then true branch, then false branch;
          // with only two expression children, the result is null.
          if (cond == null) {
            cond = child;
          }
          else if (left == null) {
            left = child;
          }
          else {
            right = child;
          }
        }
      }
      OCExpressionSymbol condSymbol = cond != null ? processExpression(cond, context) : null;
      OCExpressionSymbol leftSymbol = left != null ? processExpression(left, context) : null;
      OCExpressionSymbol rightSymbol = right != null ? processExpression(right, context) : null;
      if (condSymbol == null || leftSymbol == null || rightSymbol == null) return null;
      return new OCConditionalExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), condSymbol, leftSymbol, rightSymbol);
    }
    else if (tt == OCElementTypes.LITERAL_EXPRESSION) {
      // Only literals with an integer constant value produce a symbol; otherwise null is returned
      // before any child is read.
      Object value = getIntegerConstValue(expr);
      if (value == null) return null;

      final ArrayList<String> literals = new ArrayList<>();
      // The first child's type is taken as the literal kind, whether or not that child is a
      // literal token itself.
      final IElementType firstChildType = type(getChildren(expr).iterator().next());
      getChildren(expr).iterator().forEachRemaining(child -> {
        final IElementType type = type(child);
        // Every literal token is kept as text, so a literal made of several adjacent tokens gives
        // several entries.
        if (OCTokenTypes.LITERALS.contains(type) || OCTokenTypes.CPP_LITERALS.contains(type)) {
          literals.add(nodeText(child));
        }
      });

      literals.trimToSize();
      if (literals.isEmpty()) return null;

      return new OCLiteralExpressionSymbol(value, firstChildType, literals);
    }
    else if (tt == OCElementTypes.REFERENCE_EXPRESSION) {
      OCQualifiedName name = processQualifiedName(expr, null, context);
      // With a local context, the reference is local; otherwise it is global and keyed by parent
      // symbol, file and offset.
      OCSymbolReference reference = context.getLocalContext() != null
                                    ? OCSymbolReference.getLocalReference(name, context.getLocalContext())
                                    : OCSymbolReference.getGlobalReference(name, context.getParentSymbol(),
                                                                           myVirtualFile, getComplexOffsetFromNode(expr));
      // Inside a lambda body, the reference built above is wrapped in a lambda-local reference
      // that takes it as an argument.
      if (context.getLambda() != null) {
        reference =
          OCSymbolReference.getLambdaLocalReference(name, getComplexOffsetFromNode(expr), context.getLambda(), reference);
      }
      // Every reference is also recorded in the context with its offset, besides being held by the
      // returned symbol.
      context.addSymbolReference(Pair.create(reference, getComplexOffsetFromNode(expr)));
      return new OCReferenceExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), reference);
    }
    else if (tt == OCElementTypes.QUALIFIED_EXPRESSION) {
      OCExpressionSymbol qualifier = null;
      String name = null;
      List<OCTypeArgument> typeArguments = Collections.emptyList();
      boolean isDeref = false;
      for (T child : getChildren(expr)) {
        IElementType childType = type(child);
        if (OCElementTypes.EXPRESSIONS.contains(childType)) {
          // If there are several expression children, the last one becomes the qualifier.
          qualifier = processExpression(child, context);
        }
        else if (childType == OCTokenTypes.TILDE) {
          // A tilde resets the name and a following identifier is appended, so TILDE then
          // IDENTIFIER "Foo" gives "~Foo".
          name = "~";
        }
        else if (childType == OCTokenTypes.IDENTIFIER) {
          name = (name != null ? name : "") + nodeText(child);
        }
        // qualified expression accessor
        else if (childType == OCElementTypes.QUALIFIED_EXPRESSION_ACCESSOR) {
          for (T grChild : getChildren(child)) {
            if (type(grChild) == OCTokenTypes.DEREF) isDeref = true;
          }
        }
        else if (childType == OCElementTypes.TEMPLATE_ARGUMENT_LIST) {
          // A fresh list replaces the empty default, which is immutable.
          typeArguments = new ArrayList<>();
          processTemplateArgumentList(child, typeArguments, context);
        }
      }
      // The qualifier and the name are required; type arguments are optional.
      if (qualifier == null || name == null) return null;
      return new OCQualifiedExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), qualifier, name, isDeref, typeArguments);
    }
    else if (tt == OCElementTypes.SIZEOF_EXPRESSION) {
      // An ELLIPSIS only counts if it comes before the operand or type, because the loop returns
      // at the first expression or type element.
      boolean isVariadic = false;
      for (T child : getChildren(expr)) {
        IElementType childType = type(child);
        if (OCElementTypes.EXPRESSIONS.contains(childType)) {
          OCExpressionSymbol operand = processExpression(child, context);
          return operand != null ? new OCSizeofExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), operand, isVariadic)
                                 : null;
        }
        else if (OCElementTypes.TYPE_ELEMENT == childType) {
          OCType type = processTypeElement(child, createTypeBuilder(context), null, context);
          return new OCSizeofExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), type, isVariadic);
        }
        else {
          if (childType == OCTokenTypes.ELLIPSIS) {
            isVariadic = true;
          }
        }
      }
    }
    else if (tt == OCElementTypes.NOEXCEPT_EXPRESSION) {
      for (T child : getChildren(expr)) {
        IElementType childType = type(child);
        if (OCElementTypes.EXPRESSIONS.contains(childType)) {
          OCExpressionSymbol operand = processExpression(child, context);
          return operand != null ? new OCNoexceptExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), operand) : null;
        }
      }
    }
    else if (tt == OCElementTypes.THROW_EXPRESSION) {
      OCExpressionSymbol operand = null;
      // A throw is treated as C++ unless an OBJC_KEYWORD child comes before the operand; the
      // operand may stay null, and this kind never returns null.
      boolean isCppStatement = true;
      for (T child : getChildren(expr)) {
        IElementType childType = type(child);
        if (OCElementTypes.OBJC_KEYWORD == childType) {
          isCppStatement = false;
        }
        else if (OCElementTypes.EXPRESSIONS.contains(childType)) {
          operand = processExpression(child, context);
          // Only the first expression child is used, and children after it are not looked at.
          break;
        }
      }
      return new OCThrowExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), operand, isCppStatement);
    }
    else if (tt == OCElementTypes.CALL_EXPRESSION) {
      OCExpressionSymbol calleeSymbol = null;
      List<OCExpressionSymbol> arguments = new ArrayList<>();
      for (T child : getChildren(expr)) {
        IElementType childType = type(child);
        if (OCElementTypes.EXPRESSIONS.contains(childType)) {
          // If there are several expression children, the last one is the callee; arguments come
          // only from the ARGUMENT_LIST.
          calleeSymbol = processExpression(child, context);
        }
        else if (OCElementTypes.ARGUMENT_LIST == childType) {
          collectExpressionsFromChildren(child, context, arguments);
        }
      }
      if (calleeSymbol != null) {
        OCCallExpressionSymbol callSymbol = new OCCallExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), calleeSymbol, arguments);

        // Only reference and qualified callees get a back-link to the call; other callee kinds are
        // left as they are.
        if (calleeSymbol instanceof OCReferenceExpressionSymbol) {
          ((OCReferenceExpressionSymbol)calleeSymbol).setParent(callSymbol);
        }
        else if (calleeSymbol instanceof OCQualifiedExpressionSymbol) {
          ((OCQualifiedExpressionSymbol)calleeSymbol).setParent(callSymbol);
        }
        return callSymbol;
      }
    }
    else if (tt == OCElementTypes.ARRAY_INDEX_EXPRESSION) {
      OCExpressionSymbol arraySymbol = null;
      OCExpressionSymbol indexSymbol = null;
      for (T child : getChildren(expr)) {
        IElementType childType = type(child);
        if (OCElementTypes.EXPRESSIONS.contains(childType)) {
          // The check is on the symbol, not the node, so if the first expression child yields
          // null, the next expression child is taken as the array.
          if (arraySymbol == null) {
            arraySymbol = processExpression(child, context);
          }
          else {
            indexSymbol = processExpression(child, context);
          }
        }
      }
      if (arraySymbol != null && indexSymbol != null) {
        return new OCArrayIndexExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), arraySymbol, indexSymbol);
      }
    }
    else if (tt == OCElementTypes.PAREN_EXPRESSION) {
      // Parentheses are transparent: the inner symbol is returned with its own offset.
      T subexpression = getParenSubexpression(expr);
      if (subexpression != null) return processExpression(subexpression, context);
    }
    else if (tt == OCElementTypes.CAST_EXPRESSION) {
      OCExpressionSymbol operandSymbol = null;
      OCType type = null;
      // The default is a C-style cast; a C++ cast keyword replaces it, and fromToken gets the
      // current kind as a fallback.
      OCCastKind castKind = OCCastKind.C_STYLE_CAST;
      for (T child : getChildren(expr)) {
        IElementType childType = type(child);
        if (OCElementTypes.EXPRESSIONS.contains(childType)) {
          operandSymbol = processExpression(child, context);
        }
        else if (OCElementTypes.TYPE_ELEMENT == childType) {
          type = processTypeElement(child, createTypeBuilder(context), null, context);
        }
        else if (OCElementTypes.ARGUMENT_LIST == childType) {
          // The operand may sit inside an argument list; the last expression there wins.
          for (T grChild : getChildren(child)) {
            IElementType grChildType = type(grChild);
            if (OCElementTypes.EXPRESSIONS.contains(grChildType)) {
              operandSymbol = processExpression(grChild, context);
            }
          }
        }
        else if (OCTokenTypes.CPP_CAST_OPERATIONS.contains(childType)) {
          castKind = OCCastKind.fromToken((OCKeywordElementType)childType, castKind);
        }
      }
      // Only the type is required; the operand may be null.
      if (type != null) {
        return new OCCastExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), operandSymbol, type, castKind);
      }
    }
    else if (tt == OCElementTypes.COMPOUND_INITIALIZER) {
      return processCompoundInitializer(expr, context);
    }
    else if (tt == OCElementTypes.COMMA_EXPRESSION) {
      List<OCExpressionSymbol> expressions = new ArrayList<>();
      for (T child : getChildren(expr)) {
        IElementType argType = type(child);
        if (OCElementTypes.EXPRESSIONS.contains(argType)) {
          expressions.add(getExpressionSymbol(child, context));
        }
      }
      // A symbol is built only with exactly two operand expressions; any other count falls through
      // to null.
      if (expressions.size() == 2) {
        return new OCCommaExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), expressions.get(0), expressions.get(1));
      }
    }
    else if (tt == OCElementTypes.CPP_LAMBDA_EXPRESSION) {
      List<OCType> parameterTypes = Collections.emptyList();
      OCType returnType = null;
      OCLambdaExpressionSymbol result = null;
      List<OCDeclaratorSymbol> localVarsAndParams = new ArrayList<>();
      List<OCDeclaratorSymbol> parameters = new ArrayList<>();
      for (T child : getChildren(expr)) {
        IElementType childType = type(child);
        if (childType == OCElementTypes.PARAMETER_LIST) {
          parameterTypes = new ArrayList<>();
          processParameterList(child, parameters, parameterTypes, context, null);
          // Parameters go into localVarsAndParams before the body's locals are added.
          localVarsAndParams.addAll(parameters);
        }
        else if (childType == OCElementTypes.TYPE_ELEMENT) {
          returnType = processTypeElement(child, createTypeBuilder(context), null, context);
        }
        else if (OCElementTypes.STATEMENTS.contains(childType)) {
          // The body is scanned only when there is no return type or it is an empty auto type;
          // with an explicit return type, no result is built here and the fallback below is used.
          if (returnType == null || isEmptyAutoType(returnType)) {
            List<OCExpressionSymbol> returnExpressions = new ArrayList<>();
            // The symbol is created before the body is scanned so that the lambda context can
            // point at it; returnExpressions and localVarsAndParams are filled only after they
            // were passed to the constructor.
            result = new OCLambdaExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), returnExpressions, parameters,
                                                  localVarsAndParams, parameterTypes, null);
            // The body gets its own context that keeps the outer parent symbol and local context.
            final DeclarationContext<T> lambdaContext = new DeclarationContext<>(null, child, context.getParentSymbol(), null,
                                                                                 context.getLocalContext(), false);
            lambdaContext.setLambda(result);
            collectReturnsAndLocalSymbols(child, lambdaContext, returnExpressions, localVarsAndParams);
            // The lists are sorted and trimmed only after collection has finished.
            ContainerUtil.sort(localVarsAndParams, OCLambdaExpressionSymbol.variablesComparator);
            ((ArrayList<?>)returnExpressions).trimToSize();
            ((ArrayList<?>)localVarsAndParams).trimToSize();
          }
        }
      }
      if (result == null) {
        // With an explicit return type, the symbol gets no return expressions and no locals, but
        // still gets the parameters.
        result = new OCLambdaExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), Collections.<OCExpressionSymbol>emptyList(),
                                              parameters, Collections.<OCDeclaratorSymbol>emptyList(), parameterTypes, returnType);
      }
      return result;
    }
    else if (tt == OCElementTypes.CPP_NEW_EXPRESSION) {
      List<OCExpressionSymbol> arguments = new ArrayList<>();
      boolean isListInitializaton = false;
      OCType type = null;
      // Counts LBRACKET tokens directly inside the type element, so two "[" tokens give
      // arrayLengths 2.
      int arrayLengths = 0;
      for (T child : getChildren(expr)) {
        IElementType childType = type(child);
        if (OCElementTypes.TYPE_ELEMENT == childType) {
          type = processTypeElement(child, createTypeBuilder(context), null, context);
          for (T grChild : getChildren(child)) {
            if (type(grChild) == OCTokenTypes.LBRACKET) {
              arrayLengths++;
            }
          }
        }
        else if (OCElementTypes.ARGUMENT_LIST == childType) {
          collectExpressionsFromChildren(child, context, arguments);
        }
        else if (OCElementTypes.COMPOUND_INITIALIZER == childType) {
          // A braced initializer becomes a single argument and marks the new expression as
          // list-initialized.
          arguments.add(processCompoundInitializer(child, context));
          isListInitializaton = true;
        }
      }
      if (type != null) {
        return new OCNewExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), type, arrayLengths, arguments, isListInitializaton);
      }
    }
    else if (tt == OCElementTypes.CPP_VARIADIC_PACK_EXPRESSION) {
      for (T child : getChildren(expr)) {
        if (OCElementTypes.EXPRESSIONS.contains(type(child))) {
          OCExpressionSymbol expression = processExpression(child, context);
          // Expression children whose symbol is null are skipped, and the first one that yields a
          // symbol is used.
          if (expression != null) {
            return new OCVariadicPackExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), expression);
          }
        }
      }
    }
    // Unhandled kinds, and branches with missing parts, end here with null.
    return null;
  }

}
