package com.jetbrains.cidr.lang.symbols;

import com.intellij.lang.ASTNode;
import com.intellij.lang.NodeStructure;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.ASTStructure;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MostlySingularMultiMap;
import com.intellij.util.diff.FlyweightCapableTreeStructure;
import com.jetbrains.cidr.lang.parser.OCElementTypes;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbolImpl;
import com.jetbrains.cidr.lang.symbols.objc.OCCompatibilityAliasSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCGenericParameterSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCGenericParameterSymbolImpl;
import com.jetbrains.cidr.lang.symbols.objc.OCImplementationSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCInterfaceSymbolImpl;
import com.jetbrains.cidr.lang.symbols.objc.OCMemberSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCProtocolSymbolImpl;
import com.jetbrains.cidr.lang.types.OCIdType;
import com.jetbrains.cidr.lang.types.OCReferenceType;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.lang.types.OCTypeBuilder;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbolImpl;
import com.jetbrains.cidr.lang.symbols.cpp.OCNamespaceAliasSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName;
import com.jetbrains.cidr.lang.symbols.objc.OCInstanceVariableSymbolImpl;
import com.jetbrains.cidr.lang.symbols.objc.OCMethodSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCMethodSymbolImpl;
import com.jetbrains.cidr.lang.symbols.objc.OCPropertySymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCPropertySymbolImpl;
import com.jetbrains.cidr.lang.symbols.objc.OCSynthesizeSymbol;
import com.jetbrains.cidr.lang.symbols.objc.SelectorPartSymbolImpl;
import com.jetbrains.cidr.lang.symbols.symtable.OCNamesInternary;
import com.jetbrains.cidr.lang.types.OCUnknownType;
import java.util.EnumMap;
import java.util.EnumSet;
import com.jetbrains.cidr.lang.preprocessor.OCSyntheticLeafType;
import com.jetbrains.cidr.lang.symbols.cpp.OCAliasUsingSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCNamespaceSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCUsingSymbol;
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
import com.jetbrains.cidr.lang.types.OCIntType;
import com.jetbrains.cidr.lang.types.OCPointerType;
import com.jetbrains.cidr.lang.types.OCReferenceTypeBuilder;
import com.jetbrains.cidr.lang.types.OCVoidType;
import com.jetbrains.cidr.lang.types.visitors.OCTypeParentSymbolSetter;
import static com.jetbrains.cidr.lang.parser.OCElementTypes.ARGUMENT_LIST;
import static com.jetbrains.cidr.lang.parser.OCElementTypes.ATTRIBUTES;
import static com.jetbrains.cidr.lang.parser.OCElementTypes.COMPOUND_INITIALIZER;
import static com.jetbrains.cidr.lang.parser.OCElementTypes.CPP_EXCEPTION_SPECIFICATION;
import static com.jetbrains.cidr.lang.parser.OCElementTypes.CPP_NAMESPACE_QUALIFIER;
import static com.jetbrains.cidr.lang.parser.OCElementTypes.CPP_NOEXCEPT_SPECIFIER;
import static com.jetbrains.cidr.lang.parser.OCElementTypes.CPP_QUALIFIED_POINTER;
import static com.jetbrains.cidr.lang.parser.OCElementTypes.EXPRESSIONS;
import static com.jetbrains.cidr.lang.parser.OCElementTypes.LITERAL_EXPRESSION;
import static com.jetbrains.cidr.lang.parser.OCElementTypes.PARAMETER_LIST;
import static com.jetbrains.cidr.lang.parser.OCElementTypes.TEMPLATE_ARGUMENT_LIST;
import static com.jetbrains.cidr.lang.parser.OCElementTypes.TYPE_ELEMENT;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.AND;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.ANDAND;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.BLOCK_KEYWORD;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.COLON2X;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.CONST_KEYWORD;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.DEFAULT_KEYWORD;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.DELETE_CPP_KEYWORD;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.DEREF;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.EQ;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.FINAL_CPP_KEYWORD;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.IDENTIFIER;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.LPAR;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.MUL;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.OPERATOR_CPP_KEYWORD;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.OVERRIDE_CPP_KEYWORD;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.RBRACKET;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.RPAR;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.STRING_LITERAL;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.TILDE;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.VOLATILE_KEYWORD;
import static com.jetbrains.cidr.lang.symbols.OCSymbolKind.PARAMETER;
import static com.jetbrains.cidr.lang.symbols.OCSymbolKind.TEMPLATE_VALUE_PARAMETER;
import static java.lang.Boolean.TRUE;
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
import com.intellij.psi.impl.source.tree.ForeignLeafPsiElement;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.parser.OCInnerIncludeElementType;
import com.jetbrains.cidr.lang.parser.OCPragmaOnceContentElementType;
import com.jetbrains.cidr.lang.preprocessor.OCMacroForeignLeafType;
import com.jetbrains.cidr.lang.symbols.cpp.OCIncludeSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCMacroSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCUndefMacroSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCInitializerListExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCModuleImportSymbol;

public class OCBuilderDriver<T> extends BuilderDriverBase<T, OCFile> {
  /**
   * Shared, immutable attribute list given to a declarator that has no attributes of its own while
   * implicit bridging is on.
   */
  private static final List<String> IMPLICIT_BRIDGING_SINGLETON_LIST = Collections.singletonList("ImplicitBridging");

  protected boolean myImplicitBridgingOn;
  protected boolean myAssumeNonNullOn;

  /**
   * Both feature flags are fixed at construction from the inclusion context's compiler features;
   * when false, nullability attributes and the class property attribute are ignored while reading
   * property attributes, so such source is read as if the attribute were absent.
   */
  private final boolean myHasNullabilityFeature;
  private final boolean myHasClassPropertyFeature;

  /**
   * Offset override, -1 when unset. createForASTNode sets it for a file that has a PSI context,
   * and from then on getComplexOffsetFromNode returns this value for every node, so all symbols of
   * that file share the end offset of the host element's range.
   */
  private long contextOffset = -1L;

  public OCBuilderDriver(
    @Nullable VirtualFile virtualFile,
    @NotNull OCInclusionContext context,
    @Nullable String text,
    @NotNull FlyweightCapableTreeStructure<T> structure,
    @NotNull NodeStructure<T> nodeStructure,
    @NotNull Processor<OCSymbol> builder,
    @NotNull Project project
  ) {
    super(context, text, structure, nodeStructure, builder, virtualFile, project);
    myHasNullabilityFeature = OCCompilerFeatures.supportsNullability(context);
    myHasClassPropertyFeature = OCCompilerFeatures.supportsClassProperty(context);
  }

  /**
   * Builds a driver over an ASTStructure rooted at node, with no source text string,
   * AST_NAMED_NODE_STRUCTURE as node structure, and the caller's inclusion context, builder and
   * the file's project.
   */
  @NotNull
  public static OCBuilderDriver<ASTNode> createForASTNode(
    @NotNull ASTNode node,
    @NotNull OCFile file,
    @NotNull OCInclusionContext context,
    @NotNull Processor<OCSymbol> builder
  ) {
    OCBuilderDriver<ASTNode> builderDriver =
      new OCBuilderDriver<ASTNode>(OCInclusionContextUtil.getVirtualFile(file), context, null, new ASTStructure(node), AST_NAMED_NODE_STRUCTURE, builder,
                                   file.getProject());

    // A non-null PSI context means the file sits inside another element; every symbol of the file
    // then takes the end offset of that element's complex range instead of its own.
    final PsiElement context1 = file.getContext();
    if (context1 != null) {
      builderDriver.setContextOffset(OCSymbolOffsetUtil.getComplexRange(file.getContext()).getEndOffset());
    }

    return builderDriver;
  }

  @NotNull
  public static OCBuilderDriver<ASTNode> createForASTNode(
    @NotNull ASTNode node,
    @NotNull OCFile file,
    @NotNull Processor<OCSymbol> builder
  ) {
    // Uses OCInclusionContext.empty for the file's language kind when the caller has no inclusion
    // context of its own.
    return createForASTNode(node, file, OCInclusionContext.empty(file.getKind(), file), builder);
  }

  @NotNull
  public static OCBuilderDriver<ASTNode> createForASTNode(@NotNull ASTNode node, @NotNull OCFile file) {
    // CommonProcessors.alwaysTrue accepts and drops every symbol, so this variant suits callers
    // that only use what the process methods return, such as the OCType from processDeclaration or
    // the symbol from processGenericParameter.
    return createForASTNode(node, file, CommonProcessors.alwaysTrue());
  }

  /**
   * Offsets computed before this call are not changed, so it must be set before walking.
   */
  public void setContextOffset(long contextOffset) {
    this.contextOffset = contextOffset;
  }

  public void processDeclarationsList(@NotNull final T root) {
    // Records whether the most recent keyword group held CLASS_KEYWORD or PROTOCOL_KEYWORD; it is
    // never reset inside the loop, so a CLASS_PREDEF sibling further down uses the last keyword
    // seen before it.
    IElementType predefClassType = null;
    // True only when this list is itself a linkage specification; each declaration directly under
    // it gets the EXTERN modifier until an LBRACE child clears the flag, so in extern "C" int f();
    // the function is marked extern while declarations after the brace of an extern "C" { } block
    // are not marked by this rule.
    boolean hasImplicitExternSpecifier = type(root) == OCElementTypes.CPP_LINKAGE_SPECIFICATION;
    for (T child : getChildren(root)) {
      IElementType tt = type(child);
      // Function definitions, K&R ones included, start with FUNCTION_DECLARATION as declarator
      // kind so processDeclarator builds a defining function symbol; other declarations start with
      // null and the kind is chosen later from initializer, parent and typedef state.
      if (OCElementTypes.CPP_DECLARATIONS.contains(tt) || tt == OCElementTypes.FUNCTION_KR_DEFINITION) {
        final OCBuilderDriver.DeclarationContext<T> context = new OCBuilderDriver.DeclarationContext<T>(
          tt == OCElementTypes.FUNCTION_DEFINITION || tt == OCElementTypes.FUNCTION_KR_DEFINITION ? OCSymbolKind.FUNCTION_DECLARATION : null
        );
        context.setAssumeNonNull(myAssumeNonNullOn);
        if (hasImplicitExternSpecifier) {
          context.addModifier(OCSymbolAttribute.EXTERN);
        }

        processDeclaration(child, builder, context);
      }

      if (tt == OCElementTypes.OBJC_KEYWORD) {
        for (T grChild : getChildren(child)) {
          IElementType grTt = type(grChild);
          if (grTt == OCTokenTypes.CLASS_KEYWORD || grTt == OCTokenTypes.PROTOCOL_KEYWORD) {
            predefClassType = grTt;
          }
        }
      }
      else if (OCElementTypes.CLASSES.contains(tt) || tt == OCElementTypes.CLASS_PREDEF) {
        // Objective-C class, implementation, protocol and forward declarations; the remembered
        // keyword tells processClassDeclaration whether a forward declaration names a protocol.
        processClassDeclaration(child, builder, predefClassType);
      }
      else if (tt == OCElementTypes.COMPATIBILITY_ALIAS) {
        processCompatibilityAlias(child, builder, new DeclarationContext<T>());
      }
      else if (tt == OCElementTypes.IMPORT_MODULE_STATEMENT) {
        processImportModuleStatement(child);
      }
      else if (tt == OCElementTypes.CLASS_PREDEF_LIST) {
        // A forward-declaration list is walked like a declaration list, so each CLASS_PREDEF
        // inside it sees predefClassType set from the keyword child of that same list.
        processDeclarationsList(child);
      }
      else if (tt == OCElementTypes.CPP_NAMESPACE) {
        // A top-level namespace gets a fresh context and no preset name, builder or namespace
        // symbol, so processNamespace creates and declares its own symbol.
        processNamespace(child, builder, new DeclarationContext<T>(), null, null, null);
      }
      else if (tt == OCElementTypes.CPP_NAMESPACE_ALIAS) {
        processNamespaceAlias(child, builder, new DeclarationContext<T>());
      }
      else if (tt == OCElementTypes.CPP_USING_STATEMENT) {
        processUsingStatement(child, builder, new DeclarationContext<T>());
      }
      else if (tt == OCElementTypes.CPP_LINKAGE_SPECIFICATION) {
        // The recursive call starts with hasImplicitExternSpecifier true again, because its root
        // is the linkage specification itself.
        processDeclarationsList(child);
      }
      else if (tt == OCTokenTypes.LBRACE) {
        // Declarations after the opening brace are inside the block form of the linkage
        // specification and are not given EXTERN implicitly.
        hasImplicitExternSpecifier = false;
      }

      // Runs for every child, including ones already handled above, so directives nested in a
      // declaration or class node are still processed.
      processDefines(child);
    }
  }

