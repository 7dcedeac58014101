package com.jetbrains.cidr.lang.symbols;
import com.intellij.lang.ForeignLeafType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.source.tree.ForeignLeafPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.lang.parser.OCElementTypes;
import com.jetbrains.cidr.lang.parser.OCInnerIncludeElementType;
import com.jetbrains.cidr.lang.parser.OCPragmaOnceContentElementType;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil;
import com.jetbrains.cidr.lang.preprocessor.OCMacroForeignLeafType;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbolImpl;
import com.jetbrains.cidr.lang.symbols.cpp.OCIncludeSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCMacroSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCTypeParameterValueSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCUndefMacroSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCInitializerListExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCModuleImportSymbol;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.lang.types.OCTypeBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCBuilderDriver<T> extends BuilderDriverBase<T> {
  protected static final boolean LOG_UNRESOLVED_SYMBOLS = Objects.equals(System.getProperty("appCode.LogUnresolvedSymbols"), "true");


  @NotNull
  private OCExpressionSymbol processCompoundInitializer(@NotNull final T expr, @NotNull final DeclarationContext<T> context) {
    List<OCExpressionSymbol> initializers = new ArrayList<>();
    for (T child : getChildren(expr)) {
      final IElementType argType = type(child);
      if (OCElementTypes.EXPRESSIONS.contains(argType)) {
        initializers.add(getExpressionSymbol(child, context));
      }
    }
    // An array initializer keeps only its first element expression; an empty list stays empty and
    // the rest are dropped.
    if (context.isArrayInitializer()) {
      initializers = initializers.isEmpty() ? initializers : Collections.singletonList(initializers.get(0));
    }
    return new OCInitializerListExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), initializers);
  }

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
   * Walks a statement tree, adding the expressions of every return statement and every plain
   * declarator symbol found in declarations; the two lists are filled in encounter order.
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
        processDeclaration(child, symbol -> {
          if (symbol instanceof OCDeclaratorSymbolImpl) {
            localVariables.add((OCDeclaratorSymbol)symbol);
          }
          return true;
        }, context);
      }
      else if (OCElementTypes.BLOCK_STATEMENTS.contains(tt)) {
        // A nested block gets a fresh context scoped to that block, keeping the parent symbol and
        // carrying the enclosing lambda over so returns inside the block still belong to it.
        final DeclarationContext<T> newContext = new DeclarationContext<>(null, child, context.getParentSymbol(), null, null, false);
        newContext.setLambda(context.getLambda());
        collectReturnsAndLocalSymbols(child, newContext, returnExpressions, localVariables);
      }
      else {
        // Any other child is searched recursively with the same context, so returns and
        // declarations nested in expressions or statements are still collected.
        collectReturnsAndLocalSymbols(child, context, returnExpressions, localVariables);
      }
    }
  }

  private void processTemplateParameterList(@NotNull final T parameterListNode,
                                            @NotNull final List<OCTypeParameterSymbol> collector,
                                            @NotNull DeclarationContext<T> context) {
    // A fresh context is made so that flagging template value parameters does not leak into the
    // caller's context.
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
   * The three output lists stay aligned: each declarator symbol adds one entry to the types and,
   * when given, to the symbols and names lists.
   */
  private void processParameterList(@NotNull final T parameterListNode,
                                    @Nullable final List<OCDeclaratorSymbol> parameterSymbols,
                                    @NotNull final List<OCType> parameterTypes,
                                    @NotNull final DeclarationContext<T> context,
                                    @Nullable final List<String> parameterNames) {
    // Parameters are numbered from zero in source order, counting only parameter declarations, not
    // commas or other children.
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
          parameterTypes.add(symbol.getType());
          return true;
        });
      }
    }
    // The caller's parameter index is restored so processing a nested parameter list does not
    // disturb an enclosing one.
    context.setParameterIndex(oldParameterIndex);
  }

  private void processParameterDeclaration(@NotNull final T declarationNode,
                                           @NotNull final DeclarationContext<T> context,
                                           @NotNull final Processor<OCDeclaratorSymbol> processor) {
    // Parameters are built in their own PARAMETER-kind context that copies only the non-null
    // assumption, parent, index and local context from the caller.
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
   * Scans the directive's children for the import/include_next flags, the header path and an
   * optional outer namespace, then emits an include symbol only when a header path was found.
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
        // A raw directive content token means the directive was not split into parts; the scan
        // stops and no include symbol is produced unless a path came earlier.
        OCLog.LOG.warn("Raw import in processing: " + nodeText(child));
        break;
      }
      else if (elementType == OCTokenTypes.HEADER_PATH_LITERAL) {
        type = nodeStructure.getTokenType(child);
        content = nodeText(child);
      }
      else if (elementType == OCTokenTypes.HEADER_INLINED_PATH_LITERAL) {
        // An inlined path clears any path seen before it, so no include symbol is emitted for it.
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
      // When the path came from a macro expansion, the macro's own path is resolved first and, if
      // it names a valid file, becomes the anchor for resolving the included path.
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
      // Without a file to anchor on, the include is left unresolved but the symbol is still
      // emitted.
      VirtualFile include = anchor == null ? null : context.resolvePath(relativePath, anchor, next);

      long offset = getComplexOffsetFromNode(directiveNode);
      int offsetAfter = nodeStructure.getEndOffset(directiveNode);
      OCIncludeSymbol symbol =
        new OCIncludeSymbol(myVirtualFile, offset, include, relativePath, importOnce, next, offsetAfter, namespace, isSymTableUsed);
      builder.process(symbol);
      // Unresolved includes are logged only when the appCode.LogUnresolvedSymbols system property
      // is exactly "true".
      if (include == null && LOG_UNRESOLVED_SYMBOLS) {
        OCLog.LOG.warn("Can't resolve: " + content);
      }
    }
  }

  /**
   * Handles both define and undef; only the first identifier, keyword or macro reference child is
   * used as the macro name, and the loop stops after it.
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
        // For a name produced by a macro expansion the source text is not contiguous, so the
        // definition is rebuilt from the remaining children, dropping line-continuation escapes
        // and turning each whitespace or comment token into one space.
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
          // Otherwise the definition is the raw file text from the name to the end of the
          // directive.
          definition = text.substring(identOffset, nodeStructure.getEndOffset(directiveNode));
        }
        if (define) {
          final OCMacroSymbol macro =
            OCMacroSymbol.parseFromDirectiveContent(definition, myVirtualFile, getComplexOffsetFromNode(child));
          // A definition that cannot be parsed yields no symbol and leaves the macro table
          // unchanged.
          if (macro != null) {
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
    return createTypeBuilder(myLanguageKind, context);
  }

  @NotNull
  public OCTypeBuilder createTypeBuilder(@NotNull final OCLanguageKind languageKind, @NotNull final DeclarationContext context) {
    // The passed declaration context is distinct from this.context, the inclusion context that the
    // builder also receives.
    return new OCTypeBuilder(languageKind, this.context, context, project);
  }
}
