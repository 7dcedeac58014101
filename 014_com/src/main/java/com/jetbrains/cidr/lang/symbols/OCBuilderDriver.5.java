package com.jetbrains.cidr.lang.symbols;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.parser.OCElementTypes;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCTypeParameterTypeSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.symtable.OCNamesInternary;
import com.jetbrains.cidr.lang.types.OCExpressionTypeArgument;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.lang.types.OCTypeArgument;
import com.jetbrains.cidr.lang.types.OCTypeBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCBuilderDriver<T> extends BuilderDriverBase<T, OCFile> {
  protected boolean myAssumeNonNullOn = false;


  private void processStructBaseClause(@Nullable T baseClause,
                                       @Nullable OCStructSymbol structSymbol,
                                       @Nullable OCVisibility defaultVisibility,
                                       @NotNull List<Pair<OCType, OCVisibility>> bases,
                                       @NotNull DeclarationContext<T> context) {
    if (baseClause != null) {
      OCVisibility inheritanceVisibility = defaultVisibility;
      for (T child : getChildren(baseClause)) {
        for (T grChild : getChildren(child)) {
          IElementType childType = type(grChild);
          if (childType == OCElementTypes.REFERENCE_ELEMENT || childType == OCElementTypes.TYPE_ELEMENT) {
            // Each base gets its own context, with the struct as parent, so nothing learned for
            // one base carries over to the next.
            final DeclarationContext<T> innerContext = new DeclarationContext<T>(null, null, structSymbol, null, context.getLocalContext(), myAssumeNonNullOn);
            OCTypeBuilder innerBuilder = createTypeBuilder(innerContext);
            innerContext.setBaseClause(true);
            if (childType == OCElementTypes.TYPE_ELEMENT) {
              processTypeElement(grChild, innerBuilder, builder, innerContext);
            } else {
              processReference(grChild, innerBuilder, innerContext);
            }
            bases.add(Pair.create(innerBuilder.getResult(), inheritanceVisibility));

            // An access keyword applies only to the one base that follows it. For "public A, B", A
            // is public and B gets defaultVisibility.
            inheritanceVisibility = defaultVisibility;
          } else if (OCTokenTypes.CPP_VISIBILITY_KEYWORDS.contains(childType)){
            inheritanceVisibility = OCVisibility.getVisibilityFromElementType(childType);
          }
        }
      }
      ((ArrayList<Pair<OCType, OCVisibility>>)bases).trimToSize();
    }
  }

  private OCQualifiedName processQualifiedName(@NotNull T node, @Nullable OCQualifiedName base, @NotNull DeclarationContext<T> context) {
    OCQualifiedName result = base;
    String name = null;
    List<OCTypeArgument> arguments = null;

    boolean isCppOperator = false;
    boolean wasDecltype = false;
    OCExpressionSymbol symbol = null;

    for (T child : getChildren(node)) {
      IElementType tt = type(child);
      // Once the operator keyword is seen, every later child only extends the name and skips the
      // handling below. For example, "operator" + "+" + "=" gives "operator+=", and a conversion
      // gives "operator " plus the type name.
      if (isCppOperator) {
        if (OCTokenTypes.OVERLOADED_CPP_OPERATORS_ID_PARTS.contains(tt)) {
          // name is not null here, because the operator keyword branch set it before isCppOperator
          // became true.
          name += nodeText(child);
        } else if (tt == OCElementTypes.TYPE_ELEMENT) {
          final OCTypeBuilder innerTypeBuilder = createTypeBuilder(CLanguageKind.CPP, context);
          final OCType typeElement = processTypeElement(child, innerTypeBuilder, builder, context);
          name += " " + typeElement.getName();
        }
        continue;
      }
      // A leading "::" marks global scope only when no qualifier has been collected yet.
      if (tt == OCTokenTypes.COLON2X && result == null) {
        result = OCQualifiedName.GLOBAL;
      } else if (tt == OCElementTypes.CPP_NAMESPACE_QUALIFIER) {
        result = processQualifiedName(child, result, context);
      } else if (tt == OCElementTypes.REFERENCE_ELEMENT) {
        // A nested reference replaces this node's own result, so any children after it are
        // ignored.
        return processQualifiedName(child, result, context);
      } else if (tt == OCTokenTypes.IDENTIFIER || tt == OCTokenTypes.THIS_CPP_KEYWORD) {
        name = nodeText(child);
      } else if (tt == OCElementTypes.TEMPLATE_ARGUMENT_LIST) {
        arguments = new ArrayList<OCTypeArgument>();
        processTemplateArgumentList(child, arguments, context);
        arguments = ContainerUtil.trimToSize(arguments);
      } else if (tt == OCTokenTypes.OPERATOR_CPP_KEYWORD) {
        isCppOperator = true;
        name = nodeText(child);
      }
      else if (tt == OCTokenTypes.DECLTYPE_CPP_KEYWORD) {
        wasDecltype = true;
      }
      else if (OCElementTypes.EXPRESSIONS.contains(tt) && wasDecltype) {
        symbol = processExpression(child, context);
      }
    }
    // Template arguments take priority over a decltype expression, which takes priority over a
    // plain name. name may still be null here, for example when only decltype was seen.
    if (arguments != null) {
      result = new OCQualifiedNameWithArguments(result, OCNamesInternary.intern(name), arguments);
    } else if (symbol != null) {
      result = new OCQualifiedNameWithDecltype(result, symbol);
    } else {
      result = OCQualifiedName.interned(result, name);
    }

    return result;
  }

  private void processTemplateArgumentList(@NotNull T argumentListNode,
                                           @NotNull List<OCTypeArgument> arguments,
                                           @NotNull DeclarationContext<T> context) {
    // The previous flag is saved and put back so that a nested argument list does not clear the
    // outer list's state.
    boolean oldInTemplateArguments = context.isInsideTemplateArguments();
    context.setInsideTemplateArguments(true);
    for (T child : getChildren(argumentListNode)) {
      if (type(child) == OCElementTypes.GENERIC_ARGUMENT) {
        for (T argumentChild : getChildren(child)) {
          if (type(argumentChild) == OCElementTypes.TYPE_ELEMENT) {
            // Type elements inside GENERIC_ARGUMENT children are built as Objective-C, while
            // direct TYPE_ELEMENT children are built as C++.
            OCTypeBuilder innerTypeBuilder = createTypeBuilder(CLanguageKind.OBJ_C, context);
            final OCType type = processTypeElement(argumentChild, innerTypeBuilder, builder, context);
            // Types that fail to build are dropped, so arguments can be shorter than the written
            // list. Expression arguments are always added.
            if (type != null) {
              arguments.add(type);
            }
          }
        }
      }
      if (type(child) == OCElementTypes.TYPE_ELEMENT) {
        OCTypeBuilder innerTypeBuilder = createTypeBuilder(CLanguageKind.CPP, context);
        final OCType type = processTypeElement(child, innerTypeBuilder, builder, context);
        if (type != null) {
          arguments.add(type);
        }
      } else if (OCElementTypes.EXPRESSIONS.contains(type(child))) {
        arguments.add(new OCExpressionTypeArgument(getExpressionSymbol(child, context)));
      }
    }
    context.setInsideTemplateArguments(oldInTemplateArguments);
  }

  public OCTypeParameterTypeSymbol processTypeParameter(@NotNull T declarator, @NotNull DeclarationContext<T> context) {
    long offset = getComplexOffsetFromNode(declarator);
    List<String> attributes = Collections.emptyList();
    String name = null;
    OCType defaultValue = null;
    boolean variadic = false;
    // This defaults to true and is cleared only when the "class" keyword appears.
    boolean spelledWithTypenameKeyword = true;
    for (T child : getChildren(declarator)) {
      IElementType tt = type(child);
      // If there are several identifiers, the last one wins.
      if (tt == OCTokenTypes.IDENTIFIER) {
        name = nodeText(child);
      } else if (tt == OCElementTypes.TYPE_ELEMENT) {
        OCTypeBuilder innerBuilder = createTypeBuilder(context);
        defaultValue = processTypeElement(child, innerBuilder, builder, context);
      } else if (tt == OCTokenTypes.ELLIPSIS) {
        variadic = true;
      } else if (tt == OCTokenTypes.CLASS_KEYWORD) {
        spelledWithTypenameKeyword = false;
      }
    }
    final Object parent = context.getParent();
    // The parameter's scope is the text range of the context's parent node.
    ComplexTextRange scope = getTextRange(parent);
    return new OCTypeParameterTypeSymbol(myVirtualFile, offset, name, defaultValue, attributes, scope, variadic, spelledWithTypenameKeyword, false);
  }

  private void processReference(@NotNull final T refNode, @NotNull final OCTypeBuilder typeBuilder, @NotNull DeclarationContext<T> context) {
    OCQualifiedName qualifier = null;
    boolean wasDecltype = false;

    for (T child : getChildren(refNode)) {
      IElementType tt = type(child);
      if (tt == OCTokenTypes.COLON2X && qualifier == null) {
        qualifier = OCQualifiedName.GLOBAL;
      } else if (tt == OCElementTypes.CPP_NAMESPACE_QUALIFIER) {
        qualifier = processQualifiedName(child, qualifier, context);
      } else if (tt == OCTokenTypes.IDENTIFIER) {
        typeBuilder.learn(tt, nodeText(child), myVirtualFile, getComplexOffsetFromNode(child));
      } else if (tt == OCElementTypes.TEMPLATE_ARGUMENT_LIST || tt == OCElementTypes.GENERIC_ARGUMENTS_LIST) {
        final ArrayList<OCTypeArgument> arguments = new ArrayList<OCTypeArgument>();
        processTemplateArgumentList(child, arguments, context);
        typeBuilder.learnTypeArguments(arguments);
      } else if (tt == OCElementTypes.REFERENCE_ELEMENT) {
        processReference(child, typeBuilder, context);
      } else if (tt == OCTokenTypes.DECLTYPE_CPP_KEYWORD) {
        wasDecltype = true;
      } else if (OCElementTypes.EXPRESSIONS.contains(tt) && wasDecltype) {
        // The decltype expression becomes an auto type that is used as the base type.
        typeBuilder.learnBaseType(createAutoType(child, null, context));
      } else if (wasDecltype && (tt == OCTokenTypes.LPAR || tt == OCTokenTypes.RPAR)) {
        // parentheses around a decltype expression are skipped
      }
      else {
        // Any other token is passed through for the builder to interpret.
        typeBuilder.learn(tt);
      }
    }

    // The qualifier is applied once, after all children, so it is the last value collected.
    typeBuilder.learnNamespaceQualifier(qualifier);
  }
}
