package com.jetbrains.cidr.lang.symbols;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ForeignLeafType;
import com.intellij.lang.NodeStructure;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.ASTStructure;
import com.intellij.psi.impl.source.tree.ForeignLeafPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Processor;
import com.intellij.util.diff.FlyweightCapableTreeStructure;
import com.jetbrains.cidr.lang.parser.OCElementTypes;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.symbols.objc.OCCompatibilityAliasSymbol;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.lang.types.OCTypeBuilder;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeaturesHelper;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MostlySingularMultiMap;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbolImpl;
import com.jetbrains.cidr.lang.symbols.objc.OCGenericParameterSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCGenericParameterSymbolImpl;
import com.jetbrains.cidr.lang.symbols.objc.OCImplementationSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCInstanceVariableSymbolImpl;
import com.jetbrains.cidr.lang.symbols.objc.OCInterfaceSymbolImpl;
import com.jetbrains.cidr.lang.symbols.objc.OCMemberSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCPropertySymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCPropertySymbolImpl;
import com.jetbrains.cidr.lang.symbols.objc.OCProtocolSymbolImpl;
import com.jetbrains.cidr.lang.symbols.objc.OCSynthesizeSymbol;
import com.jetbrains.cidr.lang.symbols.symtable.OCNamesInterner;
import com.jetbrains.cidr.lang.types.OCIdType;
import com.jetbrains.cidr.lang.types.OCReferenceType;
import com.jetbrains.cidr.lang.types.OCUnknownType;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbolImpl;
import com.jetbrains.cidr.lang.symbols.cpp.OCNamespaceAliasSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName;
import com.jetbrains.cidr.lang.symbols.cpp.OCUsingSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCMethodSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCMethodSymbolImpl;
import com.jetbrains.cidr.lang.symbols.objc.SelectorPartSymbolImpl;
import com.jetbrains.cidr.lang.preprocessor.OCSyntheticLeafType;
import com.jetbrains.cidr.lang.symbols.cpp.OCAliasUsingSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCConceptSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCNamespaceSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCLambdaExpressionSymbol;
import com.jetbrains.cidr.lang.types.OCAutoType;
import com.jetbrains.cidr.lang.types.OCFunctionType;
import com.jetbrains.cidr.lang.types.OCStructType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;
import com.jetbrains.cidr.lang.types.OCTypeArgument;
import com.jetbrains.cidr.lang.util.OCExceptionSpecificationInfo;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.symbols.cpp.OCTypeParameterTypeSymbol;
import com.jetbrains.cidr.lang.types.OCExpressionTypeArgument;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCCallable;
import com.jetbrains.cidr.lang.psi.OCElement;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeductionGuideSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCLocalFunctionSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedNameImpl;
import com.jetbrains.cidr.lang.symbols.cpp.OCTypeParameterValueSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCInitializerSymbol;
import com.jetbrains.cidr.lang.types.OCArrayType;
import com.jetbrains.cidr.lang.types.OCPointerType;
import com.jetbrains.cidr.lang.types.OCReferenceTypeBuilder;
import com.jetbrains.cidr.lang.types.OCTypeUtils;
import com.jetbrains.cidr.lang.types.OCVoidType;
import com.jetbrains.cidr.lang.types.visitors.OCTypeParentSymbolSetter;
import com.intellij.lang.PsiBuilder;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.symbols.expression.OCArgumentListSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCUnknownExpressionSymbol;
import com.jetbrains.cidr.lang.types.OCStructuredBindingType;
import com.jetbrains.cidr.lang.util.OCElementUtil;
import com.jetbrains.cidr.lang.util.OCStringLiteral;
import com.jetbrains.cidr.lang.util.OCStringLiteralUtil;
import com.jetbrains.cidr.lang.parser.OCElementType;
import com.jetbrains.cidr.lang.parser.OCKeywordElementType;
import com.jetbrains.cidr.lang.psi.OCCastKind;
import com.jetbrains.cidr.lang.symbols.expression.OCArrayIndexExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCBinaryExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCCallExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCCastExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCCommaExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCConditionalExpressionSymbol;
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
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.parser.OCInnerIncludeElementType;
import com.jetbrains.cidr.lang.parser.OCPragmaOnceContentElementType;
import com.jetbrains.cidr.lang.preprocessor.OCMacroForeignLeafType;
import com.jetbrains.cidr.lang.symbols.cpp.OCIncludeSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCMacroSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCUndefMacroSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCInitializerListExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCModuleImportSymbol;

/**
 * Symbol builder over a tree of T nodes. Fields such as nodeStructure, builder, context,
 * myVirtualFile, myLanguageKind, text and project are not declared here, so they come from
 * BuilderDriverBase; builder is the default sink that handlers fall back to when no other
 * Processor is passed.
 */
public class OCBuilderDriver<T> extends BuilderDriverBase<T> {
  private static final String LOG_UNRESOLVED_SYMBOLS_PROPERTY = "appCode.LogUnresolvedSymbols";
  /**
   * Read once when the class loads. Only the exact value "true" turns it on, and it only controls
   * the warning that processImportDirective logs for includes it cannot resolve.
   */
  protected static final boolean LOG_UNRESOLVED_SYMBOLS = Objects.equals(System.getProperty(LOG_UNRESOLVED_SYMBOLS_PROPERTY), "true");
  /**
   * Shared one-element attribute list, used when implicit bridging is on and a declarator has no
   * attributes of its own, so no new list is allocated per declarator.
   */
  private static final List<String> IMPLICIT_BRIDGING_SINGLETON_LIST = Collections.singletonList("ImplicitBridging");

  protected boolean myImplicitBridgingOn;
  protected boolean myAssumeNonNullOn;
  /**
   * Computed once from the inclusion context. When false, processPropertyAttribute drops
   * nullability attributes.
   */
  private final boolean myHasNullabilityFeature;
  /**
   * Computed once from the inclusion context. When false, staticness attributes and the class flag
   * of synthesized properties are ignored.
   */
  private final boolean myHasClassPropertyFeature;

  /**
   * -1 means unset. Once set, getComplexOffsetFromNode returns this value for every node, so all
   * symbols built afterwards share one offset.
   */
  private long contextOffset = -1;


  /**
   * The file is passed to the base only when OCInclusionContextUtil reports it as long-lived;
   * otherwise the base receives null and symbols are built without a file.
   */
  public OCBuilderDriver(@Nullable VirtualFile virtualFile,
                         @NotNull OCInclusionContext context,
                         @Nullable String fileContent,
                         @NotNull FlyweightCapableTreeStructure<T> astNode,
                         @NotNull NodeStructure<T> nodeStructure,
                         @NotNull Processor<OCSymbol> builder,
                         @NotNull Project project) {
    super(context, fileContent, astNode, nodeStructure, builder,
          OCInclusionContextUtil.isLongLived(virtualFile) ? virtualFile : null, project, 0);

    // Both feature checks depend only on the inclusion context, so they are done once here rather
    // than for each attribute.
    myHasNullabilityFeature = OCCompilerFeaturesHelper.supportsNullability(context);
    myHasClassPropertyFeature = OCCompilerFeaturesHelper.supportsClassProperty(context);
  }

  @Override
  @NotNull
  protected IElementType type(@NotNull T child) {
    // Foreign leaves are replaced by their delegate type, so every type(...) check in this class
    // treats a foreign leaf the same as the element type it wraps.
    IElementType type = super.type(child);
    // foreign leaves report the type of the element they wrap
    if (type instanceof ForeignLeafType) {
      type = ((ForeignLeafType)type).getDelegate();
    }

    return type;
  }

  @Override
  @Nullable
  protected String nodeText(@NotNull T node, @Nullable final StringBuilder acc, boolean withDirectives) {
    final IElementType unwrappedType = type(node);
    final IElementType tt = nodeStructure.getTokenType(node);

    // When withDirectives is false, directives and macro calls contribute empty text, so names
    // read through nodeText leave them out. processDefineDirective passes true so that the macro
    // body keeps them.
    if (!withDirectives && (OCElementTypes.DIRECTIVES.contains(unwrappedType) || OCElementTypes.MACRO_CALL == unwrappedType)) {
      return "";
    }

    // A backslash line continuation contributes nothing, so the two physical lines join without a
    // separator. Nothing is appended to acc.
    if (OCTokenTypes.EOL_ESCAPE == unwrappedType) {
      return "";
    }

    // whitespace and comments collapse to a single space
    if (OCTokenTypes.WHITE_SPACE_OR_COMMENT_BIT_SET_WITHOUT_EOL_ESCAPE.contains(unwrappedType)) {
      // One space stands for any run of whitespace or comment, so text collected through acc stays
      // in single-spaced form.
      final String t = " ";
      if (acc != null) acc.append(' ');
      return t;
    }

    // This check uses the raw token type (tt), not the unwrapped one, because the substituted
    // value is stored on the ForeignLeafType itself.
    if (tt instanceof ForeignLeafType) {
      final String val = ((ForeignLeafType) tt).getValue();
      if (acc != null) {
        acc.append(val);
      }
      return val;
    }

    // For AST trees the node itself can be a ForeignLeafPsiElement, and its getText supplies the
    // substituted text.
    if (node instanceof ForeignLeafPsiElement) {
      final String text = ((ForeignLeafPsiElement)node).getText();
      if (acc != null) {
        acc.append(text);
      }
      return text;
    }

    // Any other node falls back to the base, which reads the text of the node.
    return super.nodeText(node, acc, withDirectives);
  }

  /**
   * Builds a driver over the AST subtree of nameElement, with no file content, so text comes from
   * the nodes themselves. When the file has a context element, every offset is pinned to the end
   * of that element's complex range through setContextOffset.
   */
  @NotNull
  public static OCBuilderDriver<ASTNode> createForASTNode(@NotNull ASTNode nameElement,
                                                          @NotNull OCFile containingFile,
                                                          @NotNull OCInclusionContext context,
                                                          @NotNull Processor<OCSymbol> processor)  {
    VirtualFile vFile = OCInclusionContextUtil.getVirtualFile(containingFile);
    ASTStructure structure = new ASTStructure(nameElement);
    Project project = containingFile.getProject();
    OCBuilderDriver<ASTNode> builderDriver = new OCBuilderDriver(vFile, context, null, structure, AstNamedNodeStructure.INSTANCE, processor, project);
    // getContext is non-null when the file sits inside another element. In that case the symbols
    // get that element's end offset instead of offsets within the subtree.
    PsiElement context1 = containingFile.getContext();
    if (context1 != null) {
      long offset = OCSymbolOffsetUtil.getComplexRange(containingFile.getContext()).getEndOffset();
      builderDriver.setContextOffset(offset);
    }

    return builderDriver;
  }

  @NotNull
  public static OCBuilderDriver<ASTNode> createForASTNode(@NotNull ASTNode nameElement,
                                                          @NotNull OCFile containingFile,
                                                          @NotNull Processor<OCSymbol> processor) {
    // Uses an empty inclusion context built from the file's language kind, so no macros from
    // earlier files are known.
    return createForASTNode(nameElement, containingFile, OCInclusionContext.empty(containingFile.getKind(), containingFile), processor);
  }

  @NotNull
  public static OCBuilderDriver<ASTNode> createForASTNode(@NotNull ASTNode nameElement, @NotNull OCFile containingFile) {
    // The processor accepts every symbol and keeps none. This suits callers that only need the
    // values the process methods return, such as the type from processDeclaration.
    return createForASTNode(nameElement, containingFile, (Processor<OCSymbol>)CommonProcessors.alwaysTrue());
  }

  /**
   * Call this before processing starts. Offsets already computed are not changed, because
   * getComplexOffsetFromNode reads this field on every call.
   */
  public void setContextOffset(long offset) {
    this.contextOffset = offset;
  }

  public void processDeclarationsList(@NotNull T root) {
    IElementType predefClassType = null;
    boolean hasImplicitExternSpecifier = type(root) == OCElementTypes.CPP_LINKAGE_SPECIFICATION;

    for (T child : getChildren(root)) {
      final IElementType tt = type(child);

      // Function definitions, including K&R ones, are given FUNCTION_DECLARATION. Every other
      // declaration gets a null kind, and processDeclarator then works out the kind from the
      // declarator.
      if (OCElementTypes.CPP_DECLARATIONS.contains(tt) || tt == OCElementTypes.FUNCTION_KR_DEFINITION) {
        final DeclarationContext<T> context = new DeclarationContext<>(tt == OCElementTypes.FUNCTION_DEFINITION || tt == OCElementTypes.FUNCTION_KR_DEFINITION ?
                                                                       OCSymbolKind.FUNCTION_DECLARATION : null);
        context.setAssumeNonNull(myAssumeNonNullOn);
        if (hasImplicitExternSpecifier) {
          context.addModifier(OCSymbolAttribute.EXTERN);
        }

        processDeclaration(child, builder, context);
      }

      // This chain is separate from the declaration check above, so every child also reaches
      // processDefines at the bottom of the loop.
      if (tt == OCElementTypes.OBJC_KEYWORD) {
        for (T grChild : getChildren(child)) {
          IElementType grTt = type(grChild);
          // If both keywords appear, the later one wins. The value carries over to the
          // CLASS_PREDEF siblings that follow.
          if (grTt == OCTokenTypes.CLASS_KEYWORD || grTt == OCTokenTypes.PROTOCOL_KEYWORD) predefClassType = grTt;
        }
      }
      else if (OCElementTypes.CLASSES.contains(tt) || tt == OCElementTypes.CLASS_PREDEF) {
        // CLASSES covers @interface, @implementation and @protocol bodies. A forward declaration
        // (CLASS_PREDEF) also goes here, with the keyword remembered above.
        processClassDeclaration(child, builder, predefClassType);
      }
      else if (tt == OCElementTypes.COMPATIBILITY_ALIAS) {
        // Each of these handlers gets a fresh DeclarationContext with no parent, because they
        // appear at file level.
        processCompatibilityAlias(child, builder, new DeclarationContext<>());
      }
      else if (tt == OCElementTypes.IMPORT_MODULE_STATEMENT) {
        // Module imports are emitted straight to the default builder.
        processImportModuleStatement(child);
      }
      else if (tt == OCElementTypes.CLASS_PREDEF_LIST) {
        // The recursion keeps its own predefClassType, which starts as null. The @class or
        // @protocol keyword must therefore appear inside the list node.
        processDeclarationsList(child);
      }
      else if (tt == OCElementTypes.CPP_NAMESPACE) {
        // Passing null for the name, sub-builder and symbol makes processNamespace create and emit
        // its own namespace symbol.
        processNamespace(child, builder, new DeclarationContext<>(), null, null, null);
      }
      else if (tt == OCElementTypes.CPP_NAMESPACE_ALIAS) {
        processNamespaceAlias(child, builder, new DeclarationContext<>());
      }
      else if (tt == OCElementTypes.CPP_USING_STATEMENT) {
        processUsingStatement(child, builder, new DeclarationContext<>());
      }
      else if (tt == OCElementTypes.CPP_CONCEPT) {
        processConceptDeclaration(child, builder, new DeclarationContext<>());
      }
      else if (tt == OCElementTypes.CPP_LINKAGE_SPECIFICATION) {
        // A nested linkage specification recurses, and the recursive call sets its own extern flag
        // from the node type.
        processDeclarationsList(child);
      }
      else if (tt == OCTokenTypes.LBRACE) {
        // Once the brace of extern "C" { ... } is seen, the declarations inside are not marked
        // EXTERN.
        hasImplicitExternSpecifier = false;
      }

      // Runs after the declaration is handled, so a macro defined inside this child only affects
      // later siblings, not this child.
      processDefines(child);
    }
  }

  private void processDefines(@NotNull T root) {
    final IElementType tt = type(root);
    if (tt == OCElementTypes.MACRO_DEFINITION) {
      processDefineDirective(root, true);
    }
    else if (tt == OCElementTypes.MACRO_UNDEFINITION) {
      processDefineDirective(root, false);
    }
    else if (tt == OCElementTypes.IMPORT_DIRECTIVE) {
      processImportDirective(root);
    }
    else if (tt == OCElementTypes.CPP_PRAGMA) {
      for (T child : getChildren(root)) {
        if (type(child) == OCTokenTypes.STRING_LITERAL) {
          String pragmaKey = nodeText(child);
          if ("\"clang arc_cf_code_audited begin\"".equals(pragmaKey)) {
            myImplicitBridgingOn = true;
          }
          else if ("\"clang arc_cf_code_audited end\"".equals(pragmaKey)) {
            myImplicitBridgingOn = false;
          }
          else if ("\"clang assume_nonnull begin\"".equals(pragmaKey)) {
            myAssumeNonNullOn = true;
          }
          else if ("\"clang assume_nonnull end\"".equals(pragmaKey)) {
            myAssumeNonNullOn = false;
          }
        }
      }
    }
    else if (tt == OCElementTypes.PRAGMA) {
      processPragma(root);
    }
    else {
      for (T child : getChildren(root)) {
        processDefines(child);
      }
    }
  }

  private void processCompatibilityAlias(@NotNull T node,
                                         @NotNull Processor<OCSymbol> builder, @NotNull DeclarationContext<T> context) {
    String name = null;
    long nameOffset = -1;
    OCType type = null;

    for (T child : getChildren(node)) {
      IElementType tt = type(child);

      if (tt == OCTokenTypes.IDENTIFIER) {
        name = nodeText(child);
        nameOffset = OCSymbolOffsetUtil.getComplexOffset(nodeStructure, child);
      }
      else if (tt == OCElementTypes.REFERENCE_ELEMENT) {
        // A new type builder per reference, so this alias does not pick up modifiers learned
        // elsewhere.
        final OCTypeBuilder typeBuilder = createTypeBuilder(context);
        type = processTypeElement(child, typeBuilder, builder, context);
      }
    }

    if (!StringUtil.isEmptyOrSpaces(name) && type != null) {
      OCCompatibilityAliasSymbol symbol = new OCCompatibilityAliasSymbol(myVirtualFile, nameOffset, name, type);
      builder.process(symbol);
    }
  }

