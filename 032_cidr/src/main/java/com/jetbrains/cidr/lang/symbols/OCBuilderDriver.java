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

public class OCBuilderDriver<T> extends BuilderDriverBase<T> {
  private static final String LOG_UNRESOLVED_SYMBOLS_PROPERTY = "appCode.LogUnresolvedSymbols";
  protected static final boolean LOG_UNRESOLVED_SYMBOLS = Objects.equals(System.getProperty(LOG_UNRESOLVED_SYMBOLS_PROPERTY), "true");
  private static final List<String> IMPLICIT_BRIDGING_SINGLETON_LIST = Collections.singletonList("ImplicitBridging");

  protected boolean myImplicitBridgingOn;
  protected boolean myAssumeNonNullOn;
  private final boolean myHasNullabilityFeature;
  private final boolean myHasClassPropertyFeature;

  /**
   * -1 means no context offset; it is set only when the containing file has a context element.
   */
  private long contextOffset = -1;


  public OCBuilderDriver(@Nullable VirtualFile virtualFile,
                         @NotNull OCInclusionContext context,
                         @Nullable String fileContent,
                         @NotNull FlyweightCapableTreeStructure<T> astNode,
                         @NotNull NodeStructure<T> nodeStructure,
                         @NotNull Processor<OCSymbol> builder,
                         @NotNull Project project) {
    // Only long-lived files are kept on the driver and on the symbols it creates; otherwise
    // symbols get a null file.
    super(context, fileContent, astNode, nodeStructure, builder,
          OCInclusionContextUtil.isLongLived(virtualFile) ? virtualFile : null, project, 0);

    myHasNullabilityFeature = OCCompilerFeaturesHelper.supportsNullability(context);
    myHasClassPropertyFeature = OCCompilerFeaturesHelper.supportsClassProperty(context);
  }

  @Override
  @NotNull
  protected IElementType type(@NotNull T child) {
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

    // Without directives, directive and macro-call nodes contribute nothing, so a declaration's
    // text omits the preprocessor parts.
    if (!withDirectives && (OCElementTypes.DIRECTIVES.contains(unwrappedType) || OCElementTypes.MACRO_CALL == unwrappedType)) {
      return "";
    }

    // Line-continuation escapes are dropped entirely rather than turned into a space like other
    // whitespace.
    if (OCTokenTypes.EOL_ESCAPE == unwrappedType) {
      return "";
    }

    // whitespace and comments collapse to a single space
    if (OCTokenTypes.WHITE_SPACE_OR_COMMENT_BIT_SET_WITHOUT_EOL_ESCAPE.contains(unwrappedType)) {
      final String t = " ";
      if (acc != null) acc.append(' ');
      return t;
    }

    // Foreign leaf tokens carry their own value, which is used instead of the underlying file
    // text.
    if (tt instanceof ForeignLeafType) {
      final String val = ((ForeignLeafType) tt).getValue();
      if (acc != null) {
        acc.append(val);
      }
      return val;
    }

    // Checked after the token type because nodes may be PSI elements when the structure is
    // AST-based.
    if (node instanceof ForeignLeafPsiElement) {
      final String text = ((ForeignLeafPsiElement)node).getText();
      if (acc != null) {
        acc.append(text);
      }
      return text;
    }

    return super.nodeText(node, acc, withDirectives);
  }

  @NotNull
  public static OCBuilderDriver<ASTNode> createForASTNode(@NotNull ASTNode nameElement,
                                                          @NotNull OCFile containingFile,
                                                          @NotNull OCInclusionContext context,
                                                          @NotNull Processor<OCSymbol> processor)  {
    VirtualFile vFile = OCInclusionContextUtil.getVirtualFile(containingFile);
    ASTStructure structure = new ASTStructure(nameElement);
    Project project = containingFile.getProject();
    OCBuilderDriver<ASTNode> builderDriver = new OCBuilderDriver(vFile, context, null, structure, AstNamedNodeStructure.INSTANCE, processor, project);
    PsiElement context1 = containingFile.getContext();
    if (context1 != null) {
      // Uses the end of the context element's range, so symbols of an injected file are placed
      // after that element.
      long offset = OCSymbolOffsetUtil.getComplexRange(containingFile.getContext()).getEndOffset();
      builderDriver.setContextOffset(offset);
    }

    return builderDriver;
  }