  private void processDefines(@NotNull T root) {
    IElementType tt = type(root);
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
      // clang pragmas open and close implicit bridging and assume-nonnull regions
      for (T child : getChildren(root)) {
        if (type(child) == OCTokenTypes.STRING_LITERAL) {
          final String pragmaKey = nodeText(child);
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

  private void processCompatibilityAlias(@NotNull T node, @NotNull Processor<OCSymbol> builder, @NotNull DeclarationContext<T> context) {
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
        OCTypeBuilder typeBuilder = createTypeBuilder(context);
        type = processTypeElement(child, typeBuilder, builder, context);
      }
    }

    if (!StringUtil.isEmptyOrSpaces(name) && type != null) {
      OCCompatibilityAliasSymbol symbol = new OCCompatibilityAliasSymbol(myVirtualFile, nameOffset, name, type);
      builder.process(symbol);
    }
  }

  /**
   * Works in two passes: the first walk over the children only sorts member nodes into lists and
   * reads name, category, superclass, protocols, attributes and generic parameters; the second,
   * once the class symbol exists, builds members into the shared members map, since each member
   * needs the class as parent. Members are added in a fixed order: required methods, optional
   * methods, required properties, optional properties, synthesize lists, then instance variables.
   * Nothing is built when no name identifier was found.
   */
  public void processClassDeclaration(@NotNull T classNode, @NotNull Processor<OCSymbol> builder, @Nullable IElementType predefClassType) {
    final IElementType classType = type(classNode);

    String name = null;
    String category = null;
    T superClassRef = null;
    long nameOffset = -1;

    Set<T> assumeNonNullNodes = new HashSet<T>();

    final List<T> optionalMethodNodes = new ArrayList<T>();
    final List<T> requiredMethodNodes = new ArrayList<T>();
    final List<T> optionalPropertyNodes = new ArrayList<T>();
    final List<T> requiredPropertyNodes = new ArrayList<T>();
    final List<T> synthesizeNodes = new ArrayList<T>();

    List<T> genericParameterNodes = new ArrayList<T>();

    List<String> attList = Collections.emptyList();
    T ivarsNode = null;
    List<String> protocolNames = Collections.emptyList();

    // Follows @optional and @required in tree order: members after @optional go to the optional
    // lists until an @required appears, so "@optional - a; @required - b;" puts a in the optional
    // list and b in the required one.
    boolean isOptional = false;
    for (final T child : getChildren(classNode)) {
      final IElementType tt = type(child);

      if (tt != OCTokenTypes.IDENTIFIER) {
        if (tt == OCElementTypes.CATEGORY_NAME) {
          // An empty string, not null, marks a category node without identifier, as in a class
          // extension with empty parentheses; null means the node is not a category at all.
          category = "";
          for (final T grChild : getChildren(child)) {
            if (type(grChild) == OCTokenTypes.IDENTIFIER) {
              category = nodeText(grChild);
            }
          }
        }
        else if (tt == OCElementTypes.OBJC_KEYWORD) {
          for (final T grChild : getChildren(child)) {
            if (type(grChild) == OCTokenTypes.OPTIONAL_KEYWORD) {
              isOptional = true;
            }
            else if (type(grChild) == OCTokenTypes.REQUIRED_KEYWORD) {
              isOptional = false;
            }
          }
        }
        else if (tt == OCElementTypes.SYNTHESIZED_PROPERTIES_LIST) {
          synthesizeNodes.add(child);
        }
        else if (tt == OCElementTypes.METHOD) {
          if (myAssumeNonNullOn) {
            assumeNonNullNodes.add(child);
          }

          if (isOptional) {
            optionalMethodNodes.add(child);
          }
          else {
            requiredMethodNodes.add(child);
          }
        }
        else if (tt == OCElementTypes.PROPERTY) {
          if (myAssumeNonNullOn) {
            assumeNonNullNodes.add(child);
          }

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
          // The first attribute list becomes attList and later lists are appended to it;
          // processAttributeList returns a fresh ArrayList, so the append has a mutable target.
          if (attList.isEmpty()) {
            attList = processAttributeList(child);
          }
          else {
            attList.addAll(processAttributeList(child));
          }
        }
        else if (tt == OCElementTypes.PROTOCOL_LIST) {
          // A later protocol list replaces an earlier one rather than merging with it.
          protocolNames = collectReferenceNames(child);
        }
        else if (OCElementTypes.CPP_DECLARATIONS.contains(tt)) {
          // C declarations written inside an Objective-C class body are built as globals, or as
          // function declarations for definitions, and go straight to the outer builder rather
          // than into the class members.
          final OCBuilderDriver.DeclarationContext<T> context =
            new OCBuilderDriver.DeclarationContext<T>(tt == OCElementTypes.FUNCTION_DEFINITION ? OCSymbolKind.FUNCTION_DECLARATION : OCSymbolKind.GLOBAL_VARIABLE);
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
      else {
        // The loop ends at the second IDENTIFIER child, so no child after it is sorted into the
        // member lists.
        final String id = nodeText(child);
        if (name != null) {
          // only the first identifier is the class name
          break;
        }
        name = id;
        nameOffset = OCSymbolOffsetUtil.getComplexOffset(nodeStructure, child);
      }
    }

    if (name != null) {
      final MostlySingularMultiMap<String, OCMemberSymbol> members = new MostlySingularMultiMap<String, OCMemberSymbol>();
      // Generic parameters get a mutable list only when there are nodes to fill it; the list is
      // handed to the class symbol before it is filled, because each parameter is built with the
      // class as its parent.
      List<OCGenericParameterSymbol> genericParameters = (!genericParameterNodes.isEmpty()) ? new ArrayList<OCGenericParameterSymbol>()
                                                                                            : ContainerUtil
                                                           .<OCGenericParameterSymbol>emptyList();
      OCClassSymbolImpl klass;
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
        // A forward declaration becomes a protocol or interface symbol with null category and
        // members and no protocols; the choice rests on the keyword remembered by
        // processDeclarationsList, and anything other than PROTOCOL_KEYWORD yields an interface.
        if (predefClassType == OCTokenTypes.PROTOCOL_KEYWORD) {
          klass = new OCProtocolSymbolImpl(myVirtualFile, nameOffset, name, attList, null, null, Collections.<String>emptyList(), null);
        }
        else {
          klass = new OCInterfaceSymbolImpl(myVirtualFile, nameOffset, name, attList, null, null, Collections.<String>emptyList(), null, genericParameters);
        }
      }
      else {
        throw new AssertionError("Unknown class kind");
      }

      processSuperClassRef(superClassRef, klass);

      for (T genericParameterNode : genericParameterNodes) {
        processGenericParameter(genericParameterNode, genericParameters, klass);
      }
      // Shrinks the backing array once all parameters are in; the instanceof test skips the shared
      // empty list.
      if (genericParameters instanceof ArrayList) {
        ((ArrayList)genericParameters).trimToSize();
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

      // The class reaches the builder only after its members map has been filled.
      builder.process(klass);
    }
  }

  /**
   * Resolves the superclass clause into the class's super type. The reference is built in a
   * context whose parent symbol is the class when it has a qualified name; a result that is not an
   * OCReferenceType is replaced by a reference made from the trimmed node text, and a class
   * without superclass clause gets a reference made from an empty string.
   */
  private void processSuperClassRef(@Nullable T superClassRef, @NotNull OCClassSymbolImpl klass) {
    if (superClassRef != null) {
      final OCBuilderDriver.DeclarationContext<T> declarationContext = createDeclarationContext(withQualifiedNameOrNull(klass));
      final OCTypeBuilder typeBuilder = createTypeBuilder(declarationContext);
      processReference(superClassRef, typeBuilder, declarationContext);
      final OCType result = typeBuilder.getResult(false);
      if (result instanceof OCReferenceType) {
        klass.setSuperType((OCReferenceType)result);
      }
      else {
        final String className = nodeText(superClassRef).trim();
        klass.setSuperType(OCReferenceType.fromText(className));
      }
    }
    else {
      klass.setSuperType(OCReferenceType.fromText(""));
    }
  }

  /**
   * Builds one generic parameter with the class as parent and the current assume-nonnull state,
   * and appends it to members unless the node lacked a name.
   */
  public void processGenericParameter(@NotNull T genericParameterNode, @NotNull List<OCGenericParameterSymbol> members, @NotNull OCClassSymbol parent) {
    final DeclarationContext<T> context = new DeclarationContext<T>(null, parent, null, null, null, myAssumeNonNullOn);
    final OCGenericParameterSymbol symbol = processGenericParameter(genericParameterNode, context);
    if (symbol != null) {
      members.add(symbol);
    }
  }

  /**
   * Reads a generic parameter: a variance keyword sets covariance, a TYPE_ELEMENT child is the
   * bound, and the IDENTIFIER is the name. The offset comes from the whole parameter node, not the
   * identifier. Without a bound the constraint defaults to a pointer to id, so "__covariant T"
   * yields COVARIANT with id as bound; without a name the result is null.
   */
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
        OCTypeBuilder innerBuilder = createTypeBuilder(context);
        constraintType = processTypeElement(child, innerBuilder, builder, context);
      }
      else if (tt == OCTokenTypes.IDENTIFIER) {
        name = nodeText(child);
        offset = getComplexOffsetFromNode(genericParameterNode);
      }
    }

    if (name != null && offset != -1) {
      if (constraintType == null) {
        constraintType = OCIdType.pointerToID();
      }

      return new OCGenericParameterSymbolImpl(myVirtualFile, offset, name, Collections.<String>emptyList(), covariance, constraintType);
    }

    return null;
  }


