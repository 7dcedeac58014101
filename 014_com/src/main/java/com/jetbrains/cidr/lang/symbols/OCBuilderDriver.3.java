package com.jetbrains.cidr.lang.symbols;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.parser.OCElementTypes;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.preprocessor.OCSyntheticLeafType;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.symbols.cpp.OCAliasUsingSymbol;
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

public class OCBuilderDriver<T> extends BuilderDriverBase<T, OCFile> {
  protected boolean myAssumeNonNullOn;
  /**
   * -1 means no fixed offset; any other value replaces every offset from getComplexOffsetFromNode.
   */
  private long contextOffset = -1;

  private void processUsingDeclarator(@NotNull Processor<OCSymbol> builder,
                                      @NotNull DeclarationContext<T> context,
                                      OCSymbolKind kind,
                                      OCQualifiedName qualifiedName,
                                      long nameOffset,
                                      ComplexTextRange scope) {
    // A using with no name produces no symbol and no reference.
    if (qualifiedName == null || qualifiedName.getName() == null) return;
    OCSymbolReference.SymbolFilter filter =
      OCSymbolReference.SymbolFilter.NONE;
    if (kind == OCSymbolKind.NAMESPACE_USING_SYMBOL) {
      // A namespace using-directive resolves only to namespaces.
      filter = OCSymbolReference.SymbolKindFilter.ONLY_NAMESPACE;
    }
    OCSymbolReference reference;
    // Inside a local context the name resolves against that context. Otherwise it resolves
    // globally from the parent symbol at the name offset.
    if (context.getLocalContext() != null) {

      reference = OCSymbolReference.getLocalReference(qualifiedName, context.getLocalContext(), filter);
    }
    else {
      reference = OCSymbolReference.getGlobalReference(qualifiedName, context.getParentSymbol(), myVirtualFile, nameOffset, filter);
    }
    // The reference is recorded with the name's offset so it can be matched to its position.
    context.addSymbolReference(Pair.create(reference, nameOffset));
    OCSymbol usingSymbol =
      new OCUsingSymbol(myVirtualFile, nameOffset, context.getParentSymbol(), reference, kind, context.getVisibility(),
                        Collections.emptyList(), scope);
    builder.process(usingSymbol);
  }

