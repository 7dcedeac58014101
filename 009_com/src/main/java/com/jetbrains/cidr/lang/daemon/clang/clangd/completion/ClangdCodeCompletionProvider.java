/*
 * Merges clangd code completion results into the IDE's completion list for C-family files.
 * addCompletions first checks the project settings and the caret context. It then requests
 * completion from the clangd language service and consumes the reply on a pooled thread. Each
 * reply item has its packed label decoded by correctCompletion, is filtered by accessibility and
 * becomes a lookup element sorted by a custom sorter. In mixed mode the other IDE contributors run
 * at the same time, and a shared ItemSourceChecker drops whichever of two matching items from the
 * two sources arrives second. In clangd-only mode just a few extra contributors run, and then the
 * result set is stopped.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionLocation;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProgressIndicator;
import com.intellij.codeInsight.completion.CompletionResult;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionService;
import com.intellij.codeInsight.completion.CompletionSorter;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.completion.StatisticsWeigher;
import com.intellij.codeInsight.completion.impl.CompletionServiceImpl;
import com.intellij.codeInsight.completion.impl.CompletionSorterImpl;
import com.intellij.codeInsight.completion.impl.LiftShorterItemsClassifier;
import com.intellij.codeInsight.completion.impl.LiveTemplateWeigher;
import com.intellij.codeInsight.completion.impl.RealPrefixMatchingWeigher;
import com.intellij.codeInsight.lookup.Classifier;
import com.intellij.codeInsight.lookup.ClassifierFactory;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementDecorator;
import com.intellij.codeInsight.lookup.LookupElementWeigher;
import com.intellij.codeInsight.lookup.LookupItem;
import com.intellij.codeInsight.lookup.WeighingContext;
import com.intellij.json.editor.smartEnter.JsonSmartEnterProcessor;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NullableLazyValue;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.LineColumn;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.Weigher;
import com.intellij.psi.WeigherExtensionPoint;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.PathUtil;
import com.intellij.util.PlatformIcons;
import com.intellij.util.ProcessingContext;
import com.jetbrains.cidr.lang.OCIcons;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangResultFuture;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;
import com.jetbrains.cidr.lang.editor.completion.ExternalCompletionProvider;
import com.jetbrains.cidr.lang.editor.completion.OCCompletionPriority;
import com.jetbrains.cidr.lang.editor.completion.OCNameSuggestionContributor;
import com.jetbrains.cidr.lang.editor.completion.OCNonImportedReferenceCompletionContributor;
import com.jetbrains.cidr.lang.editor.completion.QualifiedSelectorCompletionContributor;
import com.jetbrains.cidr.lang.parser.OCExpressionCodeFragmentType;
import com.jetbrains.cidr.lang.psi.OCCppNamespaceQualifier;
import com.jetbrains.cidr.lang.psi.OCEnum;
import com.jetbrains.cidr.lang.psi.OCFragmentVirtualFile;
import com.jetbrains.cidr.lang.psi.OCStruct;
import com.jetbrains.cidr.lang.psi.OCSymbolDeclarator;
import com.jetbrains.cidr.lang.psi.OCUDLiteralExpression;
import com.jetbrains.cidr.lang.psi.impl.OCCodeFragmentImpl;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;
import com.jetbrains.cidr.lang.symbols.OCSymbolOffsetUtil;
import com.jetbrains.cidr.lang.symbols.OCVisibility;
import com.jetbrains.cidr.lang.symbols.cpp.OCLabelSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCMacroSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCNamespaceAliasSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCNamespaceSymbol;

import icons.CidrLangIcons;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.CompletionTriggerKind;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangdCodeCompletionProvider implements ExternalCompletionProvider {
  /**
   * User-data key stored on a lookup element once an IDE contributor produced or matched it. The
   * value is the number of milliseconds since the owning ItemSourceChecker was created.
   */
  static final Key<Integer> IDEA_TIMESTAMP = Key.create("IDEA_TIMESTAMP");
  /**
   * Counterpart of IDEA_TIMESTAMP for elements built from, or matched by, a clangd item. An
   * element matched by both sources ends up carrying both keys.
   */
  static final Key<Integer> CLANGD_TIMESTAMP = Key.create("CLANGD_TIMESTAMP");
  /**
   * Compared with weigher extension ids in ML_COMPLETION_WEIGHER, and reused as the name of the
   * extra sorter weigher built around the weigher found there.
   */
  public static final String ML_COMPLETION_WEIGHER_EXTENSION_ID = "ml_weigh";

  /**
   * Removes duplicates between clangd and IDE items through two maps: declarations keyed by file
   * and position, and keyword-like items keyed by trimmed text. When a key already holds an
   * element from the other source, that element is stamped with the newcomer's source as well, and
   * the newcomer is dropped by returning null. An item from the same source replaces the entry and
   * is still returned. Its methods are synchronized because clangd items arrive on the pooled
   * consumer thread while IDE items arrive through runRemainingContributors.
   */
  private static class ItemSourceChecker {
    /**
     * The key is the result of pathToCompare on the declaring file, plus the zero-based LSP line
     * and character of the declaration. Clangd items and IDE items therefore meet on the same key.
     */
    private final Map<Pair<String, Position>, LookupElement> fileOffsetCompletions = new HashMap<>();
    /**
     * Keyed by trimKeywordLookup text. It also receives positional clangd items under their filter
     * text, so that an IDE item whose lookup string is that same text is caught.
     */
    private final Map<String, LookupElement> keywordStrings = new HashMap<>();
    /**
     * Base time for both timestamp keys. markAsClangdItem and markAsIdeaItem store the elapsed
     * milliseconds as an int.
     */
    private final long startedTimestamp = System.currentTimeMillis();

    @NotNull
    private static String trimKeywordLookup(@NotNull String lookupString) {
      return StringUtil.trimEnd(StringUtil.trimEnd(StringUtil.trimEnd(StringUtil.trimStart(
        StringUtil.trimStart(lookupString.trim(), "~"), "#"), ";"), "}").trim(), "{").trim();
    }

    /**
     * Decides whether an IDE item survives. Items that are not a builder over an
     * OCSymbolDeclarator, and symbols without a file, labels, macros and "std", go through the
     * keyword path. Any other item is keyed by the position of the symbol found again at the
     * declaration's place on disk. That key is registered, and then every same-symbol declaration
     * is checked as well. The item is dropped if any of those keys already holds a clangd item, or
     * if the re-resolved symbol gives no key.
     */
    synchronized LookupElement createIdeaItemIfNeeded(final LookupElement origLookup, final Function<LookupElement, LookupElement> decorator) {
      LookupElement lookup = origLookup;
      if (lookup instanceof LookupElementDecorator) {
        lookup = ((LookupElementDecorator)lookup).getDelegate();
      }
      if (!(lookup instanceof LookupElementBuilder)) {
        return tryAddIdeaItemAsKeyword(origLookup, decorator);
      }
      LookupElementBuilder builder = (LookupElementBuilder)lookup;
      PsiElement psiElem = builder.getPsiElement();

      if (!(psiElem instanceof OCSymbolDeclarator)) {
        return tryAddIdeaItemAsKeyword(origLookup, decorator);
      }
      OCSymbolDeclarator<?> symbolDeclarator = (OCSymbolDeclarator<?>)psiElem;
      OCSymbol symbol = symbolDeclarator.getSymbol();
      if (symbol == null || psiElem.getContainingFile() == null || psiElem.getContainingFile().getVirtualFile() == null ||
          symbol instanceof OCLabelSymbol || isMacro(symbol) || lookup.getLookupString().equals("std")) {
        return tryAddIdeaItemAsKeyword(origLookup, decorator);
      }
      VirtualFile file = psiElem.getContainingFile().getVirtualFile();
      Pair<String, Position> otherCompletion = getSymbolCompletion(symbol, file);
      if (otherCompletion == null) {
        return tryAddIdeaItemAsKeyword(origLookup, decorator);
      }
      // The psi behind the IDE item may not be the psi at that position in the on-disk document.
      // getRealSymbol returns the symbol found there only when it is the same symbol, or when a
      // namespace qualifier there resolves to one.
      OCSymbol realSymbol = getRealSymbol(otherCompletion.first, otherCompletion.second, psiElem);
      if (realSymbol == null) {
        return tryAddIdeaItemAsKeyword(origLookup, decorator);
      }

      symbol = realSymbol;
      // The key is recomputed from the re-resolved symbol, still measured in the IDE item's file.
      // If this gives null, the ref below stays null and the item is dropped.
      otherCompletion = getSymbolCompletion(realSymbol, file);

      Ref<LookupElement> lookupElementRef = new Ref<>(null);

      if (otherCompletion != null) {
        lookupElementRef.set(addIdeaItemIfNeeded(fileOffsetCompletions, otherCompletion, origLookup, decorator));
      }
      OCSymbol finalSymbol = symbol;
      // The callback always returns true, so it visits every same symbol. The equality check skips
      // the primary symbol, which was registered above. An associated symbol with no file of its
      // own falls back to the IDE item's file.
      symbol.processSameSymbols(candidate -> {
        final OCSymbol associated = (OCSymbol)candidate;
        if (associated.equals(finalSymbol)) {
          return true;
        }
        final VirtualFile associatedFile = associated.getContainingFile();
        final Pair<String, Position> associatedCompletion = getSymbolCompletion(associated, associatedFile != null ? associatedFile : file);
        if (associatedCompletion != null) {
          final LookupElement foundElement = addIdeaItemIfNeeded(fileOffsetCompletions, associatedCompletion, origLookup, decorator);
          // A null here means a clangd item already sits at a declaration or definition of the
          // same symbol. The IDE item is then suppressed, even if its own key was new.
          if (foundElement == null) {
            lookupElementRef.set(null);
          }
        }
        return true;
      }, psiElem.getProject());
      return lookupElementRef.get();
    }

    /**
     * Decides whether a clangd item survives. Keywords, snippets, headers, folders, macros, "std"
     * and items with no source file are keyed by normalized text. Every other item is keyed by
     * path and position, and when it is added it is also recorded under its trimmed filter text.
     * The builder runs only when the item is kept.
     */
    @Nullable
    synchronized LookupElement createClangdItemIfNeeded(@NotNull CLionCompletionItem completion, boolean clangdOnlyMode,
                                                        @NotNull Function<CLionCompletionItem, LookupElement> builder) {
      if (isKeyword(completion) || isHeaderFile(completion) ||
          isFolder(completion) || completion.getFromFile() == null ||
          isMacro(completion) || completion.getFilterText().equals("std")) {
        String keyText = completion.getTextEdit().getNewText();
        // In mixed mode the access-specifier keywords are dropped without being registered, so
        // whatever the IDE offers for them stays.
        if (!clangdOnlyMode && (keyText.equals("public") || keyText.equals("private") || keyText.equals("protected"))) {
          return null;
        }
        // Removes the "<caret>" marker that correctCompletion put into snippet text, so the key
        // matches the bare keyword.
        keyText = keyText.replace("<caret>", "").trim();
        if (isPPDirective(completion)) {
          // The '#' added here is stripped again by trimKeywordLookup. A directive such as
          // "include" therefore gets the same key as an IDE lookup written "#include" or
          // "include".
          keyText = '#' + keyText;
        } else if (isHeaderFile(completion) && (keyText.endsWith("\"") || keyText.endsWith(">") || keyText.endsWith("/"))) {
          // Drops the closing character of a header insert. For example, "stdio.h>" becomes
          // "stdio.h".
          keyText = keyText.substring(0, keyText.length() - 1);
        } else if (isFolder(completion) && keyText.endsWith("/")) {
          // A folder insert such as "sys/" is keyed as "sys".
          keyText = keyText.substring(0, keyText.length() - 1);
        } else if (isMacro(completion) || completion.getFilterText().equals("std")) {
          keyText =  completion.getFilterText();
        }
        return addClangdItemIfNeeded(keywordStrings, trimKeywordLookup(keyText), () -> builder.apply(completion));
      }
      // An IDE item with the same text is already present, so the IDE item is stamped as matched
      // and this positional clangd item is not shown.
      LookupElement addedAsKeyword = keywordStrings.get(trimKeywordLookup(completion.getFilterText()));
      if (addedAsKeyword != null && addedAsKeyword.getUserData(IDEA_TIMESTAMP) != null) {
        markAsClangdItem(addedAsKeyword);
        return null;
      }
      final String filePath = completion.getFromFile();
      // The position comes from fields 7 and 8 of the packed label, decoded by correctCompletion.
      final Pair<String, Position> clangdCompletion = new Pair<>(pathToCompare(filePath), completion.getFromFilePosition());
      LookupElement completionItem = addClangdItemIfNeeded(fileOffsetCompletions, clangdCompletion, () -> builder.apply(completion));
      if (completionItem != null) {
        keywordStrings.put(trimKeywordLookup(completion.getFilterText()), completionItem);
      }
      return completionItem;
    }

    /**
     * Builds the clangd element lazily through the supplier. This way no lookup element or insert
     * handler is created for an item that is then dropped.
     */
    private <T> LookupElement addClangdItemIfNeeded(@NotNull Map<T, LookupElement> existing, @NotNull T key,
                                                    @NotNull Supplier<LookupElement> clangdItemBuilder) {
      LookupElement addedFromIdea = existing.get(key);

      if (addedFromIdea != null && addedFromIdea.getUserData(IDEA_TIMESTAMP) != null) {
        markAsClangdItem(addedFromIdea);
        return null;
      }
      LookupElement clangdItem = clangdItemBuilder.get();
      markAsClangdItem(clangdItem);
      existing.put(key, clangdItem);
      return clangdItem;
    }

    /**
     * IDE fallback keyed by the trimmed lookup string, shared with clangd keywords and with filter
     * texts of positional clangd items.
     */
    private LookupElement tryAddIdeaItemAsKeyword(@NotNull LookupElement element,
                                                  @NotNull Function<LookupElement, LookupElement> decorator) {
      return addIdeaItemIfNeeded(keywordStrings, trimKeywordLookup(element.getLookupString()), element, decorator);
    }

    /**
     * Mirror of addClangdItemIfNeeded. An existing entry with a clangd stamp wins. Otherwise the
     * decorator wraps the element, which is stamped, stored and returned.
     */
    private <T> LookupElement addIdeaItemIfNeeded(@NotNull Map<T, LookupElement> existing, @NotNull T key, @NotNull LookupElement element,
                                                  @NotNull Function<LookupElement, LookupElement> decorator) {
      LookupElement alreadyAdded = existing.get(key);
      if (alreadyAdded != null && alreadyAdded.getUserData(CLANGD_TIMESTAMP) != null) {
        markAsIdeaItem(alreadyAdded);
        return null;
      }
      LookupElement lookupElement = decorator.apply(element);
      markAsIdeaItem(lookupElement);
      existing.put(key, lookupElement);
      return lookupElement;
    }

    /**
     * putUserDataIfAbsent keeps the first stamp, so a stamp shows when that source first claimed
     * the element.
     */
    private void markAsClangdItem(@NotNull LookupElement element) {
      element.putUserDataIfAbsent(CLANGD_TIMESTAMP, (int)(System.currentTimeMillis() - startedTimestamp));
    }

    private void markAsIdeaItem(@NotNull LookupElement element) {
      element.putUserDataIfAbsent(IDEA_TIMESTAMP, (int)(System.currentTimeMillis() - startedTimestamp));
    }
  }

  @Nullable
  private static Document documentByPath(@NotNull String path) {
    // Returns null when the path is not in the local file system, or when no document can be
    // obtained for the file.
    VirtualFile completionSourceFile = LocalFileSystem.getInstance().findFileByPath(path);

    if (completionSourceFile == null) {
      return null;
    }
    return FileDocumentManager.getInstance().getDocument(completionSourceFile);
  }

  @Nullable
  private static PsiElement psiFromClangdCompletion(@NotNull String path, @NotNull Position position, @NotNull Project project) {
    Document completionSourceDocument = documentByPath(path);
    if (completionSourceDocument == null) {
      return null;
    }
    PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(completionSourceDocument);
    if (psiFile == null) {
      return null;
    }
    if (completionSourceDocument.getLineCount() <= position.getLine()) {
      return null;
    }
    int offset = completionSourceDocument.getLineStartOffset(position.getLine()) + position.getCharacter();
    PsiElement result = psiFile.findElementAt(offset);

    if (result == null || result instanceof OCSymbolDeclarator) {
      return result;
    }
    return result.getParent();
  }

  private static boolean isKeyword(@NotNull CLionCompletionItem completion) {
    // Snippets count as keywords. This sends them through the snippet rewriting in
    // correctCompletion, the text-keyed duplicate check and the no-icon lookup path.
    return completion.getKind() == CompletionItemKind.Keyword || completion.getKind() == CompletionItemKind.Snippet;
  }

  private static boolean isHeaderFile(@NotNull CLionCompletionItem completion) {
    return completion.getKind() == CompletionItemKind.File;
  }

  private static boolean isFolder(@NotNull CLionCompletionItem completion) {
    return completion.getKind() == CompletionItemKind.Folder;
  }

  private static boolean isTemplateArg(@NotNull CLionCompletionItem completion) {
    // The Text kind is shared by template arguments and macros. The CLion flags tell them apart.
    return completion.getKind() == CompletionItemKind.Text && CLionCompletionFlags.isTemplateArg(completion.getCLionFlags());
  }

  private static boolean isMacro(@NotNull CLionCompletionItem completion) {
    return completion.getKind() == CompletionItemKind.Text && CLionCompletionFlags.isMacro(completion.getCLionFlags());
  }

  private static boolean isMacro(@NotNull OCSymbol symbol) {
    return symbol instanceof OCMacroSymbol;
  }

  /**
   * Normalizes a path so that clangd's path and the IDE's VirtualFile path compare equal. On a
   * case-insensitive file system it lowercases first, then canonicalizes and converts to forward
   * slashes. For example, "C:\Src\A.h" gives "c:/src/a.h".
   */
  private static String pathToCompare(String path) {
    if (!SystemInfo.isFileSystemCaseSensitive) {
      path = path.toLowerCase();
    }
    return PathUtil.toSystemIndependentName(PathUtil.getCanonicalPath(path));
  }

  private static boolean isPPDirective(@NotNull CLionCompletionItem completion) {
    return CLionCompletionFlags.isDirective(completion.getCLionFlags());
  }

  /**
   * Picks a base icon from the item kind and CLion flags, adding static and const overlays. The
   * visibility overlay is applied only to Class, Field, Function, Method and Constructor items.
   * Kinds not listed, and Text items that are neither macros nor template arguments, give a null
   * icon.
   */
  @Nullable
  private static Icon iconFromCompletionKind(@NotNull CLionCompletionItem item,
                                             @NotNull OCVisibility visibility,
                                             boolean clangdOnlyMode) {
    CompletionItemKind itemKind = item.getKind();
    int clionFlags = item.getCLionFlags();
    boolean applyVisibility = false;
    Icon baseIcon = null;
    switch (itemKind) {
      case Enum:
        baseIcon = CidrLangIcons.CodeAssistantEnum;
        break;
      case File:
        baseIcon = CidrLangIcons.FileTypes.H;
        break;
      case Folder:
        baseIcon = CLionCompletionFlags.isFramework(clionFlags) ? CidrLangIcons.Framework : PlatformIcons.FOLDER_ICON;
        break;
      case Class:
        applyVisibility = true;
        if (CLionCompletionFlags.isClass(clionFlags)) {
          // Only in clangd-only mode do class-flagged items get the class icon. In mixed mode they
          // get the struct icon.
          baseIcon = clangdOnlyMode ? CidrLangIcons.CodeAssistantClass : CidrLangIcons.CodeAssistantStruct;
        }
        else if (CLionCompletionFlags.isUnion(clionFlags)) {
          baseIcon = CidrLangIcons.CodeAssistantUnion;
        }
        else {
          baseIcon = CidrLangIcons.CodeAssistantStruct;
        }
        break;
      case Field:
        applyVisibility = true;
        baseIcon = CidrLangIcons.CodeAssistantField;
        if (CLionCompletionFlags.isStatic(clionFlags)) {
          baseIcon = OCIcons.getStaticIcon(baseIcon);
        }
        if (CLionCompletionFlags.isConstant(clionFlags)) {
          baseIcon = OCIcons.getConstIcon(baseIcon);
        }
        break;
      case Function:
      case Method:
      case Constructor:
        applyVisibility = true;
        // The virtual-method flag is passed inverted as the third argument to getFunctionIcon.
        baseIcon = OCIcons.getFunctionIcon(CLionCompletionFlags.isStatic(clionFlags), false,
                                           !CLionCompletionFlags.isVirtualMethod(clionFlags), null);
        baseIcon = CLionCompletionFlags.isConstant(clionFlags) ? OCIcons.getConstIcon(baseIcon) : baseIcon;
        break;
      case Variable:
        baseIcon = CLionCompletionFlags.isLocal(clionFlags) ? CidrLangIcons.CodeAssistantLocal : CidrLangIcons.CodeAssistantGlobal;
        if (CLionCompletionFlags.isConstant(clionFlags)) {
          baseIcon = OCIcons.getConstIcon(baseIcon);
        }
        break;
      case Module:
        baseIcon = CidrLangIcons.CodeAssistantNamespace;
        break;
      case Text:
        if (CLionCompletionFlags.isMacro(clionFlags)) {
          baseIcon = CidrLangIcons.CodeAssistantMacro;
        }
        else if (CLionCompletionFlags.isTemplateArg(clionFlags)) {
          baseIcon = CidrLangIcons.CodeAssistantType;
        }
        break;
      case Value:
        baseIcon = CidrLangIcons.CodeAssistantEnumConst;
        break;
      case Property:
        baseIcon = CidrLangIcons.CodeAssistantParameter;
        break;
      case Reference:
      case Interface:
        baseIcon = CidrLangIcons.CodeAssistantType;
        break;
      default:
        break;
    }
    return applyVisibility ? OCIcons.getVisibilityIcon(visibility, baseIcon) : baseIcon;
  }

  @NotNull
  private static OCSymbolKind symbolKindFromCompletionKind(@NotNull CompletionItemKind itemKind) {
    switch (itemKind) {
      case Enum:
        return OCSymbolKind.ENUM;
      case File:
        return OCSymbolKind.IMPORT;
      case Class:
        return OCSymbolKind.STRUCT;
      case Field:
        return OCSymbolKind.STRUCT_FIELD;
      case Function:
        return OCSymbolKind.FUNCTION_DECLARATION;
      case Method:
        return OCSymbolKind.METHOD;
      case Constructor:
        return OCSymbolKind.CPP_CONSTRUCTOR_DECLARATION;
      case Variable:
        return OCSymbolKind.PARAMETER;
      case Module:
        return OCSymbolKind.NAMESPACE;
      case Text:
        return OCSymbolKind.MACRO;
      case Value:
        return OCSymbolKind.ENUM_CONST;
      case Property:
        return OCSymbolKind.PROPERTY;
      case Reference:
        return OCSymbolKind.TYPEDEF;
      case Snippet:
        return OCSymbolKind.BLOCK;
      case Keyword:
        return OCSymbolKind.BUILTIN_SYMBOL;
    }
    return OCSymbolKind.GENERIC_PARAMETER;
  }

  /**
   * Moves a range from parent-file coordinates back into fragment coordinates, changing the given
   * positions in place. Lines are always shifted, but characters only on a line that becomes 0,
   * because only the fragment's first line starts at a column offset. For example, a shift of (10,
   * 4) turns (10, 7) into (0, 3) and (12, 2) into (2, 2).
   */
  private static Range subtractFromRange(Range range, Position shift) {
    Position start = range.getStart();
    Position end = range.getEnd();

    start.setLine(start.getLine() - shift.getLine());
    if (start.getLine() == 0) {
      start.setCharacter(start.getCharacter() - shift.getCharacter());
    }
    end.setLine(end.getLine() - shift.getLine());
    if (end.getLine() == 0) {
      end.setCharacter(end.getCharacter() - shift.getCharacter());
    }
    range.setStart(start);
    range.setEnd(end);
    return range;
  }

  /**
   * The server packs every field into the label. It is split on the escaped separator into
   * signature, kind, detail, filter text, sort text, flags, source file, source line and
   * character, insert text, and range start and end (fields 0 to 13). Then come groups of five:
   * text, start line, start character, end line and end character, one group per additional edit.
   * A missing field or a non-numeric number throws, which ends the consumption of the whole batch.
   */
  private static void correctCompletion(@NotNull CLionCompletionItem completion, Position extraPositionOffset, String fragmentFilename) {
    String wholeCompletion = completion.getLabel();
    String lines[] = wholeCompletion.split("\\\\u2029");
    String signature = lines[0];

    completion.setLabel(signature);
    completion.setKind(CompletionItemKind.forValue(Integer.parseInt(lines[1])));
    completion.setDetail(lines[2]);
    completion.setFilterText(lines[3]);
    completion.setSortText(lines[4]);
    completion.setCLionFlags(Integer.parseInt(lines[5]));
    completion.setFromFile(lines[6]);
    int fromFileLine = Integer.parseInt(lines[7]);
    int fromFileChar = Integer.parseInt(lines[8]);
    completion.setFromFilePosition(new Position(fromFileLine, fromFileChar));

    String insertText = lines[9];
    int rangeStartLine = Integer.parseInt(lines[10]);
    int rangeStartChar = Integer.parseInt(lines[11]);
    int rangeEndLine = Integer.parseInt(lines[12]);
    int rangeEndChar = Integer.parseInt(lines[13]);
    Range range = new Range(new Position(rangeStartLine, rangeStartChar), new Position(rangeEndLine, rangeEndChar));
    completion.setTextEdit(new TextEdit(range, insertText));

    Ref<Integer> nextReplacementIndex = new Ref<>(14);
    // The loop goes on while another field exists and its text is not empty. For example, 19
    // fields give one additional edit taken from fields 14 to 18.
    Supplier<Boolean> nextReplacement = () -> lines.length > nextReplacementIndex.get() && !lines[nextReplacementIndex.get()].isEmpty();

    while (nextReplacement.get()) {
      int index = nextReplacementIndex.get();
      int startLine = Integer.parseInt(lines[index + 1]);
      int startChar = Integer.parseInt(lines[index + 2]);
      int endLine = Integer.parseInt(lines[index + 3]);
      int endChar = Integer.parseInt(lines[index + 4]);

      if (completion.getAdditionalTextEdits() == null) {
        completion.setAdditionalTextEdits(new ArrayList<>(
          Collections.singletonList(new TextEdit(new Range(new Position(startLine, startChar), new Position(endLine, endChar)), lines[index]))));
      }
      else {
        completion.getAdditionalTextEdits()
          .add(new TextEdit(new Range(new Position(startLine, startChar), new Position(endLine, endChar)), lines[index]));
      }
      nextReplacementIndex.set(index + 5);
    }

    if (isKeyword(completion)) {
      if (completion.getKind() == CompletionItemKind.Snippet) {
        // Turns snippet placeholders into plain text. The first "${...}" becomes "<caret>" and
        // every later one is removed. For example, "foo(${a}, ${b})" becomes "foo(<caret>, )", and
        // the comma stripping below then makes it "foo(<caret>)".
        Matcher snippetMatcher = Pattern.compile("\\$\\{([^}]+)}").matcher(insertText);

        boolean first = true;
        while (snippetMatcher.find()) {
          String matched = "\\$\\{" + snippetMatcher.group(1) + "}";

          if (first) {
            insertText = insertText.replaceFirst(matched, "<caret>");
            first = false;
          }
          else {
            insertText = insertText.replaceFirst(matched, "");
          }
        }
      }
      // The comma stripping applies to keywords as well as snippets. Text that is only "," is
      // kept, because then the comma itself is the completion.
      if (!insertText.trim().equals(",")) { //not auto-completion of func. argument
        insertText = insertText.replaceAll(", |,", "");
      }
      if (isPPDirective(completion)) {
        // Gives directives a '#'-prefixed filter text, such as "#include", so the prefix the user
        // typed with '#' still matches.
        completion.setFilterText('#' + completion.getFilterText());
      }
    }
    else if (isHeaderFile(completion)) {
      // The header filter text drops the closing quote or bracket, the same way
      // createClangdItemIfNeeded trims its key.
      if (insertText.endsWith("\"") || insertText.endsWith(">")) {
        completion.setFilterText(insertText.substring(0, insertText.length() - 1));
      }
    }
    else if (isFolder(completion) && insertText.endsWith("/")) {
      completion.setFilterText(insertText.substring(0, insertText.length() - 1));
    }

    completion.getTextEdit().setNewText(insertText);

    // The offset is non-zero only for code fragments, where clangdCompletionFuture filled it with
    // the fragment's place in its parent file.
    if (extraPositionOffset.getLine() != 0 || extraPositionOffset.getCharacter() != 0) {
      completion.getTextEdit().setRange(subtractFromRange(completion.getTextEdit().getRange(), extraPositionOffset));
    }
    String file = FileUtil.toCanonicalPath(completion.getFromFile());
    // When the declaration lies in the fragment file itself, the source file becomes the
    // fragment's parent directory path with its last four characters removed, canonicalized. The
    // path key used for duplicate checks changes with it.
    if (file != null && file.equals(fragmentFilename)) {
      File parent = FileUtil.getParentFile(new File(file));

      if (parent != null) {
        String realPath = parent.getAbsolutePath();
        completion.setFromFile(FileUtil.toCanonicalPath(realPath.substring(0, realPath.length() - 4)));
      }
    }
  }


  private static OCCompletionPriority keywordPriority(@NotNull CLionCompletionItem completion) {
    // The sort text of a keyword is parsed as a float. A score above 1.0 gives the high keyword
    // priority. Text that is not numeric throws NumberFormatException.
    float score = Float.parseFloat(completion.getSortText());

    if (score > 1.0f) {
      return OCCompletionPriority.HIGH_KEYWORDS_PRIORITY;
    }
    return OCCompletionPriority.NORMAL_KEYWORDS_PRIORITY;
  }

  /**
   * Computes the mixed-mode priority. Methods return HIGH_PRIORITY1 at once, with no accessibility
   * penalty. Keywords use their score, "new" and "delete" are ranked as functions, and any other
   * item uses the priority for its mapped symbol kind. For example, an inaccessible protected
   * member with base priority p gets p - 200, an inaccessible private one gets p - 300, and an
   * unavailable one gets p - 1500.
   */
  private static float priorityFromCompletionItem(@NotNull CLionCompletionItem completion, @NotNull OCVisibility visibility) {
    OCCompletionPriority completionPriority;

    if (completion.getKind() == CompletionItemKind.Method) {
      return OCCompletionPriority.HIGH_PRIORITY1.getValue();
    }
    if (isKeyword(completion)) {
      completionPriority = keywordPriority(completion);
    }
    else {
      completionPriority = OCCompletionPriority.getPriority(symbolKindFromCompletionKind(completion.getKind()), completion.getFilterText());
    }
    String completionLabel = completion.getFilterText();
    if (completionLabel.equals("new") || completionLabel.equals("delete")) {
      completionPriority = OCCompletionPriority.getPriority(OCSymbolKind.FUNCTION_DECLARATION, completion.getFilterText());
    }
    float priority = completionPriority.getValue();
    if (CLionCompletionFlags.isNotAccessible(completion.getCLionFlags())) {
      if (visibility == OCVisibility.PROTECTED) {
        priority -= 200;
      }
      else if (visibility == OCVisibility.PRIVATE) {
        priority -= 300;
      }
    }
    else if (CLionCompletionFlags.isNotAvailable(completion.getCLionFlags())) {
      priority -= 1500;
    }

    return priority;
  }

  @NotNull
  private static String getActionShortcut() {
    return KeymapUtil.getFirstKeyboardShortcutText(ActionManager.getInstance().getAction("CodeCompletion"));
  }

  /**
   * True when the grandparent of the context element is an enum.
   */
  private static boolean isEnumMemberCompletion(PsiElement element) {
    if (element == null) return false;
    element = element.getParent();
    if (element == null) return false;
    element = element.getParent();
    return element instanceof OCEnum;
  }

  /**
   * True when the direct parent of the context element is a struct.
   */
  private static boolean isStructNameCompletion(PsiElement element) {
    if (element == null) return false;
    element = element.getParent();
    return element instanceof OCStruct;
  }

  /**
   * Clangd completion is active for any completion type except Builtin.
   */
  protected boolean isEnabled(@NotNull Project project) {
    ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isClangdEnabled() && settings.getCompletionType() != ClangdSettings.CompletionType.Builtin;
  }

  /**
   * Clangd-only mode: the IDE's own contributors are not merged in, and the sorter ranks by clangd
   * score alone.
   */
  protected boolean isClangdOnlyMode(@NotNull Project project) {
    ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isClangdEnabled() && settings.getCompletionType() == ClangdSettings.CompletionType.Clangd;
  }

  /**
   * Looked up lazily from the "com.intellij.weigher" extension point. It takes the first
   * "completion" weigher whose id is ML_COMPLETION_WEIGHER_EXTENSION_ID, or null if there is none.
   */
  private static final NullableLazyValue<Weigher> ML_COMPLETION_WEIGHER = new NullableLazyValue<Weigher>() {

    @Override
    protected @Nullable Weigher compute() {
      return Extensions.getRootArea()
        .getExtensionPoint("com.intellij.weigher")
        .extensions()
        .filter(it -> it instanceof WeigherExtensionPoint &&
                      "completion".equals(((WeigherExtensionPoint)it).getKey()) &&
                      ML_COMPLETION_WEIGHER_EXTENSION_ID.equals(((WeigherExtensionPoint)it).id))
        .findFirst()
        .map(WeigherExtensionPoint.class::cast)
        .map(WeigherExtensionPoint::getInstance)
        .orElse(null);
    }
  };

  /**
   * The sorter compares items in this order: live templates, exact prefix start, priority, real
   * prefix matching, usage statistics, alphabetic order, statistics again, and snippet kind. A
   * shorter-item lifting classifier is anchored at the "prefix" classifier, and the
   * machine-learning weigher, when present, is added last.
   */
  private static CompletionSorterImpl createClangdSorter(@NotNull CompletionParameters parameters, boolean clangdOnlyMode) {
    final CompletionLocation location = new CompletionLocation(parameters);
    CompletionSorterImpl sorter = ((CompletionSorterImpl)CompletionService.getCompletionService().emptySorter())
      .weigh(new LiveTemplateWeigher())
      .weigh(new LookupElementWeigher("exactMatch") {
        @Override
        @NotNull
        public Comparable weigh(@NotNull LookupElement element, @NotNull WeighingContext context) {
          // False sorts before true, so items whose lookup string starts with the typed pattern
          // come first. The weigher is marked prefix-dependent so it is recomputed as the user
          // types.
          return !element.getLookupString().startsWith(context.itemPattern(element));
        }
        @Override
        public boolean isPrefixDependent() {
          return true;
        }
      })
      .weigh(new LookupElementWeigher("priority") {
        @Override
        @NotNull
        public Double weigh(@NotNull final LookupElement element) {
          // Every weight is negated so that a higher score or priority sorts earlier. Clangd
          // elements use their own score, and in clangd-only mode every other element gets a
          // neutral 0.
          final ClangdLookupElement clangdElement = element.as(ClangdLookupElement.CLASS_CONDITION_KEY);
          if (clangdElement != null) {
            return -clangdElement.getScore();
          }
          if (clangdOnlyMode) {
            return 0d;
          }

          final PrioritizedLookupElement prioritized = element.as(PrioritizedLookupElement.CLASS_CONDITION_KEY);
          if (prioritized != null) {
            return -prioritized.getPriority();
          }

          final LookupItem item = element.as(LookupItem.CLASS_CONDITION_KEY);
          if (item != null) {
            return -item.getPriority();
          }

          // Fallback for a plain element: derive the priority from the symbol kind of its psi
          // element, or of that element's parent, after unwrapping one decorator. When no kind is
          // found, the weight is 0.
          LookupElement el = element;

          if (el instanceof LookupElementDecorator) {
            el = ((LookupElementDecorator<?>)el).getDelegate();
          }

          PsiElement psiElem = el.getPsiElement();

          if (psiElem != null) {
            OCSymbolKind symbolKind = null;

            if (psiElem instanceof OCSymbolDeclarator) {
              // A declarator without a symbol leaves the kind unset.
              OCSymbol declSymbol = ((OCSymbolDeclarator<?>)psiElem).getSymbol();
              symbolKind = declSymbol != null ? declSymbol.getKind() : null;
            }
            else {
              psiElem = psiElem.getParent();

              if (psiElem instanceof OCSymbolDeclarator) {
                OCSymbol parentSymbol = ((OCSymbolDeclarator<?>)psiElem).getSymbol();
                symbolKind = parentSymbol != null ? parentSymbol.getKind() : null;
              }
            }
            if (symbolKind != null) {
              return -(double)OCCompletionPriority.getPriority(symbolKind, el.getLookupString()).getValue();
            }
          }
          return 0d;
        }
      })
      .weigh(new RealPrefixMatchingWeigher())
      .withClassifier(new ClassifierFactory<LookupElement>("stats") {
        @Override
        public Classifier<LookupElement> createClassifier(Classifier<LookupElement> next) {
          return new StatisticsWeigher.LookupStatisticsWeigher(location, next);
        }
      })
      .weigh(new LookupElementWeigher("alphabetic") {
        @NotNull
        @Override
        public String weigh(@NotNull LookupElement element) {
          return element.getLookupString();
        }
      })
      .withClassifier(new ClassifierFactory<LookupElement>("stats") {
        @Override
        public Classifier<LookupElement> createClassifier(Classifier<LookupElement> next) {
          return new StatisticsWeigher.LookupStatisticsWeigher(location, next);
        }
      })
      .weigh(new LookupElementWeigher("kind") {
        @NotNull
        @Override
        public Boolean weigh(@NotNull LookupElement element) {
          ClangdLookupElement clangdElement = element.as(ClangdLookupElement.CLASS_CONDITION_KEY);
          if (clangdElement != null) {
            // Snippets weigh true and so sort after keywords and symbols that tie on every earlier
            // weigher.
            return clangdElement.getKind() == CompletionItemKind.Snippet;
          }
          return false;
        }
      })

      .withClassifier("prefix", true, new ClassifierFactory<LookupElement>("liftShorter") {
        @Override
        public Classifier<LookupElement> createClassifier(Classifier<LookupElement> next) {
          return new LiftShorterItemsClassifier("liftShorter", next, new LiftShorterItemsClassifier.LiftingCondition(), false);
        }
      });

    Weigher mlWeigher = ML_COMPLETION_WEIGHER.getValue();
    if (mlWeigher != null) {
      sorter = sorter.weigh(
        new LookupElementWeigher(ML_COMPLETION_WEIGHER_EXTENSION_ID) {
          @Override
          public Comparable weigh(@NotNull LookupElement element) {
            return mlWeigher.weigh(element, location);
          }
        });
    }

    return sorter;
  }

  /**
   * Builds one of three lookup shapes. Snippets use the placeholder-stripped insert text. Keywords
   * use the insert text as lookup string, shown in bold. Every other item uses its filter text
   * without a leading "~", with an icon, strikeout when deprecated, and a ClangdInsertHandler
   * given the prefix length and caret position.
   */
  protected LookupElement lookup(@NotNull CLionCompletionItem completion,
                                 @Nullable Icon icon,
                                 int prefixLength,
                                 String charBeforePrefix,
                                 Position completionCaretPosition) {
    if (completion.getKind() == CompletionItemKind.Snippet) {
      return SnippetInsertHandler.snippetLookup(completion.getTextEdit().getNewText())
        .withBoldness(true)
        .withPresentableText(completion.getFilterText())
        .withTailText(completion.getLabel())
        .withTypeText(completion.getDetail());
    }
    if (completion.getKind() == CompletionItemKind.Keyword) {
      return LookupElementBuilder.create(completion, completion.getTextEdit().getNewText())
        .withPresentableText(completion.getFilterText())
        .withTypeText(completion.getDetail())
        .withTailText(completion.getLabel())
        .withBoldness(true)
        .withInsertHandler(new InsertHandler<LookupElement>() {
          @Override
          public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
            // In files whose extension ends with "m", the completion character is not added after
            // a keyword.
            if (FileUtilRt.getExtension(context.getFile().getName()).endsWith("m")) {
              context.setAddCompletionChar(false);
            }

            final Document document = context.getDocument();
            int endOffset = context.getTailOffset();

            if (ClangdInsertHandler.hasMatchingSpaceAfterInsertion(item.getLookupString(), document, endOffset)) {
              // When the helper reports a match, the two characters around the tail offset are
              // replaced by one space.
              document.replaceString(endOffset - 1, endOffset + 1, " ");
            }
          }
        });
    }
    String presentation = completion.getFilterText();
    if (CLionCompletionFlags.isOverrideCall(completion.getCLionFlags())) {
      String insertedText = completion.getTextEdit().getNewText();
      // For override calls, the part of the insert text before the name is shown too. For example,
      // filter "foo" with insert text "int foo(int x) override" is shown as "int foo".
      presentation = insertedText.substring(0, insertedText.indexOf(presentation)) + presentation;
    }
    return LookupElementBuilder.create(completion, StringUtil.trimStart(completion.getFilterText(), "~"))
      .withPresentableText(presentation)
      .withTypeText(completion.getDetail())
      .withTailText(completion.getLabel())
      .withIcon(icon)
      .withStrikeoutness(CLionCompletionFlags.isDeprecated(completion.getCLionFlags()))
      .withInsertHandler(new ClangdInsertHandler(completion, prefixLength, charBeforePrefix, completionCaretPosition));
  }

  /**
   * Identity hook applied to each IDE item in mixed mode before it is registered in
   * ItemSourceChecker.
   */
  protected LookupElement wrapLookup(LookupElement lookupElement) {
    return lookupElement;
  }

  /**
   * Turns one clangd reply into elements and returns true if any was added. An auto-popup counts
   * one more invocation, so auto-popup 0 and a first explicit call both reach 1. At a count of 1
   * or less, not-accessible and not-available items are skipped. The first such item in
   * clangd-only mode also adds a shortcut hint and lowers the count to 0, so the hint is added
   * just once.
   */
  private boolean consumeResult(@NotNull CompletionParameters parameters,
                                @NotNull CompletionResultSet result,
                                @NotNull Either<List<CLionCompletionItem>, CLionCompletionList> completionResult,
                                @NotNull ItemSourceChecker sourceChecker, String charBeforePrefix, Position completionCaretPosition,
                                Position extraPositionOffset, String fragmentFilename) {
    List<CLionCompletionItem> list = completionResult.isLeft() ? completionResult.getLeft() : completionResult.getRight().getItems();

    final boolean clangdOnlyMode = isClangdOnlyMode(parameters.getPosition().getProject());
    int invocationCount = parameters.getInvocationCount();
    if (parameters.getProcess().isAutopopupCompletion()) {
      invocationCount++;
    }
    boolean atLeastOneElementAdded = false;
    for (CLionCompletionItem completion : list) {
      correctCompletion(completion, extraPositionOffset, fragmentFilename);
      if (CLionCompletionFlags.isNotAccessible(completion.getCLionFlags()) || CLionCompletionFlags.isNotAvailable(completion.getCLionFlags())) {
        if (invocationCount == 1 && clangdOnlyMode) {
          result.addLookupAdvertisement(
            ClangdBundle.message("completion.press.shortcut.for.non.public.members",
                                 getActionShortcut()));
          invocationCount--;
        }
        if (invocationCount <= 1) {
          continue;
        }
      }
      OCVisibility visibility;
      if (CLionCompletionFlags.isPrivate(completion.getCLionFlags())) {
        visibility = OCVisibility.PRIVATE;
      }
      else if (CLionCompletionFlags.isProtected(completion.getCLionFlags())) {
        visibility = OCVisibility.PROTECTED;
      }
      else {
        visibility = OCVisibility.PUBLIC;
      }
      // The builder runs only when the duplicate check keeps the item. Keywords get no icon and a
      // prefix length of 0. Clangd-only mode wraps items with the clangd score, and mixed mode
      // wraps them with priorityFromCompletionItem.
      LookupElement element = sourceChecker.createClangdItemIfNeeded(completion, clangdOnlyMode, lookupItem -> {
        if (isKeyword(lookupItem)) {
          // When the typed prefix follows '@', the keyword filter text gains "@" so it matches
          // what the user typed.
          if (charBeforePrefix.equals("@")) {
            lookupItem.setFilterText("@" + lookupItem.getFilterText());
          }

          if (clangdOnlyMode) {
            return ClangdLookupElement.withCompletionItem(lookup(lookupItem, null, 0, charBeforePrefix, completionCaretPosition),
                                                          completion);
          }
          return PrioritizedLookupElement.withPriority(lookup(lookupItem, null, 0, charBeforePrefix, completionCaretPosition),
                                                       priorityFromCompletionItem(lookupItem, visibility));
        }
        Icon icon = iconFromCompletionKind(completion, visibility, clangdOnlyMode);
        if (clangdOnlyMode) {
          return ClangdLookupElement.withCompletionItem(
            lookup(lookupItem, icon, result.getPrefixMatcher().getPrefix().length(), charBeforePrefix, completionCaretPosition),
            completion);
        }
        return PrioritizedLookupElement.withPriority(
          lookup(lookupItem, icon, result.getPrefixMatcher().getPrefix().length(), charBeforePrefix, completionCaretPosition),
          priorityFromCompletionItem(lookupItem, visibility));
      });
      // Elements are added only when the current prefix matches them. Since the duplicate check
      // has already registered the element, one that fails this test can still suppress a later
      // IDE item.
      if (element != null && result.getPrefixMatcher().prefixMatches(element)) {
        atLeastOneElementAdded = true;
        result.addElement(element);
      }
    }
    return atLeastOneElementAdded;
  }

  /**
   * Consumes the first reply, then keeps asking the server again with
   * TriggerForIncompleteCompletions while the list is marked incomplete. It stops when completion
   * is cancelled or a wait returns null. The same ItemSourceChecker removes duplicates across all
   * rounds.
   */
  private boolean consume(@NotNull CompletionParameters parameters,
                          @NotNull CompletionResultSet result,
                          @NotNull Either<List<CLionCompletionItem>, CLionCompletionList> completionResult,
                          @NotNull ItemSourceChecker sourceChecker, String charBeforePrefix, Position completionCaretPosition,
                          Position extraPositionOffset, String fragmentFilename)
    throws ExecutionException, TimeoutException {
    boolean atLeastOneElementAdded = consumeResult(parameters, result, completionResult, sourceChecker, charBeforePrefix,
                                                   completionCaretPosition, extraPositionOffset, fragmentFilename);
    while (completionResult.isRight() && completionResult.getRight().isIncomplete()) {
      final CompletionProgressIndicator completionIndicator = CompletionServiceImpl.getCurrentCompletionProgressIndicator();
      if (completionIndicator == null || completionIndicator.isCanceled()) {
        break;
      }
      final ClangResultFuture<Either<List<CLionCompletionItem>, CLionCompletionList>> future =
        clangdCompletionFuture(parameters, CompletionTriggerKind.TriggerForIncompleteCompletions, extraPositionOffset);
      try {
        completionResult = ClangUtils.waitCancelAware(future.asFuture(), Long.MAX_VALUE, "complete");
      }
      finally {
        // Each follow-up future is released as soon as its result, or its failure, is in, before
        // the next request is made.
        future.release();
      }
      if (completionResult == null) { // timeout
        break;
      }
      atLeastOneElementAdded |= consumeResult(parameters, result, completionResult, sourceChecker, charBeforePrefix,
                                              completionCaretPosition, extraPositionOffset, fragmentFilename);
    }
    return atLeastOneElementAdded;
  }

  private static ClangResultFuture<Either<List<CLionCompletionItem>, CLionCompletionList>> clangdCompletionFuture(
    @NotNull CompletionParameters parameters,
    @NotNull CompletionTriggerKind kind,
    Position extraPositionOffset) {
    Project project = parameters.getPosition().getProject();
    FileViewProvider viewProvider = parameters.getOriginalFile().getViewProvider();
    VirtualFile virtualFile = viewProvider.getVirtualFile();
    int offset = parameters.getOffset();
    ClangLanguageService service = ClangLanguageServiceProvider.getIfStarted(project);
    if (virtualFile instanceof OCFragmentVirtualFile) {
      int parentOffset = ((OCFragmentVirtualFile)virtualFile).getParentOffset();
      LineColumn parentOffsetLineColumn = StringUtil.offsetToLineColumn(((OCFragmentVirtualFile)virtualFile).getParentFileContent(), parentOffset);

      if (parentOffsetLineColumn != null) {
        extraPositionOffset.setLine(parentOffsetLineColumn.line);
        extraPositionOffset.setCharacter(parentOffsetLineColumn.column);
        offset += parentOffset;
      }
    }
    Ref<ClangResultFuture<Either<List<CLionCompletionItem>, CLionCompletionList>>> resultRef = Ref.create();
    // The future is taken from inside the callback and stored in the ref. The value read below is
    // whatever the callback stored by the time complete returns.
    service.complete(virtualFile, offset, kind, result -> resultRef.set(result.iWillNotForgetToCancelTheFuture()));
    return resultRef.get();
  }

  /**
   * Blocks until the pooled consumer has finished. A timeout or execution failure is logged, not
   * rethrown.
   */
  private static void waitForConsumerFinished(@NotNull CompletableFuture<Void> accepted) {
    try {
      ClangUtils.waitCancelAware(accepted, Long.MAX_VALUE, "clangd all completions");
    }
    catch (TimeoutException | ExecutionException exception) {
      JsonSmartEnterProcessor.LOG.warn(exception);
    }
  }

  /**
   * Does nothing on a first invocation without name suggestions. On a repeated invocation it runs
   * the non-imported reference and qualified selector contributors with completeOnlyNotImported
   * set. The name suggestion contributor runs only when allowed. It stops as soon as the result
   * set is stopped.
   */
  private static void runExtraCompletionContributors(@NotNull CompletionParameters parameters,
                                                     @NotNull CompletionResultSet result,
                                                     int invocationCount,
                                                     boolean allowNameSuggestions) {
    if (!allowNameSuggestions && invocationCount <= 1) {
      return;
    }
    List<CompletionContributor> contributors = CompletionContributor.forParameters(parameters);
    for (CompletionContributor contributor : contributors) {
      if (invocationCount > 1 && (contributor instanceof OCNonImportedReferenceCompletionContributor ||
                                  contributor instanceof QualifiedSelectorCompletionContributor)) {
        parameters.setCompleteOnlyNotImported(true);
        contributor.fillCompletionVariants(parameters, result);
      }
      if (contributor instanceof OCNameSuggestionContributor && allowNameSuggestions) {
        contributor.fillCompletionVariants(parameters, result);
      }
      if (result.isStopped()) {
        break;
      }
    }
  }

  /**
   * The flow is: check settings and context, build the sorter, start the clangd request, and
   * consume the reply on a pooled thread. Meanwhile it runs either the extra contributors
   * (clangd-only mode) or every remaining contributor through the duplicate check (mixed mode). It
   * waits for the consumer, then releases the future.
   */
  @Override
  public void addCompletions(@NotNull CompletionParameters parameters,
                             @NotNull ProcessingContext context,
                             @NotNull CompletionResultSet originalResult) {
    Project project = parameters.getPosition().getProject();
    if (!isEnabled(project)) {
      return;
    }

    PsiElement psiContextElement = parameters.getPosition().getContext();
    if (psiContextElement == null) {
      psiContextElement = parameters.getPosition().getContainingFile();
    }
    // Enum members, struct names and user-defined literals are left to other contributors.
    if (isEnumMemberCompletion(psiContextElement) || isStructNameCompletion(psiContextElement) || psiContextElement instanceof OCUDLiteralExpression) {
      return;
    }

    PsiFile psiFile = parameters.getOriginalFile();
    VirtualFile virtualFile = psiFile.getViewProvider().getVirtualFile();
    ClangLanguageService service = ClangLanguageServiceProvider.getIfStarted(project);
    if (service == null || service.isFileBanned(virtualFile.getUrl())) {
      return;
    }
    // Of the code fragments, only expression fragments are sent to clangd.
    if (psiFile instanceof OCCodeFragmentImpl) {
      IElementType contentElementType = ((OCCodeFragmentImpl)psiFile).getContentElementType();
      if (!(contentElementType instanceof OCExpressionCodeFragmentType)) {
        return;
      }
    }

    // Compared in correctCompletion with each item's canonical source file, to spot declarations
    // inside the fragment itself.
    String fragmentFilename = virtualFile instanceof OCFragmentVirtualFile ? virtualFile.getCanonicalPath() : "";

    CompletionSorter sorter = createClangdSorter(parameters, isClangdOnlyMode(project));
    CompletionResultSet result = originalResult.withRelevanceSorter(sorter);
    ItemSourceChecker sourceChecker = new ItemSourceChecker();

    int offset = parameters.getOffset();
    Editor editor = parameters.getEditor();
    // Uses the caret at the completion offset, or falls back to the first caret when none matches.
    List<Caret> allCarets = editor.getCaretModel().getAllCarets();
    Caret completionCaret = allCarets.get(0);

    for (Caret caret : allCarets) {
      if (offset == caret.getOffset()) {
        completionCaret = caret;
        break;
      }
    }
    int prefixOffset = offset - result.getPrefixMatcher().getPrefix().length();
    // The single character just before the typed prefix. It is used for the "@" keyword handling
    // and passed on to insert handlers.
    String charBeforePrefix = ClangdInsertHandler.getText(editor, prefixOffset - 1, prefixOffset);
    Position extraPositionOffset = new Position(0, 0);
    final ClangResultFuture<Either<List<CLionCompletionItem>, CLionCompletionList>> future =
      clangdCompletionFuture(parameters, CompletionTriggerKind.Invoked, extraPositionOffset);
    try {
      Position completionCaretPosition =
        completionCaret != null ? ClangLanguageServiceUtils.offset2LspPos(editor.getDocument(), completionCaret.getOffset())
                                : new Position(0, 0);
      Ref<Boolean> atLeastOneElementAdded = Ref.create(false);

      // The reply is consumed asynchronously, so IDE contributors can run at the same time. This
      // is why ItemSourceChecker is synchronized. The flag records whether anything was added.
      final CompletableFuture<Void> accepted = future.asFuture().thenAcceptAsync(completionResult -> {
        if (completionResult != null) {
          try {
            atLeastOneElementAdded.set(consume(parameters, result, completionResult, sourceChecker, charBeforePrefix,
                                               completionCaretPosition, extraPositionOffset, fragmentFilename));
          }
          catch (TimeoutException | ExecutionException exception) {
            JsonSmartEnterProcessor.LOG.warn(exception);
          }
        }
      });
      // Name suggestions run only with a single caret. If clangd added nothing to a first
      // explicit, non-auto-popup invocation, the extra contributors run again as if on a second
      // invocation. stopHere keeps every other contributor out.
      if (isClangdOnlyMode(project)) {
        runExtraCompletionContributors(parameters, result, parameters.getInvocationCount(), allCarets.size() == 1);
        waitForConsumerFinished(accepted);

        if (!atLeastOneElementAdded.get() && parameters.getInvocationCount() <= 1 && !parameters.isAutoPopup()) {
          runExtraCompletionContributors(parameters, result, 2, false);
        }
        result.stopHere();
        return;
      }

      // Each remaining contributor's result passes through the duplicate check, and only the
      // surviving, wrapped element is passed on with this sorter.
      result.runRemainingContributors(parameters, resultItem -> {
        CompletionResult completionResult = (CompletionResult)resultItem;
        LookupElement lookup = completionResult.getLookupElement();
        LookupElement elementToAdd = sourceChecker.createIdeaItemIfNeeded(lookup, item -> wrapLookup(item));
        if (elementToAdd != null) {
          completionResult = completionResult.withLookupElement(elementToAdd);
          result.passResult(completionResult);
        }
      }, true, sorter);

      // The wait must come before the release in finally, because the consumer is still adding to
      // the result set.
      waitForConsumerFinished(accepted);
    }
    finally {
      future.release();
    }
  }

  @Contract("null -> null")
  @Nullable
  private static Document getDocument(@Nullable VirtualFile virtualFile) {
    // Returns null for a null file, or when no document can be obtained for it.
    if (virtualFile == null) {
      return null;
    }
    return FileDocumentManager.getInstance().getDocument(virtualFile);
  }

  @Nullable
  private static Pair<String, Position> getSymbolCompletion(@Nullable OCSymbol symbol, @NotNull VirtualFile file) {
    if (symbol == null) {
      return null;
    }
    Document document = getDocument(file);

    if (document == null) {
      return null;
    }
    int offset = symbol.getOffset();

    if (symbol instanceof OCNamespaceSymbol) {
      offset = OCSymbolOffsetUtil.getTextOffset(((OCNamespaceSymbol)symbol).getNameOffset());
    }
    else if (symbol instanceof OCNamespaceAliasSymbol) {
      offset = OCSymbolOffsetUtil.getTextOffset(((OCNamespaceAliasSymbol)symbol).getNameOffset());
    }

    if (symbol.getName().startsWith("~")) {
      return null; // destructors completions doesn't need to fill symbol data
    }

    String associatedPath = pathToCompare(file.getPath());
    Position associatedPosition = new Position();
    try {
      associatedPosition.setLine(document.getLineNumber(offset));
      associatedPosition.setCharacter(offset - document.getLineStartOffset(associatedPosition.getLine()));
    }
    catch (IndexOutOfBoundsException indexOutOfBoundsEx) {
      return null;
    }
    return new Pair<>(associatedPath, associatedPosition);
  }

  @Nullable
  private static OCSymbol getRealSymbol(@NotNull String path, @NotNull Position position, @NotNull PsiElement fakePsi) {
    if (!(fakePsi instanceof OCSymbolDeclarator)) {
      return null;
    }
    PsiElement realPsi = psiFromClangdCompletion(path, position, fakePsi.getProject());

    if (realPsi instanceof OCSymbolDeclarator) {

      OCSymbol symbol = ((OCSymbolDeclarator<?>)realPsi).getSymbol();
      OCSymbol originalSymbol = ((OCSymbolDeclarator<?>)fakePsi).getSymbol();

      if (symbol != null && symbol.isSameSymbol(originalSymbol, fakePsi.getProject())) {
        return symbol;
      }
    }
    if (realPsi instanceof OCCppNamespaceQualifier) {
      List<OCSymbol> symbols = ((OCCppNamespaceQualifier)realPsi).resolveToSymbols();

      if (!symbols.isEmpty()) {
        return symbols.get(0);
      }
    }
    return null;
  }
}
