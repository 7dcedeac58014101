package com.jetbrains.cidr.lang.symbols;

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
import com.jetbrains.cidr.lang.psi.OCFile;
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
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCBuilderDriver<T> extends BuilderDriverBase<T, OCFile> {
  protected boolean myAssumeNonNullOn;

  @NotNull
  private OCExpressionSymbol processCompoundInitializer(@NotNull T expr, @NotNull DeclarationContext<T> context) {
    List<OCExpressionSymbol> initializers = new ArrayList<>();

    // Only expression children become initializers, so "{1, 2}" gives two entries and braces and
    // commas are skipped.
    for (T p : getChildren(expr)) {
      IElementType argType = type(p);
      if (OCElementTypes.EXPRESSIONS.contains(argType)) {
        initializers.add(getExpressionSymbol(p, context));
      }
    }
    return new OCInitializerListExpressionSymbol(myVirtualFile, getComplexOffsetFromNode(expr), initializers);
  }

  private void collectExpressionsFromChildren(@NotNull T returnStmt,
                                              @NotNull DeclarationContext<T> context,
                                              @NotNull List<OCExpressionSymbol> expressions) {
    for (T child: getChildren(returnStmt)) {
      if (OCElementTypes.EXPRESSIONS.contains(type(child))) {
        // Null results are dropped, so the list may be shorter than the number of expression
        // children.
        OCExpressionSymbol expressionSymbol = processExpression(child, context);
        if (expressionSymbol != null) {
          expressions.add(expressionSymbol);
        }
      }
    }
  }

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
        // A nested block gets its own context but keeps the parent symbol and the enclosing
        // lambda. Other non-matching nodes are searched with the unchanged context, so returns and
        // declarations at any depth are collected.
        DeclarationContext<T> newContext = new DeclarationContext<>(null, child, context.getParentSymbol(), null, null, false);
        newContext.setLambda(context.getLambda());
        collectReturnsAndLocalSymbols(child, newContext, returnExpressions, localVariables);
      }
      else {
        collectReturnsAndLocalSymbols(child, context, returnExpressions, localVariables);
      }
    }
  }

  private void processTemplateParameterList(@NotNull T parameterListNode,
                                            @NotNull List<OCTypeParameterSymbol> collector,
                                            @NotNull DeclarationContext<T> context) {
    // A fresh context is built from the caller's parent and parent symbol so the template-value
    // flag set below stays out of the caller's context.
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

  private void processParameterList(@NotNull T parameterListNode,
                                    @Nullable List<OCDeclaratorSymbol> parameterSymbols,
                                    @NotNull List<OCType> parameterTypes,
                                    @NotNull DeclarationContext<T> context,
                                    @Nullable List<String> parameterNames) {
    int paramIndex = 0;
    for (T child : getChildren(parameterListNode)) {
      if (type(child) == OCElementTypes.PARAMETER_DECLARATION) {
        // Only PARAMETER_DECLARATION children are counted, so for "(int a, int b)" the indices are
        // 0 and 1 whatever separators or whitespace lie between.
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
    // Reset after the loop so declarations processed later with this shared context are not
    // mistaken for lambda parameters.
    context.setLambdaParameterIndex(-1);
  }

  private void processParameterDeclaration(@NotNull T declarationNode,
                                           @NotNull DeclarationContext<T> context,
                                           @NotNull Processor<OCDeclaratorSymbol> processor) {
    // The parameter context is built fresh with kind PARAMETER. Only the listed fields are carried
    // over, and only OCDeclaratorSymbolImpl results reach the processor.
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
    // Only identifiers are kept and joined with dots, so "@import Foo.Bar;" yields "Foo.Bar".
    for (T part: getChildren(inst)) {
      if (type(part) == OCTokenTypes.IDENTIFIER) {
        moduleNameParts.add(nodeText(part));
      }
    }
    long offset = getComplexOffsetFromNode(inst);
    int offsetAfter = nodeStructure.getEndOffset(inst);
    builder.process(new OCModuleImportSymbol(myVirtualFile, offset, StringUtil.join(moduleNameParts, "."), offsetAfter));
  }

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
        // An inlined path clears any earlier path, so no include symbol is emitted unless another
        // header path literal follows.
        content = null;
      }
      else if (elementType == OCTokenTypes.HEADER_TOO_LONG_INLINED_PATH_LITERAL) {
        isSymTableUsed = false;
      }
      else if (elementType == OCTokenTypes.INCLUDE_DIRECTIVE_OUTER_NAMESPACE) {
        // A foreign leaf keeps its real element type as the foreign type; any other node reports
        // it as its token type.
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
      // With no current file nothing can be resolved, but the symbol is still emitted with a null
      // target.
      final VirtualFile include = anchor == null ? null : context.resolvePath(relativePath, anchor, next);
      long offset = getComplexOffsetFromNode(directiveNode);
      int offsetAfter = nodeStructure.getEndOffset(directiveNode);
      final OCIncludeSymbol symbol =
        new OCIncludeSymbol(myVirtualFile, offset, include, relativePath, importOnce, next, offsetAfter, namespace, isSymTableUsed);

      // Unresolved includes are emitted too; only the warning depends on the logging flag.
      builder.process(symbol);
      if (include == null && LOG_UNRESOLVED_SYMBOLS) {
        OCLog.LOG.warn("Can't resolve: " + content);
      }
    }
  }

  public void processDefineDirective(@NotNull T directiveNode, boolean define) {
    List<T> children = ContainerUtil.collect(getChildren(directiveNode).iterator());

    int i = 0;
    while (i < children.size()) {
      T child = children.get(i);

      IElementType tt = type(child);
      if (tt == OCTokenTypes.IDENTIFIER || OCTokenTypes.KEYWORDS.contains(tt) || tt == OCElementTypes.MACRO_REF) {
        final int identOffset = nodeStructure.getStartOffset(child);

        // When the name comes from a macro expansion, text offsets do not point at this
        // directive's source. So the definition is rebuilt from node texts, with each whitespace
        // or comment node written as one space.
        final IElementType type = nodeStructure.getTokenType(child);
        final String definition;
        if (type instanceof OCMacroForeignLeafType) {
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
          // The definition runs from the macro name to the end of the directive, e.g. "FOO(x) x+1"
          // for "#define FOO(x) x+1".
          definition = text.substring(identOffset, nodeStructure.getEndOffset(directiveNode));
        }
        if (define) {
          OCMacroSymbol macro = OCMacroSymbol.parseFromDirectiveContent(definition, myVirtualFile, getComplexOffsetFromNode(child));
          if (macro != null) {
            // The macro is defined in the inclusion context before it is emitted, so later
            // directives in the same pass see it. A null parse result leaves the context
            // unchanged.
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
        // Only the first name-like child is used; one directive yields at most one macro symbol.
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
    return createTypeBuilder(myLanguageKind, context);
  }

  @NotNull
  public OCTypeBuilder createTypeBuilder(@NotNull OCLanguageKind languageKind, @NotNull DeclarationContext context) {
    // this.context is the driver's inclusion context; the parameter is the declaration context.
    return new OCTypeBuilder(languageKind, this.context, context, project);
  }
}
