package com.jetbrains.cidr.lang.symbols;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.parser.OCElementTypes;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCTypeParameterTypeSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.symtable.OCNamesInterner;
import com.jetbrains.cidr.lang.types.OCExpressionTypeArgument;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.lang.types.OCTypeArgument;
import com.jetbrains.cidr.lang.types.OCTypeBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds OC symbols and types from a syntax tree whose node type is T, walking each node's
 * children in source order.
 */
public class OCBuilderDriver<T> extends BuilderDriverBase<T> {

  protected boolean myAssumeNonNullOn;

  @Nullable
  private ComplexTextRange getScope(@NotNull T declarator, Object parent) {
    ComplexTextRange declaratorRange = getComplexTextRange(declarator);
    ComplexTextRange parentRange = getComplexTextRange(parent);

    if (declaratorRange != null && parentRange != null) {
      return new ComplexTextRange(declaratorRange.getEndOffset(), parentRange.getEndOffset());
    }
    return null;
  }

  private void prepareStruct(@NotNull T structNode,
                             OCStructSymbol structSymbol,
                             List<OCTypeParameterSymbol> templateParameters,
                             List<OCTypeArgument> templateSpecialization,
                             DeclarationContext<T> context, T specialization, T baseClause, OCVisibility defaultVisibility, List<Pair<OCType, OCVisibility>> bases
  ) {
    // The specialization argument list is processed in its own context marked as inside template
    // arguments and as a specialization.
    if (specialization != null) {
      DeclarationContext<T> declarationContext = createDeclarationContext(structNode, structSymbol);
      declarationContext.setInsideTemplateArguments(true);
      declarationContext.setSpecialization(true);
      processTemplateArgumentList(specialization,
                                  templateSpecialization,
                                  builder,
                                  declarationContext);
    }
    processStructBaseClause(baseClause, structSymbol, defaultVisibility, bases, context);

    // Parameters from every template header in the context are added to the same list, which is
    // trimmed after each one.
    for (T params : context.getTemplateParameters()) {
      processTemplateParameterList(params,
                                   templateParameters,
                                   createDeclarationContext(context.getCurrentDeclaration(), structSymbol));
      ((ArrayList<OCTypeParameterSymbol>)templateParameters).trimToSize();
    }
  }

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
          // Children other than a type or reference are only scanned for access keywords and never
          // become bases.
          if (!(childType == OCElementTypes.REFERENCE_ELEMENT || childType == OCElementTypes.TYPE_ELEMENT)) {
            if (OCTokenTypes.CPP_VISIBILITY_KEYWORDS.contains(childType)) {
              inheritanceVisibility = OCVisibility.getVisibilityFromElementType(childType);
            }
            continue;
          }

          // Each base gets a fresh context flagged as a base clause, so state never leaks from one
          // base into the next.
          DeclarationContext<T> innerContext =
            new DeclarationContext<T>(null, null, structSymbol, null, context.getLocalContext(), myAssumeNonNullOn);
          OCTypeBuilder innerBuilder = createTypeBuilder(innerContext);
          innerContext.setBaseClause(true);
          if (childType == OCElementTypes.TYPE_ELEMENT) {
            processTypeElement(grChild, innerBuilder, builder, innerContext);
          }
          else {
            processReference(grChild, innerBuilder, builder, innerContext);
          }

          bases.add(Pair.create(innerBuilder.getResult(), inheritanceVisibility));
          // Reset after each base so that an access keyword applies only to the base right after
          // it, e.g. "public A, B" gives A public and B the default.
          inheritanceVisibility = defaultVisibility;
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
    OCExpressionSymbol decltypeExpression = null;

