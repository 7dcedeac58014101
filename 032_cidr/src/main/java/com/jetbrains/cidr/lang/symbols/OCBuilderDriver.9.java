package com.jetbrains.cidr.lang.symbols;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.parser.OCElementType;
import com.jetbrains.cidr.lang.parser.OCElementTypes;
import com.jetbrains.cidr.lang.parser.OCKeywordElementType;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.psi.OCCastKind;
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

/**
 * Turns parse-tree nodes of C/C++/Objective-C expressions into expression symbols, working over a
 * generic node type T supplied by the base driver.
 */
public class OCBuilderDriver<T> extends BuilderDriverBase<T> {

  /**
   * Returns null whenever a node kind is not handled or a required part is missing or itself
   * unconvertible; callers must accept null, since one bad subexpression makes the whole enclosing
   * symbol null.
   */
  @Nullable
  private OCExpressionSymbol processExpression(@NotNull T expr, @NotNull DeclarationContext<T> context) {
    if (expr == null) {
      $$$reportNull$$$0(129);
    }
    if (context == null) {
      $$$reportNull$$$0(130);
    }
    IElementType tt = type(expr);
    if (tt == OCElementTypes.BINARY_EXPRESSION) {
      T left = null;
      T right = null;
      OCElementType operator = null;

      // The first operand child becomes left and each later one overwrites right, so with more
      // than two operands only the last one is kept.
      for (T child : getChildren(expr)) {
        IElementType childType = type(child);

        if (OCElementTypes.EXPRESSIONS.contains(childType)) {
          if (left == null) {
            left = child;
          }
          else {
            right = child;
          }
        }
        else if (OCTokenTypes.BINARY_OPERATIONS.contains(childType)) {
          operator = (OCElementType)childType;
        }
      }

      OCExpressionSymbol leftSymbol = left != null ? processExpression(left, context) : null;
      OCExpressionSymbol rightSymbol = right != null ? processExpression(right, context) : null;

      if (operator != null && leftSymbol != null && rightSymbol != null) {
        return new OCBinaryExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), operator, leftSymbol, rightSymbol);
      }
    }
    else if (tt == OCElementTypes.UNARY_EXPRESSION || tt == OCElementTypes.CPP_UDL_EXPRESSION) {
      T operand = null;
      OCElementType operator = null;

      for (T child : getChildren(expr)) {
        IElementType childType = type(child);

        if (OCElementTypes.EXPRESSIONS.contains(childType)) {
          if (operand == null) {
            operand = child;
          }
        }
        else if (OCTokenTypes.UNARY_OPERATIONS.contains(childType)) {
          operator = (OCElementType)childType;
        }
      }

      OCExpressionSymbol operandSymbol = operand != null ? processExpression(operand, context) : null;

      if (operator != null && operandSymbol != null) {
        return new OCUnaryExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), operator, operandSymbol);
      }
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
        else if (OCTokenTypes.ARITHMETIC_OPERATIONS.contains(childType)) {
          operator = (OCElementType)childType;
        }
      }

      OCExpressionSymbol operandSymbol = operand != null ? processExpression(operand, context) : null;

      if (operator != null && operandSymbol != null) {
        return tt == OCElementTypes.PREFIX_EXPRESSION
               ? new OCPrefixExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), operator, operandSymbol)
               : new OCPostfixExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), operator, operandSymbol);
      }
    }
    else if (tt == OCElementTypes.CONDITIONAL_EXPRESSION) {
      T cond = null;
      T left = null;
      T right = null;

      for (T child : getChildren(expr)) {
        IElementType childType = type(child);

        // Children are assigned in source order: condition, then true branch, then false branch;
        // any extra operands replace the false branch.
        if (OCElementTypes.EXPRESSIONS.contains(childType)) {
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

      if (condSymbol != null && leftSymbol != null && rightSymbol != null) {
        return new OCConditionalExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), condSymbol, leftSymbol, rightSymbol);
      }
    }
    else if (tt == OCElementTypes.LITERAL_EXPRESSION) {
      Object value = getIntegerConstValue(expr);

      if (value != null) {
        ArrayList<String> literals = new ArrayList<>();
        // Assumes a literal node always has at least one child; calling next() on an empty child
        // list would throw. Only integer-constant literals get this far.
        IElementType firstChildType = type(getChildren(expr).iterator().next());
        getChildren(expr).iterator().forEachRemaining(child -> {
          IElementType type = type(child);
          // Adjacent literal tokens, such as concatenated strings, are each kept, so one
          // expression may hold several pieces of text.
          if (OCTokenTypes.LITERALS.contains(type) || OCTokenTypes.CPP_LITERALS.contains(type)) {
            literals.add(nodeText(child));
          }
        });
        literals.trimToSize();
        if (!literals.isEmpty()) {
          return new OCLiteralExpressionSymbol(value, firstChildType, literals);
        }
      }
    }
    else if (tt == OCElementTypes.REFERENCE_EXPRESSION) {
      OCQualifiedName name = processQualifiedName(expr, null, context);
      // A local context takes precedence; only when none exists is the name resolved as a global
      // reference from the parent symbol and file offset.
      OCSymbolReference reference = context.getLocalContext() != null
                                    ? OCSymbolReference.getLocalReference(name, context.getLocalContext())
                                    : OCSymbolReference
                                      .getGlobalReference(name, context.getParentSymbol(), myVirtualFile, getComplexOffsetFromNode(expr));
      // Inside a lambda body the plain reference is wrapped, so the lambda and the reference's
      // offset are recorded along with the local or global reference.
      if (context.getLambda() != null) {
        reference =
          OCSymbolReference.getLambdaLocalReference(name, getComplexOffsetFromNode(expr), context.getLambda(), reference);
      }
      // Every reference is also reported to the context, including those under a lambda, paired
      // with the same offset the symbol gets.
      context.addSymbolReference(Pair.create(reference, getComplexOffsetFromNode(expr)));

      return new OCReferenceExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), reference);
    }
    else if (tt == OCElementTypes.QUALIFIED_EXPRESSION) {
      OCExpressionSymbol qualifier = null;
      String name = null;
      List<OCTypeArgument> typeArguments = Collections.emptyList();
      boolean isDeref = false;

      // Every expression child replaces the qualifier, so the last one wins.
      for (T child : getChildren(expr)) {
        IElementType childType = type(child);

        if (OCElementTypes.EXPRESSIONS.contains(childType)) {
          qualifier = processExpression(child, context);
        }

        if (childType == OCTokenTypes.TILDE) {
          name = "~";
        }
        else if (childType == OCTokenTypes.IDENTIFIER) {
          // A tilde followed by an identifier joins into a destructor name, for example "~" then
          // "Foo" gives "~Foo".
          name = (name != null ? name : "") + nodeText(child);
        }
        else if (childType == OCElementTypes.QUALIFIED_EXPRESSION_ACCESSOR) {
          for (T grChild : getChildren(child)) {
            if (type(grChild) == OCTokenTypes.DEREF) {
              isDeref = true;
            }
          }
        }
        else if (childType == OCElementTypes.TEMPLATE_ARGUMENT_LIST) {
          typeArguments = new ArrayList<>();
          processTemplateArgumentList(child, typeArguments, builder, context);
        }
      }

      if (qualifier != null && name != null) {
        return new OCQualifiedExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), qualifier, name, isDeref, typeArguments);
      }
    }
    else if (tt == OCElementTypes.SIZEOF_EXPRESSION) {
      boolean isVariadic = false;
      // The children are scanned in order, so an ellipsis only marks the result variadic when it
      // comes before the operand or type.
      for (T child : getChildren(expr)) {
        IElementType childType = type(child);
        if (OCElementTypes.EXPRESSIONS.contains(childType)) {
          OCExpressionSymbol operand = processExpression(child, context);
          return operand != null ? new OCSizeofExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), operand, isVariadic)
                                 : null;
        }

        if (OCElementTypes.TYPE_ELEMENT == childType) {
          OCType type = processTypeElement(child, createTypeBuilder(context), null, context);
          // A type operand is accepted even if its type could not be built, unlike an expression
          // operand, which must convert.
          return new OCSizeofExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), type, isVariadic);
        }

        if (childType == OCTokenTypes.ELLIPSIS) {
          isVariadic = true;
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
      boolean isCppStatement = true;
      for (T child : getChildren(expr)) {
        IElementType childType = type(child);
        if (OCElementTypes.OBJC_KEYWORD == childType) {
          isCppStatement = false;
        }
        else if (OCElementTypes.EXPRESSIONS.contains(childType)) {
          operand = processExpression(child, context);
          break;
        }
      }
      // A throw is always produced, even without an operand, which covers a rethrow; an
      // Objective-C keyword child marks it as non-C++.
      return new OCThrowExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), operand, isCppStatement);
    }
    else if (tt == OCElementTypes.CALL_EXPRESSION) {
      OCExpressionSymbol calleeSymbol = null;
      List<OCExpressionSymbol> arguments = new ArrayList<>();

      for (T child : getChildren(expr)) {
        IElementType childType = type(child);

        if (OCElementTypes.EXPRESSIONS.contains(childType)) {
          calleeSymbol = processExpression(child, context);
        }
        else if (OCElementTypes.ARGUMENT_LIST == childType) {
          collectExpressionsFromChildren(child, context, arguments);
        }
      }

      if (calleeSymbol != null) {
        OCCallExpressionSymbol callSymbol =
          new OCCallExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), calleeSymbol, arguments);
        // The callee points back at its call so later resolution can use the call's arguments.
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
      T subexpression = getParenSubexpression(expr);
      if (subexpression != null) {
        return processExpression(subexpression, context);
      }
    }
    else if (tt == OCElementTypes.CAST_EXPRESSION) {
      OCExpressionSymbol operandSymbol = null;
      OCType type = null;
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
          // A functional-style cast keeps its operand inside an argument list; the last expression
          // there becomes the operand.
          for (T grChild : getChildren(child)) {
            IElementType grChildType = type(grChild);
            if (OCElementTypes.EXPRESSIONS.contains(grChildType)) {
              operandSymbol = processExpression(grChild, context);
            }
          }
        }
        else if (OCTokenTypes.CPP_CAST_OPERATIONS.contains(childType)) {
          // The current kind is passed as the fallback, so a token with no mapped kind leaves the
          // C-style default in place.
          castKind = OCCastKind.fromToken((OCKeywordElementType)childType, castKind);
        }
      }
      // The operand may be null here, but a cast is only built when the target type was processed.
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
          // Unlike the other branches, this goes through getExpressionSymbol and may add null
          // entries; only exactly two operands give a symbol.
          expressions.add(getExpressionSymbol(child, context));
        }
      }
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
          localVarsAndParams.addAll(parameters);
        }
        else if (childType == OCElementTypes.TYPE_ELEMENT) {
          returnType = processTypeElement(child, createTypeBuilder(context), null, context);
        }
        else if (OCElementTypes.STATEMENTS.contains(childType) && (returnType == null || isEmptyAutoType(returnType))) {
          // Return type is not given explicitly: it is deduced from the return statements of the body
          List<OCExpressionSymbol> returnExpressions = new ArrayList<>();
          // The symbol is built before its body is scanned and is given the same lists that are
          // filled afterwards, so references met in the body can point at it through the context's
          // lambda.
          result = new OCLambdaExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), returnExpressions, parameters,
                                                localVarsAndParams, parameterTypes, null);
          // The lambda body gets a fresh context that keeps the enclosing parent symbol and local
          // context, so references inside still resolve against the surrounding scope while being
          // tagged with this lambda.
          DeclarationContext<T> lambdaContext = new DeclarationContext<>(null, child, context.getParentSymbol(), null, context.getLocalContext(), false);
          lambdaContext.setLambda(result);
          collectReturnsAndLocalSymbols(child, lambdaContext, returnExpressions, localVarsAndParams);
          // Parameters and body locals are sorted together with the symbol's own comparator after
          // collection; the lambda holds this list, so any ordering must happen before it is used.
          ContainerUtil.sort(localVarsAndParams, OCLambdaExpressionSymbol.variablesComparator);
          ((ArrayList)returnExpressions).trimToSize();
          ((ArrayList)localVarsAndParams).trimToSize();
        }
      }
      // Reached when the return type was given explicitly or the body was never scanned; then the
      // lambda has no locals and no collected returns, only parameters and the declared type.
      if (result == null) {
        result = new OCLambdaExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), Collections.emptyList(), parameters,
                                              Collections.emptyList(), parameterTypes, returnType);
      }
      return result;
    }
    else if (tt == OCElementTypes.CPP_NEW_EXPRESSION) {
      List<OCExpressionSymbol> arguments = new ArrayList<>();
      boolean isListInitializaton = false;
      OCType type = null;
      int arrayLengths = 0;
      for (T child : getChildren(expr)) {
        IElementType childType = type(child);
        if (OCElementTypes.TYPE_ELEMENT == childType) {
          type = processTypeElement(child, createTypeBuilder(context), null, context);
          for (T grChild : getChildren(child)) {
            // Each bracket directly under the type element counts as one array dimension, so new
            // int[n][m] gives 2.
            if (type(grChild) == OCTokenTypes.LBRACKET) {
              arrayLengths++;
            }
          }
        }
        else if (OCElementTypes.ARGUMENT_LIST == childType) {
          collectExpressionsFromChildren(child, context, arguments);
        }
        else if (OCElementTypes.COMPOUND_INITIALIZER == childType) {
          // A brace initializer is stored as a single argument and flagged so list initialization
          // can be told apart from parentheses.
          arguments.add(processCompoundInitializer(child, context));
          isListInitializaton = true;
        }
      }

      if (type != null) {
        return new OCNewExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), type, arrayLengths, arguments,
                                         isListInitializaton);
      }
    }
    else if (tt == OCElementTypes.CPP_VARIADIC_PACK_EXPRESSION) {
      // Only the first expression child that converts is wrapped; if none convert the result is
      // null.
      for (T child : getChildren(expr)) {
        if (OCElementTypes.EXPRESSIONS.contains(type(child))) {
          OCExpressionSymbol expression = processExpression(child, context);
          if (expression != null) {
            return new OCVariadicPackExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), expression);
          }
        }
      }
    }
    return null;
  }

}