  /**
   * Works in two passes. The first pass sorts the children into lists: methods, properties,
   * synthesize lists, ivars, generic parameters, and so on. The second pass builds the class
   * symbol and fills its members in a fixed order: superclass, generic parameters, required
   * methods, optional methods, required properties, optional properties, synthesized properties,
   * then instance variables. The members map is handed to the constructor before it is filled.
   */
  public void processClassDeclaration(@NotNull T classNode, @NotNull Processor<OCSymbol> builder, @Nullable IElementType predefClassType) {
    IElementType classType = type(classNode);

    String name = null;
    String category = null;
    T superClassRef = null;
    long nameOffset = -1;
    final Set<T> assumeNonNullNodes = new HashSet<>();
    final List<T> optionalMethodNodes = new ArrayList<>();
    final List<T> requiredMethodNodes = new ArrayList<>();
    final List<T> optionalPropertyNodes = new ArrayList<>();
    final List<T> requiredPropertyNodes = new ArrayList<>();
    final List<T> synthesizeNodes = new ArrayList<>();
    List<T> genericParameterNodes = new ArrayList<>();
    List<String> attList = Collections.emptyList();
    T ivarsNode = null;
    List<String> protocolNames = Collections.emptyList();

    boolean isOptional = false;
    for (T child : getChildren(classNode)) {
      final IElementType tt = type(child);

      // The first identifier is the class name. A second identifier ends the whole loop, so any
      // children after it are not sorted.
      if (tt == OCTokenTypes.IDENTIFIER) {
        final String id = nodeText(child);
        if (name == null) {
          name = id;
          nameOffset = OCSymbolOffsetUtil.getComplexOffset(nodeStructure, child);
          continue;
        }
        break;

      }
      // The category is set to an empty string even when the parentheses hold no identifier, so a
      // non-null category marks a category or class extension whether or not it is named.
      if (tt == OCElementTypes.CATEGORY_NAME) {
        category = "";
        for (T grChild : getChildren(child)) {
          if (type(grChild) == OCTokenTypes.IDENTIFIER) {
            category = nodeText(grChild);
          }
        }
      }
      else if (tt == OCElementTypes.OBJC_KEYWORD) {
        for (T grChild : getChildren(child)) {
          if (type(grChild) == OCTokenTypes.OPTIONAL_KEYWORD) {
            isOptional = true;
          } else if (type(grChild) == OCTokenTypes.REQUIRED_KEYWORD) {
            isOptional = false;
          }
        }
      }
      else if (tt == OCElementTypes.SYNTHESIZED_PROPERTIES_LIST) {
        // The synthesize nodes are only processed after all methods and properties, in the second
        // pass.
        synthesizeNodes.add(child);
      }
      else if (tt == OCElementTypes.METHOD) {
        if (myAssumeNonNullOn) assumeNonNullNodes.add(child);
        if (isOptional) {
          optionalMethodNodes.add(child);
        }
        else {
          requiredMethodNodes.add(child);
        }
      }
      else if (tt == OCElementTypes.PROPERTY) {
        if (myAssumeNonNullOn) assumeNonNullNodes.add(child);
        if (isOptional) {
          optionalPropertyNodes.add(child);
        }
        else {
          requiredPropertyNodes.add(child);
        }
      }
      else if (tt == OCElementTypes.INSTANCE_VARIABLES_LIST) {
        ivarsNode = child;
      }
      else if (tt == OCElementTypes.SUPER_CLASS_REF) {
        // Only the first reference in the superclass clause is used.
        List<T> superRefs = collectReferences(child);
        if (superRefs.size() > 0) {
          superClassRef = superRefs.get(0);
        }
      }
      else if (tt == OCElementTypes.ATTRIBUTES) {
        // processAttributeList returns a new ArrayList, so the first result can be kept as it is
        // and later attribute lists appended to it.
        if (attList.isEmpty()) {
          attList = processAttributeList(child);
        }
        else {
          attList.addAll(processAttributeList(child));
        }
      }
      else if (tt == OCElementTypes.PROTOCOL_LIST) {
        // If there is more than one protocol list, the last one replaces the earlier ones.
        protocolNames = collectReferenceNames(child);
      }
      else if (OCElementTypes.CPP_DECLARATIONS.contains(tt)) {
        // C declarations inside an Objective-C container are emitted straight to the builder, not
        // stored as members. Function definitions get FUNCTION_DECLARATION and everything else
        // gets GLOBAL_VARIABLE.
        final DeclarationContext<T> context = new DeclarationContext<>(
          tt == OCElementTypes.FUNCTION_DEFINITION ? OCSymbolKind.FUNCTION_DECLARATION : OCSymbolKind.GLOBAL_VARIABLE
        );
        context.setAssumeNonNull(myAssumeNonNullOn);
        processDeclaration(child, builder, context);
      }
      else if (tt == OCElementTypes.GENERIC_PARAMETERS_LIST) {
        genericParameterNodes = collectGenericParameters(child);
      }
      else {
        processDefines(child);
      }
    }
    // Nothing is emitted for a class node without an identifier.
    if (name != null) {
      final MostlySingularMultiMap<String, OCMemberSymbol> members = new MostlySingularMultiMap<>();
      // When there are no generic parameter nodes a shared empty list is used. Otherwise an
      // ArrayList is filled after the class symbol exists, because each parameter takes the class
      // as its parent.
      final List<OCGenericParameterSymbol> genericParameters = genericParameterNodes.isEmpty() ? ContainerUtil.emptyList() : new ArrayList<>();

      final OCClassSymbolImpl klass;
      if (classType == OCElementTypes.INTERFACE) {
        klass = new OCInterfaceSymbolImpl(myVirtualFile, nameOffset, name, attList, category, members, protocolNames, null, genericParameters);
      }
      else if (classType == OCElementTypes.IMPLEMENTATION) {
        klass = new OCImplementationSymbol(myVirtualFile, nameOffset, name, attList, category, members, null);
      }
      else if (classType == OCElementTypes.PROTOCOL) {
        klass = new OCProtocolSymbolImpl(myVirtualFile, nameOffset, name, attList, category, members, protocolNames, null);
      }
      else if (classType == OCElementTypes.CLASS_PREDEF) {
        // A forward declaration becomes a protocol when the last keyword was @protocol, and an
        // interface otherwise. It gets no members map and no protocols.
        if (predefClassType == OCTokenTypes.PROTOCOL_KEYWORD) {
          klass = new OCProtocolSymbolImpl(myVirtualFile, nameOffset, name, attList, null, null, Collections.emptyList(), null);
        } else {
          klass = new OCInterfaceSymbolImpl(myVirtualFile, nameOffset, name, attList, null, null, Collections.emptyList(), null, genericParameters);
        }
      }
      else {
        // Reached for any class element type not handled above, which stops the build of this
        // class.
        throw new AssertionError("Unknown class kind");
      }

      processSuperClassRef(superClassRef, klass);
      for (T genericParameterNode : genericParameterNodes) {
        processGenericParameter(genericParameterNode, genericParameters, klass);
      }
      // Only the ArrayList created above is trimmed. The shared empty list is left alone.
      if (genericParameters instanceof ArrayList) {
        ((ArrayList) genericParameters).trimToSize();
      }

      for (T methodNode : requiredMethodNodes) {
        processMethod(methodNode, members, klass, false, assumeNonNullNodes.contains(methodNode));
      }

      for (T methodNode : optionalMethodNodes) {
        processMethod(methodNode, members, klass, true, assumeNonNullNodes.contains(methodNode));
      }

      for (T propertyNode : requiredPropertyNodes) {
        processProperty(propertyNode, members, klass, classType, false, assumeNonNullNodes.contains(propertyNode));
      }

      for (T propertyNode : optionalPropertyNodes) {
        processProperty(propertyNode, members, klass, classType, true, assumeNonNullNodes.contains(propertyNode));
      }

      for (T synthesizeNode : synthesizeNodes) {
        processSynthesizedProperties(synthesizeNode, members, klass);
      }

      if (ivarsNode != null) {
        handleInstanceVariables(ivarsNode, members, klass, builder);
      }

      // The class is emitted only after all its members have been added.
      builder.process(klass);
    }
  }

  /**
   * Resolves the superclass reference with a type builder whose context has the class as parent
   * symbol. If the result is not a reference type, a reference is built from the trimmed source
   * text instead. Without a superclass node the super type is still set, from empty text, so every
   * class leaves this method with a super type.
   */
  private void processSuperClassRef(@Nullable T superClassRef, @NotNull final OCClassSymbolImpl klass) {
    if (superClassRef != null) {
      final DeclarationContext<T> declarationContext = createDeclarationContext(withQualifiedNameOrNull(klass));
      OCTypeBuilder typeBuilder = createTypeBuilder(declarationContext);
      processReference(superClassRef, typeBuilder, builder, declarationContext);
      OCType result = typeBuilder.getResult(false);

      if (result instanceof OCReferenceType) {
        klass.setSuperType(((OCReferenceType)result));
      } else {
        final String className = nodeText(superClassRef).trim();
        klass.setSuperType(OCReferenceType.fromText(className));
      }
    } else {
      klass.setSuperType(OCReferenceType.fromText(""));
    }
  }

  /**
   * Adds the parameter only when one could be built. The class is passed as the context parent.
   */
  public void processGenericParameter(@NotNull T genericParameterNode, @NotNull List<OCGenericParameterSymbol> members, @NotNull OCClassSymbol parent) {
    final DeclarationContext<T> context = new DeclarationContext<>(null, parent, null, null, null, myAssumeNonNullOn);
    OCGenericParameterSymbol symbol = processGenericParameter(genericParameterNode, context);

    if (symbol != null) {
      members.add(symbol);
    }
  }

  @Nullable
  public OCGenericParameterSymbol processGenericParameter(@NotNull T genericParameterNode, @NotNull DeclarationContext<T> context) {
    OCGenericParameterSymbol.Covariance covariance = OCGenericParameterSymbol.Covariance.INVARIANT;
    OCType constraintType = null;
    String name = null;
    long offset = -1;
    for (T child : getChildren(genericParameterNode)) {
      final IElementType tt = type(child);

      if (tt == OCTokenTypes.COVARIANT_KEYWORD) {
        covariance = OCGenericParameterSymbol.Covariance.COVARIANT;
      }
      else if (tt == OCTokenTypes.CONTRAVARIANT_KEYWORD) {
        covariance = OCGenericParameterSymbol.Covariance.CONTRAVARIANT;
      }
      else if (tt == OCElementTypes.TYPE_ELEMENT) {
        final OCTypeBuilder innerBuilder = createTypeBuilder(context);
        constraintType = processTypeElement(child, innerBuilder, builder, context);
      }
      else if (tt == OCTokenTypes.IDENTIFIER) {
        name = nodeText(child);
        offset = getComplexOffsetFromNode(genericParameterNode);
      }
    }

    if (name == null || offset == -1) {
      return null;
    }

    if (constraintType == null) {
      constraintType = OCIdType.pointerToID();
    }

    return new OCGenericParameterSymbolImpl(myVirtualFile, offset, name, Collections.emptyList(), covariance, constraintType);
  }

  private void processSynthesizedProperties(@NotNull T propertyNode, @NotNull MostlySingularMultiMap<String, OCMemberSymbol> members, @NotNull OCClassSymbol parent) {
    boolean isSynthesize = false;
    boolean isClass = false;

    for (T child : getChildren(propertyNode)) {
      IElementType tt = type(child);
      if (tt == OCElementTypes.PROPERTY_ATTRIBUTES_LIST) {
        for (T attr : getChildren(child)) {
          if (type(attr) == OCElementTypes.PROPERTY_ATTRIBUTE) {
            for (T attrKid : getChildren(attr)) {
              if (type(attrKid) == OCTokenTypes.IDENTIFIER) {
                final OCPropertySymbol.PropertyAttribute attribute = OCPropertySymbolImpl.parseAttribute(nodeText(attrKid));
                // The class attribute is recorded only when the class-property feature is on.
                if (myHasClassPropertyFeature && attribute == OCPropertySymbol.PropertyAttribute.CLASS) {
                  isClass = true;
                }
              }
            }
          }
        }
      }
      else if (tt == OCElementTypes.OBJC_KEYWORD) {
        for (T grChild : getChildren(child)) {
          if (type(grChild) == OCTokenTypes.SYNTHESIZE_KEYWORD) {
            isSynthesize = true;
          }
        }
      }
      else if (tt == OCElementTypes.SYNTHESIZED_PROPERTY) {
        T prop = null;
        T ivar = null;
        for (T grChild : getChildren(child)) {
          if (type(grChild) == OCElementTypes.REFERENCE_ELEMENT) {
            if (prop == null) {
              prop = grChild;
            }
            else {
              ivar = grChild;
            }
          }
        }
        // An entry without any reference stops the build of the class.
        if (prop == null) throw new AssertionError("Property node is null");
        if (ivar == null) {
          ivar = prop;
        }
        // The property name is interned because it serves as the key in the members map.
        final String propName = OCNamesInterner.intern(nodeText(prop));
        final String ivarName = nodeText(ivar);
        members.add(
          propName,
          new OCSynthesizeSymbol(
            parent.getContainingFile(),
            getComplexOffsetFromNode(child),
            propName,
            Collections.emptyList(),
            parent,
            isSynthesize,
            isClass,
            ivar != prop ? ivarName : null
          )
        );
        // The ivar member is only added for @synthesize. For any other keyword only the synthesize
        // symbol is stored.
        if (isSynthesize) {
          members.add(
            ivarName,
            new OCInstanceVariableSymbolImpl(
              parent.getContainingFile(),
              getComplexOffsetFromNode(ivar),
              ivarName,
              Collections.emptyList(),
              parent,
              OCUnknownType.INSTANCE,
              OCVisibility.PRIVATE,
              propName
            )
          );
        }
      }
    }
  }

  /**
   * The list is only allocated when a reference is found. When there is none the result is an
   * immutable empty list, so callers must not add to it.
   */
  @NotNull
  private List<T> collectReferences(@NotNull T listNode) {
    List<T> answer = null;

    for (T child : getChildren(listNode)) {
      if (type(child) == OCElementTypes.REFERENCE_ELEMENT) {
        if (answer == null) {
          answer = new ArrayList<>();
        }
        answer.add(child);
      }
    }

    return answer != null ? answer : Collections.emptyList();
  }

  @NotNull
  private List<String> collectReferenceNames(@NotNull T protocolListNode) {
    // Names are trimmed and interned, so for <Foo , Bar> the result is ["Foo", "Bar"].
    return ContainerUtil.map(collectReferences(protocolListNode), t -> OCNamesInterner.intern(nodeText(t).trim()));
  }

  @NotNull
  private List<T> collectGenericParameters(@NotNull T genericParametersListNode) {
    List<T> answer = null;

    for (T child : getChildren(genericParametersListNode)) {
      if (type(child) == OCElementTypes.GENERIC_PARAMETER) {
        if (answer == null) {
          answer = new ArrayList<>();
        }
        answer.add(child);
      }
    }

    return answer != null ? answer : Collections.emptyList();
  }

  public void processProperty(@NotNull T propertyNode, @NotNull MostlySingularMultiMap<String, OCMemberSymbol> members, @NotNull OCClassSymbol parent,
                              @NotNull IElementType classType, boolean isOptional, boolean assumeNonNull) {
    final EnumSet<OCPropertySymbol.FlagAttribute> attributes = EnumSet.noneOf(OCPropertySymbol.FlagAttribute.class);
    final EnumMap<OCPropertySymbol.ValueAttribute, String> stringAttributes = new EnumMap<>(OCPropertySymbol.ValueAttribute.class);

    for (T child : getChildren(propertyNode)) {
      final IElementType elementType = type(child);
      if (elementType == OCElementTypes.PROPERTY_ATTRIBUTES_LIST) {
        for (T attr : getChildren(child)) {
          if (type(attr) == OCElementTypes.PROPERTY_ATTRIBUTE) {
            processPropertyAttribute(attr, attributes, stringAttributes);
          }
        }
      }
      else if (elementType == OCElementTypes.DECLARATION || elementType == OCElementTypes.FUNCTION_DECLARATION) {
        // A variable declarator gives its own type. A function declarator gives its return type.
        // Any other kind of symbol stops the build with an AssertionError.
        processDeclaration(child, symbol -> {
          if (symbol instanceof OCDeclaratorSymbol) {
            final String name = ((OCDeclaratorSymbol)symbol).getName();
            final long complexOffset = symbol.getComplexOffset();
            final OCVisibility visibility;
            final OCType type;
            if (symbol instanceof OCVarSymbol) {
              type = ((OCVarSymbol)symbol).getTypeObject();
              visibility = ((OCVarSymbol)symbol).getVisibility();
            }
            else if (symbol instanceof OCFunctionDeclaratorSymbol) {
              type = ((OCFunctionDeclaratorSymbol)symbol).getReturnType();
              visibility = ((OCFunctionDeclaratorSymbol)symbol).getVisibility();
            }
            else {
              throw new AssertionError("unexpected property symbol");
            }

            members.add(
              name,
              new OCPropertySymbolImpl(
                parent.getContainingFile(), complexOffset,
                name, symbol.getAttributes(),
                parent, isOptional, type, visibility,
                stringAttributes,
                attributes,
                classType == OCElementTypes.IMPLEMENTATION)
            );
          }
          // Returning true lets processDeclaration continue with the remaining declarators.
          return true;
        }, new DeclarationContext<T>(null, null, withQualifiedNameOrNull(parent), null, null, assumeNonNull));
      }
    }
  }

  /**
   * Turns one property attribute into either a flag or a value. Unknown names are skipped, and so
   * are nullability or staticness attributes when the matching compiler feature is off. A value
   * attribute needs exactly two identifiers, and the second one is stored: getter=isOn gives
   * [getter, isOn] and stores "isOn" under the getter key.
   */
  private void processPropertyAttribute(@NotNull T attr,
                                        @NotNull EnumSet<OCPropertySymbol.FlagAttribute> attributes,
                                        @NotNull EnumMap<OCPropertySymbol.ValueAttribute, String> stringAttributes) {
    final T attrName = getChildByType(attr, OCTokenTypes.IDENTIFIER);
    if (attrName == null)
      return;

    final OCPropertySymbol.PropertyAttribute attribute = OCPropertySymbolImpl.parseAttribute(nodeText(attrName));
    if (attribute == null ||
        (attribute.getGroup() == OCPropertySymbol.PropertyAttribute.Group.NULLABILITY && !myHasNullabilityFeature) ||
        (attribute.getGroup() == OCPropertySymbol.PropertyAttribute.Group.STATICNESS && !myHasClassPropertyFeature)) {
      return;
    }

    if (attribute instanceof OCPropertySymbol.ValueAttribute) {
      final List<T> identifiers = getChildrenByType(attr, OCTokenTypes.IDENTIFIER);
      if (identifiers.size() != 2) return;

      final String attributeValue = nodeText(identifiers.get(1));
      final String methodName = OCNamesInterner.intern(attributeValue);
      stringAttributes.put((OCPropertySymbol.ValueAttribute)attribute, methodName);
    }
    else {
      // parseAttribute only returns value or flag attributes, so anything that is not a value
      // attribute is cast to a flag.
      assert attribute instanceof OCPropertySymbol.FlagAttribute;
      attributes.add((OCPropertySymbol.FlagAttribute)attribute);
    }
  }