    for (T child : getChildren(node)) {
      IElementType tt = type(child);
      // After the operator keyword, the id parts and a conversion type are appended to the name,
      // e.g. "operator" + "()" or "operator" + " int".
      if (isCppOperator) {
        if (OCTokenTypes.OVERLOADED_CPP_OPERATORS_ID_PARTS.contains(tt)) {
          name += nodeText(child);
        }
        else if (tt == OCElementTypes.TYPE_ELEMENT) {
          OCTypeBuilder innerTypeBuilder = createTypeBuilder(CLanguageKind.CPP, context);
          OCType typeElement = processTypeElement(child, innerTypeBuilder, builder, context);
          name += " " + typeElement.getName();
        }
      }
      else if (tt == OCTokenTypes.COLON2X && result == null) {
        result = OCQualifiedName.GLOBAL;
      }
      else if (tt == OCElementTypes.CPP_NAMESPACE_QUALIFIER) {
        result = processQualifiedName(child, result, context);
      }
      else if (tt == OCElementTypes.REFERENCE_ELEMENT) {
        // A nested reference element carries the rest of the name, so its result replaces anything
        // collected at this level.
        return processQualifiedName(child, result, context);
      }
      else if (tt == OCTokenTypes.IDENTIFIER || tt == OCTokenTypes.THIS_CPP_KEYWORD) {
        name = nodeText(child);
      }
      else if (tt == OCElementTypes.TEMPLATE_ARGUMENT_LIST) {
        arguments = new ArrayList<OCTypeArgument>();
        processTemplateArgumentList(child, arguments, builder, context);
        arguments = ContainerUtil.trimToSize(arguments);
      }
      else if (tt == OCTokenTypes.OPERATOR_CPP_KEYWORD) {
        isCppOperator = true;
        name = nodeText(child);
      }
      else if (tt == OCTokenTypes.DECLTYPE_CPP_KEYWORD) {
        wasDecltype = true;
      }
      else if (OCElementTypes.EXPRESSIONS.contains(tt) && wasDecltype) {
        decltypeExpression = processExpression(child, context);
      }

    }