  private void processAliasUsing(@NotNull T statement,
                                 @NotNull Processor<OCSymbol> builder,
                                 @NotNull DeclarationContext<T> context,
                                 String name,
                                 long nameOffset,
                                 ComplexTextRange scope,
                                 T child) {
    // The alias symbol below keeps this list object, so template parameters must be added to this
    // same list afterwards. With no template parameter lists it stays the shared empty list, and
    // the loop below never runs.
    List<OCTypeParameterSymbol> templateParameters = context.getTemplateParameters().isEmpty() ? Collections.emptyList() : new ArrayList<>();
    OCAliasUsingSymbol usingSymbol =
      new OCAliasUsingSymbol(myVirtualFile, nameOffset, name != null ? name : "", context.getParentSymbol(), templateParameters, scope);
    for (T params : context.getTemplateParameters()) {
      processTemplateParameterList(params, templateParameters, createDeclarationContext(usingSymbol));
      ((ArrayList<OCTypeParameterSymbol>)templateParameters).trimToSize();
    }
    final DeclarationContext<T> context1 = createDeclarationContext(usingSymbol);
    context1.setLocalContext(context.getLocalContext());
    OCTypeBuilder innerBuilder = createTypeBuilder(context1);
    innerBuilder.setOffset(myVirtualFile, getComplexOffsetFromNode(statement));
    OCType type = processTypeElement(child, innerBuilder, builder, context1);
    usingSymbol.setType(type);
    builder.process(usingSymbol);
  }
  public void processNamespace(@NotNull T namespace,
                               @NotNull Processor<OCSymbol> builder,
                               @NotNull DeclarationContext<T> context,
                               @Nullable String name,
                               @Nullable Processor<OCSymbol> namespaceBuilder,
                               @Nullable OCSymbolWithQualifiedName symbol) {
    boolean inline = false;
    boolean declareSymbol = symbol == null;
    boolean isSynthetic = false;
    for (T child : getChildren(namespace)) {
      IElementType tt = type(child);
      if (tt == OCTokenTypes.NAMESPACE_CPP_KEYWORD || tt == OCTokenTypes.COLON2X) {
        processDefines(child);
        continue;
      }
      if (tt == OCTokenTypes.INLINE_KEYWORD) {
        inline = true;
      }
      else if (tt == OCTokenTypes.IDENTIFIER) {
        // If several identifiers appear, the last one before the body becomes the name.
        name = nodeText(child);
        isSynthetic = nodeStructure.getTokenType(child) instanceof OCSyntheticLeafType;
      }
      else if (OCElementTypes.CPP_DECLARATIONS.contains(tt)
               || tt == OCElementTypes.CPP_NAMESPACE
               || tt == OCElementTypes.CPP_NAMESPACE_ALIAS
               || tt == OCElementTypes.CPP_USING_STATEMENT
               || tt == OCTokenTypes.LBRACE
               || tt == OCElementTypes.CPP_LINKAGE_SPECIFICATION
      ) {
        // The namespace symbol is created on the first child that can hold content, after the name
        // identifier has been read. A nameless namespace adds its declarations directly to the
        // parent's builder and symbol.
        if (namespaceBuilder == null) {
          if (name != null) {
            long startOffset = getComplexOffsetFromNode(namespace);
            symbol = new OCNamespaceSymbol(myVirtualFile, startOffset, context.getParentSymbol(),
                                           OCQualifiedName.interned(name), Collections.emptyList(), null, null, null, inline, isSynthetic, false);
            namespaceBuilder = ((OCNamespaceSymbol)symbol).getBuilder();
          }
          else {
            symbol = context.getParentSymbol();
            namespaceBuilder = builder;
          }
        }
        if (OCElementTypes.CPP_DECLARATIONS.contains(tt)) {
          // A function definition is marked as a function declaration. Other declarations leave
          // the kind null, and later steps set it.
          OCSymbolKind kind = (tt == OCElementTypes.FUNCTION_DEFINITION) ? OCSymbolKind.FUNCTION_DECLARATION : null;
          processDeclaration(child, namespaceBuilder, new DeclarationContext<>(kind, null, symbol, null, null, myAssumeNonNullOn));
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
          // A linkage specification inside the body feeds the same namespace builder and symbol.
          // Because symbol is non-null in that call, declareSymbol is false there and the symbol
          // is emitted only once, here.
          processNamespace(child, builder, context, name, namespaceBuilder, symbol);
        }
      }
      processDefines(child);
    }
    // Only the call that created the symbol emits it. A nameless namespace, or one whose body was
    // never reached, emits nothing.
    if (declareSymbol && name != null && symbol != null) {
      builder.process(symbol);
      if (inline) {
        // an inline namespace is made visible in its parent through an implicit using-directive
        OCSymbolReference reference = OCSymbolReference.getGlobalReference(OCQualifiedName.interned(name), context.getParentSymbol(),
                                                                           myVirtualFile, getComplexOffsetFromNode(namespace));
        context.addSymbolReference(Pair.create(reference, getComplexOffsetFromNode(namespace)));
        builder.process(new OCUsingSymbol(myVirtualFile, symbol.getComplexOffset(), context.getParentSymbol(),
                                          reference, OCSymbolKind.NAMESPACE_USING_SYMBOL, null, Collections.emptyList(), null));
      }
    }
  }

  @NotNull
  protected DeclarationContext<T> createDeclarationContext(OCSymbolWithQualifiedName parentSymbol) {
    return createDeclarationContext(null, parentSymbol);
  }

  @NotNull
  protected DeclarationContext<T> createDeclarationContext(Object parent, OCSymbolWithQualifiedName parentSymbol) {
    return new DeclarationContext<>(null, parent, parentSymbol, null, null, myAssumeNonNullOn);
  }