  @NotNull
  public static OCBuilderDriver<ASTNode> createForASTNode(@NotNull ASTNode nameElement,
                                                          @NotNull OCFile containingFile,
                                                          @NotNull Processor<OCSymbol> processor) {
    // Uses an empty inclusion context of the file's own kind, so no outer includes or defines are
    // seen.
    return createForASTNode(nameElement, containingFile, OCInclusionContext.empty(containingFile.getKind(), containingFile), processor);
  }

  @NotNull
  public static OCBuilderDriver<ASTNode> createForASTNode(@NotNull ASTNode nameElement, @NotNull OCFile containingFile) {
    // The always-true processor accepts every symbol and never stops the walk.
    return createForASTNode(nameElement, containingFile, (Processor<OCSymbol>)CommonProcessors.alwaysTrue());
  }

  public void setContextOffset(long offset) {
    this.contextOffset = offset;
  }

  public void processDeclarationsList(@NotNull T root) {
    IElementType predefClassType = null;
    // A linkage specification root (extern "C" { ... }) marks its declarations EXTERN until the
    // opening brace is seen; the flag is cleared on LBRACE below.
    boolean hasImplicitExternSpecifier = type(root) == OCElementTypes.CPP_LINKAGE_SPECIFICATION;

    for (T child : getChildren(root)) {
      final IElementType tt = type(child);

      if (OCElementTypes.CPP_DECLARATIONS.contains(tt) || tt == OCElementTypes.FUNCTION_KR_DEFINITION) {
        // Only function definitions get FUNCTION_DECLARATION as the kind up front; other
        // declarations leave it null.
        final DeclarationContext<T> context = new DeclarationContext<>(tt == OCElementTypes.FUNCTION_DEFINITION || tt == OCElementTypes.FUNCTION_KR_DEFINITION ?
                                                                       OCSymbolKind.FUNCTION_DECLARATION : null);
        context.setAssumeNonNull(myAssumeNonNullOn);
        if (hasImplicitExternSpecifier) {
          context.addModifier(OCSymbolAttribute.EXTERN);
        }

        processDeclaration(child, builder, context);
      }

      // The @class or @protocol keyword is remembered so the following class predeclarations know
      // which kind they declare; it stays set for the rest of this list.
      if (tt == OCElementTypes.OBJC_KEYWORD) {
        for (T grChild : getChildren(child)) {
          IElementType grTt = type(grChild);
          if (grTt == OCTokenTypes.CLASS_KEYWORD || grTt == OCTokenTypes.PROTOCOL_KEYWORD) predefClassType = grTt;
        }
      }
      else if (OCElementTypes.CLASSES.contains(tt) || tt == OCElementTypes.CLASS_PREDEF) {
        processClassDeclaration(child, builder, predefClassType);
      }
      else if (tt == OCElementTypes.COMPATIBILITY_ALIAS) {
        processCompatibilityAlias(child, builder, new DeclarationContext<>());
      }
      else if (tt == OCElementTypes.IMPORT_MODULE_STATEMENT) {
        processImportModuleStatement(child);
      }
      else if (tt == OCElementTypes.CLASS_PREDEF_LIST) {
        processDeclarationsList(child);
      }
      else if (tt == OCElementTypes.CPP_NAMESPACE) {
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
        processDeclarationsList(child);
      }
      else if (tt == OCTokenTypes.LBRACE) {
        // Once inside the braces the implicit extern no longer applies, so only declarations
        // before the brace get EXTERN.
        hasImplicitExternSpecifier = false;
      }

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
            // Audited-region state is a driver-wide flag; begin and end are not nested or counted,
            // so a second begin is a no-op and a single end turns it off.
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
      // Any other node is searched recursively, so directives nested deep inside declarations are
      // still found.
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
        final OCTypeBuilder typeBuilder = createTypeBuilder(context);
        type = processTypeElement(child, typeBuilder, builder, context);
      }
    }

    // An alias is emitted only when both a non-blank name and a resolved type were found;
    // otherwise nothing is produced. If several identifiers appear, the last one wins.
    if (!StringUtil.isEmptyOrSpaces(name) && type != null) {
      OCCompatibilityAliasSymbol symbol = new OCCompatibilityAliasSymbol(myVirtualFile, nameOffset, name, type);
      builder.process(symbol);
    }
  }

}