    // Template arguments win over a decltype expression; otherwise the plain name is interned
    // under the qualifier built so far.
    if (arguments != null) {
      result = new OCQualifiedNameWithArguments(result, OCNamesInterner.intern(name), arguments);
    }
    else if (decltypeExpression != null) {
      result = new OCQualifiedNameWithDecltype(result, decltypeExpression);
    }
    else {
      result = OCQualifiedName.interned(result, name);
    }
    return result;
  }

  private void processTemplateArgumentList(@NotNull final T argumentListNode,
                                           @NotNull List<OCTypeArgument> arguments,
                                           @Nullable Processor<OCSymbol> builder,
                                           @NotNull DeclarationContext<T> context) {
    // The previous flag is saved and restored so that nested argument lists do not clear an outer
    // list's setting.
    boolean oldInTemplateArguments = context.isInsideTemplateArguments();
    context.setInsideTemplateArguments(true);

    for (T child : getChildren(argumentListNode)) {
      // Generic arguments wrap their types one level deeper and are built as Objective-C types;
      // bare type elements below are built as C++.
      if (type(child) == OCElementTypes.GENERIC_ARGUMENT) {
        for (T argumentChild : getChildren(child)) {
          if (type(argumentChild) == OCElementTypes.TYPE_ELEMENT) {
            OCTypeBuilder innerTypeBuilder = createTypeBuilder(CLanguageKind.OBJ_C, context);
            OCType type = processTypeElement(argumentChild, innerTypeBuilder, builder, context);
            // Type elements that yield no type are dropped, so the list can be shorter than the
            // written argument list.
            if (type != null) {
              arguments.add(type);
            }
          }
        }
      }

      if (type(child) == OCElementTypes.TYPE_ELEMENT) {
        OCTypeBuilder innerTypeBuilder = createTypeBuilder(CLanguageKind.CPP, context);
        OCType type = processTypeElement(child, innerTypeBuilder, builder, context);
        if (type != null) {
          arguments.add(type);
        }
      }
      else if (OCElementTypes.EXPRESSIONS.contains(type(child))) {
        arguments.add(new OCExpressionTypeArgument(getExpressionSymbol(child, context)));
      }
    }
    // Restored only on normal exit; an exception from a child leaves the flag set.
    context.setInsideTemplateArguments(oldInTemplateArguments);
  }

  /**
   * A later identifier moves the offset from the declarator to the name itself; without a name the
   * declarator's offset is kept.
   */
  public OCTypeParameterTypeSymbol processTypeParameter(@NotNull T declarator, @NotNull DeclarationContext<T> context) {
    long offset = getComplexOffsetFromNode(declarator);
    List<String> attributes = Collections.emptyList();
    String name = null;
    OCType defaultValue = null;
    boolean variadic = false;
    // Defaults to the typename spelling and switches only when a class keyword is seen.
    boolean spelledWithTypenameKeyword = true;

    for (T child : getChildren(declarator)) {
      IElementType tt = type(child);
      if (tt == OCTokenTypes.IDENTIFIER) {
        name = nodeText(child);
        offset = getComplexOffsetFromNode(child);
      }
      else if (tt == OCElementTypes.TYPE_ELEMENT) {
        OCTypeBuilder innerBuilder = createTypeBuilder(context);
        defaultValue = processTypeElement(child, innerBuilder, builder, context);
      }
      else if (tt == OCTokenTypes.ELLIPSIS) {
        variadic = true;
      }
      else if (tt == OCTokenTypes.CLASS_KEYWORD) {
        spelledWithTypenameKeyword = false;
      }
    }
    Object parent = context.getParent();
    // The parameter is visible over the whole parent range, not just from the declarator onward.
    ComplexTextRange scope = getComplexTextRange(parent);

    return new OCTypeParameterTypeSymbol(myVirtualFile, offset, name, defaultValue, attributes, scope, variadic,
                                         spelledWithTypenameKeyword, false);
  }

  private void processReference(final @NotNull T refNode,
                                final @NotNull OCTypeBuilder typeBuilder,
                                @Nullable Processor<OCSymbol> builder,
                                @NotNull DeclarationContext<T> context) {

    OCQualifiedName qualifier = null;
    boolean wasDecltype = false;
    for (T child : getChildren(refNode)) {
      final IElementType tt = type(child);

      // A leading "::" before any qualifier marks the name as global; a later "::" is only a
      // separator and falls through to the generic learn.
      if (tt == OCTokenTypes.COLON2X && qualifier == null) {
        qualifier = OCQualifiedName.GLOBAL;
      }
      else if (tt == OCElementTypes.CPP_NAMESPACE_QUALIFIER) {
        qualifier = processQualifiedName(child, qualifier, context);
      }
      else if (tt == OCTokenTypes.IDENTIFIER) {
        typeBuilder.learn(tt, nodeText(child), myVirtualFile, getComplexOffsetFromNode(child));
      }
      else if (tt == OCElementTypes.TEMPLATE_ARGUMENT_LIST || tt == OCElementTypes.GENERIC_ARGUMENTS_LIST) {
        ArrayList<OCTypeArgument> arguments = new ArrayList<OCTypeArgument>();
        processTemplateArgumentList(child, arguments, builder, context);
        typeBuilder.learnTypeArguments(arguments);
      }
      else if (tt == OCElementTypes.REFERENCE_ELEMENT) {
        processReference(child, typeBuilder, builder, context);
      }
      else if (tt == OCTokenTypes.DECLTYPE_CPP_KEYWORD) {
        wasDecltype = true;
      }
      else if (OCElementTypes.EXPRESSIONS.contains(tt) && wasDecltype) {
        // The decltype operand becomes the base type through auto-type deduction on the
        // expression.
        typeBuilder.learnBaseType(createAutoType(child, null, context));
      }
      else if (wasDecltype && (tt == OCTokenTypes.LPAR || tt == OCTokenTypes.RPAR)) {
        // skip decltype parenthesis
      }
      else {
        // Any other token, such as a builtin type keyword, is passed to the builder as is.
        typeBuilder.learn(tt);
      }
    }
    // The qualifier is applied once, after all children, and may be null when the reference was
    // unqualified.
    typeBuilder.learnNamespaceQualifier(qualifier);
  }
}
