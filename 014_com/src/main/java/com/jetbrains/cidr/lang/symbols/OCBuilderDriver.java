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

public class OCBuilderDriver<T> extends BuilderDriverBase<T, OCFile> {
  private static final List<String> IMPLICIT_BRIDGING_SINGLETON_LIST = Collections.singletonList("ImplicitBridging");

  protected boolean myImplicitBridgingOn;
  protected boolean myAssumeNonNullOn;

  private final boolean myHasNullabilityFeature;
  private final boolean myHasClassPropertyFeature;

  /**
   * -1 means no context offset; it is set only for files that have a PSI context.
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
    // Compiler features are read once from the inclusion context and stay fixed for this driver.
    myHasNullabilityFeature = OCCompilerFeatures.supportsNullability(context);
    myHasClassPropertyFeature = OCCompilerFeatures.supportsClassProperty(context);
  }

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

    final PsiElement context1 = file.getContext();
    // For a file with a PSI context, offsets start after the end of that context's complex range.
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
    // Uses an empty inclusion context built from the file's kind.
    return createForASTNode(node, file, OCInclusionContext.empty(file.getKind(), file), builder);
  }

  @NotNull
  public static OCBuilderDriver<ASTNode> createForASTNode(@NotNull ASTNode node, @NotNull OCFile file) {
    // The processor accepts every symbol, so building never stops early.
    return createForASTNode(node, file, CommonProcessors.alwaysTrue());
  }

  public void setContextOffset(long contextOffset) {
    this.contextOffset = contextOffset;
  }

  public void processDeclarationsList(@NotNull final T root) {
    IElementType predefClassType = null;
    // When the root itself is a linkage specification, its direct declarations are marked EXTERN
    // until an LBRACE child is seen.
    boolean hasImplicitExternSpecifier = type(root) == OCElementTypes.CPP_LINKAGE_SPECIFICATION;
    for (T child : getChildren(root)) {
      IElementType tt = type(child);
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
            // Remembers the most recent @class or @protocol keyword; each following CLASS_PREDEF
            // in this list uses it. A nested list starts again from null.
            predefClassType = grTt;
          }
        }
      }
      else if (OCElementTypes.CLASSES.contains(tt) || tt == OCElementTypes.CLASS_PREDEF) {
        processClassDeclaration(child, builder, predefClassType);
      }
      else if (tt == OCElementTypes.COMPATIBILITY_ALIAS) {
        processCompatibilityAlias(child, builder, new DeclarationContext<T>());
      }
      else if (tt == OCElementTypes.IMPORT_MODULE_STATEMENT) {
        processImportModuleStatement(child);
      }
      else if (tt == OCElementTypes.CLASS_PREDEF_LIST) {
        processDeclarationsList(child);
      }
      else if (tt == OCElementTypes.CPP_NAMESPACE) {
        processNamespace(child, builder, new DeclarationContext<T>(), null, null, null);
      }
      else if (tt == OCElementTypes.CPP_NAMESPACE_ALIAS) {
        processNamespaceAlias(child, builder, new DeclarationContext<T>());
      }
      else if (tt == OCElementTypes.CPP_USING_STATEMENT) {
        processUsingStatement(child, builder, new DeclarationContext<T>());
      }
      else if (tt == OCElementTypes.CPP_LINKAGE_SPECIFICATION) {
        processDeclarationsList(child);
      }
      else if (tt == OCTokenTypes.LBRACE) {
        // A brace ends the implicit EXTERN, so only declarations before it (the single-declaration
        // linkage form) get EXTERN; declarations inside the braces do not.
        hasImplicitExternSpecifier = false;
      }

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

    // The alias is emitted only with a non-blank name and a resolved type; the last identifier is
    // taken as the name.
    if (!StringUtil.isEmptyOrSpaces(name) && type != null) {
      OCCompatibilityAliasSymbol symbol = new OCCompatibilityAliasSymbol(myVirtualFile, nameOffset, name, type);
      builder.process(symbol);
    }
  }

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

    boolean isOptional = false;
    for (final T child : getChildren(classNode)) {
      final IElementType tt = type(child);

      if (tt != OCTokenTypes.IDENTIFIER) {
        if (tt == OCElementTypes.CATEGORY_NAME) {
          // An empty string marks a category node without an identifier; null means no category
          // node was present. The last identifier inside wins.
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
              // @optional and @required switch mode for all following members; members before
              // either keyword count as required.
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
          List<T> superRefs = collectReferences(child);
          if (superRefs.size() > 0) {
            superClassRef = superRefs.get(0);
          }
        }
        else if (tt == OCElementTypes.ATTRIBUTES) {
          if (attList.isEmpty()) {
            attList = processAttributeList(child);
          }
          else {
            // Later attribute lists are appended to the list returned for the first one.
            attList.addAll(processAttributeList(child));
          }
        }
        else if (tt == OCElementTypes.PROTOCOL_LIST) {
          // A later protocol list replaces an earlier one, and only the first superclass reference
          // is kept.
          protocolNames = collectReferenceNames(child);
        }
        else if (OCElementTypes.CPP_DECLARATIONS.contains(tt)) {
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
      // A mutable list is needed only when generic parameters exist. It goes into the constructor,
      // but the parameters are built afterwards because each one takes the class as its parent.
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
        // Forward declarations carry no category, no member map and no protocols; without a
        // preceding @protocol keyword, including a null one, they become interfaces.
        if (predefClassType == OCTokenTypes.PROTOCOL_KEYWORD) {
          klass = new OCProtocolSymbolImpl(myVirtualFile, nameOffset, name, attList, null, null, Collections.<String>emptyList(), null);
        }
        else {
          klass = new OCInterfaceSymbolImpl(myVirtualFile, nameOffset, name, attList, null, null, Collections.<String>emptyList(), null, genericParameters);
        }
      }
      else {
        // Callers must pass only INTERFACE, IMPLEMENTATION, PROTOCOL or CLASS_PREDEF nodes; every
        // element of CLASSES reaching here has to be one of these.
        throw new AssertionError("Unknown class kind");
      }

      processSuperClassRef(superClassRef, klass);

      for (T genericParameterNode : genericParameterNodes) {
        processGenericParameter(genericParameterNode, genericParameters, klass);
      }
      if (genericParameters instanceof ArrayList) {
        ((ArrayList)genericParameters).trimToSize();
      }


      // Members are built in this order: required methods, optional methods, properties,
      // synthesized properties, then ivars. The class is emitted last so it is passed on only
      // after all of this.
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

      builder.process(klass);
    }
  }

  private void processSuperClassRef(@Nullable T superClassRef, @NotNull OCClassSymbolImpl klass) {
    if (superClassRef != null) {
      final OCBuilderDriver.DeclarationContext<T> declarationContext = createDeclarationContext(withQualifiedNameOrNull(klass));
      final OCTypeBuilder typeBuilder = createTypeBuilder(declarationContext);
      processReference(superClassRef, typeBuilder, declarationContext);
      // If the reference does not resolve to a reference type, the trimmed source text of the
      // superclass node is used instead, so a super type is set on every path.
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

  public void processGenericParameter(@NotNull T genericParameterNode, @NotNull List<OCGenericParameterSymbol> members, @NotNull OCClassSymbol parent) {
    final DeclarationContext<T> context = new DeclarationContext<T>(null, parent, null, null, null, myAssumeNonNullOn);
    final OCGenericParameterSymbol symbol = processGenericParameter(genericParameterNode, context);
    if (symbol != null) {
      members.add(symbol);
    }
  }

  @Nullable
  public OCGenericParameterSymbol processGenericParameter(@NotNull T genericParameterNode, @NotNull DeclarationContext<T> context) {
    // Variance defaults to invariant; the last variance keyword wins.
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
        // The offset is taken from the whole parameter node, not from the identifier.
        offset = getComplexOffsetFromNode(genericParameterNode);
      }
    }

    // No symbol is made without an identifier. An unconstrained parameter such as <T> gets
    // pointer-to-id as its constraint.
    if (name != null && offset != -1) {
      if (constraintType == null) {
        constraintType = OCIdType.pointerToID();
      }

      return new OCGenericParameterSymbolImpl(myVirtualFile, offset, name, Collections.<String>emptyList(), covariance, constraintType);
    }

    return null;
  }
}