  /**
   * Builds the selector by appending each part's keyword and colon, so - (void)setX:(int)x
   * y:(int)y gives "setX:y:". The offset is taken from the first selector part, or from the method
   * node when no part supplied one. The return type defaults to pointer to id, so - foo returns
   * id. A leading + makes the method static. Nothing is stored when the selector is empty.
   */
  private void processMethod(@NotNull T methodNode,
                             @NotNull MostlySingularMultiMap<String, OCMemberSymbol> members,
                             @NotNull OCClassSymbol parent,
                             boolean isOptional, boolean assumeNonNull) {
    final StringBuilder selector = new StringBuilder();
    boolean isStatic = false;
    boolean isVararg = false;
    OCType returnType = null;
    long offset = -1;
    final List<OCMethodSymbol.SelectorPartSymbol> selectors = new ArrayList<OCMethodSymbol.SelectorPartSymbol>();

    List<String> attributeList = null;
    for (final T child : getChildren(methodNode)) {
      final IElementType tt = type(child);
      if (tt == OCElementTypes.METHOD_SELECTOR_PART) {
        final Ref<Long> startOffsetRef = new Ref<Long>();
        // The selector StringBuilder is shared by all parts. startOffsetRef is only set by a part
        // that has a keyword or a colon.
        final OCMethodSymbol.SelectorPartSymbol selectorPartSymbol = processSelectorPart(child, selector, null, startOffsetRef, parent, assumeNonNull);
        if (selectorPartSymbol != null) {
          selectors.add(selectorPartSymbol);
        }
        // Only the first part that reports a start offset sets the method's offset.
        if (offset == -1 && !startOffsetRef.isNull()) {
          offset = startOffsetRef.get().longValue();
        }
      }
      else if (tt == OCElementTypes.PARAMETER_DECLARATION) {
        final CommonProcessors.FindFirstProcessor<OCDeclaratorSymbol> finder = new CommonProcessors.FindFirstProcessor<OCDeclaratorSymbol>();
        final DeclarationContext<T> innerContext = new DeclarationContext<T>();
        innerContext.setAssumeNonNull(assumeNonNull);
        processParameterDeclaration(child, innerContext, finder);
        // Parameter declarations outside the selector parts (the C-style parameters after a
        // variadic selector) become selector parts with no keyword. The finder may have found
        // nothing, in which case the parameter is null.
        final OCMethodSymbol.SelectorPartSymbol syntheticSelector = new SelectorPartSymbolImpl(finder.getFoundValue(), null);
        selectors.add(syntheticSelector);
      }
      else if (tt == OCElementTypes.ATTRIBUTES) {
        if (attributeList != null) {
          attributeList.addAll(processAttributeList(child));
        }
        else {
          attributeList = processAttributeList(child);
        }
      }
      else if (tt == OCElementTypes.TYPE_ELEMENT) {
        final DeclarationContext<T> returnContext = new DeclarationContext<T>(null, null, withQualifiedNameOrNull(parent), null, null, assumeNonNull);
        returnType = processTypeElement(child, createTypeBuilder(returnContext), builder, returnContext);
        // Attributes that the return type recorded on its own context are added to the method's
        // attributes.
        final List<String> attributes = returnContext.getAttributes();
        if (attributeList != null) {
          if (attributes != null) {
            attributeList.addAll(attributes);
          }
        }
        else {
          attributeList = attributes;
        }
      }
      else if (tt == OCTokenTypes.PLUS) {
        isStatic = true;
      }
      else if (tt == OCTokenTypes.ELLIPSIS) {
        isVararg = true;
      }
    }

    if (attributeList == null) {
      attributeList = Collections.emptyList();
    }

    if (offset == -1) {
      offset = getComplexOffsetFromNode(methodNode);
    }

    // toString is called once for the symbol and again for the key; both calls give the same
    // selector.
    if (selector.length() > 0) {
      final OCMemberSymbol methodSymbol = new OCMethodSymbolImpl(myVirtualFile, offset,
                                                                 selector.toString(), attributeList, parent, isStatic, isOptional,
                                                                 isVararg, returnType != null ? returnType : OCIdType.pointerToID(),
                                                                 selectors, null);

      members.add(selector.toString(), methodSymbol);
    }
  }

  @Nullable
  private static OCSymbolWithQualifiedName withQualifiedNameOrNull(@Nullable OCClassSymbol parent) {
    // Only classes that also have qualified names can serve as parent symbols in a
    // DeclarationContext. Any other class gives null.
    return parent instanceof OCSymbolWithQualifiedName ? (OCSymbolWithQualifiedName)parent : null;
  }

  private void handleInstanceVariables(@NotNull T ivarsNode, @NotNull MostlySingularMultiMap<String, OCMemberSymbol> members, @NotNull OCClassSymbol parent, @NotNull final Processor<OCSymbol> ownerBuilder) {
    // Instance variables become members of the class; any other symbol declared among them (such as
    // a struct) goes to the owner's builder.
    processInstanceVariables(ivarsNode, symbol -> {
      // Returning the owner's result passes along a request from the owner builder to stop
      // processing.
      if (symbol instanceof OCMemberSymbol) {
        members.add(symbol.getName(), (OCMemberSymbol)symbol);
        return true;
      }
      return ownerBuilder.process(symbol);
    }, parent);
  }

  /**
   * Parses one selector part. Its first identifier is the keyword and a second identifier is the
   * parameter name. Each keyword and colon is appended to the shared StringBuilder. For foo:(int)x
   * the part is named "foo:" and the parameter is x. A part without a keyword, such as :(int)x, is
   * named ":" and takes its start offset from the colon. The parameter defaults to pointer to id
   * when no type element is present. null is returned when the part has neither a keyword nor a
   * colon.
   */
  public @Nullable OCMethodSymbol.SelectorPartSymbol processSelectorPart(@NotNull T selectorNode,
                                                                         @NotNull StringBuilder builder,
                                                                         @Nullable ComplexTextRange scope,
                                                                         @NotNull Ref<Long> startOffset, @Nullable OCClassSymbol parent, boolean assumeNonNull) {
    String selectorName = null;
    String parameterName = null;
    OCType paramType = OCIdType.pointerToID();
    boolean passByReference = false;
    long offset = getComplexOffsetFromNode(selectorNode);
    List<String> stringAttributes = null;

    for (final T child : getChildren(selectorNode)) {
      final IElementType tt = type(child);
      if (tt == OCTokenTypes.IDENTIFIER) {
        // Each identifier moves offset, so the parameter symbol is placed at the last identifier,
        // which is the parameter name.
        offset = OCSymbolOffsetUtil.getComplexOffset(nodeStructure, child);
        if (selectorName == null) {
          startOffset.set(offset);
          selectorName = nodeText(child);
          builder.append(selectorName);
        }
        else {
          parameterName = nodeText(child);
        }
      }
      else if (tt == OCTokenTypes.COLON) {
        if (selectorName != null) {
          selectorName = selectorName + ":";
        }
        else {
          offset = OCSymbolOffsetUtil.getComplexOffset(nodeStructure, child);
          startOffset.set(offset);
          selectorName = ":";
        }
        builder.append(':');
      }
      else if (tt == OCElementTypes.TYPE_ELEMENT) {
        final DeclarationContext<T> declarationContext = new DeclarationContext<T>(null, null, withQualifiedNameOrNull(parent), null, null, assumeNonNull);
        final OCTypeBuilder typeBuilder = createTypeBuilder(declarationContext);
        // this.builder is needed here because the parameter named builder is the selector
        // StringBuilder, which hides the field.
        paramType = processTypeElement(child, typeBuilder, this.builder, declarationContext);
        passByReference = typeBuilder.isPassByReference();
        final List<String> attributes = declarationContext.getAttributes();
        if (attributes != null) {
          if (stringAttributes != null) {
            stringAttributes.addAll(attributes);
          }
          else {
            stringAttributes = attributes;
          }
        }
      }
      else if (tt == OCElementTypes.ATTRIBUTES) {
        if (stringAttributes != null) {
          stringAttributes.addAll(processAttributeList(child));
        }
        else {
          stringAttributes = processAttributeList(child);
        }
      }
    }

    if (selectorName != null) {
      OCDeclaratorSymbolImpl parameter = null;
      if (parameterName != null) {
        if (stringAttributes == null) {
          stringAttributes = Collections.emptyList();
        }
        final OCQualifiedName qualifiedName = OCQualifiedName.interned(parameterName);
        // Pass-by-reference, as reported by the type builder, is stored as a property bit on the
        // parameter.
        final int properties = passByReference ? OCDeclaratorSymbol.Property.IS_PASS_BY_REF.getMask() : 0;
        parameter = new OCDeclaratorSymbolImpl(myVirtualFile, offset, withQualifiedNameOrNull(parent), qualifiedName, stringAttributes, paramType, OCSymbolKind.PARAMETER, null, Collections.emptyList(), null, properties, 0, scope, null);
      }

      return new SelectorPartSymbolImpl(parameter, OCNamesInterner.intern(selectorName));
    }

    return null;
  }

  private void processInstanceVariables(@NotNull T parentNode, @NotNull Processor<OCSymbol> builder, @NotNull OCClassSymbol parent) {
    OCVisibility curScope = OCVisibility.getDefaultObjCVisibility(OCSymbolKind.INSTANCE_VARIABLE);
    for (T child : getChildren(parentNode)) {
      final IElementType tt = type(child);
      if (tt == OCElementTypes.OBJC_KEYWORD) {
        for (T grChild : getChildren(child)) {
          final IElementType grTt = type(grChild);
          if (OCTokenTypes.IVAR_VISIBILITY_KEYWORDS.contains(grTt)) {
            curScope = OCVisibility.getVisibilityFromElementType(grTt);
          }
        }
      }
      else if (tt == OCElementTypes.DECLARATION) {
        processDeclaration(child, builder, new DeclarationContext<T>(null, parent, null, curScope, null, myAssumeNonNullOn));
      }
    }
  }

  /**
   * Handles namespace A = B::C;. The identifier gives A and the reference gives B::C. The scope
   * runs from the end of the alias to the end of the context parent, and is null when either range
   * is unknown. The reference only matches namespaces and is recorded in the context. No symbol is
   * built when the node has no reference.
   */
  public void processNamespaceAlias(@NotNull T alias, @NotNull Processor<OCSymbol> builder, @NotNull DeclarationContext<T> context) {
    String name = null;
    OCQualifiedName qualifiedName = null;
    final ComplexTextRange scope = getScope(alias, context.getParent());
    long startOffset = getComplexOffsetFromNode(alias);
    long nameOffset = startOffset;
    for (T child : getChildren(alias)) {
      IElementType tt = type(child);
      if (tt == OCTokenTypes.IDENTIFIER) {
        name = nodeText(child);
        nameOffset = getComplexOffsetFromNode(child);
      }
      else if (tt == OCElementTypes.REFERENCE_ELEMENT) {
        qualifiedName = processQualifiedName(child, qualifiedName, context);
      }
    }

    if (qualifiedName != null) {
      OCSymbolReference reference =
        OCSymbolReference.getGlobalReference(qualifiedName, context.getParentSymbol(), myVirtualFile,
                                             startOffset, OCSymbolReference.SymbolKindFilter.ONLY_NAMESPACE);
      context.addSymbolReference(Pair.create(reference, startOffset));

      final OCNamespaceAliasSymbol result = new OCNamespaceAliasSymbol(myVirtualFile, startOffset, nameOffset, context.getParentSymbol(),
                                                                       OCQualifiedName.interned(name), reference, scope);
      builder.process(result);
    }
  }

  /**
   * Handles using X::y;, using namespace X;, comma lists such as using A::x, B::y; and aliases
   * such as using T = int;. An alias is handed to processAliasUsing and the method returns right
   * away. A reference is only read while no identifier has been seen, so in an alias the
   * identifier is the new name rather than the target. Template parameter lists are added to the
   * context so that an alias template can use them.
   */
  public void processUsingStatement(@NotNull T statement, @NotNull Processor<OCSymbol> builder, @NotNull DeclarationContext<T> context) {

    OCSymbolKind kind = OCSymbolKind.SYMBOL_USING_SYMBOL;
    OCQualifiedName qualifiedName = null;
    String name = null;
    long nameOffset = 0;
    final ComplexTextRange scope = getScope(statement, context.getParent());
    for (final T child : getChildren(statement)) {
      IElementType tt = type(child);
      if (tt == OCElementTypes.CPP_TEMPLATE_PARAMETER_LIST) {
        // Template parameter lists are stored on the caller's context and processed later by
        // processAliasUsing.
        context.getTemplateParameters().add(child);
      }
      else if (tt != OCTokenTypes.USING_CPP_KEYWORD) {
        if (tt == OCTokenTypes.NAMESPACE_CPP_KEYWORD) {
          kind = OCSymbolKind.NAMESPACE_USING_SYMBOL;
        }
        else if (tt == OCTokenTypes.IDENTIFIER) {
          name = nodeText(child);
          nameOffset = OCSymbolOffsetUtil.getComplexOffset(nodeStructure, child);
        }
      }

      // This chain runs separately from the one above. A leading :: with nothing before it anchors
      // the name at global scope, as in using ::x;.
      if (tt == OCTokenTypes.COLON2X) {
        if (qualifiedName == null) {
          qualifiedName = OCQualifiedName.GLOBAL;
        }
      }
      else if (tt == OCElementTypes.REFERENCE_ELEMENT) {
        if (name == null) {
          qualifiedName = processQualifiedName(child, qualifiedName, context);
          nameOffset = getComplexOffsetFromNode(child);
        }
      }
      else if (tt == OCElementTypes.ATTRIBUTES) {
        final List<String> processedAttributes = processAttributeList(child);
        context.addAttributes(processedAttributes);
      }
      else if (tt == OCElementTypes.TYPE_ELEMENT) {
        // The type element is the right-hand side of an alias. The alias consumes the rest of the
        // statement, so the method returns and emits no using declarator.
        processAliasUsing(statement, builder, context, name, nameOffset, scope, child);
        return;
      }
      else if (tt == OCTokenTypes.COMMA) {
        // Each comma emits the declarator collected so far and resets the name state for the next
        // one.
        processUsingDeclarator(builder, context, kind, qualifiedName, nameOffset, scope);
        qualifiedName = null;
        name = null;
        nameOffset = 0;
      }
    }

    // Emits the last declarator. processUsingDeclarator ignores a null qualified name, so a
    // statement with nothing left to name emits nothing more.
    processUsingDeclarator(builder, context, kind, qualifiedName, nameOffset, scope);
  }

  /**
   * Emits one using symbol. Nothing is emitted when no name was collected. A namespace using only
   * matches namespaces. Inside a function body, where a local context exists, a local reference is
   * used; otherwise a global reference anchored at the parent symbol and nameOffset. The reference
   * is also recorded so the enclosing declaration can re-anchor it later.
   */
  private void processUsingDeclarator(@NotNull Processor<OCSymbol> builder,
                                      @NotNull DeclarationContext<T> context,
                                      OCSymbolKind kind,
                                      OCQualifiedName qualifiedName,
                                      long nameOffset, ComplexTextRange scope) {
    if (qualifiedName == null || qualifiedName.getName() == null) return;
    OCSymbolReference.SymbolFilter filter = OCSymbolReference.SymbolFilter.NONE;
    if (kind == OCSymbolKind.NAMESPACE_USING_SYMBOL) {
      filter = OCSymbolReference.SymbolKindFilter.ONLY_NAMESPACE;
    }
    OCSymbolReference reference;
    if (context.getLocalContext() != null) {
      reference = OCSymbolReference.getLocalReference(qualifiedName, context.getLocalContext(), filter);
    }
    else {
      reference = OCSymbolReference
        .getGlobalReference(qualifiedName, context.getParentSymbol(), myVirtualFile, nameOffset, filter);
    }
    context.addSymbolReference(Pair.create(reference, nameOffset));

    OCSymbol usingSymbol =
      new OCUsingSymbol(myVirtualFile, nameOffset, context.getParentSymbol(), reference, kind, context.getVisibility(), scope);
    builder.process(usingSymbol);
  }

  /**
   * The types are processed only for their side effects, such as recording references in the
   * context. The resulting types are discarded.
   */
  private void processRequirement(@NotNull T requirement, @NotNull Processor<OCSymbol> builder, @NotNull DeclarationContext<T> context) {
    for (T child : getChildren(requirement)) {
      final IElementType tt = type(child);
      if (tt == OCElementTypes.CONCEPT_PLACEHOLDER_TYPE_ELEMENT || tt == OCElementTypes.TYPE_ELEMENT) {
        processTypeElement(child, createTypeBuilder(context), builder, context);
      }
    }
  }

  /**
   * Both checks are separate. A parameter list (as in requires (T a) { ... }) is processed into a
   * local list that is then dropped. Each requirement in the block is walked for its type
   * elements.
   */
  public void processRequiresClause(@NotNull T requiresClause, @NotNull Processor<OCSymbol> builder, @NotNull DeclarationContext<T> context) {
    for (T child : getChildren(requiresClause)) {
      final IElementType tt = type(child);
      if (tt == OCElementTypes.PARAMETER_LIST) {
        final List<OCType> paramTypes = new ArrayList<>();
        processParameterList(child, null, paramTypes, context, null);
      }
      if (tt == OCElementTypes.EAGER_BLOCK_STATEMENT) {
        for (T requirement : getChildren(child)) {
          if (type(requirement) == OCElementTypes.CPP_REQUIREMENT) {
            processRequirement(requirement, builder, context);
          }
        }
      }
    }
  }

