package com.jetbrains.cidr.lang.symbols;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.parser.OCElementTypes;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.preprocessor.OCSyntheticLeafType;
import com.jetbrains.cidr.lang.symbols.cpp.OCAliasUsingSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCConceptSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbolImpl;
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCNamespaceSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName;
import com.jetbrains.cidr.lang.symbols.cpp.OCUsingSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCLambdaExpressionSymbol;
import com.jetbrains.cidr.lang.types.OCAutoType;
import com.jetbrains.cidr.lang.types.OCFunctionType;
import com.jetbrains.cidr.lang.types.OCStructType;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.lang.types.OCTypeBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCBuilderDriver<T> extends BuilderDriverBase<T> {

  protected boolean myAssumeNonNullOn;

  /**
   * Parses a concept declaration. A plain identifier sets the name; a reference element is used as
   * a qualified name only while no identifier has been seen. A leading "::" without a qualifier
   * makes the name global.
   */
  public void processConceptDeclaration(@NotNull T conceptNode,
                                        @NotNull Processor<OCSymbol> builder,
                                        @NotNull DeclarationContext<T> context) {
    final OCSymbolKind kind = OCSymbolKind.CPP_CONCEPT;
    OCQualifiedName qualifiedName = null;
    String name = null;
    long nameOffset = 0;
    getScope(conceptNode, context.getParent());
    for (T child : getChildren(conceptNode)) {

      final IElementType tt = type(child);

      if (tt == OCElementTypes.CPP_TEMPLATE_PARAMETER_LIST) {
        context.getTemplateParameters().add(child);
      }
      else if (tt == OCTokenTypes.IDENTIFIER) {
        name = nodeText(child);
        nameOffset = OCSymbolOffsetUtil.getComplexOffset(nodeStructure, child);
      }
      else if (tt == OCTokenTypes.COLON2X) {
        if (qualifiedName == null) {
          qualifiedName = OCQualifiedName.GLOBAL;
        }
      }
      else if (tt == OCElementTypes.CPP_REQUIRES_CLAUSE) {
        processRequiresClause(child, builder, context);
      }
      else if (tt == OCElementTypes.REFERENCE_ELEMENT) {
        if (name == null) {
          qualifiedName = processQualifiedName(child, qualifiedName, context);
          nameOffset = getComplexOffsetFromNode(child);
        }
      }
    }
    // Without a qualifier the concept name is unqualified; if the name is still null,
    // processConcept then emits nothing.
    if (qualifiedName == null) {
      qualifiedName = OCQualifiedName.with(null, name);
    }
    processConcept(builder, context, kind, qualifiedName, nameOffset);
  }

  private void processConcept(@NotNull Processor<OCSymbol> builder,
                              @NotNull DeclarationContext<T> context,
                              OCSymbolKind kind,
                              OCQualifiedName qualifiedName,
                              long nameOffset) {

    // A concept is emitted only with a non-null final name. The reference is local when a local
    // context exists and global otherwise, and it is recorded with the name offset before the
    // symbol is built.
    if (qualifiedName != null && qualifiedName.getName() != null) {
      final OCSymbolReference.SymbolFilter filter = OCSymbolReference.SymbolKindFilter.ONLY_CONCEPT;
      OCSymbolReference reference = context.getLocalContext() != null
                                    ? OCSymbolReference.getLocalReference(qualifiedName, context.getLocalContext(), filter)
                                    : OCSymbolReference
                                      .getGlobalReference(qualifiedName, context.getParentSymbol(), myVirtualFile, nameOffset, filter);
      context.addSymbolReference(Pair.create(reference, nameOffset));
      OCConceptSymbol conceptSymbol =
        new OCConceptSymbol(myVirtualFile, nameOffset, context.getParentSymbol(), qualifiedName, OCVisibility.PUBLIC);
      builder.process(conceptSymbol);
    }
  }

  private void processAliasUsing(@NotNull T statement,
                                 @NotNull Processor<OCSymbol> builder,
                                 @NotNull DeclarationContext<T> context,
                                 String name,
                                 long nameOffset,
                                 ComplexTextRange scope,
                                 T child) {
    // An empty template parameter list is shared and immutable; an ArrayList is created only when
    // there are parameter lists to fill, which is what makes the cast to ArrayList below valid.
    final List<OCTypeParameterSymbol> templateParameters =
      context.getTemplateParameters().isEmpty() ? Collections.emptyList() : new ArrayList<OCTypeParameterSymbol>();
    final List<String> attributes = context.getAttributes() != null ? context.getAttributes() : Collections.emptyList();
    // A null name becomes the empty string, so the alias symbol always carries a non-null name
    // even for an anonymous or qualified-only using.
    final OCAliasUsingSymbol usingSymbol = new OCAliasUsingSymbol(myVirtualFile, nameOffset, name != null ? name : "",
                                                                  context.getParentSymbol(), templateParameters, attributes, scope);

    // Each template parameter list is parsed with a context whose parent is the alias symbol
    // itself, so the parameters are scoped to the alias rather than to the enclosing declaration.
    for (T params : context.getTemplateParameters()) {
      processTemplateParameterList(params, templateParameters, createDeclarationContext(usingSymbol));
      ((ArrayList<OCTypeParameterSymbol>)templateParameters).trimToSize();
    }

    DeclarationContext<T> context1 = createDeclarationContext(usingSymbol);
    context1.setLocalContext(context.getLocalContext());
    OCTypeBuilder innerBuilder = createTypeBuilder(context1);
    innerBuilder.setOffset(myVirtualFile, getComplexOffsetFromNode(statement));
    OCType type = processTypeElement(child, innerBuilder, builder, context1);

    usingSymbol.setType(type);
    builder.process(usingSymbol);
  }

  public void processNamespace(@NotNull final T namespace,
                               @NotNull final Processor<OCSymbol> builder,
                               @NotNull DeclarationContext<T> context,
                               @Nullable String name,
                               @Nullable Processor<OCSymbol> _namespaceBuilder,
                               @Nullable OCSymbolWithQualifiedName symbol) {
    boolean inline = false;
    final boolean declareSymbol = symbol == null;
    boolean isSynthetic = false;
    long startOffset = getComplexOffsetFromNode(namespace);
    long nameOffset = startOffset;
    IElementType tt;
    Processor<OCSymbol> namespaceBuilder = _namespaceBuilder;

    for (T child : getChildren(namespace)) {


      tt = type(child);

      if (tt == OCTokenTypes.NAMESPACE_CPP_KEYWORD || tt == OCTokenTypes.COLON2X) {
        // nothing to record for these tokens
      }
      else if (tt == OCTokenTypes.INLINE_KEYWORD) {
        inline = true;
      }
      else if (tt == OCTokenTypes.IDENTIFIER) {
        name = nodeText(child);
        nameOffset = getComplexOffsetFromNode(child);
        isSynthetic = nodeStructure.getTokenType(child) instanceof OCSyntheticLeafType;
      }
      else if (OCElementTypes.CPP_DECLARATIONS.contains(tt) ||
               tt == OCElementTypes.CPP_NAMESPACE ||
               tt == OCElementTypes.CPP_NAMESPACE_ALIAS ||
               tt == OCElementTypes.CPP_USING_STATEMENT ||
               tt == OCTokenTypes.LBRACE ||
               tt == OCElementTypes.CPP_LINKAGE_SPECIFICATION) {

        // The namespace symbol is created lazily, at the first child that can hold declarations,
        // because the name and the inline flag must already be known by then. A caller-supplied
        // builder, as in the linkage-specification recursion, skips creation entirely.
        if (namespaceBuilder == null) {
          if (name != null) {
            symbol = new OCNamespaceSymbol(myVirtualFile, startOffset, nameOffset, context.getParentSymbol(),
                                           OCQualifiedName.interned(name), Collections.emptyList(), null, null, null, inline,
                                           isSynthetic, false);
            namespaceBuilder = ((OCNamespaceSymbol)symbol).getBuilder();
          }
          else {
            symbol = context.getParentSymbol();
            namespaceBuilder = builder;
          }
        }

        if (OCElementTypes.CPP_DECLARATIONS.contains(tt)) {
          final OCSymbolKind kind = tt == OCElementTypes.FUNCTION_DEFINITION ? OCSymbolKind.FUNCTION_DECLARATION : null;
          processDeclaration(child, namespaceBuilder,
                             new DeclarationContext<T>(kind, null, symbol, null, null, myAssumeNonNullOn));
        }
        else if (tt == OCElementTypes.CPP_NAMESPACE) {
          processNamespace(child, namespaceBuilder, createDeclarationContext(symbol), null, null, null);
        }
        else if (tt == OCElementTypes.CPP_NAMESPACE_ALIAS) {
          processNamespaceAlias(child, namespaceBuilder, createDeclarationContext(symbol));
        }
        else if (tt == OCElementTypes.CPP_USING_STATEMENT) {
          processUsingStatement(child, namespaceBuilder, createDeclarationContext(symbol));
        }
        else if (tt == OCElementTypes.CPP_LINKAGE_SPECIFICATION) {
          // A linkage specification is walked as if it were part of this namespace, passing the
          // current name, builder and symbol down. Because symbol is non-null there, the recursive
          // call never emits the namespace a second time.
          processNamespace(child, builder, context, name, namespaceBuilder, symbol);
        }
        else if (tt == OCElementTypes.CPP_CONCEPT) {
          processConceptDeclaration(child, builder, createDeclarationContext(symbol));
        }
      }

      // Defines are processed for every child, including the tokens that were otherwise skipped
      // above.
      processDefines(child);
    }

    // The namespace symbol is reported only by the call that created it (symbol was null on
    // entry), and only when it is named and at least one body child caused it to be built.
    if (declareSymbol && name != null && symbol != null) {
      builder.process(symbol);

      // An inline namespace also gets an implicit using directive in the parent scope, so its
      // members resolve as if declared in the enclosing namespace.
      if (inline) {
        OCSymbolReference reference =
          OCSymbolReference.getGlobalReference(OCQualifiedName.interned(name), context.getParentSymbol(), myVirtualFile,
                                               getComplexOffsetFromNode(namespace));
        context.addSymbolReference(Pair.create(reference, getComplexOffsetFromNode(namespace)));
        builder.process(new OCUsingSymbol(myVirtualFile, symbol.getComplexOffset(), context.getParentSymbol(), reference,
                                          OCSymbolKind.NAMESPACE_USING_SYMBOL, null, null));
      }
    }
  }

  @NotNull
  protected DeclarationContext<T> createDeclarationContext(OCSymbolWithQualifiedName parentSymbol) {
    return createDeclarationContext(null, parentSymbol);
  }

  @NotNull
  protected DeclarationContext<T> createDeclarationContext(Object parent, OCSymbolWithQualifiedName parentSymbol) {
    return new DeclarationContext<T>(null, parent, parentSymbol, null, null, myAssumeNonNullOn);
  }

  @Nullable
  public OCType processDeclaration(@NotNull T declaration,
                                   @NotNull Processor<OCSymbol> builder,
                                   @NotNull DeclarationContext<T> context) {

    final List<T> children = ContainerUtil.collect(getChildren(declaration).iterator());
    int i;
    boolean wasType = false;
    OCTypeBuilder typeBuilder = createTypeBuilder(context);
    context.pushDeclaration(declaration);
    OCSymbol declaratorSymbol = null;
    int declaratorIndex = -1;

    // For a K&R function definition the scan runs from the end without breaking, so the first
    // PARAMETER_LIST in child order is the one kept.
    if (type(declaration) == OCElementTypes.FUNCTION_KR_DEFINITION) {
      for (i = children.size() - 1; i >= 0; --i) {
        T child = children.get(i);
        if (type(child) == OCElementTypes.PARAMETER_LIST) {
          context.myKRParameterList = child;
        }
      }
    }
    else if (type(declaration) == OCElementTypes.STRUCTURED_BINDING_DECLARATION) {
      context.setStructuredBindingDeclaration(true);
      context.setStructuredBindingInitializer(findInitializer(declaration));
    }
    else if(type(declaration) == OCElementTypes.DEDUCTION_GUIDE) {
        context.setDeductionGuide(true);
        // last type element of the guide
        for (i = children.size()-1; i >= 0; --i) {
          T child = children.get(i);
          if (type(child) == OCElementTypes.TYPE_ELEMENT) {
              context.myDeductionGuideTypeElement = child;
              break;
          }
        }
    }
    for (i = 0; i < children.size(); ++i) {

      final T child = children.get(i);

      final IElementType tt = type(child);

      if (tt == OCElementTypes.ATTRIBUTES) {
        List<String> processedAttributes = processAttributeList(child);
        context.addAttributes(processedAttributes);
        //noinspection ConstantConditions
        typeBuilder.learnAttributes(processedAttributes);
      }
      else if (tt == OCTokenTypes.TEMPLATE_CPP_KEYWORD) {
        context.setTemplateSymbol(true);
      }
      else if (tt == OCElementTypes.CPP_TEMPLATE_PARAMETER_LIST) {
        context.getTemplateParameters().add(child);
      }
      else if (tt == OCElementTypes.CPP_CONCEPT) {
        context.setDeclaratorType(OCSymbolKind.CPP_CONCEPT);
        processConceptDeclaration(child, builder, context);
      }
      else if (tt == OCTokenTypes.EXTERN_KEYWORD) {
        context.setDeclaratorType(OCSymbolKind.GLOBAL_VARIABLE_PREDECLARATION);
        context.addModifier(OCSymbolAttribute.EXTERN);
      }
      else if (tt == OCTokenTypes.INLINE_KEYWORD) {
        context.addModifier(OCSymbolAttribute.INLINE);
      }
      else if (tt == OCElementTypes.CPP_EXPLICIT_SPECIFIER) {
        context.addModifier(OCSymbolAttribute.EXPLICIT);
      }
      else if (tt == OCTokenTypes.STATIC_KEYWORD) {
        context.addModifier(OCSymbolAttribute.STATIC);
      }
      else if (tt == OCTokenTypes.REGISTER_KEYWORD) {
        context.addModifier(OCSymbolAttribute.REGISTER);
      }
      else if (tt == OCTokenTypes.THREAD_LOCAL_KEYWORD || tt == OCTokenTypes.THREAD_LOCAL_C_KEYWORD) {
        context.addModifier(OCSymbolAttribute.THREAD_LOCAL);
      }
      else if (tt == OCTokenTypes.MUTABLE_CPP_KEYWORD) {
        context.addModifier(OCSymbolAttribute.MUTABLE);
      }
      else if (tt == OCTokenTypes.VIRTUAL_CPP_KEYWORD) {
        context.addModifier(OCSymbolAttribute.VIRTUAL);
      }
      else if (tt == OCTokenTypes.NORETURN_KEYWORD) {
        context.addModifier(OCSymbolAttribute.NORETURN);
      }
      else if (tt == OCTokenTypes.CONSTEXPR_CPP_KEYWORD) {
        context.addModifier(OCSymbolAttribute.CONSTEXPR);
      }
      else if (tt == OCTokenTypes.FRIEND_CPP_KEYWORD) {
        context.addModifier(OCSymbolAttribute.FRIEND);
      }
      else if (tt == OCElementTypes.DECLARATOR) {
        // A declarator reached before any type element marks the declaration as having no type,
        // for example a constructor or a conversion function.
        if (!wasType) {
          context.setDeclarationWithoutType(true);
        }
        // The declarator index counts from 0 in source order across the comma-separated
        // declarators of one declaration.
        ++declaratorIndex;
        context.setDeclaratorIndex(declaratorIndex);
        declaratorSymbol = processDeclarator(child, typeBuilder, builder, context);
      }
      else if (tt == OCElementTypes.TYPE_ELEMENT ||
               tt == OCElementTypes.CONCEPT_PLACEHOLDER_TYPE_ELEMENT) {
        wasType = true;
        boolean hasDeclarator = false;
        // Only declarators that follow the type element count; a type with nothing after it, such
        // as a bare struct definition, is flagged as having no declarators.
        for (int j = i + 1; j < children.size(); ++j) {
          if (type(children.get(j)) == OCElementTypes.DECLARATOR) {
            hasDeclarator = true;
            break;
          }
        }
        context.setDeclarationWithoutDeclarators(!hasDeclarator);
        processTypeElement(child, typeBuilder, builder, context);
      }
      else if (OCTokenTypes.AUTO_KEYWORDS.contains(tt)) {
        typeBuilder.learn(tt);
      }
      else if (OCElementTypes.STATEMENTS.contains(tt) && declaratorSymbol instanceof OCFunctionSymbol) {
        OCType returnType = ((OCFunctionType)declaratorSymbol.getType()).getReturnType();
        if (isEmptyAutoType(returnType.getTerminalType())) {

          List<OCExpressionSymbol> returnExpressions = new ArrayList<>();
          List<OCDeclaratorSymbol> localVarsAndParams = new ArrayList<>();
          List<OCDeclaratorSymbol> parameters = ((OCFunctionSymbol)declaratorSymbol).getParameterSymbols();
          // The parameters are seeded into the locals list before collection, so the sort below
          // orders parameters and body locals together.
          localVarsAndParams.addAll(parameters);
          OCLambdaExpressionSymbol lambda =
            new OCLambdaExpressionSymbol(myVirtualFile, 0, returnExpressions, parameters, localVarsAndParams, null, null);
          lambda.setFunctionSymbol((OCFunctionSymbol)declaratorSymbol);

          DeclarationContext<T> lambdaContext =
            new DeclarationContext<>(null, child, (OCSymbolWithQualifiedName)declaratorSymbol, null, null, false);
          lambdaContext.setLambda(lambda);

          collectReturnsAndLocalSymbols(child, lambdaContext, returnExpressions, localVarsAndParams);
          ContainerUtil.sort(localVarsAndParams, OCLambdaExpressionSymbol.variablesComparator);
          ((ArrayList<OCExpressionSymbol>)returnExpressions).trimToSize();
          ((ArrayList<OCDeclaratorSymbol>)localVarsAndParams).trimToSize();
          ((OCAutoType)((OCFunctionSymbol)declaratorSymbol).getType().getReturnType().getTerminalType()).setExpressionSymbol(lambda);
        }
      }
    }

    // Concepts produce no type, but the pushed declaration still has to be popped on this early
    // return to keep the declaration stack balanced.
    if (context.getDeclaratorType() == OCSymbolKind.CPP_CONCEPT) {
      // we do not have type for concept
      context.popDeclaration();
      return null;
    }

    OCType type = typeBuilder.getResult();
    // Enumerators are patched only after the type builder finishes, because they need the final
    // enum type and the enum's attributes.
    patchEnumConstants(type);
    context.popDeclaration();

    return type;
  }

  /**
   * Returns the first expression of an argument list or a braced initializer, or the first
   * expression after "=". Returns null when none is present.
   */
  private T findInitializer(@NotNull T node) {
    boolean wasEq = false;
    for (T child : getChildren(node)) {
      IElementType tt = type(child);
      if (tt == OCTokenTypes.EQ) {
        wasEq = true;
      }
      else if (tt == OCElementTypes.ARGUMENT_LIST || tt == OCElementTypes.COMPOUND_INITIALIZER) {
        for (T arg : getChildren(child)) {
          IElementType type = type(arg);
          if (OCElementTypes.EXPRESSIONS.contains(type)) {
            return arg;
          }
        }
      }
      else if (wasEq && OCElementTypes.EXPRESSIONS.contains(tt)) {
        return child;
      }
    }
    return null;
  }

  /**
   * Each enumerator field gets the enum type itself and inherits the enum's attributes. Any
   * non-enum type is left untouched.
   */
  private static void patchEnumConstants(OCType type) {
    if (type instanceof OCStructType && ((OCStructType)type).getKind() == OCSymbolKind.ENUM) {
      for (OCDeclaratorSymbol symbol : ((OCStructType)type).getFields()) {
        ((OCDeclaratorSymbolImpl)symbol).setType(type);
        ((OCDeclaratorSymbolImpl)symbol).addAttributes(((OCStructType)type).getSymbol().getAttributes());
      }
    }
  }
}