  public OCType processDeclaration(@NotNull T declaration, @NotNull Processor<OCSymbol> builder, @NotNull DeclarationContext<T> context) {
    List<T> children = ContainerUtil.collect(getChildren(declaration).iterator());
    boolean wasType = false;
    OCTypeBuilder typeBuilder = createTypeBuilder(context);
    context.pushDeclaration(declaration);
    OCSymbol declaratorSymbol = null;
    int declaratorIndex = -1;
    if (type(declaration) == OCElementTypes.FUNCTION_KR_DEFINITION) {
      // Walks backwards with no break, so the first PARAMETER_LIST in child order is the one kept.
      for (int i = children.size() - 1; i >= 0; i--) {
        T child = children.get(i);
        if (type(child) == OCElementTypes.PARAMETER_LIST) {
          context.myKRParamterList = child;
        }
      }
    }
    else if (type(declaration) == OCElementTypes.STRUCTURED_BINDING_DECLARATION) {
      context.setStructuredBindingDeclaration(true);
      context.setStructuredBindingInitializer(findInitializer(declaration));
    }
    else if (type(declaration) == OCElementTypes.DEDUCTION_GUIDE) {
      context.setDeductionGuide(true);
      // Walks backwards and stops at the first hit, so the last TYPE_ELEMENT is kept.
      for(int i = children.size() - 1; i >= 0; i--){
        T child = children.get(i);
        if(type(child) == OCElementTypes.TYPE_ELEMENT){
          context.myDeductionGuideTypeElement = child;
          break;
        }
      }
    }
    for (int i = 0; i < children.size(); i++) {
      T child = children.get(i);
      IElementType tt = type(child);
      if (tt == OCElementTypes.ATTRIBUTES) {
        List<String> processedAttributes = processAttributeList(child);
        context.addAttributes(processedAttributes);
        typeBuilder.learnAttributes(processedAttributes);
      }
      else if (tt == OCTokenTypes.TEMPLATE_CPP_KEYWORD) {
        context.setTemplateSymbol(true);
      }
      else if (tt == OCElementTypes.CPP_TEMPLATE_PARAMETER_LIST) {
        context.getTemplateParameters().add(child);
      }
      else if (tt == OCTokenTypes.EXTERN_KEYWORD) {
        context.setDeclaratorType(OCSymbolKind.GLOBAL_VARIABLE_PREDECLARATION);
        context.addModifier(OCSymbolAttribute.EXTERN);
      }
      else if (tt == OCTokenTypes.INLINE_KEYWORD) {
        context.addModifier(OCSymbolAttribute.INLINE);
      }
      else if (tt == OCTokenTypes.EXPLICIT_CPP_KEYWORD) {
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
        // A declarator that comes before any type element marks the declaration as having no type.
        if (!wasType) {
          context.setDeclarationWithoutType(true);
        }
        // Counts declarators from 0 in source order: for "int a, b;", a gets 0 and b gets 1.
        declaratorIndex++;
        context.setDeclaratorIndex(declaratorIndex);
        declaratorSymbol = processDeclarator(child, typeBuilder, builder, context);
      }
      else if (tt == OCElementTypes.TYPE_ELEMENT) {
        wasType = true;
        boolean hasDeclarator = false;
        // Only siblings after this type element are checked. A declarator placed before it does
        // not count.
        for (int j = i + 1; j < children.size(); j++) {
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
      else if (OCElementTypes.STATEMENTS.contains(tt) &&
               declaratorSymbol instanceof OCFunctionSymbol &&
               isEmptyAutoType(((OCFunctionType)declaratorSymbol.getType()).getReturnType().getTerminalType())) {
        // deduce an 'auto' return type from the return statements of the function body
        List<OCExpressionSymbol> returnExpressions = new ArrayList<>();
        // Parameters go in first. Locals found in the body are added next, and the combined list
        // is sorted afterwards.
        List<OCDeclaratorSymbol> localVarsAndParams = new ArrayList<>();
        List<OCDeclaratorSymbol> parameters = ((OCFunctionSymbol)declaratorSymbol).getParameterSymbols();
        localVarsAndParams.addAll(parameters);
        // The lambda keeps references to both lists, which are filled and trimmed only after it is
        // built.
        OCLambdaExpressionSymbol lambda = new OCLambdaExpressionSymbol(myVirtualFile, 0L, returnExpressions, parameters, localVarsAndParams, null, null);
        lambda.setFunctionSymbol((OCFunctionSymbol)declaratorSymbol);
        // The body is collected with assume-nonnull off, whatever myAssumeNonNullOn holds.
        DeclarationContext<T> lambdaContext = new DeclarationContext<>(null, child, (OCSymbolWithQualifiedName)declaratorSymbol, null, null, false);
        lambdaContext.setLambda(lambda);
        collectReturnsAndLocalSymbols(child, lambdaContext, returnExpressions, localVarsAndParams);
        ContainerUtil.sort(localVarsAndParams, OCLambdaExpressionSymbol.variablesComparator);
        ((ArrayList<OCExpressionSymbol>)returnExpressions).trimToSize();
        ((ArrayList<OCDeclaratorSymbol>)localVarsAndParams).trimToSize();
        ((OCAutoType)((OCFunctionSymbol)declaratorSymbol).getType().getReturnType().getTerminalType()).setExpressionSymbol(lambda);
      }
    }
    OCType type = typeBuilder.getResult();
    // Runs after the whole declaration is built, so every enum constant sees the final enum type.
    patchEnumConstants(type);
    // Matches pushDeclaration above. It must run before returning so the context stack stays
    // balanced.
    context.popDeclaration();
    return type;
  }

  /**
   * Returns the first expression after "=", or the first expression inside an argument list or
   * compound initializer. Returns null if there is none.
   */
  private T findInitializer(@NotNull T node) {
    boolean wasEq = false;
    for (T child : getChildren(node)) {
      IElementType tt = type(child);
      if (tt == OCTokenTypes.EQ) {
        wasEq = true;
        continue;
      }
      if (tt != OCElementTypes.ARGUMENT_LIST && tt != OCElementTypes.COMPOUND_INITIALIZER) {
        if (wasEq && OCElementTypes.EXPRESSIONS.contains(tt)) {
          return child;
        }
        continue;
      }
      for(T arg : getChildren(child)){
        IElementType type = type(arg);
        if (OCElementTypes.EXPRESSIONS.contains(type)) {
          return arg;
        }
      }
    }
    return null;
  }

  /**
   * Gives each enum constant the enum type itself and copies the enum symbol's attributes onto it.
   * Other types are left unchanged.
   */
  private static void patchEnumConstants(OCType type) {
    if (type instanceof OCStructType && ((OCStructType)type).getKind() == OCSymbolKind.ENUM) {
      for (OCDeclaratorSymbol symbol : ((OCStructType)type).getFields()) {
        ((OCDeclaratorSymbolImpl)symbol).setType(type);
        ((OCDeclaratorSymbolImpl)symbol).addAttributes(((OCStructType)type).getSymbol().getAttributes());
      }
    }
  }

  private static boolean isEmptyAutoType(OCType type) {
    return type instanceof OCAutoType && ((OCAutoType)type).getExpressionSymbol() == null;
  }

  public long getComplexOffsetFromNode(@NotNull final T node) {
    final List<T> children = ContainerUtil.collect(getChildren(node).iterator());
    long offset = OCSymbolOffsetUtil.getComplexOffset(nodeStructure, node);
    // Once contextOffset is set (anything but -1), every node gets that same offset and its own
    // position and children are ignored.
    if (contextOffset != -1) return contextOffset;
    if (children.isEmpty()) return offset;
    // Recurses down first children to the leftmost leaf and combines that with this node's offset,
    // so the result also reflects where the node's first token sits.
    return OCSymbolOffsetUtil.adjust(offset, getComplexOffsetFromNode(children.get(0)));
  }
}