  /**
   * Builds a concept symbol from its name, template parameters and requires clause. With a plain
   * identifier and no reference or leading ::, the qualified name is created from that identifier
   * alone.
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
    if (qualifiedName == null) {
      qualifiedName = OCQualifiedName.with(null, name);
    }
    processConcept(builder, context, kind, qualifiedName, nameOffset);
  }

  /**
   * The concept symbol is emitted only when a name exists, always with public visibility. Its
   * reference only matches concepts and is recorded in the context.
   */
  private void processConcept(@NotNull Processor<OCSymbol> builder,
                              @NotNull DeclarationContext<T> context,
                              OCSymbolKind kind,
                              OCQualifiedName qualifiedName,
                              long nameOffset) {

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

  /**
   * Creates the alias symbol before its type, so that template parameters and references inside
   * the aliased type can use the alias as their parent. The alias name is empty when none was
   * found. The aliased type is built in a context whose parent symbol is the alias and which keeps
   * the outer local context. The type builder's offset is set to the start of the statement.
   */
  private void processAliasUsing(@NotNull T statement,
                                 @NotNull Processor<OCSymbol> builder,
                                 @NotNull DeclarationContext<T> context,
                                 String name,
                                 long nameOffset,
                                 ComplexTextRange scope,
                                 T child) {
    // An ArrayList is created only when template parameter lists exist. The loop below runs only
    // in that case, so the cast inside it holds.
    final List<OCTypeParameterSymbol> templateParameters =
      context.getTemplateParameters().isEmpty() ? Collections.emptyList() : new ArrayList<OCTypeParameterSymbol>();
    final List<String> attributes = context.getAttributes() != null ? context.getAttributes() : Collections.emptyList();
    final OCAliasUsingSymbol usingSymbol = new OCAliasUsingSymbol(myVirtualFile, nameOffset, name != null ? name : "",
                                                                  context.getParentSymbol(), templateParameters, attributes, scope);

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

  /**
   * Also used for linkage specifications that appear inside a namespace, through the recursion
   * below, which passes an existing symbol. In that case declareSymbol is false and nothing is
   * emitted for the linkage block itself. The namespace symbol is created when the first body item
   * is seen, once the name is known. Members go to that symbol's own builder. An unnamed namespace
   * uses the parent symbol and the outer builder, so its members land in the enclosing scope.
   */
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
        // A name produced by a synthetic leaf marks the namespace as synthetic. This check reads
        // the raw token type.
        isSynthetic = nodeStructure.getTokenType(child) instanceof OCSyntheticLeafType;
      }
      else if (OCElementTypes.CPP_DECLARATIONS.contains(tt) ||
               tt == OCElementTypes.CPP_NAMESPACE ||
               tt == OCElementTypes.CPP_NAMESPACE_ALIAS ||
               tt == OCElementTypes.CPP_USING_STATEMENT ||
               tt == OCTokenTypes.LBRACE ||
               tt == OCElementTypes.CPP_LINKAGE_SPECIFICATION) {

        // The symbol and its builder are created only once per namespace, at the first body item.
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
          // Function definitions get FUNCTION_DECLARATION, and other declarations get a null kind
          // so that processDeclarator works out the kind.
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
          // A linkage block inside the namespace reuses the namespace's builder, symbol and name,
          // so its declarations become members of the namespace.
          processNamespace(child, builder, context, name, namespaceBuilder, symbol);
        }
        else if (tt == OCElementTypes.CPP_CONCEPT) {
          // Concept symbols are emitted to the outer builder, with the namespace as their parent
          // symbol.
          processConceptDeclaration(child, builder, createDeclarationContext(symbol));
        }
      }