  private void processSynthesizedProperties(@NotNull final T propertyNode,
                                            @NotNull final MostlySingularMultiMap<String, OCMemberSymbol> members,
                                            @NotNull final OCClassSymbol parent) {
    boolean isSynthesize = false;
    boolean isClass = false;

    for (T child : getChildren(propertyNode)) {
      final IElementType tt = type(child);
      if (tt == OCElementTypes.PROPERTY_ATTRIBUTES_LIST) {
        for (T attr : getChildren(child)) {
          if (type(attr) == OCElementTypes.PROPERTY_ATTRIBUTE) {
            for (T attrKid : getChildren(attr)) {
              if (type(attrKid) == OCTokenTypes.IDENTIFIER) {
                final OCPropertySymbol.PropertyAttribute attribute = OCPropertySymbolImpl.parseAttribute(nodeText(attrKid));
                // A class attribute counts only when the compiler supports class properties.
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
          // The first reference names the property, a second one the backing instance variable
          // written after it.
          if (type(grChild) == OCElementTypes.REFERENCE_ELEMENT) {
            if (prop == null) {
              prop = grChild;
            }
            else {
              ivar = grChild;
            }
          }
        }

        // An entry without any reference element is treated as a broken invariant rather than
        // skipped.
        if (prop == null) {
          throw new AssertionError("Property node is null");
        }
        // without an explicit ivar the property name is used
        if (ivar == null) {
          ivar = prop;
        }

        // Only the property name is interned; both names key entries in the members map, so with
        // "@synthesize foo;" the synthesize symbol and the instance variable share the key foo in
        // the multimap.
        final String propName = OCNamesInternary.intern(nodeText(prop));
        final String ivarName = nodeText(ivar);

        members.add(propName,
                    new OCSynthesizeSymbol(parent.getContainingFile(), getComplexOffsetFromNode(child), propName, Collections.<String>emptyList(), parent, isSynthesize, isClass, ivar != prop ? ivarName : null));
        if (isSynthesize) {
          members.add(ivarName, new OCInstanceVariableSymbolImpl(parent.getContainingFile(), getComplexOffsetFromNode(ivar), ivarName, Collections.<String>emptyList(), parent, OCUnknownType.INSTANCE, OCVisibility.PRIVATE, propName));
        }
      }
    }
  }


  /**
   * Returns the REFERENCE_ELEMENT children in order; the list is allocated on the first hit, and
   * an immutable empty list is returned when there are none, so callers must not add to the
   * result.
   */
  @NotNull
  private List<T> collectReferences(@NotNull final T listNode) {
    List<T> answer = null;

    for (T child : getChildren(listNode)) {
      if (type(child) == OCElementTypes.REFERENCE_ELEMENT) {
        if (answer == null) answer = new ArrayList<T>();

        answer.add(child);
      }
    }

    return answer != null ? answer : Collections.<T>emptyList();
  }


  /**
   * Protocol names are trimmed of surrounding whitespace in the node text and interned through
   * OCNamesInternary.
   */
  @NotNull
  private List<String> collectReferenceNames(@NotNull final T protocolListNode) {
    return ContainerUtil.map(collectReferences(protocolListNode), t -> OCNamesInternary.intern(nodeText(t).trim()));
  }


  /**
   * Same lazy pattern as collectReferences, for GENERIC_PARAMETER children.
   */
  @NotNull
  private List<T> collectGenericParameters(@NotNull final T genericParametersListNode) {
    List<T> answer = null;

    for (T child : getChildren(genericParametersListNode)) {
      if (type(child) == OCElementTypes.GENERIC_PARAMETER) {
        if (answer == null) answer = new ArrayList<T>();
        answer.add(child);
      }
    }

    return answer != null ? answer : Collections.<T>emptyList();
  }


  /**
   * Reads a property's attribute list into a flag set and a value map, then runs
   * processDeclaration on the property's declaration with a builder lambda that receives those
   * collections plus parent, optionality, class kind and each emitted symbol. The declaration is
   * processed when its node is reached, so only attributes that come before it are seen; its
   * context carries the class as parent symbol and the sampled assume-nonnull flag.
   */
  public void processProperty(@NotNull T propertyNode,
                              @NotNull final MostlySingularMultiMap<String, OCMemberSymbol> members,
                              @NotNull final OCClassSymbol parent,
                              @NotNull final IElementType classType,
                              final boolean isOptional, boolean assumeNonNull) {
    final EnumSet<OCPropertySymbol.FlagAttribute> attributes = EnumSet.noneOf(OCPropertySymbol.FlagAttribute.class);
    final EnumMap<OCPropertySymbol.ValueAttribute, String> stringAttributes = new EnumMap<OCPropertySymbol.ValueAttribute, String>(OCPropertySymbol.ValueAttribute.class);

    for (final T child : getChildren(propertyNode)) {
      final IElementType elementType = type(child);
      if (elementType == OCElementTypes.PROPERTY_ATTRIBUTES_LIST) {
        for (final T attr : getChildren(child)) {
          if (type(attr) == OCElementTypes.PROPERTY_ATTRIBUTE) {
            processPropertyAttribute(attr, attributes, stringAttributes);
          }
        }
      }
      else if (elementType == OCElementTypes.DECLARATION || elementType == OCElementTypes.FUNCTION_DECLARATION) {
        processDeclaration(child,
                           symbol -> _lambda$processProperty$1(attributes, parent, isOptional, stringAttributes, members, classType, symbol),
                           new DeclarationContext<T>(null, null, withQualifiedNameOrNull(parent), null, null, assumeNonNull));
      }
    }
  }


  /**
   * Parses one property attribute. The first IDENTIFIER is the keyword; unknown keywords are
   * dropped, as are nullability and class attributes when the compiler lacks them. A value
   * attribute needs exactly two identifiers: getter=isOn stores the interned isOn under the value
   * attribute parsed from getter, while a bare getter is ignored. Every other attribute is a flag
   * added to the set.
   */
  private void processPropertyAttribute(@NotNull T attr,
                                        @NotNull EnumSet<OCPropertySymbol.FlagAttribute> attributes,
                                        @NotNull EnumMap<OCPropertySymbol.ValueAttribute, String>  stringAttributes) {
    final T attrName = getChildByType(attr, OCTokenTypes.IDENTIFIER);
    if (attrName == null) {
      return;
    }
    final OCPropertySymbol.PropertyAttribute attribute = OCPropertySymbolImpl.parseAttribute(nodeText(attrName));
    if (attribute == null) {
      return;
    }
    if ((attribute.getGroup() == OCPropertySymbol.PropertyAttribute.Group.NULLABILITY && !myHasNullabilityFeature) ||
        (attribute.getGroup() == OCPropertySymbol.PropertyAttribute.Group.STATICNESS && !myHasClassPropertyFeature)) {
      return;
    }
    if (attribute instanceof OCPropertySymbol.ValueAttribute) {
      final List<T> identifiers = getChildrenByType(attr, OCTokenTypes.IDENTIFIER);
      if (identifiers.size() != 2) {
        return;
      }
      final String attributeValue = nodeText(identifiers.get(1));
      final String methodName = OCNamesInternary.intern(attributeValue);
      stringAttributes.put((OCPropertySymbol.ValueAttribute)attribute, methodName);
    } else {
      assert attribute instanceof OCPropertySymbol.FlagAttribute;
      attributes.add((OCPropertySymbol.FlagAttribute)attribute);
    }
  }


  /**
   * Builds one method symbol. Each selector part appends its keyword and colon to selector, so "-
   * (void)setX:(int)x y:(int)y" yields setX:y: with two parts holding parameters, and "-
   * (int)count" yields count with one part and no parameter. The offset is the start of the first
   * selector part, falling back to the method node. Methods with an empty selector are dropped,
   * and a missing return type defaults to a pointer to id.
   */
  private void processMethod(@NotNull T methodNode,
                             @NotNull final MostlySingularMultiMap<String, OCMemberSymbol> members,
                             @NotNull final OCClassSymbol parent,
                             final boolean isOptional, boolean assumeNonNull) {
    final StringBuilder selector = new StringBuilder();
    boolean isStatic = false;
    boolean isVararg = false;
    OCType returnType = null;
    long offset = -1;

    List<OCMethodSymbol.SelectorPartSymbol> selectors = new ArrayList<OCMethodSymbol.SelectorPartSymbol>();
    List<String> attributeList = null;

    for (T child : getChildren(methodNode)) {
      final IElementType tt = type(child);

      if (tt == OCElementTypes.METHOD_SELECTOR_PART) {
        // Receives the start offset of this part's first identifier or colon; only the first
        // part's value is kept.
        final Ref<Long> startOffsetRef = new Ref<Long>();

        final OCMethodSymbol.SelectorPartSymbol selectorPartSymbol = processSelectorPart(child, selector, null, startOffsetRef,
                                                                                         parent, assumeNonNull);
        if (selectorPartSymbol != null) {
          selectors.add(selectorPartSymbol);
        }

        if (offset == -1 && !startOffsetRef.isNull()) {
          offset = startOffsetRef.get();
        }
      }
      else if (tt == OCElementTypes.PARAMETER_DECLARATION) {
        // A C-style PARAMETER_DECLARATION among the method's children becomes an extra selector
        // part with no name holding the first declarator symbol found, or null when the
        // declaration produced none.
        final CommonProcessors.FindFirstProcessor<OCDeclaratorSymbol> finder = new CommonProcessors.FindFirstProcessor<OCDeclaratorSymbol>();
        final DeclarationContext<T> innerContext = new DeclarationContext<T>();
        innerContext.setAssumeNonNull(assumeNonNull);
        processParameterDeclaration(child, innerContext, finder);
        final OCMethodSymbol.SelectorPartSymbol syntheticSelector = new SelectorPartSymbolImpl(finder.getFoundValue(), null);
        selectors.add(syntheticSelector);
      }
      else if (tt == OCElementTypes.ATTRIBUTES) {
        // Attribute lists before and after the return type are merged: the first non-null list is
        // kept and later ones are appended to it.
        if (attributeList != null) {
          attributeList.addAll(processAttributeList(child));
        }
        else {
          attributeList = processAttributeList(child);
        }
      }
      else if (tt == OCElementTypes.TYPE_ELEMENT) {
        // The return type is built with the class as parent symbol; attributes the type element
        // collected into returnContext are merged into the method's attribute list too.
        final DeclarationContext<T> returnContext = new DeclarationContext<T>(null, null, withQualifiedNameOrNull(parent), null, null, assumeNonNull);
        returnType = processTypeElement(child, createTypeBuilder(returnContext), builder, returnContext);
        List<String> attributes = returnContext.getAttributes();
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
        // A leading + marks a class method.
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

    if (selector.length() > 0) {
        members.add(selector.toString(), new OCMethodSymbolImpl(
                myVirtualFile, offset, selector.toString(), attributeList,
                parent, isStatic, isOptional, isVararg, returnType != null ? returnType : OCIdType.pointerToID(), selectors,
                null));
      }
  }


  /**
   * Only class symbols that are also qualified-name symbols can serve as parent symbol in a
   * DeclarationContext; any other parent gives null.
   */
  @Nullable
  private static OCSymbolWithQualifiedName withQualifiedNameOrNull(@Nullable OCClassSymbol parent) {
    return parent instanceof OCSymbolWithQualifiedName ? ((OCSymbolWithQualifiedName)parent) : null;
  }



  private void handleInstanceVariables(@NotNull T ivarsNode,
                                       @NotNull final MostlySingularMultiMap<String, OCMemberSymbol> members,
                                       @NotNull final OCClassSymbol parent,
                                       @NotNull final Processor<OCSymbol> ownerBuilder) {

    // Instance variables become members of the class; any other symbol declared among them (such as
    // a struct) goes to the owner's builder.
    processInstanceVariables(ivarsNode, symbol -> {
      if (symbol instanceof OCMemberSymbol) {
        members.add(symbol.getName(), (OCMemberSymbol)symbol);
        return true;
      }
      // The owner's result is returned so a builder that stops processing stops this walk too;
      // member symbols always let it continue.
      return ownerBuilder.process(symbol);
    }, parent);
  }


  /**
   * Reads one selector part, appending its keyword and colon to builder and returning the part
   * with an optional parameter. Trace for foo:(int)bar: IDENTIFIER foo sets selectorName and
   * startOffset; COLON makes it foo: and appends ':'; TYPE_ELEMENT gives int; IDENTIFIER bar
   * becomes the parameter name and moves offset to it. A part written as :(int)x takes its name
   * and start from the colon. A part with neither identifier nor colon yields null.
   */
  @Nullable
  public OCMethodSymbol.SelectorPartSymbol processSelectorPart(@NotNull final T selectorNode,
                                                               @NotNull final StringBuilder builder,
                                                               @Nullable final ComplexTextRange scope,
                                                               @NotNull final Ref<Long> startOffset,
                                                               @Nullable OCClassSymbol parent,
                                                               boolean assumeNonNull) {
    String selectorName = null;
    String parameterName = null;
    // Untyped selector parameters default to id, as in Objective-C.
    OCType paramType = OCIdType.pointerToID();
    boolean passByReference = false;
    long offset = getComplexOffsetFromNode(selectorNode);

    List<String> stringAttributes = null;

    for (T child : getChildren(selectorNode)) {
      final IElementType tt = type(child);
      if (tt == OCTokenTypes.IDENTIFIER) {
        // offset tracks the latest identifier, so once the parameter name is read the parameter
        // symbol sits at the name rather than at the keyword.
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
          selectorName += ":";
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
        // The type is processed with the driver's builder field, not the StringBuilder argument
        // that shadows it; pass-by-reference is read from the type builder once the type is
        // complete.
        paramType = processTypeElement(child, typeBuilder, this.builder, declarationContext);
        passByReference = typeBuilder.isPassByReference();
        List<String> attributes = declarationContext.getAttributes();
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
        // Attributes are attached to the parameter only; a part without a parameter drops them.
        if (stringAttributes == null) stringAttributes = Collections.emptyList();
        final OCQualifiedName qualifiedName = OCQualifiedName.interned(parameterName);
        // A parameter passed by reference gets the IS_PASS_BY_REF property bit; otherwise no
        // property bits are set.
        final int properties = passByReference ? OCDeclaratorSymbol.Property.IS_PASS_BY_REF.getMask() : 0;
        parameter = new OCDeclaratorSymbolImpl(myVirtualFile, offset, withQualifiedNameOrNull(parent), qualifiedName, stringAttributes, paramType, OCSymbolKind.PARAMETER, null, Collections.<String>emptyList(), null, properties, 0, scope,
                                               null);
      }
      return new SelectorPartSymbolImpl(parameter, OCNamesInternary.intern(selectorName));
    }

    return null;
  }


  /**
   * Walks an instance variable block. Visibility keywords change the visibility for the
   * declarations that follow, starting from the Objective-C default for instance variables; each
   * declaration is built with the class as parent and the current visibility, which is what makes
   * processDeclarator produce instance variable symbols.
   */
  private void processInstanceVariables(@NotNull T parentNode,
                                        @NotNull Processor<OCSymbol> builder,
                                        @NotNull OCClassSymbol parent) {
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
   * Builds a namespace alias from "namespace A = B::C;". The IDENTIFIER is the alias name and the
   * REFERENCE_ELEMENT the target, resolved as a global reference limited to namespaces and
   * recorded on the context; without a target nothing is emitted. The scope runs from the end of
   * the alias to the end of the parent's range.
   */
  public void processNamespaceAlias(@NotNull T alias, @NotNull Processor<OCSymbol> builder, @NotNull DeclarationContext<T> context) {

    String name = null;
    OCQualifiedName qualifiedName = null;
    final ComplexTextRange scope = getScope(alias, context.getParent());
    for (T child : getChildren(alias)) {
      final IElementType tt = type(child);
      if (tt == OCTokenTypes.IDENTIFIER) {
        name = nodeText(child);
      }
      else if (tt == OCElementTypes.REFERENCE_ELEMENT) {
        qualifiedName = processQualifiedName(child, qualifiedName, context);
      }
    }

    if (qualifiedName != null) {
      final long startOffset = getComplexOffsetFromNode(alias);
      final OCSymbolReference reference = OCSymbolReference
        .getGlobalReference(qualifiedName, context.getParentSymbol(), myVirtualFile, startOffset, OCSymbolReference.SymbolKindFilter.ONLY_NAMESPACE);

      context.addSymbolReference(Pair.create(reference, startOffset));
      final OCNamespaceAliasSymbol result = new OCNamespaceAliasSymbol(myVirtualFile, startOffset, context.getParentSymbol(), OCQualifiedName.interned(name), reference, scope);
      builder.process(result);
    }
  }


  /**
   * Handles "using namespace N;", "using N::x;" with comma-separated declarators, and the alias
   * form "using A = T;". Template parameter lists are queued on the context for processAliasUsing.
   * A REFERENCE_ELEMENT after an IDENTIFIER is ignored, since that identifier is an alias name.
   * Each comma flushes the current declarator and resets its state, and the last one is flushed
   * after the loop, so "using a::x, b::y;" emits two symbols.
   */
  public void processUsingStatement(@NotNull T statement,
                                    @NotNull Processor<OCSymbol> builder,
                                    @NotNull DeclarationContext<T> context) {
    OCSymbolKind kind = OCSymbolKind.SYMBOL_USING_SYMBOL;
    OCQualifiedName qualifiedName = null;
    String name = null;
    long nameOffset = 0;

    final ComplexTextRange scope = getScope(statement, context.getParent());

    for (T child : getChildren(statement)) {
      final IElementType tt = type(child);
      if (tt == OCElementTypes.CPP_TEMPLATE_PARAMETER_LIST) {
        context.getTemplateParameters().add(child);
      }
      else if (tt == OCTokenTypes.USING_CPP_KEYWORD) {
        continue;
      }
      else if (tt == OCTokenTypes.NAMESPACE_CPP_KEYWORD) {
        kind = OCSymbolKind.NAMESPACE_USING_SYMBOL;
      }
      else if (tt == OCTokenTypes.IDENTIFIER) {
        name = nodeText(child);
        nameOffset = OCSymbolOffsetUtil.getComplexOffset(nodeStructure, child);
      }
      if (tt == OCTokenTypes.COLON2X && qualifiedName == null) {
        qualifiedName = OCQualifiedName.GLOBAL;
      }
      else if (tt == OCElementTypes.REFERENCE_ELEMENT) {
        if (name == null) {
          qualifiedName = processQualifiedName(child, qualifiedName, context);
          nameOffset = getComplexOffsetFromNode(child);
        }
      }
      else if (tt == OCElementTypes.TYPE_ELEMENT) { // using AliasName = OtherName;
        // The alias form ends the walk here; the type element builds the alias target, and no
        // plain using declarator is emitted for this statement.
        processAliasUsing(statement, builder, context, name, nameOffset, scope, child);
        return;
      }
      else if (tt == OCTokenTypes.COMMA) {
        processUsingDeclarator(builder, context, kind, qualifiedName, nameOffset, scope);
        qualifiedName = null;
        name = null;
        nameOffset = 0;
      }
    }

    processUsingDeclarator(builder, context, kind, qualifiedName, nameOffset, scope);
  }


  /**
   * Emits one using symbol unless there is no qualified name or it has no final name. A
   * using-directive limits resolution to namespaces. With a local context, as inside a function
   * body, the reference resolves locally, otherwise globally against the parent symbol at
   * nameOffset; it is also recorded on the context so an enclosing declaration can later set its
   * symbol context.
   */
  private void processUsingDeclarator(@NotNull Processor<OCSymbol> builder,
                                      @NotNull DeclarationContext<T> context,
                                      OCSymbolKind kind,
                                      OCQualifiedName qualifiedName,
                                      long nameOffset,
                                      ComplexTextRange scope) {
    if (qualifiedName == null || qualifiedName.getName() == null) return;
    OCSymbolReference.SymbolFilter filter =
      OCSymbolReference.SymbolFilter.NONE;
    if (kind == OCSymbolKind.NAMESPACE_USING_SYMBOL) {
      filter = OCSymbolReference.SymbolKindFilter.ONLY_NAMESPACE;
    }
    OCSymbolReference reference;
    if (context.getLocalContext() != null) {

      reference = OCSymbolReference.getLocalReference(qualifiedName, context.getLocalContext(), filter);
    }
    else {
      reference = OCSymbolReference.getGlobalReference(qualifiedName, context.getParentSymbol(), myVirtualFile, nameOffset, filter);
    }
    context.addSymbolReference(Pair.create(reference, nameOffset));
    OCSymbol usingSymbol =
      new OCUsingSymbol(myVirtualFile, nameOffset, context.getParentSymbol(), reference, kind, context.getVisibility(),
                        Collections.emptyList(), scope);
    builder.process(usingSymbol);
  }


  /**
   * Builds the alias symbol before its parts so it can parent its template parameters and target
   * type. The template parameter list is owned by the symbol and filled after construction; the
   * ArrayList cast holds because the loop only runs when there are template lists, exactly when a
   * fresh ArrayList was made. The target type is built at the statement's start offset with the
   * caller's local context, then stored on the symbol before emission; a missing name becomes an
   * empty string.
   */
  private void processAliasUsing(@NotNull T statement,
                                 @NotNull Processor<OCSymbol> builder,
                                 @NotNull DeclarationContext<T> context,
                                 String name,
                                 long nameOffset,
                                 ComplexTextRange scope,
                                 T child) {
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

  /**
   * Walks a namespace body. The symbol is made lazily at the first member, brace or nested
   * declaration, once the name is known: a named namespace gets a new OCNamespaceSymbol whose own
   * builder receives the members, an unnamed one puts its members straight into the parent symbol
   * and builder. A linkage specification inside recurses with the existing symbol and builder, so
   * no second symbol is created or declared. Directives in every child are still processed.
   */
  public void processNamespace(@NotNull T namespace,
                               @NotNull Processor<OCSymbol> builder,
                               @NotNull DeclarationContext<T> context,
                               @Nullable String name,
                               @Nullable Processor<OCSymbol> namespaceBuilder,
                               @Nullable OCSymbolWithQualifiedName symbol) {
    boolean inline = false;
    // Only the call without a preset symbol emits the namespace symbol at the end.
    boolean declareSymbol = symbol == null;
    boolean isSynthetic = false;
    for (T child : getChildren(namespace)) {
      IElementType tt = type(child);
      // These tokens carry no name and are only scanned for directives. When several IDENTIFIER
      // children appear, the last one seen before the first member names the symbol.
      if (tt == OCTokenTypes.NAMESPACE_CPP_KEYWORD || tt == OCTokenTypes.COLON2X) {
        processDefines(child);
        continue;
      }
      if (tt == OCTokenTypes.INLINE_KEYWORD) {
        inline = true;
      }
      else if (tt == OCTokenTypes.IDENTIFIER) {
        name = nodeText(child);
        // A name produced by a synthetic leaf is flagged on the symbol.
        isSynthetic = nodeStructure.getTokenType(child) instanceof OCSyntheticLeafType;
      }
      else if (OCElementTypes.CPP_DECLARATIONS.contains(tt)
               || tt == OCElementTypes.CPP_NAMESPACE
               || tt == OCElementTypes.CPP_NAMESPACE_ALIAS
               || tt == OCElementTypes.CPP_USING_STATEMENT
               || tt == OCTokenTypes.LBRACE
               || tt == OCElementTypes.CPP_LINKAGE_SPECIFICATION
      ) {
        if (namespaceBuilder == null) {
          if (name != null) {
            long startOffset = getComplexOffsetFromNode(namespace);
            symbol = new OCNamespaceSymbol(myVirtualFile, startOffset, context.getParentSymbol(),
                                           OCQualifiedName.interned(name), Collections.emptyList(), null, null, null, inline, isSynthetic, false);
            namespaceBuilder = ((OCNamespaceSymbol)symbol).getBuilder();
          }
          else {
            // An unnamed namespace adds its members to the enclosing symbol and builder.
            symbol = context.getParentSymbol();
            namespaceBuilder = builder;
          }
        }
        if (OCElementTypes.CPP_DECLARATIONS.contains(tt)) {
          OCSymbolKind kind = (tt == OCElementTypes.FUNCTION_DEFINITION) ? OCSymbolKind.FUNCTION_DECLARATION : null;
          // Definitions inside get FUNCTION_DECLARATION kind; every member context takes the
          // namespace symbol as parent symbol.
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
          processNamespace(child, builder, context, name, namespaceBuilder, symbol);
        }
      }
      processDefines(child);
    }
    // The symbol reaches the parent builder after its body was walked, so its members are already
    // on its own builder by then.
    if (declareSymbol && name != null && symbol != null) {
      builder.process(symbol);
      if (inline) {
        // an inline namespace is made visible in its parent through an implicit using-directive
        OCSymbolReference reference = OCSymbolReference.getGlobalReference(OCQualifiedName.interned(name), context.getParentSymbol(),
                                                                           myVirtualFile, getComplexOffsetFromNode(namespace));
        // The implicit directive's reference is recorded on the context, and the using symbol
        // takes the namespace symbol's offset with no visibility or scope.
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


  /**
   * Context with a preset parent node and parent symbol, no declarator kind, visibility or local
   * context, and the current assume-nonnull state.
   */
  @NotNull
  protected DeclarationContext<T> createDeclarationContext(Object parent, OCSymbolWithQualifiedName parentSymbol) {
    return new DeclarationContext<>(null, parent, parentSymbol, null, null, myAssumeNonNullOn);
  }


  /**
   * Processes one declaration: modifiers, attributes and template lists accumulate on context,
   * type elements feed one shared OCTypeBuilder, and each DECLARATOR becomes a symbol through
   * processDeclarator, which copies the builder so "int *a, b;" gives a int * and b int. Modifiers
   * are shared by every declarator, so "static int a, b;" makes both static. The declaration is
   * pushed on the context for the duration. Returns the shared builder's result, the declaration's
   * base type.
   */
  public OCType processDeclaration(@NotNull T declaration, @NotNull Processor<OCSymbol> builder, @NotNull DeclarationContext<T> context) {
    // Children are collected into a list because the walk looks ahead, a TYPE_ELEMENT checking for
    // later declarators, and scans backwards.
    List<T> children = ContainerUtil.collect(getChildren(declaration).iterator());
    boolean wasType = false;
    OCTypeBuilder typeBuilder = createTypeBuilder(context);
    context.pushDeclaration(declaration);
    OCSymbol declaratorSymbol = null;
    int declaratorIndex = -1;
    // In a K&R definition the backward scan keeps overwriting, so myKRParamterList ends on the
    // earliest PARAMETER_LIST child; processDeclarator then uses it instead of the declarator's
    // own list and clears it.
    if (type(declaration) == OCElementTypes.FUNCTION_KR_DEFINITION) {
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
        // A declarator before any type element, such as a constructor "Foo();" in a class, marks
        // the declaration as typeless; processDeclarator uses this to detect constructors.
        if (!wasType) {
          context.setDeclarationWithoutType(true);
        }
        // The index counts from 0 per declaration; structured bindings use it to pick their
        // element, so in "auto [x, y] = p;" x is 0 and y is 1.
        declaratorIndex++;
        context.setDeclaratorIndex(declaratorIndex);
        declaratorSymbol = processDeclarator(child, typeBuilder, builder, context);
      }
      else if (tt == OCElementTypes.TYPE_ELEMENT) {
        wasType = true;
        boolean hasDeclarator = false;
        // Looks ahead for a declarator, so "struct S { ... };" with none is known as
        // declarator-less before the struct is processed; processStruct relies on this for
        // anonymous members and friend declarations.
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
        // auto-like keywords go straight to the builder, which then reports wasAuto for deduction
        // from the initializer.
        typeBuilder.learn(tt);
      }
      else if (OCElementTypes.STATEMENTS.contains(tt) &&
               declaratorSymbol instanceof OCFunctionSymbol &&
               isEmptyAutoType(((OCFunctionType)declaratorSymbol.getType()).getReturnType().getTerminalType())) {
        // deduce an 'auto' return type from the return statements of the function body
        List<OCExpressionSymbol> returnExpressions = new ArrayList<>();
        // The function's parameters seed the locals list; declarations in the body are added and
        // sorted with the lambda variables comparator, and return expressions are gathered. The
        // lambda symbol, at offset 0, is then attached to the auto return type as its expression
        // symbol.
        List<OCDeclaratorSymbol> localVarsAndParams = new ArrayList<>();
        List<OCDeclaratorSymbol> parameters = ((OCFunctionSymbol)declaratorSymbol).getParameterSymbols();
        localVarsAndParams.addAll(parameters);
        OCLambdaExpressionSymbol lambda = new OCLambdaExpressionSymbol(myVirtualFile, 0L, returnExpressions, parameters, localVarsAndParams, null, null);
        lambda.setFunctionSymbol((OCFunctionSymbol)declaratorSymbol);
        // The body is walked with the function as parent symbol and the body statement as parent
        // node, so its locals get the body's range as scope.
        DeclarationContext<T> lambdaContext = new DeclarationContext<>(null, child, (OCSymbolWithQualifiedName)declaratorSymbol, null, null, false);
        lambdaContext.setLambda(lambda);
        collectReturnsAndLocalSymbols(child, lambdaContext, returnExpressions, localVarsAndParams);
        ContainerUtil.sort(localVarsAndParams, OCLambdaExpressionSymbol.variablesComparator);
        ((ArrayList<OCExpressionSymbol>)returnExpressions).trimToSize();
        ((ArrayList<OCDeclaratorSymbol>)localVarsAndParams).trimToSize();
        ((OCAutoType)((OCFunctionSymbol)declaratorSymbol).getType().getReturnType().getTerminalType()).setExpressionSymbol(lambda);
      }
    }
    // Enum constants get their enum's type and attributes before the declaration is popped.
    OCType type = typeBuilder.getResult();
    patchEnumConstants(type);
    context.popDeclaration();
    return type;
  }


  /**
   * Finds the expression that initializes a structured binding: the first expression after '=', or
   * the first expression inside an argument list or braced initializer. "auto [a, b] = f();" gives
   * the call, "auto [a, b]{p};" gives p; null when there is none.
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
   * Enum constants are built before their enum type exists, so each field of an enum struct type
   * is given that type and the enum symbol's attributes afterwards. Other types are left alone.
   */
  private static void patchEnumConstants(OCType type) {
    if (type instanceof OCStructType && ((OCStructType)type).getKind() == OCSymbolKind.ENUM) {
      for (OCDeclaratorSymbol symbol : ((OCStructType)type).getFields()) {
        ((OCDeclaratorSymbolImpl)symbol).setType(type);
        ((OCDeclaratorSymbolImpl)symbol).addAttributes(((OCStructType)type).getSymbol().getAttributes());
      }
    }
  }


  /**
   * An auto whose expression symbol is still unset, that is one not yet tied to an initializer or
   * return statements.
   */
  private static boolean isEmptyAutoType(OCType type) {
    return type instanceof OCAutoType && ((OCAutoType)type).getExpressionSymbol() == null;
  }


  /**
   * Computes a node's complex offset by combining its own offset with that of its first child,
   * recursively down the leftmost path, through OCSymbolOffsetUtil.adjust. A node without children
   * gives its own offset. When contextOffset is set, that value is returned for every node.
   */
  public long getComplexOffsetFromNode(@NotNull final T node) {
    final List<T> children = ContainerUtil.collect(getChildren(node).iterator());
    long offset = OCSymbolOffsetUtil.getComplexOffset(nodeStructure, node);
    if (contextOffset != -1) return contextOffset;
    if (children.isEmpty()) return offset;
    return OCSymbolOffsetUtil.adjust(offset, getComplexOffsetFromNode(children.get(0)));
  }


    /**
     * Feeds a type element's children to typeBuilder and returns the result, passed through
     * createFunction. Structs, enums and unions go to processStruct, references to
     * processReference, and storage and function specifiers become context modifiers. After a
     * PARAMETER_LIST, const, volatile, & and && qualify the function, so "int (int) const" sets
     * isConstFun, while in "const int" the const is taught to the builder.
     */
    public OCType processTypeElement(@NotNull final T typeElement,
                                     @NotNull final OCTypeBuilder typeBuilder,
                                     @Nullable Processor<OCSymbol> builder,
                                     @NotNull DeclarationContext<T> context) {
        List<OCType> parameterTypes = null;
        List<String> parameterNames = null;
        boolean wasTypeOf = false;
        boolean first = true;
        boolean wasParameters = false;
        boolean isConstFun = false;
        boolean isVolatileFun = false;
        boolean isLvalueFun = false;
        boolean isRvalueFun = false;

        for (T child : getChildren(typeElement)) {
            IElementType tt = type(child);
            // A parenthesis as the very first child is skipped; later ones are taught to the
            // builder.
            if (first && tt == OCTokenTypes.LPAR) {
                first = false;
                continue;
            }
            if (
                    tt == OCElementTypes.STRUCT ||
                            tt == OCElementTypes.ENUM ||
                            tt == OCElementTypes.UNION
            ) {
                processStruct(child, typeBuilder, builder, context);
            }
            else if (tt == OCElementTypes.REFERENCE_ELEMENT) {
                processReference(child, typeBuilder, context);
            }
            else if (tt == OCElementTypes.PARAMETER_LIST) {
                wasParameters = true;
                parameterTypes = new ArrayList<>();
                parameterNames = new ArrayList<>();
                // Parameter symbols are not kept (null collector); only types and names go into
                // the function type.
                processParameterList(child, null, parameterTypes, context, parameterNames);
            }
            else if (tt == OCTokenTypes.BLOCK_KEYWORD) {
                context.addModifier(OCSymbolAttribute.BLOCK_MODIFIABLE);
            }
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
                if (wasParameters) {
                    isConstFun = true;
                } else {
                    typeBuilder.learn(tt);
                }
            }
            else if (tt == OCTokenTypes.VOLATILE_KEYWORD) {
                if (wasParameters) {
                    isVolatileFun = true;
                } else {
                    typeBuilder.learn(tt);
                }
            }
            else if (tt == OCTokenTypes.AND) {
                if (wasParameters) {
                    isLvalueFun = true;
                } else {
                    typeBuilder.learn(tt);
                }
            }
            else if (tt == OCTokenTypes.ANDAND) {
                if (wasParameters) {
                    isRvalueFun = true;
                } else {
                    typeBuilder.learn(tt);
                }
            }
            else if (tt == OCTokenTypes.TYPEOF_KEYWORD || tt == OCTokenTypes.DECLTYPE_CPP_KEYWORD) {
                // typeof and decltype make the next expression an auto type built from it;
                // parentheses around that expression are not taught to the builder.
                wasTypeOf = true;
            }
            else if (tt == OCTokenTypes.IDENTIFIER) {
                typeBuilder.learn(tt, nodeText(child), myVirtualFile, getComplexOffsetFromNode(child));
            }
            else if ((OCElementTypes.EXPRESSIONS.contains(tt)) && wasTypeOf) {
                typeBuilder.learnBaseType(createAutoType(child, null, context));
            }
            else if ((OCElementTypes.EXPRESSIONS.contains(tt)) && typeBuilder.isInsideBrackets()) {
                typeBuilder.learnArrayLengthSymbol(getExpressionSymbol(child, context));
            }
            else if (tt == OCElementTypes.CPP_QUALIFIED_POINTER) {
                for (T grChild : getChildren(child)) {
                    if (type(grChild) == OCElementTypes.CPP_NAMESPACE_QUALIFIER) {
                        typeBuilder.setPointerQualifier(
                                processQualifiedName(grChild, null, context),
                                myVirtualFile,
                                getComplexOffsetFromNode(grChild)
                        );
                    }
                }
                typeBuilder.learn(OCTokenTypes.MUL);
            }
            else {
                if (!wasTypeOf
                        || (tt != OCTokenTypes.LPAR && tt != OCTokenTypes.RPAR)) {
                    typeBuilder.learn(tt);
                }
            }
            first = false;
        }
        // parameterTypes is null unless a PARAMETER_LIST appeared; createFunction receives that
        // null list and the plain result otherwise.
        final OCType returnType = typeBuilder.getResult(parameterTypes != null);
        return typeBuilder.createFunction(returnType, parameterTypes, parameterNames,
                                          true, isConstFun, isVolatileFun, isLvalueFun, isRvalueFun,
                                          OCExceptionSpecificationInfo.createForNone());
    }


    /**
     * Builds the symbol for a struct, class, union or enum specifier and teaches its type to
     * typeBuilder. The symbol is made at the first brace, member or using child, when name, kind,
     * base clause and specialization before the body are known; members then go to its builder.
     * Without a body it is made after the loop with null members; if it reports isPredeclaration
     * only its name is taught, otherwise its struct type. Only a named symbol is emitted to
     * builder at the end.
     */
    public void processStruct(@NotNull T structNode,
                              @NotNull final OCTypeBuilder typeBuilder,
                              @Nullable Processor<OCSymbol> builder,
                              @NotNull DeclarationContext<T> context)
    {
        T baseClause = null;
        T specialization = null;
        OCStructSymbol structSymbol = null;
        String name = null;
        OCQualifiedName qualifier = null;
        OCQualifiedNameWithArguments nameWithArguments = null;
        OCSymbolKind kind = OCSymbolKind.STRUCT;
        OCSymbolKind contextType = OCSymbolKind.STRUCT_FIELD;
        List<String> attributeList = context.getAttributes();
        boolean isEnumClass = false;
        boolean isFinal = false;
        boolean isFirst = false;
        // Starts at the whole specifier and moves to the name identifier or reference once one is
        // seen.
        long startOffset = getComplexOffsetFromNode(structNode);
        Object structParent = context.getParent();
        // The struct's scope is the range of the context's parent node; it is null when the parent
        // is not a PSI element, AST composite or builder marker.
        ComplexTextRange structParentScope = getTextRange(structParent);
        // curVisibility is the access for members that follow; it starts from the class-key
        // default (public for struct, private for class) and changes at each access specifier.
        // Unions and enums keep it null.
        OCVisibility curVisibility = null;
        OCVisibility defaultVisibility = null;
        for (final T child : getChildren(structNode)) {
            final IElementType tt = type(child);
            if (tt == OCTokenTypes.COLON2X && isFirst) {
                qualifier = OCQualifiedName.GLOBAL;
            }
            else if (tt == OCElementTypes.CPP_NAMESPACE_QUALIFIER) {
                // For an out-of-line qualified definition such as "struct A::B<int>::C { }", each
                // name/argument pair of the qualifier becomes a container: a struct marked
                // IS_QUALIFIED_CONTAINER when it carries template arguments, otherwise a namespace
                // symbol. Each container is emitted to the current builder and then becomes the
                // new parent: context and builder are replaced, so the struct is declared inside
                // the innermost container, and template parameter lists carry over.
                for (Pair<String, List<OCTypeArgument>> pair : processQualifiedName(child, qualifier, context).flattenWithArguments()) {
                    final OCNamespaceSymbol namespaceSymbol;
                    if (pair.second != null) {
                        namespaceSymbol = new OCStructSymbol(
                                myVirtualFile,
                                startOffset,
                                context.getParentSymbol(),
                                OCQualifiedName.interned(pair.first),
                                Collections.emptyList(),
                                kind,
                                Collections.emptyList(),
                                Collections.emptyList(),
                                pair.second,
                                null,
                                null,
                                structParentScope,
                                context.getVisibility(),
                                OCStructSymbol.Property.IS_QUALIFIED_CONTAINER.getMask(),
                                0
                        );
                    } else {
                        namespaceSymbol = new OCNamespaceSymbol(myVirtualFile, startOffset, context.getParentSymbol(), OCQualifiedName.interned(pair.first),
                                                                Collections.emptyList(), null, null, null, false, false, true);
                    }
                    final List<T> templateParameters = context.getTemplateParameters();
                    context = createDeclarationContext(namespaceSymbol);
                    context.getTemplateParameters().addAll(templateParameters);
                    if (builder != null) {
                        builder.process(namespaceSymbol);
                    }
                    builder = namespaceSymbol.getBuilder();
                }
            }
            else if (tt == OCTokenTypes.FINAL_CPP_KEYWORD) {
                isFinal = true;
            }
            else if (tt == OCTokenTypes.LBRACE || tt == OCElementTypes.CPP_USING_STATEMENT ||
                    OCElementTypes.CPP_DECLARATIONS.contains(tt)) {
                // An unnamed struct-like specifier in a declaration without declarators, such as
                // "struct { int x; };" inside a class, is anonymous: its members belong to the
                // enclosing scope.
                boolean myAnonymous = context.isDeclarationWithoutDeclarators && name == null && kind.isStructLike();
                if (structSymbol == null) {
                    // Bases and template parameters get mutable lists only when there is something
                    // to fill, the specialization list only when a template argument list was
                    // seen; prepareStruct fills them after the symbol exists.
                    List<Pair<OCType, OCVisibility>> bases = baseClause != null ? new ArrayList<>() : Collections.emptyList();
                    OCQualifiedName commonQualifiedName = OCQualifiedName.interned(qualifier, name);
                    List<OCTypeParameterSymbol> templateParameters =
                            context.getTemplateParameters().isEmpty() ? Collections.emptyList() : new ArrayList<>();
                    List<OCTypeArgument> templateSpecialization = specialization != null ? new ArrayList<>() : null;
                    int classProps = (isEnumClass ? OCStructSymbol.Property.IS_ENUM_CLASS.getMask() : 0);
                    int classAttrs = (isFinal ? OCSymbolAttribute.FINAL.getMask() : 0);

                    structSymbol = new OCStructSymbol(
                                        myVirtualFile, startOffset, context.getParentSymbol(), commonQualifiedName,
                                        Collections.emptyList(),
                                        kind, bases, templateParameters, templateSpecialization, new ArrayList(),
                                        new MostlySingularMultiMap<>(),
                                        structParentScope, context.getVisibility(), classProps, classAttrs
                    );
                    prepareStruct(structNode, structSymbol, templateParameters, templateSpecialization,
                            context, specialization, baseClause, defaultVisibility, bases);
                    // An anonymous struct nested in another symbol also emits, to the outer
                    // builder, an unnamed STRUCT_FIELD declarator of the struct's type at the
                    // struct's offset and scope.
                    if (myAnonymous && structSymbol.getParent() != null && builder != null) {
                        builder.process(new OCDeclaratorSymbolImpl(
                        myVirtualFile, structSymbol.getComplexOffset(), structSymbol.getParent(),
                        OCQualifiedName.interned(null), Collections.emptyList(),
                        structSymbol.getType(), OCSymbolKind.STRUCT_FIELD, null, structSymbol.getTemplateParameters(),
                        structSymbol.getTemplateSpecialization(), 0, 0, structSymbol.getScope(),
                        null));
                    }
                }
                // The brace itself only triggers creation; using statements and member
                // declarations are processed with the struct's builder and the current access.
                if (tt != OCTokenTypes.LBRACE) {
                    if (tt == OCElementTypes.CPP_USING_STATEMENT) {
                        DeclarationContext<T> declarationContext = new DeclarationContext<>(
                            null, null, structSymbol, curVisibility, null, myAssumeNonNullOn
                        );
                        processUsingStatement(child, structSymbol.getBuilder(), declarationContext);
                    } else {
                        final OCStructSymbol struct = structSymbol;
                        final Processor<OCSymbol> structBuilder = structSymbol.getBuilder();
                        final OCSymbolKind myKind = kind;
                        final boolean myIsEnumClass = isEnumClass;
                        final OCSymbolKind memberKind;
                        OCSymbolKind calculatedKind = contextType;
                        // Member kind: enum constants for enums, fields for structs and unions,
                        // FUNCTION_DECLARATION for member function definitions.
                        if (tt == OCElementTypes.FUNCTION_DEFINITION) {
                            calculatedKind = OCSymbolKind.FUNCTION_DECLARATION;
                        }
                        memberKind = calculatedKind;
                        // Members of an anonymous struct and of an unscoped enum take the struct's
                        // parent as parent symbol, so in "enum E { A };" the constant A sits
                        // beside E, while in "enum class E { A };" it sits inside E.
                        final DeclarationContext<T> declarationContext = new DeclarationContext<>(
                                memberKind,
                                context.getParent(),
                                myAnonymous || (myKind == OCSymbolKind.ENUM && !myIsEnumClass) ? structSymbol.getParent() : structSymbol,
                                curVisibility,
                                context.getLocalContext()
                                , myAssumeNonNullOn
                        );
                        final Processor<OCSymbol> finalBuilder = builder;
                        // Each emitted symbol goes to _lambda$processStruct$3 together with the
                        // enum flags, the kind, the struct's builder, the anonymous flag, the
                        // struct and the outer builder.
                        final OCType declarationType = processDeclaration(child,
                                symbol -> _lambda$processStruct$3(myIsEnumClass, myKind, structBuilder, myAnonymous,
                                        struct, finalBuilder, symbol),
                                declarationContext);
                        // A friend declaration with no declarators records its type as befriended,
                        // unless removeTypeToken finds a type token in the type's name.
                        if (declarationContext.isFriend()
                            && declarationContext.isDeclarationWithoutDeclarators
                            && OCSymbolReference.removeTypeToken(declarationType.getName()).typeToken == null) {
                            structSymbol.addBefriendedType(declarationType);
                        }
                    }
                }
            }
            else if (tt == OCTokenTypes.STRUCT_KEYWORD || tt == OCTokenTypes.CLASS_KEYWORD) {
                // A class-key after enum makes a scoped enum, as in enum class or enum struct.
                if (kind != OCSymbolKind.ENUM) {
                    kind = OCSymbolKind.STRUCT;
                    if (curVisibility == null) {
                        defaultVisibility = curVisibility = tt == OCTokenTypes.STRUCT_KEYWORD ? OCVisibility.PUBLIC : OCVisibility.PRIVATE;
                    }
                } else {
                    isEnumClass = true;
                }
            }
            else if (tt == OCTokenTypes.ENUM_KEYWORD) {
                kind = OCSymbolKind.ENUM;
                contextType = OCSymbolKind.ENUM_CONST;
            } else if (tt == OCTokenTypes.UNION_KEYWORD) {
                kind = OCSymbolKind.UNION;
            } else if (tt == OCTokenTypes.IDENTIFIER) {
                name = nodeText(child);
                startOffset = getComplexOffsetFromNode(child);
            } else if (OCTokenTypes.CPP_VISIBILITY_KEYWORDS.contains(tt)) {
                curVisibility = OCVisibility.getVisibilityFromElementType(tt);
            }
            else if (tt == OCElementTypes.REFERENCE_ELEMENT) {
                // A qualified name splits into qualifier and last name; with template arguments,
                // as in a specialization "template<> struct S<int>", the argument list node is
                // kept as the specialization.
                OCQualifiedName qualifiedName = processQualifiedName(child, null, context);
                name = qualifiedName.getName();
                startOffset = getComplexOffsetFromNode(child);
                qualifier = qualifiedName.getQualifier();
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
                // Attributes written on the specifier are merged into the list the context already
                // carried.
                if (attributeList != null) {
                    attributeList.addAll(processAttributeList(child));
                } else {
                    attributeList = processAttributeList(child);
                }
            }
            isFirst = false;
        }
        if (attributeList == null) {
            attributeList = Collections.emptyList();
        }
        // No body was seen: the symbol has null members, carries template arguments in its
        // qualified name when present, and takes the context's modifiers as attributes.
        if (structSymbol == null) {
            OCQualifiedName qualifiedName = nameWithArguments != null ? nameWithArguments : OCQualifiedName.interned(qualifier, name);
            List<Pair<OCType, OCVisibility>> bases = baseClause != null ? new ArrayList<>() : Collections.emptyList();
            List<OCTypeParameterSymbol> templateParameters =
                    context.getTemplateParameters().isEmpty() ? Collections.emptyList() : new ArrayList<>();
            List<OCTypeArgument> templateSpecialization = specialization != null ? new ArrayList<>() : null;
            int classProps = (isEnumClass ? OCStructSymbol.Property.IS_ENUM_CLASS.getMask() : 0);
            int classAttrs = context.getModifiers();
            structSymbol = new OCStructSymbol(
                 myVirtualFile, startOffset, context.getParentSymbol(), qualifiedName,
                 attributeList,
                 kind, bases, templateParameters, templateSpecialization, null, null,
                 structParentScope, context.getVisibility(), classProps, classAttrs
            );
            prepareStruct(structNode, structSymbol, templateParameters, templateSpecialization,
                    context, specialization, baseClause, defaultVisibility, bases);
        } else {
            structSymbol.addAttributes(attributeList);
        }
        if (structSymbol.isPredeclaration()) {
            typeBuilder.setLocalContext(context);
            // Teaches the builder a name made of the kind's lowercase name, a space and the struct
            // name, followed by the qualifier and any template arguments.
            typeBuilder.learn(OCTokenTypes.IDENTIFIER, kind.getNameLowercase() + " " + name, myVirtualFile, startOffset);
            typeBuilder.learnNamespaceQualifier(qualifier);
            if (nameWithArguments != null)
                typeBuilder.learnTypeArguments(nameWithArguments.getArguments());
        } else {
            // A const taught before the specifier is taken off the builder with eraseWasConst and
            // put on the struct type itself.
            boolean isConst = typeBuilder.eraseWasConst();
            final OCStructType type = new OCStructType(Collections.singletonList(structSymbol), null, isConst, false);
            typeBuilder.learnBaseType(type);
            patchEnumConstants(type);
        }
        if (name != null && structSymbol != null && builder != null) {
            builder.process(structSymbol);
        }
    }


    /**
     * First direct child of the given element type, null when none.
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
     * Scope of a symbol declared by declarator: from the declarator's end to the parent's end. A
     * using that ends at 40 inside a namespace ending at 200 gets 40..200, so code before it is
     * outside; null when either range is unknown.
     */
    @Nullable
    private ComplexTextRange getScope(@NotNull T declarator, Object parent) {
        ComplexTextRange declaratorRange = getTextRange(declarator);
        ComplexTextRange parentRange = getTextRange(parent);
        if (declaratorRange != null && parentRange != null) {
            return new ComplexTextRange(declaratorRange.getEndOffset(), parentRange.getEndOffset());
        } else {
            return null;
        }
    }


    /**
     * Fills a new struct symbol's lists in order: specialization arguments with the struct as
     * parent symbol and the inside-template-arguments and specialization flags set, then bases,
     * then template parameters built with the current declaration as parent node and the struct as
     * parent symbol. The ArrayList cast holds because the loop only runs when there are template
     * lists.
     */
    private void prepareStruct(@NotNull T structNode, OCStructSymbol structSymbol,
                               List<OCTypeParameterSymbol> templateParameters, List<OCTypeArgument> templateSpecialization,
                               DeclarationContext<T> context, T specialization, T baseClause, OCVisibility defaultVisibility,
                               List<Pair<OCType, OCVisibility>> bases) {
        if (specialization != null) {
            final DeclarationContext<T> declarationContext = createDeclarationContext(structNode, structSymbol);
            declarationContext.setInsideTemplateArguments(true);
            declarationContext.setSpecialization(true);
            processTemplateArgumentList(specialization, templateSpecialization, declarationContext);
        }
        processStructBaseClause(baseClause, structSymbol, defaultVisibility, bases, context);
        for (T params : context.getTemplateParameters()) {
            processTemplateParameterList(params, templateParameters,
                    createDeclarationContext(context.getCurrentDeclaration(), structSymbol));
            ((ArrayList)templateParameters).trimToSize();
        }
    }



  /**
   * Collects base types with their access. An access keyword applies to the next base only and
   * then falls back to the class-key default, so "class D : public A, B" gives A public and B
   * private, and "struct D : A" gives A public. Each base type is built in its own context with
   * the struct as parent symbol and the base-clause flag set.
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
          if (childType == OCElementTypes.REFERENCE_ELEMENT || childType == OCElementTypes.TYPE_ELEMENT) {
            final DeclarationContext<T> innerContext = new DeclarationContext<T>(null, null, structSymbol, null, context.getLocalContext(), myAssumeNonNullOn);
            OCTypeBuilder innerBuilder = createTypeBuilder(innerContext);
            innerContext.setBaseClause(true);
            if (childType == OCElementTypes.TYPE_ELEMENT) {
              processTypeElement(grChild, innerBuilder, builder, innerContext);
            } else {
              processReference(grChild, innerBuilder, innerContext);
            }
            bases.add(Pair.create(innerBuilder.getResult(), inheritanceVisibility));

            inheritanceVisibility = defaultVisibility;
          } else if (OCTokenTypes.CPP_VISIBILITY_KEYWORDS.contains(childType)){
            inheritanceVisibility = OCVisibility.getVisibilityFromElementType(childType);
          }
        }
      }
      ((ArrayList<Pair<OCType, OCVisibility>>)bases).trimToSize();
    }
  }


  /**
   * Builds an OCQualifiedName from a reference or qualifier node, appended to base. A leading ::
   * starts from GLOBAL, qualifier children recurse, and a nested reference element returns at
   * once, ignoring later siblings. Template arguments give a name with arguments, a decltype
   * operand a name with decltype. After the operator keyword the spelling is appended: operator
   * then + gives operator+, and a conversion type adds a space and the type's name.
   */
  private OCQualifiedName processQualifiedName(@NotNull T node, @Nullable OCQualifiedName base, @NotNull DeclarationContext<T> context) {
    OCQualifiedName result = base;
    String name = null;
    List<OCTypeArgument> arguments = null;

    boolean isCppOperator = false;
    boolean wasDecltype = false;
    OCExpressionSymbol symbol = null;

    for (T child : getChildren(node)) {
      IElementType tt = type(child);
      if (isCppOperator) {
        if (OCTokenTypes.OVERLOADED_CPP_OPERATORS_ID_PARTS.contains(tt)) {
          name += nodeText(child);
        } else if (tt == OCElementTypes.TYPE_ELEMENT) {
          // Conversion types are parsed as C++ whatever the driver's language kind.
          final OCTypeBuilder innerTypeBuilder = createTypeBuilder(CLanguageKind.CPP, context);
          final OCType typeElement = processTypeElement(child, innerTypeBuilder, builder, context);
          name += " " + typeElement.getName();
        }
        continue;
      }
      if (tt == OCTokenTypes.COLON2X && result == null) {
        result = OCQualifiedName.GLOBAL;
      } else if (tt == OCElementTypes.CPP_NAMESPACE_QUALIFIER) {
        result = processQualifiedName(child, result, context);
      } else if (tt == OCElementTypes.REFERENCE_ELEMENT) {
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
    boolean oldInTemplateArguments = context.isInsideTemplateArguments();
    // The flag is saved and restored so a nested argument list leaves the outer state unchanged.
    context.setInsideTemplateArguments(true);
    for (T child : getChildren(argumentListNode)) {
      // Objective-C generic arguments sit one level deeper, inside GENERIC_ARGUMENT, and are built
      // as Objective-C types; direct type elements are built as C++.
      if (type(child) == OCElementTypes.GENERIC_ARGUMENT) {
        for (T argumentChild : getChildren(child)) {
          if (type(argumentChild) == OCElementTypes.TYPE_ELEMENT) {
            OCTypeBuilder innerTypeBuilder = createTypeBuilder(CLanguageKind.OBJ_C, context);
            final OCType type = processTypeElement(argumentChild, innerTypeBuilder, builder, context);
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
        // Non-type arguments become expression arguments; one that cannot be converted is kept as
        // an unknown-expression symbol, so argument positions stay the same.
        arguments.add(new OCExpressionTypeArgument(getExpressionSymbol(child, context)));
      }
    }
    context.setInsideTemplateArguments(oldInTemplateArguments);
  }


  /**
   * Builds a type template parameter: the name, a default type from a TYPE_ELEMENT as in "typename
   * T = int", an ellipsis for a pack, and whether class was written instead of typename. The scope
   * is the parent node's range and attributes are empty.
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
    ComplexTextRange scope = getTextRange(parent);
    return new OCTypeParameterTypeSymbol(myVirtualFile, offset, name, defaultValue, attributes, scope, variadic, spelledWithTypenameKeyword, false);
  }


  /**
   * Teaches a type reference to typeBuilder: identifiers, template or generic arguments, nested
   * references and decltype operands, with every other token passed through. The qualifier is
   * collected along the way and handed over only after the name parts.
   */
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
        // decltype(expr) becomes an auto type built from the expression.
        typeBuilder.learnBaseType(createAutoType(child, null, context));
      } else if (wasDecltype && (tt == OCTokenTypes.LPAR || tt == OCTokenTypes.RPAR)) {
        // parentheses around a decltype expression are skipped
      }
      else {
        typeBuilder.learn(tt);
      }
    }

    typeBuilder.learnNamespaceQualifier(qualifier);
  }


  /**
   * Turns a declarator node into a symbol, handling its name, operator spelling, parameter lists,
   * specifiers and type.
   */
  @SuppressWarnings("ConstantConditions")
  private OCSymbol processDeclarator(@NotNull T declaratorNode,
                                     @NotNull OCTypeBuilder typeBuilder,
                                     @NotNull Processor<OCSymbol> builder,
                                     @NotNull DeclarationContext<T> context) {

    // Works on a copy of the declaration's type builder so this declarator's own *, [], & and
    // parameter lists stay local; the original is touched only to pass a typedef's named struct
    // type back to later declarators. Produces an instance variable, function, local function,
    // template value parameter, deduction guide, or variable or typedef declarator. Parameter
    // lists are filled last, after the symbol exists, and the symbol is emitted after that.
    final OCTypeBuilder originalTypeBuilder = typeBuilder;
    typeBuilder = typeBuilder.copy();
    long offset = getComplexOffsetFromNode(declaratorNode);

    String name = null;
    @Nullable OCQualifiedName qualifier = null;
    List<T> parameterLists = new ArrayList<>();
    List<String> attributeList = context.getAttributes();
    // Tri-state: null until decided, true when a function-pointer modifier appears inside
    // parentheses before the name, as in int (*fp)(int), false when the name or operator keyword
    // comes first, as in int f(int). Only true keeps a function symbol from being built, making fp
    // a variable of pointer-to-function type.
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

    // In a range-based for the range expression comes from the context and serves as initializer,
    // which auto deduction below reads.
    T initializer = (T)context.getForCollection();
    boolean isForeachStatement = initializer != null;
    T trailingReturnType = null;

    T specialization = null;
    OCExceptionSpecificationInfo exceptionSpec = OCExceptionSpecificationInfo.createForNone();

    for (T child : getChildren(declaratorNode)) {
      final IElementType childType = type(child);
      // Being a separate if, a leading :: also reaches the chain below, ends in the final else and
      // is taught to the builder.
      if (childType == COLON2X && qualifier == null) {
        qualifier = OCQualifiedName.GLOBAL;
      }

      if (childType == CPP_NAMESPACE_QUALIFIER) {
        qualifier = processQualifiedName(child, qualifier, context);
      }
      else if (isCppOperator && !wasParameters &&
               (OCTokenTypes.OVERLOADED_CPP_OPERATORS_ID_PARTS.contains(childType) ||
                childType == TYPE_ELEMENT && !wasDeref)) {

        // For parts in OVERLOADED_CPP_OPERATORS_ID_PARTS, words (identifiers, keywords, a
        // conversion type) get a leading space unless this is a literal operator, so a conversion
        // type T gives "operator T" with conversionOperatorType set. A ( sets expectRParInOperator
        // so the matching ) is kept, while a ) with no ( before it is skipped. The symbol offset
        // is fixed at the first appended part.
        if (OCTokenTypes.POSSIBLE_ID_NAMES.contains(childType) || childType == TYPE_ELEMENT || OCTokenTypes.KEYWORDS.contains(childType)) {
          if (!isUDL) {
            operatorName += " ";
          }

          if (childType == TYPE_ELEMENT) {
            conversionOperatorType = processTypeElement(child, createTypeBuilder(CLanguageKind.CPP, context), builder, context);
          }
        }
        else if (childType == LPAR && expectRParInOperator == null) {
          expectRParInOperator = Boolean.TRUE;
        }
        else if (childType == RPAR) {
          if (!Boolean.TRUE.equals(expectRParInOperator)) {
            continue;
          }
          expectRParInOperator = Boolean.FALSE;
        }

        // The string literal of a literal operator is spelled as a pair of quotes and sets isUDL,
        // which also suppresses the space before later words.
        if (childType == STRING_LITERAL) {
          isUDL = true;
          operatorName += "\"\"";
        }
        else {
          operatorName += nodeText(child);

          if (!isNameOffsetFixed) {
            offset = OCSymbolOffsetUtil.adjust(offset, getComplexOffsetFromNode(child));
            isNameOffsetFixed = true;
          }
        }
      }
      else if ((childType == IDENTIFIER || childType == OPERATOR_CPP_KEYWORD) && !wasParameters) {
        isCppOperator = childType == OPERATOR_CPP_KEYWORD;
        if (!isCppOperator) {
          name = nodeText(child);
          offset = OCSymbolOffsetUtil.adjust(offset, getComplexOffsetFromNode(child));
        }
        if (hasPointerLikeModifiers == null) {
          hasPointerLikeModifiers = false;
        }
      }
      else if (childType == TILDE && !wasParameters) {
        isDestructor = true;
      }
      else if (childType == DEREF) {
        wasDeref = true;
      }
      else if (childType == PARAMETER_LIST) {
        // The operator name is final once the parameter list arrives: the keyword's name plus the
        // spelling collected so far, as in operator then () giving operator().
        if (isCppOperator) {
          name = OPERATOR_CPP_KEYWORD.getName();
          name += operatorName;
        }
        wasParameters = true;
        // In a K&R definition the list found at declaration level replaces this one, and is used
        // only once.
        if (context.myKRParamterList != null) {
          parameterLists.add(context.myKRParamterList);
          context.myKRParamterList = null;
        }
        else {
          parameterLists.add(child);
        }
      }
      else if (childType == ATTRIBUTES) {
        List<String> processedAttributes = processAttributeList(child);
        if (attributeList != null) {
          attributeList.addAll(processedAttributes);
        }
        else {
          attributeList = processedAttributes;
        }
        typeBuilder.learnAttributes(processedAttributes);
      }
      else if (childType == BLOCK_KEYWORD) {
        context.addModifier(OCSymbolAttribute.BLOCK_MODIFIABLE);
      }
      else if (childType == EQ) {
        wasEq = true;
      }
      else if (EXPRESSIONS.contains(childType) && (wasEq || childType == COMPOUND_INITIALIZER)) {
        initializer = child;
      }
      else if (childType == ARGUMENT_LIST) {
        initializer = child;
      }
      else if (childType == CONST_KEYWORD) {
        if (wasParameters) {
          // C++ member function
          isConstFun = true;
        }
        else {
          // C pointer to const or C++ const (member) variable
          typeBuilder.learn(childType);
        }
      }
      else if (childType == VOLATILE_KEYWORD) {
        if (wasParameters) {
          // C++ member function
          isVolatileFun = true;
        }
        else {
          typeBuilder.learn(childType);
        }
      }
      else if (childType == AND) {
        if (wasParameters) {
          // C++ member function
          isLvalueFun = true;
        }
        else {
          typeBuilder.learn(childType);
        }
      }
      else if (childType == ANDAND) {
        if (wasParameters) {
          // C++ member function
          isRvalueFun = true;
        }
        else {
          typeBuilder.learn(childType);
        }
      }
      else if (EXPRESSIONS.contains(childType) && typeBuilder.isInsideBrackets()) {
        typeBuilder.learnArrayLengthSymbol(getExpressionSymbol(child, context));
      }
      else if (childType == CPP_QUALIFIED_POINTER) {
        for (T grChild : getChildren(child)) {
          if (type(grChild) == CPP_NAMESPACE_QUALIFIER) {
            typeBuilder.setPointerQualifier(processQualifiedName(grChild, null, context),
                                            myVirtualFile,
                                            getComplexOffsetFromNode(grChild));
          }
        }
        // A pointer-to-member inside parentheses, as in int (C::*pm)(), counts as pointer-like, so
        // pm becomes a variable, not a function.
        if (typeBuilder.isInsideParentheses() && hasPointerLikeModifiers == null) {
          hasPointerLikeModifiers = true;
        }
        typeBuilder.learn(MUL);
      }
      else if (childType == TEMPLATE_ARGUMENT_LIST) {
        specialization = child;
      }
      else if (childType == TYPE_ELEMENT) {
        trailingReturnType = child;
      }
      else if (childType == DEFAULT_KEYWORD) {
        context.addModifier(OCSymbolAttribute.DEFAULT);
      }
      else if (childType == CPP_NOEXCEPT_SPECIFIER) {
        // noexcept(expr) records the operand; a bare noexcept, or an operand that cannot be
        // converted, gives a basic noexcept.
        final T noexceptExprNode = findNodeChild(child, EXPRESSIONS);
        if (noexceptExprNode != null) {
          final OCExpressionSymbol operand = processExpression(noexceptExprNode, context);
          if (operand != null) {
            exceptionSpec = OCExceptionSpecificationInfo.createForComputedNoexcept(operand);
          }
          else {
            exceptionSpec = OCExceptionSpecificationInfo.createForBasicNoexcept();
          }
        }
        else {
          exceptionSpec = OCExceptionSpecificationInfo.createForBasicNoexcept();
        }
      }
      else if (childType == CPP_EXCEPTION_SPECIFICATION) {
        // throw() with only whitespace or comments between the parentheses is an empty dynamic
        // specification; any other content ends the scan as non-empty.
        boolean inParens = false;
        boolean emptySpec = false;
        for (T specToken : getChildren(child)) {
          final IElementType specTokenType = type(specToken);
          if (inParens) {
            if (RPAR == specTokenType) {
              emptySpec = true;
              break;
            }

            if (!OCTokenTypes.WHITE_SPACE_OR_COMMENT_BIT_SET.contains(specTokenType)) {
              break;
            }
          }
          else if (LPAR == specTokenType) {
            inParens = true;
          }
        }

        if (emptySpec) {
          exceptionSpec = OCExceptionSpecificationInfo.createForDynamicNone();
        }
        else {
          // the listed throw types are not parsed; a placeholder type stands for them
          final List<OCType> throwTypes = new ArrayList<>();
          throwTypes.add(OCIntType.INT);
          exceptionSpec = OCExceptionSpecificationInfo.createForDynamic(throwTypes);
        }
      }
      else if (childType == DELETE_CPP_KEYWORD) {
        context.addModifier(OCSymbolAttribute.DELETE);
      }
      else if (childType == FINAL_CPP_KEYWORD) {
        isFinal = true;
      }
      else if (childType == OVERRIDE_CPP_KEYWORD) {
        isOverride = true;
      }
      else {
        if (OCTokenTypes.FUNCTION_PTR_MODIFIERS.contains(childType) && typeBuilder.isInsideParentheses() &&
            hasPointerLikeModifiers == null) {
          hasPointerLikeModifiers = true;
        }
        else if (childType == RBRACKET && !parameterLists.isEmpty()) {
          isFunctionReturningArray = true;
        }
        typeBuilder.learn(childType);
      }
    }

    // One list of types, symbols and names per parameter list; they stay empty until the end of
    // the method, where processParameterList fills them with the finished symbol as parent.
    final List<List<OCType>> parameterTypes = new ArrayList<>(parameterLists.size());
    final List<List<OCDeclaratorSymbol>> parameterSymbols = new ArrayList<>(parameterLists.size());
    final List<List<String>> parameterNames = new ArrayList<>(parameterLists.size());

    OCType type = typeBuilder.getResult(!parameterLists.isEmpty());
    // Unsized arrays take their length from the initializer: "int a[] = {1, 2, 3}" gives 3, "char
    // s[] = "abc"" gives 4 including the terminator, and the type is rebuilt with that length.
    if (initializer != null &&
        (type(initializer) == COMPOUND_INITIALIZER || (type(initializer) == LITERAL_EXPRESSION) && type.isCString())) {
      typeBuilder.updateArrayLength(evaluateArrayLengths(initializer, type.isCString()));

      type = typeBuilder.getResult(!parameterLists.isEmpty());
    }
    // With auto, a structured binding outside a range-for uses the declaration-wide initializer;
    // given an initializer the type becomes a structured binding type for this declarator's index,
    // or an auto type tied to the initializer expression.
    if (typeBuilder.wasAuto()) {
      if (context.isStructuredBindingDeclaration && !isForeachStatement) {
          initializer = context.myStructuredBindingInitializer;
      }

      if (initializer != null) {
        if (context.isStructuredBindingDeclaration) {
          type = createStructuredBindingType(initializer, typeBuilder.isConst(), typeBuilder.isVolatile(), isForeachStatement, context);
        }
        else {
          type = createAutoType(initializer, type, context);
        }
      }
    }

    for (int i = 0; i < parameterLists.size(); i++) {
      //noinspection Convert2Diamond
      parameterNames.add(new ArrayList<String>());
      parameterTypes.add(new ArrayList<OCType>());
      //noinspection MismatchedQueryAndUpdateOfCollection
      List<OCDeclaratorSymbol> list = new ArrayList<>();
      parameterSymbols.add(list);

      // One function layer per parameter list, each wrapping the type built so far with lists that
      // are still empty here. The last layer is made with createPointers unless the function
      // returns an array.
      final boolean createPointers = i == parameterLists.size() - 1 && !isFunctionReturningArray;
      type = typeBuilder.createFunction(type, parameterTypes.get(i), parameterNames.get(i), createPointers,
                                        isConstFun, isVolatileFun, isLvalueFun, isRvalueFun, exceptionSpec);
    }
    // For a parameter, reference types are flagged as function parameter types and array types go
    // through convertArrayParameterType.
    if (context.getDeclaratorType() == PARAMETER) {
      if (type instanceof OCReferenceType) {
        final OCReferenceType referenceType = ((OCReferenceType)type);
        referenceType.setFunctionParameterType(true);
      }
      type = OCFunctionType.convertArrayParameterType(type);
    }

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

    // "typedef struct { int x; } Point;" names the unnamed struct after the typedef: the type is
    // rebuilt with that name and taught back to the shared builder, so a later declarator in the
    // same declaration sees the named type; the struct also takes the declarator's attributes.
    if (typeBuilder.isTypedef() && type instanceof OCStructType) {
      List<OCStructSymbol> structs = ((OCStructType)type).getStructs();
      if (structs.size() == 1) {
        OCStructSymbol structSymbol = structs.get(0);
        if (structSymbol.isUnnamed()) {
          type = new OCStructType(structSymbol, name);
          originalTypeBuilder.learnBaseType(type);
        }

        structSymbol.addAttributes(attributeList);
      }
    }

    // A ~ without a following name does not make a destructor; otherwise the name becomes ~Name.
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

    // A function-typed parameter is adjusted to a pointer to function, as C and C++ do.
    if (type instanceof OCFunctionType && context.getDeclaratorType() == PARAMETER) {
      type = OCPointerType.to(type);
    }

    // constexpr implies const on the declared type.
    if (context.isConstexpr()) {
      type = type.cloneWithConstModifier(project);
    }
    OCSymbol result;
    // processInstanceVariables sets both a class parent and a visibility, so declarations in an
    // instance variable block take this path whatever their type.
    if (parent instanceof OCClassSymbol && visibility != null) {
      result = new OCInstanceVariableSymbolImpl(myVirtualFile, offset, name, attributeList,
                                                (OCClassSymbol)parent, type, visibility, null);
    }
    else {
      final OCQualifiedName qualifiedName = OCQualifiedName.interned(qualifier, name);
      List<OCTypeArgument> templateSpecialization = null;
      List<OCTypeParameterSymbol> templateParameters;
      if (!context.getTemplateParameters().isEmpty()) {
        templateParameters = new ArrayList<>();
      }
      else {
        templateParameters = Collections.emptyList();
      }

      // A function symbol needs parameter lists, a function type, no typedef and no parenthesised
      // pointer-like modifier before the name; everything else, including function pointers and
      // function typedefs, becomes a declarator symbol in the else branch.
      if (!TRUE.equals(hasPointerLikeModifiers) && !parameterLists.isEmpty() && !typeBuilder.isTypedef() &&
          type instanceof OCFunctionType) {
        int funProps = 0;
        // "virtual void f() = 0;" sets IS_PURE_VIRTUAL: a virtual declaration with an initializer
        // that is not = default or = delete.
        if (context.isVirtual() && initializer != null &&
            !context.hasModifier(OCSymbolAttribute.DEFAULT) && !context.hasModifier(OCSymbolAttribute.DELETE)) {
          funProps |= OCFunctionSymbol.Property.IS_PURE_VIRTUAL.getMask();
        }

        if (context.isTemplateSymbol()) {
          funProps |= OCFunctionSymbol.Property.IS_TEMPLATE.getMask();
        }

        if (conversionOperatorType != null) {
          funProps |= OCFunctionSymbol.Property.IS_CONVERSION_OPERATOR.getMask();
        }

        if (isCppOperator) {
          funProps |= OCFunctionSymbol.Property.IS_OPERATOR.getMask();
        }
        if (isUDL) {
          funProps |= OCFunctionSymbol.Property.IS_UDL.getMask();
        }

        int funAttrs = context.getModifiers();

        if (isFinal) funAttrs |= OCSymbolAttribute.FINAL.getMask();
        if (isOverride) funAttrs |= OCSymbolAttribute.OVERRIDE.getMask();

        // Constructor or destructor: a ~Name, an out-of-line Foo::Foo, a member named like its
        // enclosing struct, or a typeless member of a struct that is neither an operator nor a
        // conversion.
        final boolean isDestructorOrConstructor = isDestructor ||
                                                  qualifier != null && name != null && name.equals(qualifier.getName()) ||
                                                  container instanceof OCStructSymbol && name != null && name.equals(container.getName()) ||
                                                  container instanceof OCStructSymbol && context.isDeclarationWithoutType && !isCppOperator && conversionOperatorType == null;

        OCSymbolKind kind;
        // Definitions keep their defining kind and declarations become predeclarations, separately
        // for constructors and ordinary functions.
        if (isDestructorOrConstructor) {
          kind = contextDeclType == OCSymbolKind.FUNCTION_DECLARATION ? OCSymbolKind.CPP_CONSTRUCTOR_DECLARATION :
                 OCSymbolKind.CPP_CONSTRUCTOR_PREDECLARATION;
        }
        else {
          kind = contextDeclType == OCSymbolKind.FUNCTION_DECLARATION ? contextDeclType : OCSymbolKind.FUNCTION_PREDECLARATION;
        }

        ComplexTextRange scope = getTextRange(parent);
        final List<OCDeclaratorSymbol> firstParamSymbols = parameterSymbols.get(0);
        final List<OCType> firstParamTypes = parameterTypes.get(0);
        final List<String> firstParamNames = parameterNames.get(0);

        if (specialization != null) {
          templateSpecialization = new ArrayList<>();
        }

        // A function whose parent PSI element lies inside a callable, such as a declaration in a
        // function body, becomes a local function symbol.
        if (parent instanceof OCElement && PsiTreeUtil.getContextOfType((OCElement)parent, OCCallable.class) != null) {
          result = new OCLocalFunctionSymbol(myVirtualFile, offset, container, qualifiedName,
                                             templateParameters, templateSpecialization, funProps, funAttrs,
                                             attributeList, (OCFunctionType)type, firstParamSymbols, kind, scope);
        }
        else {
          if (context.isTemplateValueParameter()) {
            final OCExpressionSymbol initializerSymbol = initializer == null ? null : processExpression(initializer, context);
            result = new OCTypeParameterValueSymbol(myVirtualFile, offset, container, qualifiedName, initializerSymbol,
                                                    Collections.emptyList(), type, TEMPLATE_VALUE_PARAMETER, templateParameters,
                                                    templateSpecialization, 0, funAttrs, scope, visibility);
          }
          else if (context.isDeductionGuide){
            result = new OCDeductionGuideSymbol(myVirtualFile, offset, container, name, templateParameters, firstParamSymbols);
          }
          else {
            result = new OCFunctionSymbol(myVirtualFile, offset, container, qualifiedName, templateParameters, templateSpecialization,
                                          funProps, funAttrs, attributeList, (OCFunctionType)type, firstParamSymbols, kind, visibility);
          }
        }
        // Specialization arguments and template parameters are built after the symbol exists so it
        // can be their parent symbol.
        if (specialization != null) {
          final DeclarationContext declarationContext =
            createDeclarationContext(context.getCurrentDeclaration(), (OCSymbolWithQualifiedName)result);
          declarationContext.setInsideTemplateArguments(true);
          declarationContext.setSpecialization(true);
          processTemplateArgumentList(specialization, templateSpecialization, declarationContext);
        }

        final DeclarationContext innerContext =
          createDeclarationContext(context.getCurrentDeclaration(), (OCSymbolWithQualifiedName)result);
        innerContext.setLocalContext(context.getLocalContext());
        for (T params : context.getTemplateParameters()) {
          processTemplateParameterList(params, templateParameters, innerContext);
          ((ArrayList<OCTypeParameterSymbol>)templateParameters).trimToSize();
        }

        typeBuilder.setLocalContext(innerContext);
        // Global references gathered while processing this declaration get the new symbol and
        // their recorded offset as symbol context.
        for (Pair<OCSymbolReference, Long> pair : context.getReferencesInDeclaration()) {
          if (pair.first instanceof OCSymbolReference.GlobalReference) {
            ((OCSymbolReference.GlobalReference)pair.first).setSymbolContext((OCSymbolWithQualifiedName)result, pair.second);
          }
        }

        // A trailing return type is taught to the declarator's builder now, with the function as
        // parent symbol of its context.
        if (trailingReturnType != null) {
          processTypeElement(trailingReturnType, typeBuilder, builder, innerContext);
        }

        if (result instanceof OCDeductionGuideSymbol && context.myDeductionGuideTypeElement != null) {
          processTypeElement(context.myDeductionGuideTypeElement, typeBuilder, builder, innerContext);
          ((OCDeductionGuideSymbol)result).setGuidedType(typeBuilder.getResult());
        }

        final OCType returnType;
        // In a template, the return type is visited by OCTypeParentSymbolSetter so it names this
        // symbol as parent, and the qualifier is replaced to match.
        if (templateParameters.isEmpty()) {
          returnType = typeBuilder.getResult();
        }
        else {
          final OCTypeParentSymbolSetter setter = new OCTypeParentSymbolSetter((OCSymbolWithQualifiedName)result);

          returnType = typeBuilder.getResult().accept(setter);

          if (conversionOperatorType != null) {
            conversionOperatorType = conversionOperatorType.accept(setter);
          }

          ((OCSymbolWithQualifiedNameImpl)result).setQualifier(setter.replaceQualifiedName(qualifier));
        }

        // A constexpr function whose return type is not already auto gets an OCAutoType with no
        // initializer wrapping that type.
        if (result instanceof OCFunctionSymbol && context.isConstexpr() && !(returnType instanceof OCAutoType)) {
          type =
            new OCAutoType(null, null, returnType, true, false);
        } else {
          type = returnType;
        }

        // The final function type uses only the first parameter list.
        OCFunctionType funType = (OCFunctionType)typeBuilder.createFunction(type, firstParamTypes,
                                                                            firstParamNames, false,
                                                                            isConstFun, isVolatileFun, isLvalueFun, isRvalueFun,
                                                                            exceptionSpec);
        // Fixed return types: void for a destructor, the enclosing struct type for an in-class
        // constructor, and for an out-of-line one a reference built from the qualifier, recorded
        // on the context like other references.
        if (isDestructorOrConstructor) {
          if (isDestructor) {
            funType = new OCFunctionType(OCVoidType.instance(), firstParamTypes, firstParamNames);
          }
          else if (container instanceof OCStructSymbol && name != null && name.equals(container.getName())) {
            funType = new OCFunctionType(new OCStructType((OCStructSymbol)container),
                                         firstParamTypes, firstParamNames);
          }
          else {
            OCReferenceType referenceType = new OCReferenceTypeBuilder(qualifier, container, myVirtualFile,
                                                                       getComplexOffsetFromNode(declaratorNode), false, false, false).build();
            context.addSymbolReference(
              Pair.create(referenceType.getReference(myLanguageKind.isObjC()), getComplexOffsetFromNode(declaratorNode)));
            funType = new OCFunctionType(referenceType, firstParamTypes, firstParamNames);
          }
        }

        // A conversion operator returns its conversion type, built without an exception
        // specification.
        if (conversionOperatorType != null) {
          funType = new OCFunctionType(conversionOperatorType,
                                       firstParamTypes, firstParamNames, isConstFun, isVolatileFun, isLvalueFun, isRvalueFun,
                                       OCExceptionSpecificationInfo.createForNone());
        }

        if (result instanceof OCFunctionSymbol) {
          ((OCFunctionSymbol)result).setType(funType);
        }
        else if (result instanceof OCDeclaratorSymbolImpl) {
          ((OCDeclaratorSymbolImpl)result).setType(funType);
        }
      }
      else {
        OCSymbolKind declType = null;
        // Declarator kind: typedef first, then the context's kind when it is one of the listed
        // kinds; otherwise a declarator with no parent node is a predeclaration without
        // initializer (int x;) and a definition with one (int x = 1;) or as a structured binding,
        // and a declarator with a parent node is local.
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
          declType = parent == null ? (initializer == null && !context.isStructuredBindingDeclaration
                                       ? OCSymbolKind.GLOBAL_VARIABLE_PREDECLARATION
                                       : OCSymbolKind.GLOBAL_VARIABLE)
                                    : OCSymbolKind.LOCAL_VARIABLE;
        }
        ComplexTextRange scope = getTextRange(parent);

        // Variable templates build their template parameters with the declaration's own context.
        for (T params : context.getTemplateParameters()) {
          processTemplateParameterList(params, templateParameters, context);
          ((ArrayList<OCTypeParameterSymbol>)templateParameters).trimToSize();
        }

        if (specialization != null) {
          templateSpecialization = new ArrayList<>();
        }

        int props = 0;
        int attrs = context.getModifiers();
        // Const from the type builder becomes the CONST attribute; a lambda init-capture sets its
        // property bit.
        if (typeBuilder.isConst()) {
          attrs |= OCSymbolAttribute.CONST.getMask();
        }
        if (context.isLambdaInitCapture()) {
          props |= OCDeclaratorSymbol.Property.IS_DECLARED_IN_LAMBDA_CAPTURE.getMask();
        }

        if (context.isTemplateValueParameter()) {
          final OCExpressionSymbol initializerSymbol = initializer == null ? null : processExpression(initializer, context);
          result = new OCTypeParameterValueSymbol(myVirtualFile, offset, container, qualifiedName, initializerSymbol,
                                                  Collections.emptyList(), type, TEMPLATE_VALUE_PARAMETER, templateParameters,
                                                  templateSpecialization, props, attrs, scope, visibility);
        }
        else {
          // Ordinary declarators keep their initializer as an argument list or expression symbol;
          // template value parameters keep it as a plain expression symbol.
          final OCInitializerSymbol initializerSymbol = initializer == null ? null : processInitializer(initializer, context);
          result = new OCDeclaratorSymbolImpl(myVirtualFile, offset, container, qualifiedName, attributeList, type, declType,
                                              initializerSymbol, templateParameters,
                                              templateSpecialization, props, attrs, scope, visibility);
        }

        if (specialization != null) {
          final DeclarationContext declarationContext = createDeclarationContext((OCSymbolWithQualifiedName)result);
          declarationContext.setInsideTemplateArguments(true);
          declarationContext.setSpecialization(true);
          processTemplateArgumentList(specialization, templateSpecialization, declarationContext);
        }

        if (!templateParameters.isEmpty()) {
          final OCTypeParentSymbolSetter setter = new OCTypeParentSymbolSetter((OCSymbolWithQualifiedName)result);

          type = type.accept(setter);
          ((OCDeclaratorSymbolImpl)result).setType(type);
        }

        // For a typedef, references whose symbol context was a struct are moved to the typedef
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

    // Parameter lists are filled now, with the finished symbol as parent symbol and the list node
    // as parent, so parameters are scoped to their list. Lists are read from the end: the i-th
    // type list, made for the i-th function layer above, is filled from list n-1-i.
    for (int i = 0; i < parameterLists.size(); i++) {
      final ArrayList<OCDeclaratorSymbol> symbols = (ArrayList<OCDeclaratorSymbol>)parameterSymbols.get(i);
      final ArrayList<OCType> types = (ArrayList<OCType>)parameterTypes.get(i);
      final List<String> names = parameterNames.get(i);
      final T node = parameterLists.get(parameterLists.size() - i - 1);

      final DeclarationContext<T> innerContext = new DeclarationContext<>();
      innerContext.setAssumeNonNull(context.isAssumeNonNull());
      innerContext.parent = node;
      innerContext.myParentSymbol = result instanceof OCSymbolWithQualifiedName ? (OCSymbolWithQualifiedName)result : container;
      processParameterList(node, symbols, types, innerContext, names);
      symbols.trimToSize();
      types.trimToSize();
    }
    // Emitted after parameters are attached; the result is also returned so processDeclaration can
    // set up auto return deduction.
    builder.process(result);
    return result;
  }


  /**
   * Complex range of a parent object, which may be a PSI element, an AST composite or a PsiBuilder
   * marker; anything else, including null, has no range.
   */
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
    return null;
  }

    /**
     * Each binding of a structured binding declaration gets a type naming the shared initializer
     * and its own declarator index, plus const, volatile and whether it sits in a range-based for.
     */
    @NotNull
    private OCStructuredBindingType createStructuredBindingType(@NotNull T initializer,
                                                                boolean isConst,
                                                                boolean isVolatile,
                                                                boolean inForeachStatement,
                                                                @NotNull DeclarationContext<T> context) {
        OCExpressionSymbol initializerSymbol = getExpressionSymbol(initializer, context);
        OCExpression initializerElement = getExpressionElement(initializer);

        int declaratorIndex = context.myDeclaratorIndex;
        return new OCStructuredBindingType(initializerSymbol, initializerElement, declaratorIndex, isConst, isVolatile, inForeachStatement);
    }


    /**
     * The auto type carries the initializer's expression symbol, an unknown-expression symbol when
     * it cannot be built, its PSI expression when the node is an AST composite, and the type built
     * so far.
     */
    @NotNull
    private OCAutoType createAutoType(@NotNull T initializer, @Nullable OCType type, @NotNull DeclarationContext<T> context) {
        OCExpressionSymbol initializerSymbol = getExpressionSymbol(initializer, context);
        OCExpression initializerElement = getExpressionElement(initializer);
        return new OCAutoType(initializerSymbol, initializerElement, type, false, false);
    }


    /**
     * Counts the elements of an array initializer. A string literal for a char array gives its
     * length, "ab" giving 3; for braced lists each expression child counts, so {1, 2, 3} gives 3,
     * but for char arrays the first string literal inside, even in parentheses, decides, so
     * {("ab")} gives 3. A designated initializer returns -1 as soon as it is met.
     */
    private int evaluateArrayLengths(@NotNull T initializer, boolean isCharArray) {
        int length = 0;
        if (isCharArray && type(initializer) == OCElementTypes.LITERAL_EXPRESSION) {
            return getStringLiteralLength(initializer);
        }
      for(T child : getChildren(initializer)) {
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
                // A zero length means no string token in the literal, so it is counted as an
                // ordinary element.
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


    /**
     * Adjacent literals add up: "ab" "cd" gives 2 + 2 + 1 = 5, the 1 being the terminator; a
     * literal without any string token gives 0.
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
     * Each ATTRIBUTE contributes its interned name and, when it has parameters, a second entry of
     * the name's parameter prefix plus the parameter text; parameters before any identifier use
     * the prefix for an empty name. The list is a fresh ArrayList that callers append to.
     */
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
                  if (type(grChild) == OCElementTypes.ATTRIBUTE_PARAMETERS) {
                        answer.add(OCNamesInternary.intern(OCAttributes.attributeParameterPrefix(attributeName) + nodeText(grChild)));
                    }
                }
            }
        }
        return answer;
    }


    /**
     * Value of the first literal token in the expression, computed through
     * OCElementUtil.getConstValue with the inclusion context and project; null when there is no
     * literal token.
     */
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



    /**
     * Only AST composite nodes give a PSI expression; other node types give null.
     */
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

    /**
     * Never null: an expression that processExpression cannot convert becomes an
     * unknown-expression symbol at the node's offset.
     */
    @NotNull
    public OCExpressionSymbol getExpressionSymbol(@NotNull T child, @NotNull BuilderDriverBase.DeclarationContext<T> context) {
        OCExpressionSymbol symbol = processExpression(child, context);
        return symbol != null ? symbol : new OCUnknownExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(child));
    }


    /**
     * A parenthesised constructor argument list, as in "Foo f(1, 2)", becomes an argument list
     * symbol that drops unconvertible arguments; anything else is converted as an expression and
     * may be null.
     */
    @Nullable
    private OCInitializerSymbol processInitializer(@NotNull T expr, @NotNull BuilderDriverBase.DeclarationContext<T> context) {
        if (type(expr) == OCElementTypes.ARGUMENT_LIST) {
            List<OCExpressionSymbol> arguments = new ArrayList<OCExpressionSymbol>();
            collectExpressionsFromChildren(expr, context, arguments);
            return new OCArgumentListSymbol(myVirtualFile, getComplexOffsetFromNode(expr), arguments);
        }
        else {
            return processExpression(expr, context);
        }
    }

  // Converts an expression syntax node into an expression symbol, recursively, by kind of node.
  @Nullable
  private OCExpressionSymbol processExpression(@NotNull final T expr,
                                               @NotNull DeclarationContext<T> context) {
    // Returns null whenever a required part is missing or cannot be converted; callers decide
    // whether to drop the expression or substitute an unknown symbol.
    final IElementType tt = type(expr);

    if (tt == OCElementTypes.BINARY_EXPRESSION) {
      T left = null;
      T right = null;
      OCElementType operator = null;
      for (T child : getChildren(expr)) {
        IElementType childType = type(child);
        // The first expression child is the left operand and the last one the right.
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
      if (operator == null || leftSymbol == null || rightSymbol == null) return null;
      return new OCBinaryExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), operator, leftSymbol, rightSymbol);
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
          // Only arithmetic operator tokens count, so ++x and x-- give their operator; without one
          // the result is null.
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
        // Operands are taken in order: condition, then true branch, then false branch.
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
      if (condSymbol == null || leftSymbol == null || rightSymbol == null) return null;
      return new OCConditionalExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), condSymbol, leftSymbol, rightSymbol);
    }
    else if (tt == OCElementTypes.LITERAL_EXPRESSION) {
      // Literals are kept only when the first literal token's value can be computed; the symbol
      // stores that value, the first child's token type and the text of every literal token, such
      // as both parts of adjacent string literals.
      Object value = getIntegerConstValue(expr);
      if (value == null) return null;

      final ArrayList<String> literals = new ArrayList<>();
      final IElementType firstChildType = type(getChildren(expr).iterator().next());
      getChildren(expr).iterator().forEachRemaining(child -> {
        final IElementType type = type(child);
        if (OCTokenTypes.LITERALS.contains(type) || OCTokenTypes.CPP_LITERALS.contains(type)) {
          literals.add(nodeText(child));
        }
      });

      literals.trimToSize();
      if (literals.isEmpty()) return null;

      return new OCLiteralExpressionSymbol(value, firstChildType, literals);
    }
    else if (tt == OCElementTypes.REFERENCE_EXPRESSION) {
      // The reference resolves locally when a local context is set and globally otherwise; inside
      // a lambda body it is wrapped in a lambda-local reference. Every reference is recorded on
      // the context with the expression's offset.
      OCQualifiedName name = processQualifiedName(expr, null, context);
      OCSymbolReference reference = context.getLocalContext() != null
                                    ? OCSymbolReference.getLocalReference(name, context.getLocalContext())
                                    : OCSymbolReference.getGlobalReference(name, context.getParentSymbol(),
                                                                           myVirtualFile, getComplexOffsetFromNode(expr));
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
      // The last expression child is the object; identifiers after an optional ~ form the member
      // name, so p->~Foo() gives ~Foo, and a DEREF in the accessor sets isDeref.
      for (T child : getChildren(expr)) {
        IElementType childType = type(child);
        if (OCElementTypes.EXPRESSIONS.contains(childType)) {
          qualifier = processExpression(child, context);
        }
        else if (childType == OCTokenTypes.TILDE) {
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
          typeArguments = new ArrayList<>();
          processTemplateArgumentList(child, typeArguments, context);
        }
      }
      if (qualifier == null || name == null) return null;
      return new OCQualifiedExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), qualifier, name, isDeref, typeArguments);
    }
    else if (tt == OCElementTypes.SIZEOF_EXPRESSION) {
      // An ellipsis before the operand marks sizeof... as variadic; the first operand or type
      // decides the result, and a sizeof with neither falls through to null.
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
      // operand stays null for a bare rethrow; an Objective-C keyword child marks the throw as not
      // a C++ statement.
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
      return new OCThrowExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), operand, isCppStatement);
    }
    else if (tt == OCElementTypes.CALL_EXPRESSION) {
      OCExpressionSymbol calleeSymbol = null;
      List<OCExpressionSymbol> arguments = new ArrayList<>();
      // The last expression child is the callee; a reference or qualified callee gets the call
      // symbol as its parent.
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
        OCCallExpressionSymbol callSymbol = new OCCallExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), calleeSymbol, arguments);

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
      // The first expression is the array and the second the index; both are required.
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
      if (subexpression != null) return processExpression(subexpression, context);
    }
    else if (tt == OCElementTypes.CAST_EXPRESSION) {
      // Handles C-style, named and functional casts: the operand comes from an expression child or
      // from the argument list of T(x), and a C++ cast keyword refines the kind from C_STYLE_CAST.
      // Without a type the result is null; the operand may be null.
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
      // Only a comma expression with exactly two operands is converted; each operand falls back to
      // an unknown symbol.
      if (expressions.size() == 2) {
        return new OCCommaExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), expressions.get(0), expressions.get(1));
      }
    }
    else if (tt == OCElementTypes.CPP_LAMBDA_EXPRESSION) {
      // A lambda's body is collected only when it has no return type or an undeduced auto one;
      // otherwise the symbol carries the declared return type and no locals. Parameters are both
      // parameter symbols and the first locals.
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
        else if (OCElementTypes.STATEMENTS.contains(childType)) {
          if (returnType == null || isEmptyAutoType(returnType)) {
            List<OCExpressionSymbol> returnExpressions = new ArrayList<>();
            result = new OCLambdaExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), returnExpressions, parameters,
                                                  localVarsAndParams, parameterTypes, null);
            // The body is walked with the body node as parent, the enclosing parent symbol and
            // local context, and assume-nonnull off.
            final DeclarationContext<T> lambdaContext = new DeclarationContext<>(null, child, context.getParentSymbol(), null,
                                                                                 context.getLocalContext(), false);
            lambdaContext.setLambda(result);
            collectReturnsAndLocalSymbols(child, lambdaContext, returnExpressions, localVarsAndParams);
            ContainerUtil.sort(localVarsAndParams, OCLambdaExpressionSymbol.variablesComparator);
            ((ArrayList<?>)returnExpressions).trimToSize();
            ((ArrayList<?>)localVarsAndParams).trimToSize();
          }
        }
      }
      if (result == null) {
        result = new OCLambdaExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), Collections.<OCExpressionSymbol>emptyList(),
                                              parameters, Collections.<OCDeclaratorSymbol>emptyList(), parameterTypes, returnType);
      }
      return result;
    }
    else if (tt == OCElementTypes.CPP_NEW_EXPRESSION) {
      List<OCExpressionSymbol> arguments = new ArrayList<>();
      boolean isListInitializaton = false;
      OCType type = null;
      int arrayLengths = 0;
      // arrayLengths counts [ tokens in the type, so new int[n][4] gives 2; parenthesised
      // arguments and a braced initializer are both collected, the latter also setting list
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
        return new OCNewExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), type, arrayLengths, arguments, isListInitializaton);
      }
    }
    else if (tt == OCElementTypes.CPP_VARIADIC_PACK_EXPRESSION) {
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
   * Unconvertible elements become unknown symbols, keeping element positions, so three expression
   * children give three entries.
   */
  @NotNull
  private OCExpressionSymbol processCompoundInitializer(@NotNull T expr, @NotNull DeclarationContext<T> context) {
    List<OCExpressionSymbol> initializers = new ArrayList<>();

    for (T p : getChildren(expr)) {
      IElementType argType = type(p);
      if (OCElementTypes.EXPRESSIONS.contains(argType)) {
        initializers.add(getExpressionSymbol(p, context));
      }
    }
    return new OCInitializerListExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), initializers);
  }


  /**
   * Unlike compound initializers, unconvertible expressions are dropped here, so later entries
   * shift left.
   */
  private void collectExpressionsFromChildren(@NotNull T returnStmt,
                                              @NotNull DeclarationContext<T> context,
                                              @NotNull List<OCExpressionSymbol> expressions) {
    for (T child: getChildren(returnStmt)) {
      if (OCElementTypes.EXPRESSIONS.contains(type(child))) {
        OCExpressionSymbol expressionSymbol = processExpression(child, context);
        if (expressionSymbol != null) {
          expressions.add(expressionSymbol);
        }
      }
    }
  }


  /**
   * Walks statements recursively, collecting return expressions and local declarator symbols. Each
   * block statement gets a new context with the block as parent node, so its locals are scoped to
   * the block, and the lambda is carried over; other statements reuse the current context. Symbols
   * other than OCDeclaratorSymbolImpl emitted by declarations are not collected.
   */
  private void collectReturnsAndLocalSymbols(@NotNull T statement,
                                                    @NotNull DeclarationContext<T> context,
                                                    @NotNull List<OCExpressionSymbol> returnExpressions,
                                                    @NotNull List<OCDeclaratorSymbol> localVariables) {
    for (T child : getChildren(statement)) {
      final IElementType tt = type(child);
      if (tt == OCElementTypes.RETURN_STATEMENT) {
        collectExpressionsFromChildren(child, context, returnExpressions);
      }
      else if (tt == OCElementTypes.DECLARATION || tt == OCElementTypes.STRUCTURED_BINDING_DECLARATION) {
        processDeclaration(child, symbol -> {
          if (symbol instanceof OCDeclaratorSymbolImpl) {
            localVariables.add((OCDeclaratorSymbol)symbol);
          }
          return true;
        }, context);
      }
      else if (OCElementTypes.BLOCK_STATEMENTS.contains(tt)) {
        DeclarationContext<T> newContext = new DeclarationContext<>(null, child, context.getParentSymbol(), null, null, false);
        newContext.setLambda(context.getLambda());
        collectReturnsAndLocalSymbols(child, newContext, returnExpressions, localVariables);
      }
      else {
        collectReturnsAndLocalSymbols(child, context, returnExpressions, localVariables);
      }
    }
  }


  /**
   * A fresh context flagged as template value parameter makes non-type parameters come out of
   * processDeclarator as OCTypeParameterValueSymbol; those and type parameters are collected in
   * order, and other symbols are dropped.
   */
  private void processTemplateParameterList(@NotNull T parameterListNode,
                                            @NotNull List<OCTypeParameterSymbol> collector,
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
   * Each parameter declaration is processed with its index set for lambda parameters, and its
   * symbol, name and type are appended; the index is reset to -1 afterwards. With a null symbol or
   * name list only the other lists are filled.
   */
  private void processParameterList(@NotNull T parameterListNode,
                                    @Nullable List<OCDeclaratorSymbol> parameterSymbols,
                                    @NotNull List<OCType> parameterTypes,
                                    @NotNull DeclarationContext<T> context,
                                    @Nullable List<String> parameterNames) {
    int paramIndex = 0;
    for (T child : getChildren(parameterListNode)) {
      if (type(child) == OCElementTypes.PARAMETER_DECLARATION) {
        context.setLambdaParameterIndex(paramIndex++);
        processParameterDeclaration(child, context, symbol -> {
          if (parameterSymbols != null) {
            parameterSymbols.add(symbol);
          }
          if (parameterNames != null) {
            parameterNames.add(symbol.getName());
          }
          parameterTypes.add(symbol.getType());
          return true;
        });
      }
    }
    context.setLambdaParameterIndex(-1);
  }


  /**
   * A parameter gets its own PARAMETER-kind context copying parent node, parent symbol,
   * assume-nonnull, lambda index and local context; symbols other than declarator implementations,
   * such as a struct declared inside the parameter, are not forwarded.
   */
  private void processParameterDeclaration(@NotNull T declarationNode,
                                           @NotNull DeclarationContext<T> context,
                                           @NotNull Processor<OCDeclaratorSymbol> processor) {
    final DeclarationContext<T> innerContext = new DeclarationContext<>(OCSymbolKind.PARAMETER);
    innerContext.setAssumeNonNull(context.isAssumeNonNull());
    innerContext.myParentSymbol = context.myParentSymbol;
    innerContext.parent = context.parent;
    innerContext.setLambdaParameterIndex(context.getLambdaParameterIndex());
    innerContext.setLocalContext(context.getLocalContext());
    processDeclaration(declarationNode,
                       symbol -> {
                         if (symbol instanceof OCDeclaratorSymbolImpl) {
                           processor.process((OCDeclaratorSymbol)symbol);
                         }
                         return true;
                       },
                       innerContext);
  }


  public void processImportModuleStatement(@NotNull T inst) {
    List<String> moduleNameParts = new ArrayList<>();
    for (T part: getChildren(inst)) {
      if (type(part) == OCTokenTypes.IDENTIFIER) {
        moduleNameParts.add(nodeText(part));
      }
    }
    long offset = getComplexOffsetFromNode(inst);
    int offsetAfter = nodeStructure.getEndOffset(inst);
    builder.process(new OCModuleImportSymbol(myVirtualFile, offset, StringUtil.join(moduleNameParts, "."), offsetAfter));
  }


  /**
   * Turns include and import directives into an include symbol. An import directive sets
   * importOnce and include_next sets next for resolution. Raw directive content stops the walk
   * with a warning and an inlined path clears the path, so neither emits a symbol; a too-long
   * inlined path turns off symbol-table use. An outer-namespace token supplies the namespace list.
   */
  public void processImportDirective(@NotNull T directiveNode) {
    boolean next = false;
    boolean importOnce = false;
    boolean isSymTableUsed = true;

    String content = null;
    IElementType type = null;
    List<String> namespace = null;

    for (T child : getChildren(directiveNode)) {
      IElementType elementType = type(child);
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
        content = nodeText(child);
        type = nodeStructure.getTokenType(child);
      }
      else if (elementType == OCTokenTypes.HEADER_INLINED_PATH_LITERAL) {
        content = null;
      }
      else if (elementType == OCTokenTypes.HEADER_TOO_LONG_INLINED_PATH_LITERAL) {
        isSymTableUsed = false;
      }
      else if (elementType == OCTokenTypes.INCLUDE_DIRECTIVE_OUTER_NAMESPACE) {
        final IElementType tt;
        if (child instanceof ForeignLeafPsiElement) {
          tt = ((ForeignLeafPsiElement)child).getForeignType();
        }
        else {
          tt = nodeStructure.getTokenType(child);
        }
        OCLog.LOG.assertTrue(tt instanceof OCInnerIncludeElementType, tt);
        namespace = ((OCInnerIncludeElementType)tt).getNamespace();
      }
    }

    if (content != null) {
      final OCIncludeSymbol.IncludePath relativePath = OCInclusionContext.extractPath(content, true);
      VirtualFile anchor = myVirtualFile;
      // a path that comes from a macro is resolved against the file named by that macro, if it resolves
      if (anchor != null && type instanceof OCMacroForeignLeafType) {
        final String pathWithPrefixPunctuator = ((OCMacroForeignLeafType)type).getMacroName();
        if (pathWithPrefixPunctuator != null) {
          final OCIncludeSymbol.IncludePath anchorPath = OCInclusionContext.extractPath(pathWithPrefixPunctuator, true);
          final VirtualFile anchorFile = context.resolvePath(anchorPath, anchor, false);
          if (anchorFile != null && anchorFile.isValid()) {
            anchor = anchorFile;
          }
        }
      }
      // Without a virtual file nothing is resolved, but the symbol is still emitted with a null
      // target; unresolved includes are logged only when LOG_UNRESOLVED_SYMBOLS is on.
      final VirtualFile include = anchor == null ? null : context.resolvePath(relativePath, anchor, next);
      long offset = getComplexOffsetFromNode(directiveNode);
      int offsetAfter = nodeStructure.getEndOffset(directiveNode);
      final OCIncludeSymbol symbol =
        new OCIncludeSymbol(myVirtualFile, offset, include, relativePath, importOnce, next, offsetAfter, namespace, isSymTableUsed);

      builder.process(symbol);
      if (include == null && LOG_UNRESOLVED_SYMBOLS) {
        OCLog.LOG.warn("Can't resolve: " + content);
      }
    }
  }


  /**
   * Finds the macro name, the first identifier, keyword or macro reference, and takes the
   * definition text from it to the end of the directive. A define registers the macro in the
   * inclusion context and emits it; an undef removes the name and emits an undef symbol. Only the
   * first name is used, and a directive without one does nothing.
   */
  public void processDefineDirective(@NotNull T directiveNode, boolean define) {
    List<T> children = ContainerUtil.collect(getChildren(directiveNode).iterator());

    int i = 0;
    while (i < children.size()) {
      T child = children.get(i);

      IElementType tt = type(child);
      if (tt == OCTokenTypes.IDENTIFIER || OCTokenTypes.KEYWORDS.contains(tt) || tt == OCElementTypes.MACRO_REF) {
        final int identOffset = nodeStructure.getStartOffset(child);

        final IElementType type = nodeStructure.getTokenType(child);
        final String definition;
        if (type instanceof OCMacroForeignLeafType) {
          // Text from macro expansion is rebuilt from the node texts, with each whitespace or
          // comment token as one space.
          StringBuilder definitionBuilder = new StringBuilder();
          for (int k = i; k < children.size(); k++) {
            T innerChild = children.get(k);

            if (OCTokenTypes.WHITE_SPACE_OR_COMMENT_BIT_SET.contains(type(innerChild))) {
              definitionBuilder.append(" ");
            }
            else {
              definitionBuilder.append(nodeText(innerChild, null, true));
            }
          }
          definition = definitionBuilder.toString();
        }
        else {
          // Plain source: the text is cut from the source string between the name's start and the
          // directive's end.
          definition = text.substring(identOffset, nodeStructure.getEndOffset(directiveNode));
        }
        if (define) {
          OCMacroSymbol macro = OCMacroSymbol.parseFromDirectiveContent(definition, myVirtualFile, getComplexOffsetFromNode(child));
          if (macro != null) {
            context.define(macro);
            this.builder.process(macro);
          }
        }
        else {
          OCUndefMacroSymbol macro = OCUndefMacroSymbol.parseFromDirectiveContent(definition, myVirtualFile, getComplexOffsetFromNode(child));
          if (macro != null) {
            context.undef(macro.getName());
            this.builder.process(macro);
          }
        }
        break;
      }
      else {
        i++;
      }
    }
  }


  private void processPragma(@NotNull T root) {
    for (T child : getChildren(root)) {
      IElementType type = type(child);
      if (!(type instanceof OCPragmaOnceContentElementType)) {
        continue;
      }

      VirtualFile onceFile = ((OCPragmaOnceContentElementType)type).getFile();
      if (onceFile != null) {
        final String pragmaOnceId = OCInclusionContextUtil.pragmaOnceId(onceFile);
        builder.process(OCMacroSymbol.inclusionGuard(pragmaOnceId));
      }
      break;
    }
  }


  @NotNull
  public OCTypeBuilder createTypeBuilder(@NotNull DeclarationContext context) {
    // Uses the driver's own language kind.
    return createTypeBuilder(myLanguageKind, context);
  }


  @NotNull
  public OCTypeBuilder createTypeBuilder(@NotNull OCLanguageKind languageKind, @NotNull DeclarationContext context) {
    // The builder gets both the inclusion context (this.context) and the declaration context, with
    // the project.
    return new OCTypeBuilder(languageKind, this.context, context, project);
  }

}