      // Every child is also scanned for directives, in source order.
      processDefines(child);
    }

    // The namespace is emitted after its body, so the builder receives it with its members already
    // added.
    if (declareSymbol && name != null && symbol != null) {
      builder.process(symbol);

      // An inline namespace also emits a namespace-using symbol in the parent, pointing at the
      // namespace, so its names can be found from the enclosing scope.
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
    // The context copies the current assume-nonnull state and leaves kind, visibility and local
    // context unset.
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

    // For a K&R definition the loop runs backwards without a break, so the first parameter list in
    // source order is the one kept. processDeclarator swaps it in for the declarator's own list.
    if (type(declaration) == OCElementTypes.FUNCTION_KR_DEFINITION) {
      for (i = children.size() - 1; i >= 0; --i) {
        T child = children.get(i);
        if (type(child) == OCElementTypes.PARAMETER_LIST) {
          context.myKRParameterList = child;
        }
      }
    }
    else if (type(declaration) == OCElementTypes.STRUCTURED_BINDING_DECLARATION) {
      // The initializer is found before any declarator is processed, because the type of each
      // binding depends on it even though the declarators come first.
      context.setStructuredBindingDeclaration(true);
      context.setStructuredBindingInitializer(findInitializer(declaration));
    }
    else if(type(declaration) == OCElementTypes.DEDUCTION_GUIDE) {
        // For a deduction guide, the last type element is the guided type, as in S(int) -> S<int>.
        // processDeclarator turns it into the guided type.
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

      // Attributes go both to the context (for the symbol) and to the type builder (for the type).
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
        // Template parameter lists are stored and processed later by processDeclarator or
        // processStruct, once the owning symbol exists.
        context.getTemplateParameters().add(child);
      }
      else if (tt == OCElementTypes.CPP_CONCEPT) {
        context.setDeclaratorType(OCSymbolKind.CPP_CONCEPT);
        processConceptDeclaration(child, builder, context);
      }
      else if (tt == OCTokenTypes.EXTERN_KEYWORD) {
        // extern also changes the declarator kind, so extern int x; becomes a predeclaration even
        // without an initializer.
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
        // A declarator that comes before any type, such as Foo(); inside struct Foo, marks the
        // declaration as having no type. processDeclarator uses this to recognise constructors.
        if (!wasType) {
          context.setDeclarationWithoutType(true);
        }
        // The index counts declarators from 0, and structured bindings use it as the element
        // index: in auto [a, b] = p; a is 0 and b is 1.
        ++declaratorIndex;
        context.setDeclaratorIndex(declaratorIndex);
        declaratorSymbol = processDeclarator(child, typeBuilder, builder, context);
      }
      else if (tt == OCElementTypes.TYPE_ELEMENT ||
               tt == OCElementTypes.CONCEPT_PLACEHOLDER_TYPE_ELEMENT) {
        wasType = true;
        boolean hasDeclarator = false;
        // Looks ahead for a declarator. A type with none after it, such as struct S { ... }; or
        // friend class X;, marks a declaration without declarators. processStruct relies on this
        // for anonymous members and friend declarations.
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

    // A concept declaration has no type, so the declaration is popped and null is returned.
    if (context.getDeclaratorType() == OCSymbolKind.CPP_CONCEPT) {
      // we do not have type for concept
      context.popDeclaration();
      return null;
    }

    OCType type = typeBuilder.getResult();
    // If the base type is an enum, its constants are given the enum type.
    patchEnumConstants(type);
    context.popDeclaration();

    return type;
  }

  /**
   * Finds the initializer of a structured binding: the first expression after =, or the first
   * expression inside a brace or parenthesis list. For auto [a, b] = f(); it returns f(), and for
   * auto [a, b]{p}; it returns p. It returns null when there is none.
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
   * For an enum type, each constant is given the enum's type and a copy of the enum's attributes.
   * For any other type nothing is done.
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
    // True only for an auto type that has no expression yet to deduce from.
    return type instanceof OCAutoType && ((OCAutoType)type).getExpressionSymbol() == null;
  }

  /**
   * When contextOffset is set, it is returned for every node. Otherwise a leaf returns its own
   * offset, and any other node combines its offset with that of its first child through
   * OCSymbolOffsetUtil.adjust, recursing down the chain of first children.
   */
  public long getComplexOffsetFromNode(@NotNull T node) {
    final List<T> children = ContainerUtil.collect(getChildren(node).iterator());
    final long offset = OCSymbolOffsetUtil.getComplexOffset(nodeStructure, node);
    if (contextOffset != -1) return contextOffset;
    if (children.isEmpty()) {
      return offset;
    }
    return OCSymbolOffsetUtil.adjust(offset, getComplexOffsetFromNode(children.get(0)));
  }


  /*
   * type elem
   *   0..n of:
   *     type modifiers - learned by type builder
   *     struct - processed immediately
   *     name
   */
  public OCType processTypeElement(@NotNull T typeElement, @NotNull OCTypeBuilder typeBuilder, @Nullable Processor<OCSymbol> builder, @NotNull DeclarationContext<T> context) {
    // Feeds the children of a type element into typeBuilder. Struct and enum specifiers are
    // processed at once, references are resolved, storage modifiers go to the context, and other
    // tokens are learned. A leading LPAR is skipped only when it is the very first child. After a
    // parameter list, const, volatile, & and && qualify the function instead of the type. The
    // result is passed through createFunction together with the parameter lists collected, or null
    // when there were none.
    List<OCType> parameterTypes = null;
    List<String> parameterNames = null;
    boolean wasTypeOf = false;
    boolean first = true;
    boolean wasParameters = false;
    boolean isConstFun = false, isVolatileFun = false, isLvalueFun = false, isRvalueFun = false;
    for (T child: getChildren(typeElement)) {
      IElementType tt = type(child);
      if (first && tt == OCTokenTypes.LPAR) {
        first = false;
        continue;
      }

      if (tt == OCElementTypes.STRUCT || tt == OCElementTypes.ENUM || tt == OCElementTypes.UNION) {
        processStruct(child, typeBuilder, builder, context);
      }
      else if (tt == OCElementTypes.REFERENCE_ELEMENT) {
        processReference(child, typeBuilder, builder, context);
      } else if (tt == OCElementTypes.PARAMETER_LIST) {
        wasParameters = true;
        parameterTypes = new ArrayList<>();
        parameterNames = new ArrayList<>();
        // The parameter types and names collected here become the function type's parameters when
        // the element describes a function type.
        processParameterList(child, null, parameterTypes, context, parameterNames);
      }
      else if (tt == OCTokenTypes.BLOCK_KEYWORD)
        context.addModifier(OCSymbolAttribute.BLOCK_MODIFIABLE);
      else if (tt == OCElementTypes.ATTRIBUTES) {
        List<String> processedAttributes = processAttributeList(child);
        context.addAttributes(processedAttributes);
        typeBuilder.learnAttributes(processedAttributes);
      }
      else if (tt == OCTokenTypes.STATIC_KEYWORD) {
        context.addModifier(OCSymbolAttribute.STATIC);
      }
      else if (tt == OCTokenTypes.MUTABLE_CPP_KEYWORD) {
        context.addModifier(OCSymbolAttribute.MUTABLE);
      }
      else if (tt == OCTokenTypes.CONSTEXPR_CPP_KEYWORD) {
        context.addModifier(OCSymbolAttribute.CONSTEXPR);
      }
      else if (tt == OCTokenTypes.FRIEND_CPP_KEYWORD) {
        context.addModifier(OCSymbolAttribute.FRIEND);
      }
      else if (tt == OCTokenTypes.NORETURN_KEYWORD) {
        context.addModifier(OCSymbolAttribute.NORETURN);
      }
      else if (tt == OCTokenTypes.CONST_KEYWORD) {
        if (wasParameters)
          isConstFun = true;
        else
          typeBuilder.learn(tt);
      }
      else if (tt == OCTokenTypes.VOLATILE_KEYWORD) {
        if (wasParameters)
          isVolatileFun = true;
        else
          typeBuilder.learn(tt);
      }
      else if (tt == OCTokenTypes.AND) {
        if (wasParameters)
          isLvalueFun = true;
        else
          typeBuilder.learn(tt);
      }
      else if (tt == OCTokenTypes.ANDAND) {
        if (wasParameters)
          isRvalueFun = true;
        else
          typeBuilder.learn(tt);
      }
      else if (tt == OCTokenTypes.TYPEOF_KEYWORD || tt == OCTokenTypes.DECLTYPE_CPP_KEYWORD) {
        // typeof and decltype mark the expression that follows as the source of an auto base type.
        // Their parentheses are then not learned.
        wasTypeOf = true;
      }
      else if (tt == OCTokenTypes.IDENTIFIER) {
        typeBuilder.learn(tt, nodeText(child), myVirtualFile, getComplexOffsetFromNode(child));
      } else if (OCElementTypes.EXPRESSIONS.contains(tt) && wasTypeOf) {
        typeBuilder.learnBaseType(createAutoType(child, null, context));
      }
      else if (OCElementTypes.EXPRESSIONS.contains(tt) && typeBuilder.isInsideBrackets()) {
        // An expression between brackets is an array length, as in int[N].
        typeBuilder.learnArrayLengthSymbol(getExpressionSymbol(child, context));
      }
      else if (tt == OCElementTypes.CPP_QUALIFIED_POINTER) {
        for (T grChild : getChildren(child)) {
          if (type(grChild) == OCElementTypes.CPP_NAMESPACE_QUALIFIER) {
            // A qualified pointer such as A::* records its class qualifier and is then learned as
            // an ordinary pointer.
            typeBuilder.setPointerQualifier(processQualifiedName(grChild, null, context), myVirtualFile, getComplexOffsetFromNode(grChild));
          }
        }
        typeBuilder.learn(OCTokenTypes.MUL);
      }
      else if (!OCTokenTypes.WHITESPACES.contains(tt) && (!wasTypeOf || (tt != OCTokenTypes.LPAR && tt != OCTokenTypes.RPAR))) {
        typeBuilder.learn(tt);
      }
      first = false;
    }

    // The flag tells the builder whether the element had a parameter list.
    OCType returnType = typeBuilder.getResult(parameterTypes != null);
    return typeBuilder.createFunction(returnType, parameterTypes, parameterNames, true, isConstFun, isVolatileFun,
                                      isLvalueFun, isRvalueFun, OCExceptionSpecificationInfo.createForNone());
  }

  /**
   * Handles struct, class, union and enum specifiers, with or without a body. The symbol is
   * created at the first body item (LBRACE, a member declaration or a using statement), and
   * members are processed into it as they come. Without a body the symbol is created after the
   * loop. For a definition the struct type becomes the builder's base type, while a predeclaration
   * is learned by name. A named struct is emitted to the builder at the end.
   */
  public void processStruct(@NotNull T structNode, @NotNull OCTypeBuilder typeBuilder, @Nullable Processor<OCSymbol> builder, @NotNull DeclarationContext<T> context) {
    T baseClause = null;
    T specialization = null;

    OCStructSymbol structSymbol = null;

    String name = null;
    OCQualifiedName qualifier = null;
    OCQualifiedNameWithArguments nameWithArguments = null;

    OCSymbolKind kind = OCSymbolKind.STRUCT;
    boolean hasClassKeyword = false;
    OCSymbolKind contextType = OCSymbolKind.STRUCT_FIELD;

    List<String> attributeList = context.getAttributes();
    boolean isEnumClass = false;
    boolean isFinal = false;
    boolean isFirst = false;

    long startOffset = getComplexOffsetFromNode(structNode);

    final Object structParent = context.getParent();
    // The scope of the struct is the range of its context parent, and is null when the parent has
    // no known range.
    final ComplexTextRange structParentScope = getComplexTextRange(structParent);

    OCVisibility curVisibility = null;
    OCVisibility defaultVisibility = null;

    for (T child: getChildren(structNode)) {
      IElementType tt = type(child);
      if (tt == OCTokenTypes.COLON2X && isFirst) {
        qualifier = OCQualifiedName.GLOBAL;
      }
      else if (tt == OCElementTypes.CPP_NAMESPACE_QUALIFIER) {
        // A qualified definition such as struct A::B { ... } creates a container symbol for each
        // qualifier part. A part with template arguments becomes a struct marked as a qualified
        // container, and a plain part becomes a namespace symbol.
        for (Pair<String, List<OCTypeArgument>> pair : processQualifiedName(child, qualifier, context).flattenWithArguments()) {
          OCNamespaceSymbol namespaceSymbol;
          if (pair.second != null) {
            namespaceSymbol = new OCStructSymbol(myVirtualFile, startOffset, context.getParentSymbol(),
                                                 OCQualifiedName.interned(pair.first), Collections.emptyList(), kind, Collections.emptyList(), Collections.emptyList(), pair.second,
                                                 null, null, structParentScope,
                                                 context.getVisibility(), OCStructSymbol.Property.IS_QUALIFIED_CONTAINER.getMask(), 0, hasClassKeyword);
          }
          else {
            namespaceSymbol = new OCNamespaceSymbol(myVirtualFile, startOffset, getComplexOffsetFromNode(child),
                                                    context.getParentSymbol(), OCQualifiedName.interned(pair.first), Collections.emptyList(), null, null, null, false, false, true);
          }

          final List<T> templateParameters = context.getTemplateParameters();
          // The context and builder move into each container, so the struct and its members land
          // inside the innermost qualifier. The template parameters carry over, so an out-of-line
          // member template keeps them.
          context = createDeclarationContext(namespaceSymbol);
          context.getTemplateParameters().addAll(templateParameters);

          if (builder != null) {
            builder.process(namespaceSymbol);
          }
          // After each part, builder is replaced by that part's builder, even when the original
          // builder was null.
          builder = namespaceSymbol.getBuilder();
        }
      }
      else if (tt == OCTokenTypes.FINAL_CPP_KEYWORD) {
        isFinal = true;
      }
      else if (tt == OCTokenTypes.LBRACE
               || tt == OCElementTypes.CPP_USING_STATEMENT
               || OCElementTypes.CPP_DECLARATIONS.contains(tt)) {
        // An anonymous struct-like member, as in struct { int x; }; inside another struct. Its
        // members go to the enclosing symbol, and a nameless field of the struct's type is emitted
        // to the outer builder.
        boolean myAnonymous = context.isDeclarationWithoutDeclarators && name == null && kind.isStructLike();
        if (structSymbol == null) {
          // Bases, template parameters and specialization arguments get ArrayLists only when there
          // is something to fill, and prepareStruct fills them after the symbol exists.
          List<Pair<OCType, OCVisibility>> bases = baseClause != null ? new ArrayList<>() : Collections.emptyList();
          OCQualifiedName ocQualifiedName = OCQualifiedName.interned(qualifier, name);
          List<OCTypeParameterSymbol> templateParameters = context.getTemplateParameters().isEmpty() ? Collections.emptyList() : new ArrayList<>();
          List<OCTypeArgument> templateSpecialization = specialization != null ? new ArrayList<>() : null;
          final int classProps = isEnumClass ? OCStructSymbol.Property.IS_ENUM_CLASS.getMask() : 0;
          // The final keyword is stored in the attributes here. The path without a body, after the
          // loop, takes its attributes from the context's modifiers instead.
          final int classAttrs = isFinal ? OCSymbolAttribute.FINAL.getMask() : 0;
          structSymbol = new OCStructSymbol(myVirtualFile, startOffset,
                                            context.getParentSymbol(),
                                            ocQualifiedName, Collections.emptyList(), kind, bases, templateParameters, templateSpecialization,
                                            new ArrayList<>(),
                                            new MostlySingularMultiMap<>(),
                                            structParentScope, context.getVisibility(),
                                            classProps, classAttrs, hasClassKeyword);


          
          prepareStruct(structNode, structSymbol, templateParameters, templateSpecialization, context, specialization, baseClause,
                        defaultVisibility, bases);

          if (myAnonymous && structSymbol.getParent() != null && builder != null) {
            builder.process(new OCDeclaratorSymbolImpl(myVirtualFile, structSymbol.getComplexOffset(), structSymbol.getParent(),
                                                       OCQualifiedName.interned(null), Collections.emptyList(),
                                                       structSymbol.getType(), OCSymbolKind.STRUCT_FIELD,
                                                       null, structSymbol.getTemplateParameters(), structSymbol.getTemplateSpecialization(), 0, 0,
                                                       structSymbol.getScope(), null));
          }
        }

        // The LBRACE itself only triggers the creation of the symbol. Member declarations and
        // using statements are processed below.
        if (tt != OCTokenTypes.LBRACE) {
          if (tt == OCElementTypes.CPP_USING_STATEMENT) {
            DeclarationContext<T> declarationContext = new DeclarationContext<>(null, null, structSymbol, curVisibility, null, myAssumeNonNullOn);
            // A using statement inside the class gets the current access level and the struct as
            // its parent symbol.
            processUsingStatement(child, structSymbol.getBuilder(), declarationContext);
          } else {
          final OCStructSymbol struct = structSymbol;
          // finally we can process all declarations inside the struct
          final Processor<OCSymbol> structBuilder = structSymbol.getBuilder();

          final OCSymbolKind myKind = kind;
          final boolean myIsEnumClass = isEnumClass;
          // A member function definition gets FUNCTION_DECLARATION. Any other member gets
          // contextType, which is STRUCT_FIELD, or ENUM_CONST inside an enum.
          final OCSymbolKind memberKind = tt == OCElementTypes.FUNCTION_DEFINITION ? OCSymbolKind.FUNCTION_DECLARATION : contextType;
          // The parent symbol of the members is the struct, except for anonymous structs and
          // unscoped enums, whose members belong to the struct's own parent. In enum E { A }; A
          // belongs to the enclosing scope, while in enum class E { A }; A belongs to E.
          final DeclarationContext<T> declarationContext = new DeclarationContext<>(
            memberKind,
            context.getParent(),
            !myAnonymous && (myKind != OCSymbolKind.ENUM || myIsEnumClass) ? structSymbol : structSymbol.getParent(),
            curVisibility,
            context.getLocalContext(), myAssumeNonNullOn
          );

          final Processor<OCSymbol> finalBuilder = builder;

          // Each member symbol is passed to acceptStructSymbol together with the struct's builder
          // and the outer builder.
          final OCType declarationType =
            processDeclaration(child, symbol -> acceptStructSymbol(myIsEnumClass, myKind, structBuilder, myAnonymous, struct, finalBuilder, symbol), declarationContext);

          // A friend declaration without declarators, such as friend X;, records X as a befriended
          // type. This is done only when removeTypeToken finds no type token in the type's name.
          if (declarationContext.isFriend() && declarationContext.isDeclarationWithoutDeclarators) {
            if (OCSymbolReference.removeTypeToken(declarationType.getName()).typeToken == null)
              structSymbol.addBefriendedType(declarationType);
          }
          }
        }
      }
      else if (tt == OCTokenTypes.STRUCT_KEYWORD || tt == OCTokenTypes.CLASS_KEYWORD) {
        // Outside an enum, struct or class sets the kind. Inside an enum the same keyword marks
        // enum class or enum struct. The first such keyword also sets the default access, public
        // for struct and private for class, and this default is also used for the bases.
        if (kind != OCSymbolKind.ENUM) {
          kind = OCSymbolKind.STRUCT;
          if (tt == OCTokenTypes.CLASS_KEYWORD) {
            hasClassKeyword = true;
          }
          if (curVisibility == null) {
            defaultVisibility = tt == OCTokenTypes.STRUCT_KEYWORD ? OCVisibility.PUBLIC: OCVisibility.PRIVATE;
            curVisibility = defaultVisibility;
          }
        } else {       // when we process enum the tt is the same as here
          isEnumClass = true;
        }
      }
      else if (tt == OCTokenTypes.ENUM_KEYWORD){
        // Enum members are created as ENUM_CONST instead of STRUCT_FIELD.
        kind = OCSymbolKind.ENUM;
        contextType = OCSymbolKind.ENUM_CONST;
      }
      else if (tt == OCTokenTypes.UNION_KEYWORD) {
        kind = OCSymbolKind.UNION;
      }
      else if (tt == OCTokenTypes.IDENTIFIER) {
        name = nodeText(child);
        startOffset = getComplexOffsetFromNode(child);
      }
      else if (OCTokenTypes.CPP_VISIBILITY_KEYWORDS.contains(tt)) {
        // Access labels such as public: change the visibility of the members that follow.
        curVisibility = OCVisibility.getVisibilityFromElementType(tt);
      }
      else if (tt == OCElementTypes.REFERENCE_ELEMENT) {
        // reference
        for (T grChild : getChildren(child)) {
          // In a reference the last identifier is the name, and the offset moves to it.
          IElementType gtt = type(grChild);
          if (gtt == OCTokenTypes.IDENTIFIER) {
            name = nodeText(grChild);
            startOffset = getComplexOffsetFromNode(grChild);
          }
        }
        final OCQualifiedName qualifiedName = processQualifiedName(child, null, context);
        qualifier = qualifiedName.getQualifier();
        // Template arguments on the name, as in template<> struct S<int>, make this a
        // specialization, and the argument list node is kept for prepareStruct.
        if (qualifiedName instanceof OCQualifiedNameWithArguments) {
          nameWithArguments = (OCQualifiedNameWithArguments)qualifiedName;
          specialization = findNodeChild(child, OCElementTypes.TEMPLATE_ARGUMENT_LIST);
        }
      }
      else if (tt == OCElementTypes.CPP_BASE_CLAUSE_LIST) {
        baseClause = child;
      }
      else if (tt == OCElementTypes.TEMPLATE_ARGUMENT_LIST) {
        specialization = child;
      }
      else if (tt == OCElementTypes.ATTRIBUTES) {
        // processAttributeList returns a new ArrayList, so later attribute lists can be appended
        // to it. The context's list may also be appended to this way.
        if (attributeList != null) {
          attributeList.addAll(processAttributeList(child));
        }
        else {
          attributeList = processAttributeList(child);
        }
      }
      isFirst = false;
    }

    if (attributeList == null)
      attributeList = Collections.emptyList();

    // No body was seen, so this is a predeclaration or an elaborated reference such as struct S
    // *p; or struct S;. The symbol has no member lists.
    if (structSymbol == null) {
      OCQualifiedName qualifiedName = nameWithArguments != null ? nameWithArguments : OCQualifiedName.interned(qualifier, name);
      List<Pair<OCType, OCVisibility>> bases = baseClause != null ? new ArrayList<>() : Collections.emptyList();
      List<OCTypeParameterSymbol> templateParameters = context.getTemplateParameters().isEmpty() ? Collections.emptyList() : new ArrayList<>();
      List<OCTypeArgument> templateSpecialization = specialization != null ? new ArrayList<>() : null;
      final int classProps = isEnumClass ? OCStructSymbol.Property.IS_ENUM_CLASS.getMask() : 0;
      final int classAttrs = context.getModifiers();
      structSymbol = new OCStructSymbol(myVirtualFile, startOffset,
                                        context.getParentSymbol(),
                                        qualifiedName, attributeList, kind, bases,
                                        templateParameters, templateSpecialization, null, null,
                                        structParentScope,
                                        context.getVisibility(), classProps, classAttrs, hasClassKeyword);

      prepareStruct(structNode, structSymbol, templateParameters, templateSpecialization, context, specialization, baseClause,
                    defaultVisibility, bases);
    }
    else {
      // When the body path already built the symbol, attributes found later in the node are added
      // to it.
      structSymbol.addAttributes(attributeList);
    }


    if (structSymbol.isPredeclaration()) {
      typeBuilder.setLocalContext(context);
      // A predeclaration is learned as an identifier made of the kind's lowercase name, a space
      // and the name, so struct S gives "struct S". The qualifier and template arguments follow.
      typeBuilder.learn(OCTokenTypes.IDENTIFIER, kind.getNameLowercase() + " " + name, myVirtualFile, startOffset);
      typeBuilder.learnNamespaceQualifier(qualifier);
      if (nameWithArguments != null) {
        typeBuilder.learnTypeArguments(nameWithArguments.getArguments());
      }
    }
    else {
      // A const learned earlier is moved into the struct type, so const struct S { ... } x; yields
      // a const struct type.
      final boolean isConst = typeBuilder.eraseWasConst();
      final OCStructType type = new OCStructType(Collections.singletonList(structSymbol), null, isConst, false);
      typeBuilder.learnBaseType(type);

      patchEnumConstants(type);
    }

    // Unnamed structs are not emitted here. An anonymous member was already represented by the
    // field emitted at creation.
    if (name != null && structSymbol != null && builder != null) {
      builder.process(structSymbol);
    }
  }

  /**
   * Returns the first direct child of the given type, or null.
   */
  @Nullable
  private T findNodeChild(T node, IElementType elementType) {
    for (T child : getChildren(node)) {
      IElementType tt = type(child);
      if (tt == elementType) {
        return child;
      }
    }
    return null;
  }

  /**
   * Returns the first direct child whose type is in the set, or null.
   */
  @Nullable
  private T findNodeChild(T node, TokenSet types) {
    for (T child : getChildren(node)) {
      IElementType tt = type(child);
      if (types.contains(tt)) {
        return child;
      }
    }
    return null;
  }

  /**
   * The scope runs from the end of the declarator to the end of its parent, which is where the
   * declared name is visible. It is null when either range cannot be obtained.
   */
  @Nullable
  private ComplexTextRange getScope(@NotNull T declarator, Object parent) {
    ComplexTextRange declaratorRange = getComplexTextRange(declarator);
    ComplexTextRange parentRange = getComplexTextRange(parent);

    if (declaratorRange != null && parentRange != null) {
      return new ComplexTextRange(declaratorRange.getEndOffset(), parentRange.getEndOffset());
    }
    return null;
  }

  /**
   * Fills the lists of a newly created struct in three steps. First come the specialization
   * arguments, with the struct as parent and the specialization flags set. Then the bases. Then
   * the template parameters, in the context of the current declaration. The casts hold because
   * each list is an ArrayList whenever its loop runs.
   */
  private void prepareStruct(@NotNull T structNode,
                             OCStructSymbol structSymbol,
                             List<OCTypeParameterSymbol> templateParameters,
                             List<OCTypeArgument> templateSpecialization,
                             DeclarationContext<T> context, T specialization, T baseClause, OCVisibility defaultVisibility, List<Pair<OCType, OCVisibility>> bases
  ) {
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

    for (T params : context.getTemplateParameters()) {
      processTemplateParameterList(params,
                                   templateParameters,
                                   createDeclarationContext(context.getCurrentDeclaration(), structSymbol));
      ((ArrayList<OCTypeParameterSymbol>)templateParameters).trimToSize();
    }
  }

  /**
   * Resolves each base type in the base clause. An access keyword applies only to the next base,
   * after which the access goes back to the default. In class D : public A, B with class defaults,
   * A is public and B is private. Each base is resolved in a fresh context marked as a base
   * clause, with the struct as parent symbol.
   */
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
          if (!(childType == OCElementTypes.REFERENCE_ELEMENT || childType == OCElementTypes.TYPE_ELEMENT)) {
            if (OCTokenTypes.CPP_VISIBILITY_KEYWORDS.contains(childType)) {
              inheritanceVisibility = OCVisibility.getVisibilityFromElementType(childType);
            }
            continue;
          }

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

          // The pair records the resolved type and the access level in effect for that base.
          bases.add(Pair.create(innerBuilder.getResult(), inheritanceVisibility));
          inheritanceVisibility = defaultVisibility;
        }
      }

      ((ArrayList<Pair<OCType, OCVisibility>>)bases).trimToSize();
    }
  }

  /**
   * Builds a qualified name from base and the children of node. A leading :: starts at global
   * scope. Nested qualifiers recurse, and a reference child returns at once, so any children after
   * it are ignored. operator names gather their parts: operator += gives "operator+=", and a
   * conversion gives the operator text, a space and the type name, as in "operator int". Template
   * arguments give a name with arguments, and decltype gives a name holding the expression.
   */
  private OCQualifiedName processQualifiedName(@NotNull T node, @Nullable OCQualifiedName base, @NotNull DeclarationContext<T> context) {
    OCQualifiedName result = base;
    String name = null;
    List<OCTypeArgument> arguments = null;
    boolean isCppOperator = false;
    boolean wasDecltype = false;
    OCExpressionSymbol decltypeExpression = null;

    for (T child : getChildren(node)) {
      IElementType tt = type(child);
      // Once the operator keyword is seen, each later part is appended to the name instead of
      // being handled by the branches below.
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

    if (arguments != null) {
      // A name with template arguments is interned but not pooled. A plain name is interned as a
      // whole through OCQualifiedName.interned.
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

  /**
   * The flag for being inside template arguments is saved and restored, so it does not stay set
   * after a nested argument list ends. Objective-C generic arguments are wrapped in
   * GENERIC_ARGUMENT and use an OBJ_C builder. C++ type arguments use a CPP builder. Expression
   * arguments become expression type arguments, with an unknown expression symbol when the
   * expression cannot be parsed.
   */
  private void processTemplateArgumentList(@NotNull final T argumentListNode,
                                           @NotNull List<OCTypeArgument> arguments,
                                           @Nullable Processor<OCSymbol> builder,
                                           @NotNull DeclarationContext<T> context) {
    boolean oldInTemplateArguments = context.isInsideTemplateArguments();
    context.setInsideTemplateArguments(true);

    for (T child : getChildren(argumentListNode)) {
      if (type(child) == OCElementTypes.GENERIC_ARGUMENT) {
        for (T argumentChild : getChildren(child)) {
          if (type(argumentChild) == OCElementTypes.TYPE_ELEMENT) {
            OCTypeBuilder innerTypeBuilder = createTypeBuilder(CLanguageKind.OBJ_C, context);
            OCType type = processTypeElement(argumentChild, innerTypeBuilder, builder, context);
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
    context.setInsideTemplateArguments(oldInTemplateArguments);
  }

  /**
   * Builds a template type parameter. For typename T = int the name is T and the default is int.
   * class... Ts is variadic and not spelled with typename. The scope is the range of the context
   * parent. The attributes are always empty.
   */
  public OCTypeParameterTypeSymbol processTypeParameter(@NotNull T declarator, @NotNull DeclarationContext<T> context) {
    long offset = getComplexOffsetFromNode(declarator);
    List<String> attributes = Collections.emptyList();
    String name = null;
    OCType defaultValue = null;
    boolean variadic = false;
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
    // The scope is the whole range of the parent, not a range that starts after the parameter.
    Object parent = context.getParent();
    ComplexTextRange scope = getComplexTextRange(parent);

    return new OCTypeParameterTypeSymbol(myVirtualFile, offset, name, defaultValue, attributes, scope, variadic,
                                         spelledWithTypenameKeyword, false);
  }

  /**
   * Learns a reference into typeBuilder. Identifiers are learned with their offsets, template or
   * generic arguments are learned as type arguments, and a nested reference recurses into the same
   * builder. A decltype expression becomes an auto base type, and its parentheses are skipped. The
   * namespace qualifier is learned last.
   */
  private void processReference(final @NotNull T refNode,
                                final @NotNull OCTypeBuilder typeBuilder,
                                @Nullable Processor<OCSymbol> builder,
                                @NotNull DeclarationContext<T> context) {

    OCQualifiedName qualifier = null;
    boolean wasDecltype = false;
    for (T child : getChildren(refNode)) {
      final IElementType tt = type(child);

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
        typeBuilder.learnBaseType(createAutoType(child, null, context));
      }
      else if (wasDecltype && (tt == OCTokenTypes.LPAR || tt == OCTokenTypes.RPAR)) {
        // skip decltype parenthesis
      }
      else {
        typeBuilder.learn(tt);
      }
    }
    typeBuilder.learnNamespaceQualifier(qualifier);
  }

  /**
   * Builds the symbol for one declarator. The shared type builder is copied, so * or [] on one
   * declarator do not leak into the next. The original builder is only updated for a typedef of an
   * unnamed struct. The children give the name, qualifier, parameter lists, initializer, trailing
   * return type, specialization and exception specification. From these it computes the type and
   * chooses an instance variable, a function-like symbol or a variable-like symbol. Parameter
   * lists are processed last, with the result as their parent. The symbol is emitted and returned.
   */
  private OCSymbol processDeclarator(@NotNull T declaratorNode,
                                     @NotNull OCTypeBuilder typeBuilder,
                                     @NotNull Processor<OCSymbol> builder,
                                     @NotNull DeclarationContext<T> context) {
    final OCTypeBuilder originalTypeBuilder = typeBuilder;
    typeBuilder = typeBuilder.copy();
    long offset = getComplexOffsetFromNode(declaratorNode);
    String name = null;
    OCQualifiedName qualifier = null;
    final List<T> parameterLists = new ArrayList<T>();
    List<String> attributeList = context.getAttributes();
    Boolean hasPointerLikeModifiers = null;
    boolean isDestructor = false;
    boolean isCppOperator = false;
    Boolean expectRParInOperator = null;
    boolean wasEq = false;
    boolean wasParameters = false;
    boolean wasDeref = false;
    boolean isConstFun = false;
    boolean isVolatileFun = false;
    boolean isLvalueFun = false;
    boolean isRvalueFun = false;
    boolean isFinal = false;
    boolean isOverride = false;
    boolean isUDL = false;
    boolean isNameOffsetFixed = false;
    boolean isFunctionReturningArray = false;
    String operatorName = "";
    OCType conversionOperatorType = null;
    // The collection of a range-based for acts as the initializer, so for (auto x : v) deduces the
    // type of x from v.
    T initializer = context.getForCollection();
    final boolean isForeachStatement = (initializer != null);
    T trailingReturnType = null;
    T specialization = null;
    OCExceptionSpecificationInfo ESI = OCExceptionSpecificationInfo.createForNone();

    for (T child : getChildren(declaratorNode)) {
      IElementType tokenType = type(child);
      // This check is separate from the chain below, so a :: before any qualifier anchors the name
      // at global scope.
      if (tokenType == OCTokenTypes.COLON2X && qualifier == null) {
        qualifier = OCQualifiedName.GLOBAL;
      }
      if (tokenType == OCElementTypes.CPP_NAMESPACE_QUALIFIER) {
        qualifier = processQualifiedName(child, qualifier, context);
      }
      else if (isCppOperator &&
               !wasParameters &&
               (OCTokenTypes.OVERLOADED_CPP_OPERATORS_ID_PARTS.contains(tokenType) ||
                tokenType == OCElementTypes.TYPE_ELEMENT && !wasDeref)) {
        if (!OCTokenTypes.POSSIBLE_ID_NAMES.contains(tokenType) &&
            tokenType != OCElementTypes.TYPE_ELEMENT &&
            !OCTokenTypes.KEYWORDS.contains(tokenType)) {
          if (tokenType == OCTokenTypes.LPAR && expectRParInOperator == null) {
            expectRParInOperator = Boolean.TRUE;
          }
          else if (tokenType == OCTokenTypes.RPAR) {
            if (!Boolean.TRUE.equals(expectRParInOperator)) {
              continue;
            }
            expectRParInOperator = Boolean.FALSE;
          }
        }
        else {
          if (!isUDL) {
            operatorName += " ";
          }
          if (tokenType == OCElementTypes.TYPE_ELEMENT) {
            final OCTypeBuilder typeBuilderOfOperatorsCpp =
              createTypeBuilder(CLanguageKind.CPP, context);
            // The type of a conversion operator is built with a separate CPP builder, so it does
            // not mix with the declarator's own type.
            conversionOperatorType = processTypeElement(child, typeBuilderOfOperatorsCpp, builder, context);
          }
        }
        if (tokenType == OCTokenTypes.STRING_LITERAL) {
          isUDL = true;
          operatorName += "\"\"";
          continue;
        }
        operatorName += nodeText(child);
        if (!isNameOffsetFixed) {
          offset = OCSymbolOffsetUtil.adjust(offset, getComplexOffsetFromNode(child));
          isNameOffsetFixed = true;
        }
      }
      else if ((tokenType == OCTokenTypes.IDENTIFIER || tokenType == OCTokenTypes.OPERATOR_CPP_KEYWORD) && !wasParameters) {
        isCppOperator = tokenType == OCTokenTypes.OPERATOR_CPP_KEYWORD;
        if (!isCppOperator) {
          name = nodeText(child);
          offset = OCSymbolOffsetUtil.adjust(offset, getComplexOffsetFromNode(child));
        }
        // null means undecided. Whichever comes first decides: the name (false), or a pointer-like
        // modifier inside parentheses (true). In int (*f)(int) the * comes first, so f becomes a
        // pointer variable rather than a function symbol.
        if (hasPointerLikeModifiers == null) {
          hasPointerLikeModifiers = false;
        }
      }
      else if (tokenType == OCTokenTypes.TILDE && !wasParameters) {
        isDestructor = true;
      }
      else if (tokenType == OCTokenTypes.DEREF) {
        // An arrow marks a trailing return type. After it, a type element is not part of an
        // operator name.
        wasDeref = true;
      }
      else if (tokenType == OCElementTypes.PARAMETER_LIST) {
        if (isCppOperator) {
          // The name is the operator keyword type's name followed by the parts collected above.
          name = OCTokenTypes.OPERATOR_CPP_KEYWORD.getName();
          name = name + operatorName;
        }
        wasParameters = true;
        // The K&R list found by processDeclaration replaces the declarator's own list. It is used
        // once and then cleared, so later declarators do not take it.
        if (context.myKRParameterList != null) {
          parameterLists.add(context.myKRParameterList);
          context.myKRParameterList = null;
        }
        else {
          parameterLists.add(child);
        }
      }
      else if (tokenType == OCElementTypes.ATTRIBUTES) {
        final List<String> processedAttributes = processAttributeList(child);
        if (attributeList != null) {
          attributeList.addAll(processedAttributes);
        }
        else {
          attributeList = processedAttributes;
        }
        typeBuilder.learnAttributes(processedAttributes);
      }
      else if (tokenType == OCTokenTypes.BLOCK_KEYWORD) {
        context.addModifier(OCSymbolAttribute.BLOCK_MODIFIABLE);
      }
      else if (tokenType == OCTokenTypes.EQ) {
        wasEq = true;
      }
      else if (OCElementTypes.EXPRESSIONS.contains(tokenType) && (wasEq || tokenType == OCElementTypes.COMPOUND_INITIALIZER)) {
        initializer = child;
      }
      else if (tokenType == OCElementTypes.ARGUMENT_LIST) {
        initializer = child;
      }
      else if (tokenType == OCTokenTypes.CONST_KEYWORD) {
        // After the parameter list, const qualifies the member function, as in int f() const.
        // Before it, const qualifies the type.
        if (wasParameters) {
          isConstFun = true;
        }
        else {
          typeBuilder.learn(tokenType);
        }
      }
      else if (tokenType == OCTokenTypes.VOLATILE_KEYWORD) {
        if (wasParameters) {
          isVolatileFun = true;
        }
        else {
          typeBuilder.learn(tokenType);
        }
      }
      else if (tokenType == OCTokenTypes.AND) {
        if (wasParameters) {
          isLvalueFun = true;
        }
        else {
          typeBuilder.learn(tokenType);
        }
      }
      else if (tokenType == OCTokenTypes.ANDAND) {
        if (wasParameters) {
          isRvalueFun = true;
        }
        else {
          typeBuilder.learn(tokenType);
        }
      }
      else if (OCElementTypes.EXPRESSIONS.contains(tokenType) &&
               typeBuilder.isInsideBrackets()) {
        typeBuilder.learnArrayLengthSymbol(getExpressionSymbol(child, context));
      }
      else if (tokenType == OCElementTypes.CPP_QUALIFIED_POINTER) {
        for (T grChild : getChildren(child)) {
          if (type(grChild) == OCElementTypes.CPP_NAMESPACE_QUALIFIER) {
            typeBuilder.setPointerQualifier(processQualifiedName(grChild, null, context),
                                            myVirtualFile, getComplexOffsetFromNode(grChild));
          }
        }
        if (typeBuilder.isInsideParentheses() && hasPointerLikeModifiers == null) {
          hasPointerLikeModifiers = true;
        }
        // a qualified pointer is learned as a plain pointer
        typeBuilder.learn(OCTokenTypes.MUL);
      }
      else if (tokenType == OCElementTypes.TEMPLATE_ARGUMENT_LIST) {
        specialization = child;
      }
      else if (tokenType == OCElementTypes.TYPE_ELEMENT) {
        trailingReturnType = child;
      }
      else if (tokenType == OCTokenTypes.DEFAULT_KEYWORD) {
        context.addModifier(OCSymbolAttribute.DEFAULT);
      }
      else if (tokenType == OCElementTypes.CPP_NOEXCEPT_SPECIFIER) {
        // noexcept(expr) whose expression can be parsed is stored as a computed noexcept. A bare
        // noexcept, or one whose expression cannot be parsed, is stored as basic noexcept.
        T noexceptExprNode = findNodeChild(child, OCElementTypes.EXPRESSIONS);
        if (noexceptExprNode != null) {
          OCExpressionSymbol exceptionExpression = processExpression(noexceptExprNode, context);
          if (exceptionExpression != null) {
            ESI = OCExceptionSpecificationInfo.createForComputedNoexcept(exceptionExpression);
          }
          else {
            ESI = OCExceptionSpecificationInfo.createForBasicNoexcept();
          }
        }
        else {
          ESI = OCExceptionSpecificationInfo.createForBasicNoexcept();
        }
      }
      else if (tokenType == OCElementTypes.CPP_EXPLICIT_SPECIFIER) {
        // The expression of explicit(expr) is processed only for the references it records. The
        // value itself is not kept.
        T explicitExprNode = findNodeChild(child, OCElementTypes.EXPRESSIONS);
        if (explicitExprNode != null) {
          processExpression(explicitExprNode, context);
        }
      }
      else if (tokenType == OCElementTypes.CPP_EXCEPTION_SPECIFICATION) {
        // Reads a dynamic exception specification. throw() gives a "none" specification, and
        // throw(A, B) gives a list of types. Any other token stops the scan. For throw(...) the
        // loop stops at the ellipsis with emptySpec still false, so a dynamic specification with
        // an empty list results.
        boolean inParens = false;
        boolean emptySpec = false;
        List<OCType> throwTypes = new ArrayList<OCType>();
        for (T specToken : getChildren(child)) {
          IElementType specTokenType = type(specToken);
          if (!inParens) {
            if (OCTokenTypes.LPAR == specTokenType) {
              inParens = true;
            }
          }
          else if (OCTokenTypes.RPAR == specTokenType) {
            emptySpec = throwTypes.isEmpty();
            break;
          }
          else if (specTokenType == OCElementTypes.TYPE_ELEMENT) {
            final OCTypeBuilder throwTypeBuilder = createTypeBuilder(context);
            final OCType type = processTypeElement(specToken, throwTypeBuilder, builder, context);
            throwTypes.add(type);
          }
          else if (!OCTokenTypes.WHITE_SPACE_OR_COMMENT_BIT_SET.contains(specTokenType) &&
                   specTokenType != OCTokenTypes.COMMA) {
            break;
          }
        }
        if (emptySpec) {
          ESI = OCExceptionSpecificationInfo.createForDynamicNone();
        }
        else {
          ESI = OCExceptionSpecificationInfo.createForDynamic(throwTypes);
        }
      }
      else if (tokenType == OCTokenTypes.DELETE_CPP_KEYWORD) {
        context.addModifier(OCSymbolAttribute.DELETE);
      }
      else if (tokenType == OCTokenTypes.FINAL_CPP_KEYWORD) {
        isFinal = true;
      }
      else if (tokenType == OCTokenTypes.OVERRIDE_CPP_KEYWORD) {
        isOverride = true;
      }
      else {
        if (OCTokenTypes.FUNCTION_PTR_MODIFIERS.contains(tokenType) && typeBuilder.isInsideParentheses() && hasPointerLikeModifiers == null) {
          //m(int (*p), ) -> really a pointer modifier
          hasPointerLikeModifiers = true;
        }
        else if (tokenType == OCTokenTypes.RBRACKET &&
                 !parameterLists.isEmpty()) {
          //int (*m)()[0] -> really a function returning an array
          isFunctionReturningArray = true;
        }
        typeBuilder.learn(tokenType);
      }
    }
    final List<List<OCType>> parameterTypes = new ArrayList<List<OCType>>(parameterLists.size());
    final List<List<OCDeclaratorSymbol>> parameterSymbols = new ArrayList<List<OCDeclaratorSymbol>>(parameterLists.size());
    final List<List<String>> parameterNames = new ArrayList<List<String>>(parameterLists.size());
    // The flag tells the builder whether the declarator has parameter lists.
    OCType type = typeBuilder.getResult(!parameterLists.isEmpty());
    // Array lengths come from the initializer. char s[] = "ab" gives 3, counting the terminating
    // NUL, and int a[] = {1, 2, 3} gives 3. The type is then rebuilt with the new length.
    if (initializer != null && (type(initializer) == OCElementTypes.COMPOUND_INITIALIZER || type(initializer) == OCElementTypes.LITERAL_EXPRESSION && type.isCString())) {
      typeBuilder.updateArrayLength(evaluateArrayLengths(initializer, type.isCString()));
      type = typeBuilder.getResult(!parameterLists.isEmpty());
    }
    if (typeBuilder.wasAuto()) {
      // A structured binding uses the initializer found by processDeclaration, except in a
      // range-based for, where the collection is used.
      if (context.isStructuredBindingDeclaration && !isForeachStatement) {
        initializer = context.myStructuredBindingInitializer;
      }
      if (initializer != null) {
        if (context.isStructuredBindingDeclaration) {
          // Each binding records its declarator index and the const and volatile of the
          // declaration, and its type is worked out from the initializer.
          type = createStructuredBindingType(initializer, typeBuilder.isConst(), typeBuilder.isVolatile(), isForeachStatement, context);
        }
        else {
          type = createAutoType(initializer, type, context);
        }
      }
    }
    // Each parameter list wraps the type in a function type. The lists are still empty at this
    // point and are filled at the end. Pointers are created only for the last list, unless the
    // declarator is a function that returns an array.
    for (int i = 0; i < parameterLists.size(); i++) {
      parameterNames.add(new ArrayList<String>());
      parameterTypes.add(new ArrayList<OCType>());
      parameterSymbols.add(new ArrayList<OCDeclaratorSymbol>());
      boolean createPointers = i == parameterLists.size() - 1 && !isFunctionReturningArray;
      type = typeBuilder.createFunction(type, parameterTypes.get(i), parameterNames.get(i),
                                        createPointers, isConstFun, isVolatileFun, isLvalueFun, isRvalueFun, ESI);
    }

    // A reference parameter is flagged as a function parameter type, and array parameter types go
    // through OCFunctionType.convertArrayParameterType.
    if (context.getDeclaratorType() == OCSymbolKind.PARAMETER) {
      if (type instanceof OCReferenceType) {
        OCReferenceType referenceType = ((OCReferenceType)type);
        referenceType.setFunctionParameterType(true);
      }
      type = OCFunctionType.convertArrayParameterType(type);
    }
    // Inside a region marked with arc_cf_code_audited, every declarator gets the ImplicitBridging
    // attribute.
    if (myImplicitBridgingOn) {
      if (attributeList == null) {
        attributeList = IMPLICIT_BRIDGING_SINGLETON_LIST;
      }
      else {
        attributeList.add("ImplicitBridging");
      }
    }
    if (attributeList == null) {
      attributeList = Collections.emptyList();
    }
    // For typedef struct { ... } Name;, the unnamed struct is given the typedef's name. The
    // original builder learns the named type, so later declarators of the same declaration see it.
    // The declarator's attributes are also copied onto the struct.
    if (typeBuilder.isTypedef() && type instanceof OCStructType) {
      final List<OCStructSymbol> structs = ((OCStructType)type).getStructs();
      if (structs.size() == 1) {
        final OCStructSymbol structSymbol = structs.get(0);
        if (structSymbol.isUnnamed()) {
          type = new OCStructType(structSymbol, name);
          originalTypeBuilder.learnBaseType(type);
        }
        structSymbol.addAttributes(attributeList);
      }
    }
    // A ~ without a name is not treated as a destructor.
    if (isDestructor) {
      if (name == null) {
        isDestructor = false;
      }
      else {
        name = "~" + name;
      }
    }
    final OCSymbolKind contextDeclType = context.getDeclaratorType();
    final Object parent = context.getParent();
    final OCVisibility visibility = context.getVisibility();
    final OCSymbolWithQualifiedName container = context.getParentSymbol();
    final boolean isConstexpr = context.hasModifier(OCSymbolAttribute.CONSTEXPR);
    // A parameter declared with a function type becomes a pointer to that function, as in void
    // g(int f(int)).
    if (type instanceof OCFunctionType && context.getDeclaratorType() == OCSymbolKind.PARAMETER) {
      type = OCPointerType.to(type);
    }
    if (context.isConstexpr()) {
      // A constexpr declaration gets a const-qualified type.
      type = type.cloneWithConstModifier(project);
    }
    final OCSymbol result;
    // Only processInstanceVariables creates contexts with both a class parent and a visibility, so
    // instance-variable symbols come only from there.
    if (parent instanceof OCClassSymbol && visibility != null) {
      OCClassSymbol parentClass = (OCClassSymbol)parent;
      result = new OCInstanceVariableSymbolImpl(myVirtualFile, offset, name, attributeList, parentClass, type, visibility, null);
    }
    else {
      OCQualifiedName qualifiedName = OCQualifiedName.interned(qualifier, name);
      List<OCTypeParameterSymbol> templateParameters;
      List<OCTypeArgument> templateSpecialization = null;
      if (!context.getTemplateParameters().isEmpty()) {
        templateParameters = new ArrayList<OCTypeParameterSymbol>();
      }
      else {
        templateParameters = Collections.emptyList();
      }
      // A function symbol is built only when the name came before any pointer-like modifier, the
      // declarator has parameter lists, it is not a typedef, and the type is a function type. Any
      // other case becomes a variable-like symbol.
      if (!Boolean.TRUE.equals(hasPointerLikeModifiers) && !parameterLists.isEmpty() && !typeBuilder.isTypedef() && type instanceof OCFunctionType) {
        int funProps = 0;
        // Marked pure virtual when it is virtual and has an initializer (= 0) that is not =
        // default or = delete.
        if (context.isVirtual() && initializer != null &&
            !context.hasModifier(OCSymbolAttribute.DEFAULT) && !context.hasModifier(OCSymbolAttribute.DELETE)) {
          funProps |= OCFunctionSymbol.Property.IS_PURE_VIRTUAL.getMask();
        }
        if (context.isTemplateSymbol()) funProps |= OCFunctionSymbol.Property.IS_TEMPLATE.getMask();
        if (conversionOperatorType != null) funProps |= OCFunctionSymbol.Property.IS_CONVERSION_OPERATOR.getMask();
        if (isCppOperator) funProps |= OCFunctionSymbol.Property.IS_OPERATOR.getMask();
        if (isUDL) funProps |= OCFunctionSymbol.Property.IS_UDL.getMask();
        int funAttrs = context.getModifiers();
        if (isFinal) funAttrs |= OCSymbolAttribute.FINAL.getMask();
        if (isOverride) funAttrs |= OCSymbolAttribute.OVERRIDE.getMask();

        // destructors get the same symbol kinds as constructors
        final boolean isDestructorOrConstructor
          = isDestructor || qualifier != null && name != null && name.equals(qualifier.getName()) ||
            container instanceof OCStructSymbol && name != null && name.equals(container.getName()) ||
            container instanceof OCStructSymbol && context.isDeclarationWithoutType && !isCppOperator && conversionOperatorType == null;
        // This covers four cases: destructors; out-of-line A::A() with the qualifier matching the
        // name; Foo() inside struct Foo; and a declaration without a type inside a struct that is
        // neither an operator nor a conversion. Definitions become constructor declarations and
        // anything else becomes a constructor predeclaration.
        final OCSymbolKind kind;
        if (isDestructorOrConstructor) {
          kind = contextDeclType == OCSymbolKind.FUNCTION_DECLARATION
                 ? OCSymbolKind.CPP_CONSTRUCTOR_DECLARATION
                 : OCSymbolKind.CPP_CONSTRUCTOR_PREDECLARATION;
        }
        else {
          // Definitions keep FUNCTION_DECLARATION, and every other function becomes a
          // predeclaration.
          kind =
            contextDeclType == OCSymbolKind.FUNCTION_DECLARATION ? contextDeclType : OCSymbolKind.FUNCTION_PREDECLARATION;
        }
        final ComplexTextRange scope = getComplexTextRange(parent);
        List<OCDeclaratorSymbol> firstParamSymbols = parameterSymbols.get(0);
        List<OCType> firstParamTypes = parameterTypes.get(0);
        List<String> firstParamNames = parameterNames.get(0);
        List<Object> defaultValues = OCTypeUtils.getDefaultValues(isConstexpr, firstParamSymbols);
        if (specialization != null) {
          //template specialization
          templateSpecialization = new ArrayList<OCTypeArgument>();
        }
        // A function declared inside a callable, such as a declaration within a function body,
        // becomes a local function symbol.
        if (parent instanceof OCElement && PsiTreeUtil.getContextOfType((OCElement)parent, OCCallable.class) != null) {
          result = new OCLocalFunctionSymbol(
            myVirtualFile, offset, container, qualifiedName,
            templateParameters, templateSpecialization, funProps, funAttrs, attributeList, 
            (OCFunctionType)type, defaultValues, kind, scope);
        }
        else if (context.isTemplateValueParameter()) {
          final OCExpressionSymbol initializerSymbol =
            (initializer != null ? processExpression(initializer, context) : null);
          result = new OCTypeParameterValueSymbol(myVirtualFile,
                                                  offset,
                                                  container,
                                                  qualifiedName,
                                                  initializerSymbol,
                                                  Collections.emptyList(),
                                                  type,
                                                  OCSymbolKind.TEMPLATE_VALUE_PARAMETER,
                                                  templateParameters,
                                                  templateSpecialization,
                                                  0,
                                                  funAttrs,
                                                  scope,
                                                  visibility);
        } else if (context.isDeductionGuide) {
          result = new OCDeductionGuideSymbol(myVirtualFile,
                                                  offset,
                                                  container,
                                                  name,
                                                  templateParameters,
                                                  firstParamSymbols);

        }
        else {
          result = new OCFunctionSymbol(
            myVirtualFile, offset, container, qualifiedName, 
            templateParameters, templateSpecialization, funProps, funAttrs, attributeList, 
            (OCFunctionType)type, defaultValues, kind, visibility);
        }
        if (specialization != null) {
          // Specialization arguments are processed with the function as parent symbol and the
          // flags for being inside template arguments and for specialization set.
          final DeclarationContext<T> declarationContext = createDeclarationContext(context.getCurrentDeclaration(), (OCSymbolWithQualifiedName)result);
          declarationContext.setInsideTemplateArguments(true);
          declarationContext.setSpecialization(true);
          processTemplateArgumentList(specialization, templateSpecialization, builder, declarationContext);
        }
        final DeclarationContext<T> innerContext = createDeclarationContext(context.getCurrentDeclaration(), (OCSymbolWithQualifiedName)result);
        innerContext.setLocalContext(context.getLocalContext());
        // Template parameters are parsed with the function as their parent. The type builder then
        // uses this inner context, so names in the return type resolve within the function's
        // scope.
        for (T params : context.getTemplateParameters()) {
          processTemplateParameterList(params, templateParameters, innerContext);
          ((ArrayList)templateParameters).trimToSize();
        }
        typeBuilder.setLocalContext(innerContext);
        // transfer the references
        for (Pair<OCSymbolReference, Long> pair : context.getReferencesInDeclaration()) {
          if (pair.first instanceof OCSymbolReference.GlobalReference) {
            ((OCSymbolReference.GlobalReference)pair.first).setSymbolContext((OCSymbolWithQualifiedName)result, pair.second);
          }
        }
        if (trailingReturnType != null) {
          // The trailing return type is learned into the same builder after auto, so the getResult
          // below includes it.
          processTypeElement(trailingReturnType, typeBuilder, builder, innerContext);
        }
        if (result instanceof OCDeductionGuideSymbol && context.myDeductionGuideTypeElement != null) {
          // The guided type is learned into the same builder and stored on the guide.
          processTypeElement(context.myDeductionGuideTypeElement, typeBuilder, builder, innerContext);
          ((OCDeductionGuideSymbol)result).setGuidedType(typeBuilder.getResult());
        }
        OCType returnType;
        if (templateParameters.isEmpty()) {
          returnType = typeBuilder.getResult();
        }
        else {
          // For templates, the setter makes the function the parent of the template parameter
          // types found in the return type, the conversion type and the qualifier.
          final OCTypeParentSymbolSetter setter = new OCTypeParentSymbolSetter((OCSymbolWithQualifiedName)result);
          returnType = typeBuilder.getResult().accept(setter);
          
          if (conversionOperatorType != null) {
            conversionOperatorType = conversionOperatorType.accept(setter);
          }
          ((OCSymbolWithQualifiedNameImpl)result).setQualifier(setter.replaceQualifiedName(qualifier));
        }

        if (result instanceof OCFunctionSymbol && context.isConstexpr() &&
            !(returnType instanceof OCAutoType)) {
          // A constexpr function's return type is wrapped in an OCAutoType that carries the
          // declared return type, unless it is already an auto type.
          returnType = new OCAutoType(null, null, returnType, true, false);
        }

        // The function type uses the first parameter lists, which the loop at the end fills in
        // place.
        OCFunctionType funType = (OCFunctionType)typeBuilder.createFunction(
          returnType, firstParamTypes,
          firstParamNames, false,
          isConstFun, isVolatileFun, isLvalueFun, isRvalueFun, ESI
        );


        // A destructor returns void. A constructor inside its struct returns that struct's type.
        // An out-of-line constructor such as A::A() returns a reference type built from the
        // qualifier, and that reference is recorded in the context.
        if (isDestructorOrConstructor) {
          if (isDestructor) {
            //result type for destructor should be void
            funType = new OCFunctionType(OCVoidType.instance(), firstParamTypes, firstParamNames, ESI);
          }
          else if (container instanceof OCStructSymbol && name != null && name.equals(container.getName())) {
            //result type for constructor should be that struct type
            funType = new OCFunctionType(new OCStructType((OCStructSymbol)container), firstParamTypes, firstParamNames, ESI);
          }
          else {
            final OCReferenceType referenceType =
              new OCReferenceTypeBuilder(qualifier, container, myVirtualFile, getComplexOffsetFromNode(declaratorNode),
                                         false, false, false)
                .build();
            context.addSymbolReference(Pair.create(referenceType.getReference(myLanguageKind.isObjC()), getComplexOffsetFromNode(declaratorNode)));
            funType = new OCFunctionType(referenceType, firstParamTypes, firstParamNames, ESI);
          }
        }

        if (conversionOperatorType != null) {
          // A conversion operator returns its target type, so operator int() returns int.
          funType = new OCFunctionType(conversionOperatorType, firstParamTypes, firstParamNames,
                                       isConstFun, isVolatileFun, isLvalueFun, isRvalueFun, ESI);
        }

        if (result instanceof OCFunctionSymbol) {
          ((OCFunctionSymbol)result).setType(funType);
        }
        else if (result instanceof OCDeclaratorSymbolImpl) {
          ((OCDeclaratorSymbolImpl)result).setType(funType);
        }
      }
      else {
        // Works out the kind of a variable-like symbol. A typedef comes first. Then certain
        // context kinds are kept: enum constants, fields, parameters, catch variables, extern
        // predeclarations and template value parameters. Otherwise the kind is a local variable
        // when a parent exists. At global scope, int x; is a predeclaration and int x = 1; is a
        // global variable.
        OCSymbolKind declType = null;
        if (typeBuilder.isTypedef()) {
          declType = OCSymbolKind.TYPEDEF;
        }
        else if (contextDeclType != null) {
          switch (contextDeclType) {
            case ENUM_CONST:
            case STRUCT_FIELD:
            case PARAMETER:
            case CATCH_EXCEPTION_VARIABLE:
            case GLOBAL_VARIABLE_PREDECLARATION:
            case TEMPLATE_VALUE_PARAMETER:
              declType = contextDeclType;
              break;
          }
        }
        if (declType == null) {
          declType = parent != null 
                     ? OCSymbolKind.LOCAL_VARIABLE 
                     : initializer == null && !context.isStructuredBindingDeclaration ? OCSymbolKind.GLOBAL_VARIABLE_PREDECLARATION : OCSymbolKind.GLOBAL_VARIABLE;
        }
        final ComplexTextRange scope = getComplexTextRange(parent);
        for (T params : context.getTemplateParameters()) {
          processTemplateParameterList(params, templateParameters, context);
          ((ArrayList)templateParameters).trimToSize();
        }
        if (specialization != null) {
          templateSpecialization = new ArrayList<OCTypeArgument>();
        }
        int props = 0;
        int attrs = context.getModifiers();
        if (typeBuilder.isConst()) {
          attrs |= OCSymbolAttribute.CONST.getMask();
        }
        if (context.isLambdaInitCapture()) {
          props |= OCDeclaratorSymbol.Property.IS_DECLARED_IN_LAMBDA_CAPTURE.getMask();
        }
        // The array-initializer flag is saved, then set when this declarator is an array, so that
        // processCompoundInitializer keeps only the first element. The saved value is restored
        // below.
        final boolean isArrayInitializer = context.isArrayInitializer();
        context.setArrayInitializer(type instanceof OCArrayType);
        if (context.isTemplateValueParameter()) {
          final OCExpressionSymbol initializerSymbol =
            (initializer != null ? processExpression(initializer, context) : null);
          result = new OCTypeParameterValueSymbol(myVirtualFile,
                                                  offset,
                                                  container,
                                                  qualifiedName,
                                                  initializerSymbol,
                                                  Collections.emptyList(),
                                                  type,
                                                  OCSymbolKind.TEMPLATE_VALUE_PARAMETER,
                                                  templateParameters,
                                                  templateSpecialization,
                                                  props,
                                                  attrs,
                                                  scope,
                                                  visibility);
        }
        else {
          final OCInitializerSymbol initializerSymbol =
            (initializer != null ? processInitializer(initializer, context) : null);
          // For a parameter, the attribute bits are replaced by its index, and a property bit
          // marks that they hold an index. The third parameter, for example, stores 2.
          if (context.getParameterIndex() != -1) {
            props = OCDeclaratorSymbol.Property.IS_ENCODED_PARAM_INDEX.getMask();
            attrs = context.getParameterIndex();
          }
          result = new OCDeclaratorSymbolImpl(myVirtualFile,
                                              offset,
                                              container,
                                              qualifiedName,
                                              attributeList,
                                              type,
                                              declType,
                                              initializerSymbol,
                                              templateParameters,
                                              templateSpecialization,
                                              props,
                                              attrs,
                                              scope,
                                              visibility);
        }
        context.setArrayInitializer(isArrayInitializer);
        // Specialization arguments of a variable template are processed with the variable as
        // parent symbol.
        if (specialization != null) {
          final DeclarationContext<T> declarationContext = createDeclarationContext((OCSymbolWithQualifiedName)result);
          declarationContext.setInsideTemplateArguments(true);
          declarationContext.setSpecialization(true);
          processTemplateArgumentList(specialization, templateSpecialization, builder, declarationContext);
        }
        if (!templateParameters.isEmpty()) {
          // The setter makes the variable the parent of the template parameter types in its type.
          final OCTypeParentSymbolSetter setter = new OCTypeParentSymbolSetter((OCSymbolWithQualifiedName)result);
          type = type.accept(setter);
          ((OCDeclaratorSymbolImpl)result).setType(type);
        }
        // For a typedef, references whose context was a struct are re-anchored to the typedef
        // symbol.
        if (result.getKind() == OCSymbolKind.TYPEDEF) {
          for (Pair<OCSymbolReference, Long> pair : context.getReferencesInDeclaration()) {
            if (pair.first instanceof OCSymbolReference.GlobalReference && ((OCSymbolReference.GlobalReference)pair.first).getSymbolContext() instanceof OCStructSymbol) {
              ((OCSymbolReference.GlobalReference)pair.first).setSymbolContext((OCSymbolWithQualifiedName)result, pair.second);
            }
          }
        }
      }
    }
    // Parameter lists are processed after the result exists, so parameters get it as their parent
    // symbol, or the container when the result has no qualified name. Index i takes the list at
    // parameterLists.size() - i - 1, so index 0 gets the last list in source order. The type lists
    // filled here are the same objects used by the function types built above.
    for (int i = 0; i < parameterLists.size(); i++) {
      ArrayList<OCDeclaratorSymbol> symbols = (ArrayList<OCDeclaratorSymbol>)parameterSymbols.get(i);
      ArrayList<OCType> types = (ArrayList<OCType>)parameterTypes.get(i);
      List<String> names = parameterNames.get(i);
      T node = parameterLists.get(parameterLists.size() - i - 1);

      DeclarationContext<T> innerContext = new DeclarationContext<T>();
      innerContext.setAssumeNonNull(context.isAssumeNonNull());
      innerContext.parent = node;
      innerContext.myParentSymbol = result instanceof OCSymbolWithQualifiedName ? (OCSymbolWithQualifiedName)result : container;
      processParameterList(node, symbols, types, innerContext, names);
      symbols.trimToSize();
      types.trimToSize();
    }
    if (result instanceof OCFunctionSymbol) {
      // Default values are computed again now that the first parameter list holds its symbols.
      List<Object> defaultValues = OCTypeUtils.getDefaultValues(isConstexpr, parameterSymbols.get(0));
      ((OCFunctionSymbol)result).setDefaultValues(defaultValues);
    }
    // Emitted only after its type and parameters are complete.
    builder.process(result);
    return result;
  }

  /**
   * Returns the source range of a PSI element, an AST composite element or a PsiBuilder marker.
   * Any other value, including null, gives null.
   */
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
    // Explicit checks call $$$reportNull$$$0, which throws IllegalArgumentException when a
    // @NotNull argument is null.
    if (initializer == null) $$$reportNull$$$0(115);
    if (context == null) $$$reportNull$$$0(116);

    // The initializer becomes an expression symbol, or an unknown one when it cannot be parsed.
    // The PSI element is included when the tree is an AST.
    final OCExpressionSymbol initializerSymbol = getExpressionSymbol(initializer, context);
    final OCExpression initializerElement = getExpressionElement(initializer);
    final int declaratorIndex = context.myDeclaratorIndex;
    return new OCStructuredBindingType(initializerSymbol, initializerElement, declaratorIndex, isConst, isVolatile, inForeachStatement);
  }

  @NotNull
  private OCAutoType createAutoType(@NotNull T initializer, @Nullable OCType type, @NotNull DeclarationContext<T> context) {
    if (initializer == null) $$$reportNull$$$0(117);
    if (context == null) $$$reportNull$$$0(118);

    // The auto type carries the initializer's expression symbol and, for AST trees, its PSI
    // expression, along with the declared type.
    final OCExpressionSymbol initializerSymbol = getExpressionSymbol(initializer, context);
    final OCExpression initializerElement = getExpressionElement(initializer);
    return new OCAutoType(initializerSymbol, initializerElement, type, false, false);
  }

  /**
   * Counts the length of an array from its initializer. For a char array initialized by a string
   * literal, the length comes from the literal. Otherwise it counts the expression children, so
   * {1, 2, 3} gives 3. For char arrays a parenthesised string inside braces is unwrapped first. A
   * designated initializer returns -1 and the count stops there.
   */
  private int evaluateArrayLengths(@NotNull T initializer, boolean isCharArray) {
    if (initializer == null) $$$reportNull$$$0(119);

    int length = 0;
    if (isCharArray && type(initializer) == OCElementTypes.LITERAL_EXPRESSION) return getStringLiteralLength(initializer);

    for (T child : getChildren(initializer)) {
      // Only char arrays unwrap parentheses, so that ("ab") inside braces is measured as a string.
      while (isCharArray && type(child) == OCElementTypes.PAREN_EXPRESSION) {
        T subexpression = getParenSubexpression(child);
        if (subexpression == null) break;
        child = subexpression;
      }

      IElementType elementType = type(child);

      if (isCharArray && elementType == OCElementTypes.LITERAL_EXPRESSION) {
        int stringLiteralLength = getStringLiteralLength(child);
        // A literal with no string tokens, such as 'a', has length 0 and is counted as one element
        // instead. So {'a', 'b'} gives 2.
        if (stringLiteralLength > 0) {
          return stringLiteralLength;
        }
      }
      else if (elementType == OCElementTypes.DESIGNATED_INITIALIZER) {
        return -1;
      }
      if (OCElementTypes.EXPRESSIONS.contains(elementType)) {
        length++;
      }
    }

    return length;
  }

  /**
   * Adds up the content length of each adjacent string token and adds one for the terminator: "ab"
   * "cd" gives 2 + 2 + 1 = 5. A literal with no string token gives 0.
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

  /**
   * Returns a new mutable ArrayList, which callers append to. Each attribute's identifiers are
   * added by name. Parameters are added as the parameter prefix of the latest name followed by the
   * parameter text, and are prefixed with an empty name if no identifier came first. CUDA keywords
   * are added by their text. All entries are interned.
   */
  @NotNull
  public List<String> processAttributeList(@NotNull T node) {
    if (node == null) $$$reportNull$$$0(120);

    List<String> answer = new ArrayList<>();
    for (T child : getChildren(node)) {
      IElementType elementType = type(child);
      if (elementType == OCElementTypes.ATTRIBUTE) {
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

  /**
   * Evaluates the first literal child through OCElementUtil.getConstValue, using the inclusion
   * context. It returns null when the node has no literal child.
   */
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

  /**
   * Returns the first expression inside a parenthesised expression. For any other node, or when
   * there is none, it returns null.
   */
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

  /**
   * Only AST trees carry PSI elements. Light trees and non-expression nodes give null.
   */
  @Nullable
  private OCExpression getExpressionElement(@NotNull T child) {
    if (child == null) $$$reportNull$$$0(124);

    if (child instanceof CompositeElement) {
      final PsiElement element = ((CompositeElement)child).getPsi();
      if (element instanceof OCExpression) return (OCExpression)element;
    }
    return null;
  }

  /**
   * Never returns null. An expression that cannot be parsed becomes an unknown expression symbol
   * at the node's offset.
   */
  @NotNull
  public OCExpressionSymbol getExpressionSymbol(@NotNull T child, @NotNull DeclarationContext<T> context) {
    if (child == null) $$$reportNull$$$0(125);
    if (context == null) $$$reportNull$$$0(126);

    final OCExpressionSymbol symbol = processExpression(child, context);
    return symbol != null ? symbol : new OCUnknownExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(child));
  }

  /**
   * An argument list, as in T x(1, 2), becomes an argument list symbol from the arguments that can
   * be parsed. Any other initializer is handled as an expression.
   */
  @Nullable
  private OCInitializerSymbol processInitializer(@NotNull T expr, @NotNull DeclarationContext<T> context) {
    if (expr == null) $$$reportNull$$$0(127);
    if (context == null) $$$reportNull$$$0(128);

    if (type(expr) == OCElementTypes.ARGUMENT_LIST) {
      final List<OCExpressionSymbol> arguments = new ArrayList<>();
      collectExpressionsFromChildren(expr, context, arguments);
      return new OCArgumentListSymbol(myVirtualFile, getComplexOffsetFromNode(expr), arguments);
    }

    return processExpression(expr, context);
  }

  /**
   * Builds an expression symbol for the node kinds handled below. It returns null for any other
   * kind, or when a required part is missing or cannot be parsed. Every branch recurses into its
   * operands with the same context.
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

      for (T child : getChildren(expr)) {
        IElementType childType = type(child);

        // For a + b the first expression is the left side and the last one the right. A symbol is
        // built only when both sides and the operator are present.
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

        // Only the first expression child becomes the operand. Unary expressions and user-defined
        // literal expressions are handled the same way.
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

        // The first three expressions are the condition and the two branches.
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
      // No symbol is built when no literal value can be evaluated.
      Object value = getIntegerConstValue(expr);

      if (value != null) {
        ArrayList<String> literals = new ArrayList<>();
        // next() cannot fail here, because a non-null value means a literal child exists. The
        // first child's type is taken even when that child is not itself a literal.
        IElementType firstChildType = type(getChildren(expr).iterator().next());
        getChildren(expr).iterator().forEachRemaining(child -> {
          IElementType type = type(child);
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
      // Inside a function body a local reference is built, and elsewhere a global one anchored at
      // the parent symbol. Inside a lambda the reference is wrapped so it can see the lambda's
      // locals. It is recorded so that processDeclarator can re-anchor it.
      OCQualifiedName name = processQualifiedName(expr, null, context);
      OCSymbolReference reference = context.getLocalContext() != null
                                    ? OCSymbolReference.getLocalReference(name, context.getLocalContext())
                                    : OCSymbolReference
                                      .getGlobalReference(name, context.getParentSymbol(), myVirtualFile, getComplexOffsetFromNode(expr));
      if (context.getLambda() != null) {
        reference =
          OCSymbolReference.getLambdaLocalReference(name, getComplexOffsetFromNode(expr), context.getLambda(), reference);
      }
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

        // For a.b or p->b the expression child is the qualifier, and the last one wins.
        if (OCElementTypes.EXPRESSIONS.contains(childType)) {
          qualifier = processExpression(child, context);
        }

        // For a destructor call, as in a.~T, the name is "~" followed by the identifier.
        if (childType == OCTokenTypes.TILDE) {
          name = "~";
        }
        else if (childType == OCTokenTypes.IDENTIFIER) {
          name = (name != null ? name : "") + nodeText(child);
        }
        else if (childType == OCElementTypes.QUALIFIED_EXPRESSION_ACCESSOR) {
          for (T grChild : getChildren(child)) {
            // An arrow in the accessor marks access through a pointer.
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
      // For sizeof...(Ts) the ellipsis comes before the operand, so isVariadic is already set when
      // the operand is reached. The first operand ends the loop, whether it is an expression or a
      // type.
      boolean isVariadic = false;
      for (T child : getChildren(expr)) {
        IElementType childType = type(child);
        if (OCElementTypes.EXPRESSIONS.contains(childType)) {
          OCExpressionSymbol operand = processExpression(child, context);
          return operand != null ? new OCSizeofExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), operand, isVariadic)
                                 : null;
        }

        if (OCElementTypes.TYPE_ELEMENT == childType) {
          OCType type = processTypeElement(child, createTypeBuilder(context), null, context);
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
      // @throw is marked as not a C++ throw. A symbol is always returned, and its operand is null
      // for a bare throw;.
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
      return new OCThrowExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), operand, isCppStatement);
    }
    else if (tt == OCElementTypes.CALL_EXPRESSION) {
      OCExpressionSymbol calleeSymbol = null;
      List<OCExpressionSymbol> arguments = new ArrayList<>();

      for (T child : getChildren(expr)) {
        IElementType childType = type(child);

        if (OCElementTypes.EXPRESSIONS.contains(childType)) {
          // The last expression child is the callee.
          calleeSymbol = processExpression(child, context);
        }
        else if (OCElementTypes.ARGUMENT_LIST == childType) {
          collectExpressionsFromChildren(child, context, arguments);
        }
      }

      if (calleeSymbol != null) {
        OCCallExpressionSymbol callSymbol =
          new OCCallExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), calleeSymbol, arguments);
        // The callee is linked back to the call, so a reference or member access knows it is being
        // called.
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

        // The first expression is the array and the last one is the index.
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
      // Parentheses are transparent: the inner expression's symbol is returned.
      T subexpression = getParenSubexpression(expr);
      if (subexpression != null) {
        return processExpression(subexpression, context);
      }
    }
    else if (tt == OCElementTypes.CAST_EXPRESSION) {
      OCExpressionSymbol operandSymbol = null;
      OCType type = null;
      // C-style is the default. C++ cast keywords change the kind. For a functional cast such as
      // T(x), the operand is read from the argument list.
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
      // No symbol is built without a target type.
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
      // Only a comma expression with exactly two parts is built. Unknown placeholders count toward
      // the two.
      if (expressions.size() == 2) {
        return new OCCommaExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), expressions.get(0), expressions.get(1));
      }
    }
    else if (tt == OCElementTypes.CPP_LAMBDA_EXPRESSION) {
      // A lambda with no explicit return type, or with an auto return type, gets its return type
      // from the return statements of its body. Its locals and parameters are collected and
      // sorted. The body context keeps the outer parent symbol and local context, with
      // assume-nonnull off. Without such a body, the lambda keeps its explicit return type and has
      // no returns or locals.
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
          result = new OCLambdaExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), returnExpressions, parameters,
                                                localVarsAndParams, parameterTypes, null);
          DeclarationContext<T> lambdaContext = new DeclarationContext<>(null, child, context.getParentSymbol(), null, context.getLocalContext(), false);
          lambdaContext.setLambda(result);
          collectReturnsAndLocalSymbols(child, lambdaContext, returnExpressions, localVarsAndParams);
          ContainerUtil.sort(localVarsAndParams, OCLambdaExpressionSymbol.variablesComparator);
          ((ArrayList)returnExpressions).trimToSize();
          ((ArrayList)localVarsAndParams).trimToSize();
        }
      }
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
      // The [ tokens inside the type element are counted as array dimensions, so new int[n][4]
      // gives 2 when both brackets are inside the type element. A braced initializer marks list
      // initialization.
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
      // The first expression that can be parsed becomes the pack operand, as in args....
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


  /**
   * Unparsable elements become unknown placeholders. Inside an array initializer only the first
   * element is kept, so {1, 2, 3} becomes {1}.
   */
  @NotNull
  private OCExpressionSymbol processCompoundInitializer(@NotNull final T expr, @NotNull final DeclarationContext<T> context) {
    List<OCExpressionSymbol> initializers = new ArrayList<>();
    for (T child : getChildren(expr)) {
      final IElementType argType = type(child);
      if (OCElementTypes.EXPRESSIONS.contains(argType)) {
        initializers.add(getExpressionSymbol(child, context));
      }
    }
    if (context.isArrayInitializer()) {
      initializers = initializers.isEmpty() ? initializers : Collections.singletonList(initializers.get(0));
    }
    return new OCInitializerListExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), initializers);
  }

  /**
   * Expressions that cannot be parsed are left out, so the list may be shorter than the number of
   * expression children.
   */
  private void collectExpressionsFromChildren(@NotNull final T expr,
                                              @NotNull final DeclarationContext<T> context,
                                              @NotNull final List<OCExpressionSymbol> expressions) {
    for (T child : getChildren(expr)) {
      if (OCElementTypes.EXPRESSIONS.contains(type(child))) {
        final OCExpressionSymbol expressionSymbol = processExpression(child, context);
        if (expressionSymbol != null) {
          expressions.add(expressionSymbol);
        }
      }
    }
  }

  /**
   * Walks a body recursively. The expressions of return statements are collected, and local
   * declarations are processed with their symbols kept in the list instead of being emitted to the
   * main builder. A nested block gets a new context with the block as parent, so local scopes
   * follow the blocks, and it keeps the same lambda. Every other node is searched with the current
   * context.
   */
  private void collectReturnsAndLocalSymbols(@NotNull final T statement,
                                             @NotNull final DeclarationContext<T> context,
                                             @NotNull final List<OCExpressionSymbol> returnExpressions,
                                             @NotNull final List<OCDeclaratorSymbol> localVariables) {
    for (T child : getChildren(statement)) {
      IElementType tt = type(child);
      if (tt == OCElementTypes.RETURN_STATEMENT) {
        collectExpressionsFromChildren(child, context, returnExpressions);
      }
      else if (tt == OCElementTypes.DECLARATION || tt == OCElementTypes.STRUCTURED_BINDING_DECLARATION) {
        // Only symbols of type OCDeclaratorSymbolImpl are kept. Returning true lets all the
        // declarators be processed.
        processDeclaration(child, symbol -> {
          if (symbol instanceof OCDeclaratorSymbolImpl) {
            localVariables.add((OCDeclaratorSymbol)symbol);
          }
          return true;
        }, context);
      }
      else if (OCElementTypes.BLOCK_STATEMENTS.contains(tt)) {
        final DeclarationContext<T> newContext = new DeclarationContext<>(null, child, context.getParentSymbol(), null, null, false);
        newContext.setLambda(context.getLambda());
        collectReturnsAndLocalSymbols(child, newContext, returnExpressions, localVariables);
      }
      else {
        collectReturnsAndLocalSymbols(child, context, returnExpressions, localVariables);
      }
    }
  }

  /**
   * The context is copied and marked as a template value context, so non-type parameters, such as
   * int N, become value parameter symbols in processDeclarator. Type parameters go through
   * processTypeParameter. The collector keeps the source order.
   */
  private void processTemplateParameterList(@NotNull final T parameterListNode,
                                            @NotNull final List<OCTypeParameterSymbol> collector,
                                            @NotNull DeclarationContext<T> context) {
    context = createDeclarationContext(context.getParent(), context.getParentSymbol());
    context.setTemplateValueParameter(true);

    for (T child : getChildren(parameterListNode)) {
      if (type(child) == OCElementTypes.CPP_TYPE_PARAMETER_DECLARATION) {
        collector.add(processTypeParameter(child, context));
      }
      else if (type(child) == OCElementTypes.PARAMETER_DECLARATION) {
        processDeclaration(child, symbol -> {
          if (symbol instanceof OCTypeParameterValueSymbol) {
            collector.add((OCTypeParameterSymbol)symbol);
          }
          return true;
        }, context);
      }
    }
  }

  /**
   * Sets the index of each parameter declaration (0, 1, 2, ...) on the context before processing
   * it, then restores the previous index. This keeps the outer index correct after nested lists,
   * such as the parameters of a function pointer parameter.
   */
  private void processParameterList(@NotNull final T parameterListNode,
                                    @Nullable final List<OCDeclaratorSymbol> parameterSymbols,
                                    @NotNull final List<OCType> parameterTypes,
                                    @NotNull final DeclarationContext<T> context,
                                    @Nullable final List<String> parameterNames) {
    int paramIndex = 0;
    final int oldParameterIndex = context.getParameterIndex();
    for (T child : getChildren(parameterListNode)) {
      if (type(child) == OCElementTypes.PARAMETER_DECLARATION) {
        context.setParameterIndex(paramIndex++);
        processParameterDeclaration(child, context, symbol -> {
          if (parameterSymbols != null) {
            parameterSymbols.add(symbol);
          }
          if (parameterNames != null) {
            parameterNames.add(symbol.getName());
          }
          // Each parameter found adds its type, and also its symbol and name when those lists are
          // given, so all three lists stay aligned.
          parameterTypes.add(symbol.getType());
          return true;
        });
      }
    }
    context.setParameterIndex(oldParameterIndex);
  }

  /**
   * Creates a fresh PARAMETER context that copies the assume-nonnull state, parent, parent symbol,
   * parameter index and local context. Only OCDeclaratorSymbolImpl results reach the processor, so
   * any other symbol declared within the parameter is dropped.
   */
  private void processParameterDeclaration(@NotNull final T declarationNode,
                                           @NotNull final DeclarationContext<T> context,
                                           @NotNull final Processor<OCDeclaratorSymbol> processor) {
    final DeclarationContext<T> innerContext = new DeclarationContext<>(OCSymbolKind.PARAMETER);
    innerContext.setAssumeNonNull(context.isAssumeNonNull());
    innerContext.myParentSymbol = context.myParentSymbol;
    innerContext.parent = context.parent;
    innerContext.setParameterIndex(context.getParameterIndex());
    innerContext.setLocalContext(context.getLocalContext());

    processDeclaration(declarationNode, symbol -> {
      if (symbol instanceof OCDeclaratorSymbolImpl) {
        processor.process((OCDeclaratorSymbol)symbol);
      }
      return true;
    }, innerContext);
  }

  public void processImportModuleStatement(@NotNull T node) {
    List<String> moduleNameParts = new ArrayList<>();
    for (T child : getChildren(node)) {
      if (type(child) == OCTokenTypes.IDENTIFIER) {
        moduleNameParts.add(nodeText(child));
      }
    }
    long offset = getComplexOffsetFromNode(node);
    int offsetAfter = nodeStructure.getEndOffset(node);
    builder.process(new OCModuleImportSymbol(myVirtualFile, offset, StringUtil.join(moduleNameParts, "."), offsetAfter));
  }

  /**
   * Builds an include symbol. #import sets import-once and #include_next sets next. Raw,
   * unprocessed content logs a warning and stops the scan. A path literal gives the text and the
   * raw token type. An inlined path that comes after it clears the text, so no symbol is built. A
   * path that is too long to inline turns off use of the symbol table. The outer namespace comes
   * from the inner include element type.
   */
  public void processImportDirective(@NotNull T directiveNode) {
    boolean next = false, importOnce = false, isSymTableUsed = true;
    String content = null;
    IElementType type = null;
    List<String> namespace = null;
    for (T child : getChildren(directiveNode)) {
      final IElementType elementType = type(child);
      if (elementType == OCTokenTypes.IMPORT_DIRECTIVE) {
        importOnce = true;
      }
      else if (elementType == OCTokenTypes.INCLUDE_NEXT_DIRECTIVE) {
        next = true;
      }
      else if (elementType == OCTokenTypes.INCLUDE_DIRECTIVE_CONTENT) {
        OCLog.LOG.warn("Raw import in processing: " + nodeText(child));
        break;
      }
      else if (elementType == OCTokenTypes.HEADER_PATH_LITERAL) {
        type = nodeStructure.getTokenType(child);
        content = nodeText(child);
      }
      else if (elementType == OCTokenTypes.HEADER_INLINED_PATH_LITERAL) {
        content = null;
      }
      else if (elementType == OCTokenTypes.HEADER_TOO_LONG_INLINED_PATH_LITERAL) {
        isSymTableUsed = false;
      }
      else if (elementType == OCTokenTypes.INCLUDE_DIRECTIVE_OUTER_NAMESPACE) {
        IElementType tt;
        if (child instanceof ForeignLeafPsiElement) {
          tt = ((ForeignLeafPsiElement)child).getForeignType();
        } else {
          tt = nodeStructure.getTokenType(child);
        }
        OCLog.LOG.assertTrue(tt instanceof OCInnerIncludeElementType, tt);
        namespace = ((OCInnerIncludeElementType)tt).getNamespace();
      }
    }

    if (content != null) {
      OCIncludeSymbol.IncludePath relativePath = OCInclusionContext.extractPath(content, true);

      VirtualFile anchor = myVirtualFile;
      // When the path was produced by a macro, the file named by the macro's own path becomes the
      // anchor used to resolve the include, as long as it resolves to a valid file.
      if (anchor != null && type instanceof OCMacroForeignLeafType) {
        final String pathWithPrefixPunctuator = ((OCMacroForeignLeafType)type).getMacroName();
        if (pathWithPrefixPunctuator != null) {
          OCIncludeSymbol.IncludePath anchorPath = OCInclusionContext.extractPath(pathWithPrefixPunctuator, true);
          VirtualFile anchorFile = context.resolvePath(anchorPath, anchor, false);
          if (anchorFile != null && anchorFile.isValid()) {
            anchor = anchorFile;
          }
        }
      }
      // The include is resolved with the include_next flag. The symbol is emitted even when
      // nothing resolves, with a null file.
      VirtualFile include = anchor == null ? null : context.resolvePath(relativePath, anchor, next);

      long offset = getComplexOffsetFromNode(directiveNode);
      int offsetAfter = nodeStructure.getEndOffset(directiveNode);
      OCIncludeSymbol symbol =
        new OCIncludeSymbol(myVirtualFile, offset, include, relativePath, importOnce, next, offsetAfter, namespace, isSymTableUsed);
      builder.process(symbol);
      if (include == null && LOG_UNRESOLVED_SYMBOLS) {
        OCLog.LOG.warn("Can't resolve: " + content);
      }
    }
  }

  /**
   * Handles #define and #undef. The first identifier, keyword or macro reference is the macro
   * name. The definition text runs from the name to the end of the directive: #define MAX(a,b)
   * ((a)>(b)?(a):(b)) gives "MAX(a,b) ((a)>(b)?(a):(b))". Only the first name is used, because the
   * loop stops there.
   */
  public void processDefineDirective(@NotNull T directiveNode, boolean define) {
    List<T> children = ContainerUtil.collect(getChildren(directiveNode).iterator());


    for (int i = 0; i < children.size(); i++) {
      T child = children.get(i);
      IElementType tt = type(child);
      if (tt == OCTokenTypes.IDENTIFIER || OCTokenTypes.KEYWORDS.contains(tt) || tt == OCElementTypes.MACRO_REF) {
        final int identOffset = nodeStructure.getStartOffset(child);
        final IElementType type = nodeStructure.getTokenType(child);
        String definition;
        // For a foreign leaf the text is rebuilt from the nodes. Whitespace and comments become
        // single spaces, line continuations are dropped, and directives are kept. Otherwise the
        // text is taken directly from the file's content.
        if (type instanceof ForeignLeafType) {
          final StringBuilder definitionBuilder = new StringBuilder();
          for (int k = i; k < children.size(); k++) {
            final T innerChild = children.get(k);
            final IElementType typeC = type(innerChild);
            if (typeC != OCTokenTypes.EOL_ESCAPE) {
              if (OCTokenTypes.WHITE_SPACE_OR_COMMENT_BIT_SET_WITHOUT_EOL_ESCAPE.contains(typeC)) {
                definitionBuilder.append(' ');
              }
              else {
                definitionBuilder.append(nodeText(innerChild, null, true));
              }
            }
          }
          definition = definitionBuilder.toString();
        }
        else {
          definition = text.substring(identOffset, nodeStructure.getEndOffset(directiveNode));
        }
        if (define) {
          final OCMacroSymbol macro =
            OCMacroSymbol.parseFromDirectiveContent(definition, myVirtualFile, getComplexOffsetFromNode(child));
          if (macro != null) {
            // The inclusion context is updated before the symbol is emitted, so later nodes see
            // the macro. #undef removes it by name.
            context.define(macro);
            builder.process(macro);
          }
        }
        else {
          final OCUndefMacroSymbol macro =
            OCUndefMacroSymbol.parseFromDirectiveContent(definition, myVirtualFile, getComplexOffsetFromNode(child));
          if (macro != null) {
            context.undef(macro.getName());
            builder.process(macro);
          }
        }
        break;
      }
    }
  }

  private void processPragma(@NotNull T root) {
    for (T child : getChildren(root)) {
      final IElementType type = type(child);
      if (!(type instanceof OCPragmaOnceContentElementType)) continue;
      final VirtualFile onceFile = ((OCPragmaOnceContentElementType)type).getFile();
      if (onceFile != null) {
        final String pragmaOnceId = OCInclusionContextUtil.pragmaOnceId(onceFile);
        builder.process(OCMacroSymbol.inclusionGuard(pragmaOnceId));
      }
      break;
    }
  }

  @NotNull
  public OCTypeBuilder createTypeBuilder(@NotNull final DeclarationContext context) {
    // Uses the language kind of the driver.
    return createTypeBuilder(myLanguageKind, context);
  }

  @NotNull
  public OCTypeBuilder createTypeBuilder(@NotNull final OCLanguageKind languageKind, @NotNull final DeclarationContext context) {
    // this.context is the inclusion context, while the parameter named context is the declaration
    // context.
    return new OCTypeBuilder(languageKind, this.context, context, project);
  }

  /**
   * Reports a null passed for a @NotNull parameter; the index tells which parameter of which method.
   */
  private static void $$$reportNull$$$0(int index) {
    throw new IllegalArgumentException("Argument " + index + " for @NotNull parameter of " + OCBuilderDriver.class.getName() + " must not be null");
  }
}
