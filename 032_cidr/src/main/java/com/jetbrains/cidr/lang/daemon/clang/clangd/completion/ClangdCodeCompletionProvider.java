/*
 * Supplies C/C++ code completion to the IDE from a clangd-based language service. addCompletions
 * picks the caret and prefix, asks ClangLanguageService for completions, and consumes the answer
 * on a separate thread. Each returned item is unpacked from its label by correctCompletion, turned
 * into a lookup element, and added to a result set that uses the custom sorter from
 * createClangdSorter. Lists marked incomplete are requested again in consume. In clangd-only mode
 * other contributors are stopped; otherwise their items are merged in. One ItemSourceChecker is
 * shared by both streams so that an item offered by clangd and by an IDE contributor is added only
 * once.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionLocation;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionService;
import com.intellij.codeInsight.completion.CompletionSorter;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.completion.StatisticsWeigher;
import com.intellij.codeInsight.completion.impl.CompletionSorterImpl;
import com.intellij.codeInsight.completion.impl.LiftShorterItemsClassifier;
import com.intellij.codeInsight.completion.impl.LiveTemplateWeigher;
import com.intellij.codeInsight.completion.impl.RealPrefixMatchingWeigher;
import com.intellij.codeInsight.completion.ml.MLWeigherUtil;
import com.intellij.codeInsight.lookup.Classifier;
import com.intellij.codeInsight.lookup.ClassifierFactory;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementDecorator;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupElementWeigher;
import com.intellij.codeInsight.lookup.LookupItem;
import com.intellij.codeInsight.lookup.WeighingContext;
import com.intellij.codeInsight.template.impl.LiveTemplateLookupElementImpl;
import com.intellij.codeInsight.template.impl.TextExpression;
import com.intellij.codeInsight.template.impl.Variable;
import com.intellij.json.editor.smartEnter.JsonSmartEnterProcessor;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.ProgressWrapper;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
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
import com.jetbrains.cidr.lang.psi.impl.OCFragmentVirtualFileImpl;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;
import com.jetbrains.cidr.lang.symbols.OCVisibility;
import com.jetbrains.cidr.lang.symbols.cpp.OCLabelSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCMacroSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCNamespaceAliasSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCNamespaceSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;

import icons.CidrLangIcons;
import icons.CidrProjectModelIcons;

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
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements ExternalCompletionProvider and is DumbAware, so it is also consulted while indexes
 * are being built. Subclasses can override lookup, wrapLookup, isClangdOnlyMode and isEnabled.
 */
public class ClangdCodeCompletionProvider implements ExternalCompletionProvider, DumbAware {
  /**
   * User-data key on a lookup element holding milliseconds since its ItemSourceChecker was
   * created, set when an IDE contributor first offered that element; its presence makes later
   * clangd duplicates be dropped.
   */
  static final Key<Integer> IDEA_TIMESTAMP = Key.create("IDEA_TIMESTAMP");
  /**
   * Counterpart of IDEA_TIMESTAMP, set when clangd offered the element; its presence makes later
   * IDE-contributor duplicates be dropped.
   */
  static final Key<Integer> CLANGD_TIMESTAMP = Key.create("CLANGD_TIMESTAMP");
  @NonNls private static final String NEW = "new";
  @NonNls private static final String DELETE = "delete";
  @NonNls private static final String PUBLIC = "public";
  @NonNls private static final String PRIVATE = "private";
  @NonNls private static final String PROTECTED = "protected";
  @NonNls private static final String CPP_GROUP =  "C/C++";
  /**
   * Regular expression passed to String.split in correctCompletion to break the packed completion
   * label into its fields.
   */
  @NonNls private static final String COMPLETION_SEPARATOR = "\\\\u2029";

  /**
   * Returns null when the path is not in the local file system or has no document loaded.
   */
  @Nullable
  private static Document documentByPath(@NotNull String path) {
    VirtualFile completionSourceFile = LocalFileSystem.getInstance().findFileByPath(path);
    if (completionSourceFile == null) return null;
    return FileDocumentManager.getInstance().getDocument(completionSourceFile);
  }
  /**
   * Maps a clangd position (zero-based line and character) back to a PSI element in the file at
   * that path. The element is returned as is when it is itself a symbol declarator; otherwise its
   * parent is returned, because findElementAt usually yields a leaf token whose parent is the
   * declarator.
   */
  @Nullable
  private static PsiElement psiFromClangdCompletion(@NotNull String path, @NotNull Position position, @NotNull Project project) {
    Document completionSourceDocument = documentByPath(path);
    if (completionSourceDocument == null) return null;
    PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(completionSourceDocument);
    if (psiFile == null) return null;
    // A line past the end of the document would make getLineStartOffset throw, so such positions
    // yield null; the character is not range-checked.
    if (completionSourceDocument.getLineCount() <=  position.getLine()) return null;

    int offset = completionSourceDocument.getLineStartOffset(position.getLine()) + position.getCharacter();
    PsiElement result = psiFile.findElementAt(offset);
    if (result == null || result instanceof OCSymbolDeclarator) return result;
    return result.getParent();
  }
  /**
   * Snippets count as keywords here, so both kinds take the keyword branches in correctCompletion,
   * priority and deduplication.
   */
  private static boolean isKeyword(@NotNull CLionCompletionItem completion) {
    return completion.getKind() == CompletionItemKind.Keyword || completion.getKind() == CompletionItemKind.Snippet;
  }
  private static boolean isHeaderFile(@NotNull CLionCompletionItem completion) {
    return completion.getKind() == CompletionItemKind.File;
  }
  private static boolean isFolder(@NotNull CLionCompletionItem completion) {
    return completion.getKind() == CompletionItemKind.Folder;
  }
  private static boolean isTemplateArg(@NotNull CLionCompletionItem completion) {
    // Text-kind items are split by CLion flags into template arguments and macros.
    return completion.getKind() == CompletionItemKind.Text && CLionCompletionFlags.isTemplateArg(completion.getCLionFlags());
  }
  private static boolean isMacro(@NotNull CLionCompletionItem completion) {
    return completion.getKind() == CompletionItemKind.Text && CLionCompletionFlags.isMacro(completion.getCLionFlags());
  }
  private static boolean isMacro(@NotNull OCSymbol symbol) {
    return symbol instanceof OCMacroSymbol;
  }
  private static boolean isNamespace(@NotNull CLionCompletionItem completion) {
    return completion.getKind() == CompletionItemKind.Module;
  }
  private static boolean isNamespace(@NotNull OCSymbol symbol) {
    // Struct symbols are excluded even when they are namespace symbols, so only real namespaces
    // and namespace aliases are deduplicated by name instead of by position.
    return symbol instanceof OCNamespaceAliasSymbol || symbol instanceof OCNamespaceSymbol && !(symbol instanceof OCStructSymbol);
  }
  /**
   * Normalises a path for use as a map key: lowercased on case-insensitive file systems, then
   * canonicalised and converted to forward slashes, so two spellings of the same file compare
   * equal.
   */
  private static String pathToCompare(String path, boolean caseSensitive) {
    if (!caseSensitive) {
      path = path.toLowerCase();
    }
    return PathUtil.toSystemIndependentName(FileUtil.toCanonicalPath(path));
  }
  private static boolean isPPDirective(@NotNull CLionCompletionItem completion) {
    return CLionCompletionFlags.isDirective(completion.getCLionFlags());
  }
  /**
   * Chooses an icon from the LSP kind plus CLion flag bits. Kinds not listed, and Text items that
   * are not macros, get a null icon. Only Class/Struct, Field and function-like kinds get the
   * visibility overlay.
   */
  @Nullable
  private static Icon iconFromCompletionKind(@NotNull CLionCompletionItem item, @NotNull OCVisibility visibility, boolean clangdOnlyMode) {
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
        baseIcon = CLionCompletionFlags.isFramework(clionFlags) ? CidrProjectModelIcons.Framework : PlatformIcons.FOLDER_ICON;
        break;
      case Class:
      case Struct:
        applyVisibility = true;
        if (CLionCompletionFlags.isClass(clionFlags)) {
          // In clangd-only mode classes get the class icon; otherwise they get the struct icon, as
          // plain structs do.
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
        // Static and const overlays stack: a static const field gets the const overlay on top of
        // the static one.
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
        // The third argument is the negation of the virtual-method flag, so non-virtual functions
        // and methods are marked by that argument.
        baseIcon = OCIcons.getFunctionIcon(CLionCompletionFlags.isStatic(clionFlags),
                                           false, !CLionCompletionFlags.isVirtualMethod(clionFlags),
                                           null);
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
      case TypeParameter:
        baseIcon = CidrLangIcons.CodeAssistantType;
        break;
      case Text:
        if (CLionCompletionFlags.isMacro(clionFlags)) {
          baseIcon = CidrLangIcons.CodeAssistantMacro;
        }
        break;
      case EnumMember:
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
    }
     return applyVisibility ? OCIcons.getVisibilityIcon(visibility, baseIcon) : baseIcon;
  }
  /**
   * Translates an LSP kind to a symbol kind, used only to look up a completion priority. Variable
   * maps to PARAMETER, and any kind not listed falls back to GENERIC_PARAMETER.
   */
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
   * Moves a range from parent-file coordinates into fragment coordinates, mutating the given
   * range's positions in place. The character is shifted only when the resulting line is 0, since
   * only the fragment's first line starts mid-line. Example: shift (3,10), start (3,14) becomes
   * (0,4), while start (5,2) becomes (2,2).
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
   * Decodes the packed label into the item's fields, mutating the completion. Fields 0 to 14 are
   * fixed: label, kind, detail, filter text, sort text, flags, source file, source line and
   * character, source offset, insert text and the main edit range. From index 15 come groups of
   * five fields (text, start line, start char, end line, end char) giving extra edits. It returns
   * a live template only for snippets that ask for placeholders, otherwise null.
   */
  private static ClangdLiveTemplate correctCompletion(@NotNull CLionCompletionItem completion, Position extraPositionOffset, String fragmentFilename) {
    String wholeCompletion = completion.getLabel();
    String[] lines = wholeCompletion.split(COMPLETION_SEPARATOR);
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
    // Parsed as unsigned, so a value above Integer.MAX_VALUE is stored as a negative int rather
    // than throwing.
    int fromFileOffset = Integer.parseUnsignedInt(lines[9]);
    completion.setFromFileOffset(fromFileOffset);
    String insertText = lines[10];
    int rangeStartLine = Integer.parseInt(lines[11]);
    int rangeStartChar = Integer.parseInt(lines[12]);
    int rangeEndLine = Integer.parseInt(lines[13]);
    int rangeEndChar = Integer.parseInt(lines[14]);
    Range range = new Range(new Position(rangeStartLine, rangeStartChar), new Position(rangeEndLine, rangeEndChar));
    completion.setTextEdit(new TextEdit(range, insertText));
    // A Ref holds the index because the supplier lambda can only capture effectively final
    // variables.
    Ref<Integer> nextReplacementIndex = new Ref<>(15);
    // Extra edits continue until the fields run out or a group starts with an empty text field.
    Supplier<Boolean> nextReplacement = () -> lines.length > nextReplacementIndex.get() && !lines[nextReplacementIndex.get()].isEmpty();
    while (nextReplacement.get()) {
      int index = nextReplacementIndex.get();
      int startLine = Integer.parseInt(lines[index + 1]);
      int startChar = Integer.parseInt(lines[index + 2]);
      int endLine = Integer.parseInt(lines[index + 3]);
      int endChar = Integer.parseInt(lines[index + 4]);
      // The list is created lazily and wrapped in an ArrayList because singletonList is immutable
      // and later groups append to it.
      if (completion.getAdditionalTextEdits() == null) {
        completion.setAdditionalTextEdits(new ArrayList<>(Collections.singletonList(new TextEdit(
                new Range(new Position(startLine, startChar), new Position(endLine, endChar)), lines[index]))));
      } else {
        completion.getAdditionalTextEdits().add(
                new TextEdit(new Range(new Position(startLine, startChar), new Position(endLine, endChar)), lines[index]));
      }

      nextReplacementIndex.set(index + 5);
    }

    ClangdLiveTemplate snippet = null;

    if (isKeyword(completion)) {
      if (isPPDirective(completion)) {
        // Preprocessor directives are filtered with their leading '#', so typing "#inc" matches
        // "include".
        completion.setFilterText("#" + completion.getFilterText());
      }
      if (completion.getKind() == CompletionItemKind.Snippet) {
        // Matches placeholders written as ${N:text}. Match offsets refer to the original insert
        // text, so insertTextShift and shift track how much each rewritten string has grown or
        // shrunk. Example: "if (${1:cond})" has its placeholder at 4..13. insertText becomes "if
        // (<caret>)", with a shift of 7-9=-2. snippetText becomes "if ($cond$)", with a shift of
        // 4+2-9=-3.
        Matcher snippetMatcher = Pattern.compile("\\$\\{[0-9]+:([^}]+)}").matcher(insertText);
        String snippetText = insertText;
        List<Variable> variables = new ArrayList<>();
        int shift = 0;
        int insertTextShift = 0;
        boolean insertPlaceholders = CLionCompletionFlags.needInsertPlaceholders(completion.getCLionFlags());
        while (snippetMatcher.find()) {
          // Hyphens are replaced so the placeholder text can serve as a live-template variable
          // name.
          String matched = snippetMatcher.group(1).replaceAll("-", "_");
          // Only the first placeholder becomes the caret marker; later placeholders are removed
          // from the plain insert text.
          if (variables.isEmpty()) {
            insertText = insertText.substring(0, snippetMatcher.start())
                    + "<caret>"
                    + insertText.substring(snippetMatcher.end())
                    ;
            // 7 is the length of "<caret>".
            insertTextShift += 7 - (snippetMatcher.end() - snippetMatcher.start());
          }
          else {
            insertText = insertText.substring(0, snippetMatcher.start() + insertTextShift)
                    + insertText.substring(snippetMatcher.end() + insertTextShift);
            insertTextShift += snippetMatcher.start() - snippetMatcher.end();
          }
          snippetText = snippetText.substring(0, snippetMatcher.start() + shift)
                  + "$" + matched + "$"
                  + snippetText.substring(snippetMatcher.end() + shift)
          ;
          shift += matched.length() + 2 - (snippetMatcher.end() - snippetMatcher.start());
          variables.add(new Variable(matched, null, new TextExpression(matched), true, false));
        }
        if (insertPlaceholders) {
          snippet = new ClangdLiveTemplate(completion.getFilterText(), snippetText, CPP_GROUP);
          // The description is the snippet after its filter-text prefix with the variable markers
          // removed, e.g. filter "if" and "if ($cond$)" give " (cond)". The snippet text must
          // start with at least as many characters as the filter text, or substring throws.
          String description = snippetText.substring(completion.getFilterText().length()).replaceAll("\\$", "");
          snippet.setDescription(description);
          if (CLionCompletionFlags.dontCompleteName(completion.getCLionFlags())) {
            snippet.setDontCompleteName(true);
          }
          // Snippets not ending in ')' are reformatted after expansion.
          if (!snippetText.endsWith(")")) {
            snippet.setToReformat(true);
          }
          // Variables are added in order until one is preceded in the description by an opening
          // brace; that one's index becomes the end segment, and it and all later variables are
          // not added as stops. indexOf finds the first occurrence of the name.
          for (Variable variable : variables) {
            if (description.substring(0, description.indexOf(variable.getName())).trim().endsWith("{")) {
              snippet.setEndSegmentNumber(variables.indexOf(variable));
              break;
            }
            snippet.addVariable(variable.getName(), variable.getDefaultValueExpression(), variable.isAlwaysStopAt());
          }
        }
      }

      // Commas are stripped from keyword insert text, so "a, b" becomes "ab"; a text that is only
      // a comma is kept.
      if (!insertText.trim().equals(",")) {
        insertText = insertText.replaceAll(", |,", "");
      }
    }
    else if (isHeaderFile(completion)) {
      // Header items are filtered without the closing quote or angle bracket, so "vector>" filters
      // as "vector".
      if (insertText.endsWith("\"") || insertText.endsWith(">")) {
        completion.setFilterText(insertText.substring(0, insertText.length() - 1));
      }
    }
    else if (isFolder(completion)) {
      if (insertText.endsWith("/")) {
        completion.setFilterText(insertText.substring(0, insertText.length() - 1));
      }
    }
    completion.getTextEdit().setNewText(insertText);
    // A nonzero offset is set only for code fragments (see clangdCompletionFuture), so ranges for
    // ordinary files are left untouched.
    if (extraPositionOffset.getLine() != 0 || extraPositionOffset.getCharacter() != 0) {
      completion.getTextEdit().setRange(subtractFromRange(completion.getTextEdit().getRange(), extraPositionOffset));
    }

    String file = FileUtil.toCanonicalPath(completion.getFromFile());
    // Fragment files have a path that includes the host file path followed by a separator; items
    // declared in the fragment are attributed to the host file so their dedup keys match IDE
    // symbols there.
    if (file != null && file.equals(fragmentFilename)) {
      String realPath = new File(file).getAbsolutePath();
      int separatorIndex = realPath.indexOf(OCFragmentVirtualFileImpl.getFilenameSeparator());
      if (separatorIndex > 0) {
        completion.setFromFile(FileUtil.toCanonicalPath(realPath.substring(0, separatorIndex)));
      }
    }
    return snippet;
  }
  /**
   * The sort text must parse as a float, or NumberFormatException propagates; scores above 1 rank
   * as high-priority keywords.
   */
  private static OCCompletionPriority keywordPriority(@NotNull CLionCompletionItem completion) {
    float score = Float.parseFloat(completion.getSortText());
    if (score > 1.f) {
      return OCCompletionPriority.HIGH_KEYWORDS_PRIORITY;
    }
    return OCCompletionPriority.NORMAL_KEYWORDS_PRIORITY;
  }

  /**
   * Gives the priority used outside clangd-only mode. Methods return a fixed high value before any
   * penalty is applied. For other items, inaccessible protected members lose 200, inaccessible
   * private members lose 300 (inaccessible public ones lose nothing), and unavailable items lose
   * 1500.
   */
  private static float priorityFromCompletionItem(@NotNull CLionCompletionItem completion, @NotNull OCVisibility visibility) {
    if (completion.getKind() == CompletionItemKind.Method) {
      return OCCompletionPriority.HIGH_PRIORITY1.getValue();
    }
    OCCompletionPriority completionPriority = isKeyword(completion)
                                              ? keywordPriority(completion)
                                              : OCCompletionPriority.getPriority(symbolKindFromCompletionKind(completion.getKind()),
                                                                                 completion.getFilterText());
    String completionLabel = completion.getFilterText();
     // "new" and "delete" are ranked as functions, not as keywords.
     if (completionLabel.equals(NEW) || completionLabel.equals(DELETE)) {
       completionPriority = OCCompletionPriority.getPriority(OCSymbolKind.FUNCTION_DECLARATION, completion.getFilterText());
     }
    float priority = completionPriority.getValue();
    if (CLionCompletionFlags.isNotAccessible(completion.getCLionFlags())) {
      if (visibility == OCVisibility.PROTECTED) {
        priority -= 200.0F;
      }
      else if (visibility == OCVisibility.PRIVATE) {
        priority -= 300.0F;
      }
    } else if (CLionCompletionFlags.isNotAvailable(completion.getCLionFlags())) {
      priority -= 1500.0F;
    }
    return priority;
  }
  @NotNull
  private static String getActionShortcut() {
    return KeymapUtil.getFirstKeyboardShortcutText(ActionManager.getInstance().getAction("CodeCompletion"));
  }
  /**
   * Weighers apply in the order added, and an earlier weigher dominates later ones; Boolean
   * weighers put false before true. The stats and liftShorter classifiers, and the ML weigher when
   * present, are added after the tie-breakers.
   */
  private static CompletionSorterImpl createClangdSorter(@NotNull CompletionParameters parameters, boolean clangdOnlyMode) {
    CompletionLocation location = new CompletionLocation(parameters);
    CompletionSorterImpl sorter = (CompletionSorterImpl) CompletionService.getCompletionService().emptySorter();

    sorter = sorter.weigh(new LiveTemplateWeigher());

    // Puts items whose rendered text equals the typed pattern first; items with no item text sort
    // after them.
    sorter = sorter.weigh(new LookupElementWeigher("exactMatch") {
      @NotNull
      @Override
      public Boolean weigh(@NotNull LookupElement element, @NotNull WeighingContext context) {
        LookupElementPresentation presentation = new LookupElementPresentation();
        //noinspection ConstantConditions,NullableProblems
        element.renderElement(presentation);
        if (presentation.getItemText() == null) return true;
        return !presentation.getItemText().equals(context.itemPattern(element));
      }

      @Override
      public boolean isPrefixDependent() {
        return true;
      }
    });


    // Puts items whose lookup string starts with the pattern before those matched only fuzzily.
    sorter = sorter.weigh(new LookupElementWeigher("exactPrefixMatch") {
      @NotNull
      @Override
      public Comparable weigh(@NotNull LookupElement element, @NotNull WeighingContext context) {
        return !element.getLookupString().startsWith(context.itemPattern(element));
      }

      @Override
      public boolean isPrefixDependent() {
        return true;
      }
    });

    // Values are negated so that higher scores sort first. Clangd items use clangd's score. In
    // clangd-only mode every other item gets 0. Otherwise the explicit priority of a prioritized
    // element or LookupItem is used, else a priority derived from the symbol kind of the element's
    // PSI or its parent.
    sorter = sorter.weigh(new LookupElementWeigher("priority") {
      @NotNull
      @Override
      public Double weigh(@NotNull final LookupElement element) {
        ClangdLookupElement clangdElement = element.as(ClangdLookupElement.CLASS_CONDITION_KEY);
        if (clangdElement != null) {
          return -clangdElement.getScore();
        }
        if (clangdOnlyMode) return 0.0;
        PrioritizedLookupElement prioritized = element.as(PrioritizedLookupElement.CLASS_CONDITION_KEY);
        if (prioritized != null) {
          return -prioritized.getPriority();
        }
        LookupItem item = element.as(LookupItem.CLASS_CONDITION_KEY);
        if (item != null) {
          return -item.getPriority();
        }
        LookupElement lookupElement = element;
        if (lookupElement instanceof LookupElementDecorator) {
          lookupElement = ((LookupElementDecorator<?>)lookupElement).getDelegate();
        }

        PsiElement psiElem = lookupElement.getPsiElement();
        if (psiElem != null) {
          OCSymbolKind symbolKind = null;
          if (psiElem instanceof OCSymbolDeclarator) {
            OCSymbol symbol = ((OCSymbolDeclarator)psiElem).getSymbol();
            symbolKind = symbol != null ? symbol.getKind() : null;
          }
          else {
            psiElem = psiElem.getParent();
            if (psiElem instanceof OCSymbolDeclarator) {
              OCSymbol symbol = ((OCSymbolDeclarator)psiElem).getSymbol();
              symbolKind = symbol != null ? symbol.getKind() : null;
            }
          }

          if (symbolKind != null) {
            return -(double)OCCompletionPriority.getPriority(symbolKind, lookupElement.getLookupString()).getValue();
          }
        }
        return 0.0;
      }
    });

    sorter = sorter.weigh(new RealPrefixMatchingWeigher());

    // Orders only clangd keywords alphabetically, ignoring a leading '#'. Every other item gets
    // "", so they tie here and fall through to later weighers.
    sorter = sorter.weigh(new LookupElementWeigher("alphabetic") {
      @Override
      @NotNull
      public String weigh(@NotNull final LookupElement element) {
        ClangdLookupElement clangdElement = element.as(ClangdLookupElement.CLASS_CONDITION_KEY);
        if (clangdElement != null && isKeyword(clangdElement.getCompletionItem())) {
          return StringUtil.trimStart(element.getLookupString(), "#").trim();
        }
        return "";
      }
    });

    // Snippets return true and therefore sort after plain items with otherwise equal weights.
    sorter = sorter.weigh(new LookupElementWeigher("kind") {
      @Override
      @NotNull
      public Boolean weigh(@NotNull final LookupElement element) {
        ClangdLookupElement clangdElement = element.as(ClangdLookupElement.CLASS_CONDITION_KEY);
        return clangdElement != null ? clangdElement.getKind() == CompletionItemKind.Snippet : false;
      }
    });

    // Usage statistics are consulted only after all weighers above have tied.
    sorter = sorter.withClassifier(new ClassifierFactory<LookupElement>("stats") {
      @Override
      public Classifier<LookupElement> createClassifier(Classifier<LookupElement> next) {
        return new StatisticsWeigher.LookupStatisticsWeigher(location, next);
      }
    });

    // A final alphabetic tie-break for all items, again ignoring a leading '#'.
    sorter = sorter.weigh(new LookupElementWeigher("alphabetic") {
      @Override
      @NotNull
      public String weigh(@NotNull final LookupElement element) {
        return StringUtil.trimStart(element.getLookupString(), "#").trim();
      }
    });

    sorter = sorter.withClassifier("prefix", true, new ClassifierFactory<LookupElement>("liftShorter") {
      @Override
      public Classifier<LookupElement> createClassifier(Classifier<LookupElement> next) {
        return new LiftShorterItemsClassifier("liftShorter", next, new LiftShorterItemsClassifier.LiftingCondition(), false);
      }
    });

    // An ML ranking weigher, when one exists for this location, is added last.
    LookupElementWeigher mlWeigher = MLWeigherUtil.findMLWeigher(location);
    if (mlWeigher != null) {
      sorter = sorter.weigh(mlWeigher);
    }

    return sorter;
  }

  /**
   * Builds the visible lookup element in one of three shapes. Snippets become a live-template
   * element when a template was built, otherwise a snippet lookup of the insert text. Keywords get
   * a bold element with a small insert handler. Everything else uses the filter text without a
   * leading '~' as lookup string, with ClangdInsertHandler doing the insertion.
   */
  protected LookupElement lookup(@NotNull CLionCompletionItem completion,
                                 @Nullable Icon icon,
                                 int prefixLength,
                                 String charBeforePrefix,
                                 Position completionCaretPosition,
                                 @Nullable ClangdLiveTemplate snippet) {
    if (completion.getKind() == CompletionItemKind.Snippet) {
      if (snippet != null) {
        return new LiveTemplateLookupElementImpl(snippet, false);
      }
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
                                     // Covers extensions ending in "m", such as m and mm.
                                     if (FileUtilRt.getExtension(context.getFile().getName()).endsWith("m")) {
                                       // '@' character is added as keyword character
                                       context.setAddCompletionChar(false);
                                     }

                                     Document document = context.getDocument();
                                     int endOffset = context.getTailOffset();

                                     // When the helper has already adjusted the insertion inside a
                                     // live template, no further space handling is done.
                                     if (ClangdCompletionUtils.adjustCompletionInLiveTemplateIfNeeded(
                                             context.getProject(), context.getEditor(), document, item.getLookupString(), endOffset)
                                     ) return;

                                     if (ClangdCompletionUtils.hasMatchingSpaceAfterInsertion(item.getLookupString(), document, endOffset)) {
                                       // Replace the characters around the tail offset with a single space
                                       document.replaceString(endOffset - 1, endOffset + 1, " ");
                                     }
                                   }
                                 });
    }
    String presentation = completion.getFilterText();

    // For override completions, the presentation shows the inserted text up to the first
    // occurrence of the name, then the name: inserted "void foo() override" with filter "foo"
    // shows "void foo". The filter text must occur in the inserted text.
    if (CLionCompletionFlags.isOverrideCall(completion.getCLionFlags())) {
      String insertedText = completion.getTextEdit().getNewText();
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
   * Hook applied by the checker to items from IDE contributors before they are passed on; returns
   * the element unchanged here.
   */
  protected LookupElement wrapLookup(LookupElement lookupElement) {
    return lookupElement;
  }

  /**
   * True only when clangd is on and the completion type is Clangd; without settings it is false.
   */
  protected boolean isClangdOnlyMode(@NotNull Project project) {
    ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isClangdOn() && settings.getCompletionType() == ClangdSettings.CompletionType.Clangd;
  }

  /**
   * Turns one clangd answer into lookup elements on the result set and reports whether any element
   * passed the prefix matcher. Autopopup raises the invocation count by one, so it behaves like a
   * first explicit call when inaccessible items are filtered.
   */
  private boolean consumeResult(@NotNull CompletionParameters parameters,
                                @NotNull CompletionResultSet result,
                                @NotNull Either<List<CLionCompletionItem>, CLionCompletionList> completionResult,
                                @NotNull ItemSourceChecker sourceChecker,
                                String charBeforePrefix,
                                Position completionCaretPosition,
                                Position extraPositionOffset, String fragmentFilename) {
    List<CLionCompletionItem> completions;
    if (completionResult.isLeft()) {
      completions = completionResult.getLeft();
    } else {
      completions = completionResult.getRight().getItems();
    }
    boolean clangdOnlyMode = isClangdOnlyMode(parameters.getPosition().getProject());

    int invocationCount = parameters.getInvocationCount();
    if (parameters.getProcess().isAutopopupCompletion()) {
      invocationCount++;
    }

    boolean atLeastOneElementAdded = false;
    for (CLionCompletionItem completion : completions) {
      final ClangdLiveTemplate snippet = correctCompletion(completion, extraPositionOffset, fragmentFilename);
      // Inaccessible or unavailable items are shown only from the second invocation. In
      // clangd-only mode on the first invocation, the first such item adds a hint advertising the
      // shortcut and lowers the local count to 0, so later ones are skipped without a repeated
      // hint.
      if (CLionCompletionFlags.isNotAccessible(completion.getCLionFlags()) ||
          CLionCompletionFlags.isNotAvailable(completion.getCLionFlags())) {
        if (invocationCount == 1 && clangdOnlyMode) {
          result.addLookupAdvertisement(ClangdBundle.message("completion.press.shortcut.for.non.public.members",
                                                             getActionShortcut()));
          invocationCount--;
          continue;
        }
        else if (invocationCount <= 1) {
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
      // The builder runs only if the checker finds no IDE duplicate. Keywords get no icon and a
      // prefix length of 0. After '@', keywords are filtered with that character, for Objective-C.
      LookupElement element = sourceChecker.createClangdItemIfNeeded(completion, clangdOnlyMode, item -> {
        if (isKeyword(item)) {
          if (charBeforePrefix.equals("@")) {
            item.setFilterText("@" + item.getFilterText());
          }
          if (clangdOnlyMode) {
            return ClangdLookupElement.withCompletionItem(lookup(item, null, 0, charBeforePrefix, completionCaretPosition, snippet),
                                                          completion);
          } else {
            return PrioritizedLookupElement.withPriority(lookup(item, null, 0, charBeforePrefix, completionCaretPosition, snippet),
                                                         priorityFromCompletionItem(item, visibility));
          }
        }
        Icon icon = iconFromCompletionKind(completion, visibility, clangdOnlyMode);
        if (clangdOnlyMode) {
          return ClangdLookupElement.withCompletionItem(
                  lookup(item, icon, result.getPrefixMatcher().getPrefix().length(),
                         charBeforePrefix, completionCaretPosition, snippet), completion);
        } else {
          return PrioritizedLookupElement.withPriority(
                  lookup(item, icon, result.getPrefixMatcher().getPrefix().length(),
                         charBeforePrefix, completionCaretPosition, snippet), priorityFromCompletionItem(item, visibility));
        }
      });

      // A cancellation while adding is reported as success so that the caller does not run
      // fallback contributors.
      if (element != null && result.getPrefixMatcher().prefixMatches(element)) {
        atLeastOneElementAdded = true;
        try {
          result.addElement(element);
        } catch (ProcessCanceledException ex) {
          return true;
        }
      }
    }
    return atLeastOneElementAdded;
  }

  /**
   * Consumes the first answer, then keeps asking clangd for the rest while the list is marked
   * incomplete. It stops on a missing or cancelled indicator or a null answer. Each follow-up
   * request is released in its finally block whether waiting succeeded or not.
   */
  private boolean consume(@NotNull CompletionParameters parameters,
                          @NotNull CompletionResultSet result,
                          @NotNull Either<List<CLionCompletionItem>, CLionCompletionList> completionResult,
                          @NotNull ItemSourceChecker sourceChecker,
                          int offset,
                          String charBeforePrefix,
                          Position completionCaretPosition,
                          Position extraPositionOffset,
                          String fragmentFilename) throws ExecutionException, TimeoutException {
    boolean atLeastOneElementAdded = consumeResult(parameters, result, completionResult, sourceChecker,
                                                   charBeforePrefix, completionCaretPosition, extraPositionOffset, fragmentFilename);
    ProgressManager progressManager = ProgressManager.getInstance();
    while (completionResult.isRight() && completionResult.getRight().isIncomplete()) {
      ProgressIndicator completionIndicator = progressManager.getProgressIndicator();
      if (completionIndicator == null || completionIndicator.isCanceled()) {
        break;
      }

      ClangResultFuture<Either<List<CLionCompletionItem>, CLionCompletionList>> future =
              clangdCompletionFuture(parameters,
                                     CompletionTriggerKind.TriggerForIncompleteCompletions,
                                     offset, extraPositionOffset,
                                     isClangdOnlyMode(parameters.getPosition().getProject()));
      try {
        // Wait like hell. We're in separated java thread.
        completionResult =
                ClangUtils.waitCancelAware(future.asFuture(), Long.MAX_VALUE, "complete");
      }
      finally {
        future.release();
      }

      if (completionResult == null) {
        break;
      }
      atLeastOneElementAdded |= consumeResult(parameters, result, completionResult, sourceChecker,
                                              charBeforePrefix, completionCaretPosition, extraPositionOffset, fragmentFilename);
    }

    return atLeastOneElementAdded;
  }

  /**
   * Requests completion for the original file. For code fragments the offset is moved into the
   * parent file, and extraPositionOffset is filled in place with the fragment's start line and
   * column; correctCompletion later subtracts it from the returned ranges. The result is whatever
   * future the callback stored by the time complete returns.
   */
  private static ClangResultFuture<Either<List<CLionCompletionItem>, CLionCompletionList>> clangdCompletionFuture(
          @NotNull CompletionParameters parameters,
          @NotNull CompletionTriggerKind kind,
          int offset, Position extraPositionOffset, boolean clangdOnlyMode) {
    Project project = parameters.getPosition().getProject();
    FileViewProvider viewProvider = parameters.getOriginalFile().getViewProvider();
    VirtualFile virtualFile = viewProvider.getVirtualFile();
    ClangLanguageService service =
            (ClangLanguageService)ClangLanguageServiceProvider.getIfStarted(project);

    if (virtualFile instanceof OCFragmentVirtualFile) {
      int parentOffset = ((OCFragmentVirtualFile)virtualFile).getParentOffset();
      LineColumn lineColumn = StringUtil.offsetToLineColumn(((OCFragmentVirtualFile)virtualFile).getParentFileContent(), parentOffset);
      if (lineColumn != null) {
        extraPositionOffset.setLine(lineColumn.line);
        extraPositionOffset.setCharacter(lineColumn.column);
        offset += parentOffset;
      }
    }

    Ref<ClangResultFuture<Either<List<CLionCompletionItem>, CLionCompletionList>>> resultRef = Ref.create();

    service.complete(virtualFile, offset, kind, clangdOnlyMode,
            result -> resultRef.set(result.iWillNotForgetToCancelTheFuture()));

    return resultRef.get();
  }
  /**
   * Blocks until the async consumer has finished. Timeouts and execution failures are logged; any
   * other exception, including cancellation, is swallowed because it only means completion ended.
   */
  private static void waitForConsumerFinished(@NotNull CompletableFuture<Void> accepted) {
    try {
      // Wait like hell. We're in separated java thread.
      ClangUtils.waitCancelAware(accepted, Long.MAX_VALUE, "clangd all completions");
    }
    catch (TimeoutException | ExecutionException exception) {
      JsonSmartEnterProcessor.LOG.warn(exception);
    }
    catch (Exception e) {
      // Ignore Cancellation, it means end of completion
    }
  }
  @Contract("null -> null")
  @Nullable
  private static Document getDocument(@Nullable final VirtualFile virtualFile) {
    if (virtualFile == null) return null;
    return FileDocumentManager.getInstance().getDocument(virtualFile);
  }
  /**
   * Builds the dedup key for an IDE symbol: normalised path plus LSP position of its offset.
   * Destructors return null, so they are never matched by position, and an offset outside the
   * document also gives null.
   */
  @Nullable
  private static Pair<String, Position> getSymbolCompletion(@Nullable OCSymbol symbol, @NotNull VirtualFile file) {
    if (symbol == null) return null;
    Document document = getDocument(file);
    if (document == null) return null;
    if (symbol.getName().startsWith("~")) return null;
    String associatedPath = pathToCompare(file.getPath(), file.isCaseSensitive());
    Position associatedPosition = new Position();
    int offset = symbol.getOffset();
    try {
      associatedPosition.setLine(document.getLineNumber(offset));
      associatedPosition.setCharacter(offset - document.getLineStartOffset(associatedPosition.getLine()));
    }
    catch (IndexOutOfBoundsException indexOutOfBoundsEx) {
      return null;
    }
    return new Pair<>(associatedPath, associatedPosition);
  }
  /**
   * Resolves the IDE item's declarator to the symbol found at the same place in the on-disk
   * document. The declarator found there is accepted only if it is the same symbol; a namespace
   * qualifier there yields its first resolved symbol; otherwise the result is null.
   */
  @Nullable
  private static OCSymbol getRealSymbol(@NotNull String path, @NotNull Position position, @NotNull PsiElement fakePsi) {
    if (!(fakePsi instanceof OCSymbolDeclarator)) {
      return null;
    }
    PsiElement realPsi = psiFromClangdCompletion(path, position, fakePsi.getProject());
    if (realPsi instanceof OCSymbolDeclarator) {
      OCSymbol symbol = ((OCSymbolDeclarator)realPsi).getSymbol();
      OCSymbol originalSymbol = ((OCSymbolDeclarator)fakePsi).getSymbol();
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
  /**
   * Enabled whenever clangd is on and completion is not set to Builtin, which includes the mixed
   * mode.
   */
  protected boolean isEnabled(@NotNull Project project) {
    ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isClangdOn() && settings.getCompletionType() != ClangdSettings.CompletionType.Builtin;
  }
  /**
   * True when the element's grandparent is an enum, i.e. the position sits inside an enum body.
   */
  private static boolean isEnumMemberCompletion(PsiElement element) {
    if (element == null) return false;
    element = element.getParent();
    if (element == null) return false;
    element = element.getParent();
    return element instanceof OCEnum;
  }
  /**
   * True when the element's parent is a struct.
   */
  private static boolean isStructNameCompletion(PsiElement element) {
    if (element == null) return false;
    element = element.getParent();
    return element instanceof OCStruct;
  }
  /**
   * Runs only the first name-suggestion contributor found.
   */
  private static void runNameSuggestionContributor(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    List<CompletionContributor> contributors = CompletionContributor.forParameters(parameters);

    for (CompletionContributor contributor : contributors) {
      if (contributor instanceof OCNameSuggestionContributor) {
        //noinspection ConstantConditions
        contributor.fillCompletionVariants(parameters, result);
        break;
      }
    }
  }
  /**
   * Does nothing on a first invocation unless name suggestions are allowed. From the second
   * invocation, the non-imported and qualified-selector contributors run with
   * completeOnlyNotImported set on the shared parameters. Name suggestions run only when allowed.
   * The loop ends once the result set is stopped.
   */
  private static void runExtraCompletionContributors(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result,
                                                     int invocationCount, boolean allowNameSuggestions) {
    if (!allowNameSuggestions && invocationCount <= 1) return;
    List<CompletionContributor> contributors = CompletionContributor.forParameters(parameters);

    for (CompletionContributor contributor : contributors) {
      if (invocationCount > 1 && (contributor instanceof OCNonImportedReferenceCompletionContributor ||
                                  contributor instanceof QualifiedSelectorCompletionContributor)) {
        parameters.setCompleteOnlyNotImported(true);
        //noinspection ConstantConditions
        contributor.fillCompletionVariants(parameters, result);
      }
      if (contributor instanceof OCNameSuggestionContributor && allowNameSuggestions) {
        //noinspection ConstantConditions
        contributor.fillCompletionVariants(parameters, result);
      }
      if (result.isStopped()) break;
    }
  }
  @Override
  public void addCompletions(@NotNull CompletionParameters parameters,
                             @NotNull ProcessingContext context,
                             @NotNull CompletionResultSet originalResult) {
    Project project = parameters.getPosition().getProject();
    if (!isEnabled(project)) return;

    // Falls back to the containing file when the caret element has no context.
    PsiElement psiContextElement = parameters.getPosition().getContext();
    if (psiContextElement == null) {
      psiContextElement = parameters.getPosition().getContainingFile();
    }
    if (psiContextElement instanceof OCUDLiteralExpression) {
      // Disable auto-completion after UDL
      return;
    }

    PsiFile psiFile = parameters.getOriginalFile();
    VirtualFile virtualFile = psiFile.getViewProvider().getVirtualFile();

    ClangLanguageService service =
            (ClangLanguageService)ClangLanguageServiceProvider.getIfStarted(project);
    // A missing service or a banned file means clangd offers nothing and other contributors
    // proceed normally.
    if (service == null || service.isFileBanned(virtualFile.getUrl())) {
      return;
    }
    // Among code fragments, only expression fragments backed by a fragment virtual file are sent
    // to clangd.
    if (psiFile instanceof OCCodeFragmentImpl) {
      IElementType contentElementType = ((OCCodeFragmentImpl)psiFile).getContentElementType();
      if (!(contentElementType instanceof OCExpressionCodeFragmentType) || !(virtualFile instanceof OCFragmentVirtualFile)) {
        return;
      }
    }
    // The fragment's canonical path lets correctCompletion re-attribute items to the host file; it
    // is empty for ordinary files.
    String fragmentFilename = virtualFile instanceof OCFragmentVirtualFile ? virtualFile.getCanonicalPath() : "";
    CompletionSorter sorter = createClangdSorter(parameters, isClangdOnlyMode(project));
    CompletionResultSet result = originalResult.withRelevanceSorter(sorter);
    ItemSourceChecker sourceChecker = new ItemSourceChecker();
    int offset = parameters.getOffset();
    Editor editor = parameters.getEditor();

    // While typing a live-template name segment, only name suggestions are offered and other
    // contributors are stopped.
    if (ClangdCompletionUtils.isLiveTemplateNameSegmentCompletion(project, editor)) {
      runNameSuggestionContributor(parameters, result);
      result.stopHere();
      return;
    }

    // Multi-caret: pick the caret at the completion offset or the one preceded by the same prefix
    List<Caret> allCarets = editor.getCaretModel().getAllCarets();
    // Defaults to the first caret when none matches.
    Caret completionCaret = allCarets.get(0);

    String prefix = result.getPrefixMatcher().getPrefix();
    for (Caret caret : allCarets) {
      if (offset == caret.getOffset()) {
        completionCaret = caret;
        break;
      }
      // A caret whose preceding text equals the prefix is taken as the completion point: with
      // prefix "fo" and a caret at 20 where 18..20 reads "fo", the offset becomes 20.
      if (ClangdCompletionUtils.getText(editor, caret.getOffset() - prefix.length(), caret.getOffset()).equals(prefix)) {
        offset = caret.getOffset();
        completionCaret = caret;
        break;
      }
    }

    int prefixOffset = offset - prefix.length();
    // The character before the prefix lets keywords after '@' be filtered with it.
    String charBeforePrefix = ClangdCompletionUtils.getText(editor, prefixOffset - 1, prefixOffset);
    // Shared with clangdCompletionFuture, which fills it for fragments, and with
    // correctCompletion, which reads it.
    Position extraPositionOffset = new Position(0, 0);
    boolean clangdOnlyMode = isClangdOnlyMode(project);
    ClangResultFuture<Either<List<CLionCompletionItem>, CLionCompletionList>> future =
            clangdCompletionFuture(parameters, CompletionTriggerKind.Invoked, offset, extraPositionOffset, clangdOnlyMode);
    try {
      // The caret's LSP position is handed to each insert handler.
      Position completionCaretPosition = completionCaret != null ?
                                         ClangLanguageServiceUtils.offset2LspPos(editor.getDocument(), completionCaret.getOffset()) :
                                         new Position(0, 0);
      Ref<Boolean> atLeastOneElementAdded = Ref.create(false);
      ProgressManager progressManager = ProgressManager.getInstance();
      ProgressIndicator completionProgressIndicator = progressManager.getProgressIndicator();
      int finalOffset = offset;
      // Consumption runs on another thread under a wrapper of the completion indicator, so
      // cancelling completion also stops the consumer, while this thread runs other contributors
      // at the same time.
      CompletableFuture<Void> accepted = future.asFuture().thenAcceptAsync(completionResult -> {
        // We're in separated java Thread.
        // Make sure there is no progress indicator.
        assert progressManager.getProgressIndicator() == null
               : "Freshly created Java Thread has progress indicator?!";
        progressManager.runProcess(() -> {
          if (completionResult != null) {
            try {
              atLeastOneElementAdded.set(consume(parameters, result, completionResult, sourceChecker, finalOffset,
                                                 charBeforePrefix, completionCaretPosition, extraPositionOffset, fragmentFilename));
            }
            catch (TimeoutException | ExecutionException exception) {
              JsonSmartEnterProcessor.LOG.warn(exception);
            }
          }
        }, ProgressWrapper.wrap(completionProgressIndicator));
      });
      // Extra contributors run while clangd results stream in, with name suggestions only for a
      // single caret. If clangd added nothing on a first explicit invocation, they run again as if
      // invoked twice, adding non-imported symbols without name suggestions. stopHere keeps all
      // other contributors out.
      if (clangdOnlyMode) {
        runExtraCompletionContributors(parameters, result, parameters.getInvocationCount(), allCarets.size() == 1);
        waitForConsumerFinished(accepted);
        if (!atLeastOneElementAdded.get() && parameters.getInvocationCount() <= 1 && !parameters.isAutoPopup()) {
          runExtraCompletionContributors(parameters, result, 2,false);
        }
        result.stopHere();
      }
      else {
        // Items from the remaining contributors pass through the checker, so those already offered
        // by clangd are dropped. The rest are wrapped by wrapLookup and passed on with the same
        // sorter.
        result.runRemainingContributors(parameters, completionResultFromContributor -> {
          //noinspection ConstantConditions
          LookupElement lookup = completionResultFromContributor.getLookupElement();
          //noinspection ConstantConditions
          LookupElement elementToAdd = sourceChecker.createIdeaItemIfNeeded(lookup, item -> wrapLookup(item));
          if (elementToAdd != null) {
            completionResultFromContributor = completionResultFromContributor.withLookupElement(elementToAdd);
            result.passResult(completionResultFromContributor);
          }
        }, true, sorter);

        waitForConsumerFinished(accepted);
      }
    } finally {
      // The initial request is released however the method exits.
      future.release();
    }
  }
  /**
   * Deduplicates items coming from clangd and from IDE contributors. The first source to register
   * a key wins; a later duplicate from the other source only marks the existing element with its
   * own timestamp and yields null. Methods are synchronized because the clangd consumer thread and
   * the contributor thread call in concurrently.
   */
  private static class ItemSourceChecker {
    /**
     * Symbol items keyed by normalised path and LSP position of their declaration.
     */
    private final Map<Pair<String, Position>, LookupElement> fileOffsetCompletions = new HashMap<>();
    /**
     * Keyword-like items keyed by trimmed text; clangd symbol items are also registered here under
     * their trimmed filter text.
     */
    private final Map<String, LookupElement> keywordStrings = new HashMap<>();
    private final long startedTimestamp = System.currentTimeMillis();
    @NotNull
    private static String trimKeywordLookup(@NotNull String lookupString) {
      return StringUtil.trimEnd(
                StringUtil.trimEnd(StringUtil.trimEnd(StringUtil.trimStart(
                StringUtil.trimStart(lookupString.trim(), "~"), "#"),";"),"}").trim(),"{").trim();
    }

    /**
     * Registers an IDE item, returning the decorated element to show or null if clangd already has
     * it. Items that are not symbol declarators, or that are labels, macros or namespaces, are
     * matched by keyword text. Others are keyed by the real symbol's position and by the positions
     * of all its same symbols, such as other declarations.
     */
    synchronized LookupElement createIdeaItemIfNeeded(LookupElement origLookup, Function<LookupElement, LookupElement> decorator) {
      LookupElement lookup = origLookup;
      if (lookup instanceof LookupElementDecorator) {
        lookup = ((LookupElementDecorator<?>)lookup).getDelegate();
      }
      if (!(lookup instanceof LookupElementBuilder)) {
        return tryAddIdeaItemAsKeyword(origLookup, decorator);
      }
      LookupElementBuilder builder = (LookupElementBuilder)lookup;
      PsiElement psiElem = builder.getPsiElement();
      if (!(psiElem instanceof OCSymbolDeclarator)) {
        return tryAddIdeaItemAsKeyword(origLookup, decorator);
      }
      OCSymbolDeclarator<?> symbolDeclarator = (OCSymbolDeclarator)psiElem;
      OCSymbol symbol = symbolDeclarator.getSymbol();
      if (symbol == null || psiElem.getContainingFile() == null || psiElem.getContainingFile().getVirtualFile() == null ||
          symbol instanceof OCLabelSymbol || isMacro(symbol) || isNamespace(symbol)) {
        return tryAddIdeaItemAsKeyword(origLookup, decorator);
      }
      VirtualFile file = psiElem.getContainingFile().getVirtualFile();
      Pair<String, Position> otherCompletion = getSymbolCompletion(symbol, file);
      if (otherCompletion == null) {
        return tryAddIdeaItemAsKeyword(origLookup, decorator);
      }
      OCSymbol realSymbol = getRealSymbol(otherCompletion.first, otherCompletion.second, psiElem);
      if (realSymbol == null) {
        return tryAddIdeaItemAsKeyword(origLookup, decorator);
      }
      symbol = realSymbol;
      // If the real symbol has no position key the reference stays null, so the item is dropped.
      otherCompletion = getSymbolCompletion(realSymbol, file);
      Ref<LookupElement> lookupElementRef = new Ref<>(null);
      if (otherCompletion != null) {
        lookupElementRef.set(addIdeaItemIfNeeded(fileOffsetCompletions, otherCompletion, origLookup, decorator));
      }
      OCSymbol finalSymbol = symbol;
      symbol.processSameSymbols(sameSymbol -> {
        OCSymbol associated = (OCSymbol)sameSymbol;
        if (associated.equals(finalSymbol)) return true;

        VirtualFile associatedFile = associated.getContainingFile();
        Pair<String, Position> associatedCompletion = getSymbolCompletion(associated, associatedFile != null ? associatedFile : file);
        if (associatedCompletion != null) {
          LookupElement foundElement = addIdeaItemIfNeeded(fileOffsetCompletions, associatedCompletion, origLookup, decorator);
          // A clangd match at any associated declaration drops the IDE item, even if its own key
          // was new.
          if (foundElement == null) {
            lookupElementRef.set(null);
          }
        }
        return true;
      }, psiElem.getProject());

      return lookupElementRef.get();
    }

    /**
     * Registers a clangd item, building it through the given function only when it is not a
     * duplicate. Keyword-like items, and items with no source file, are keyed by normalised text.
     * Other items first yield to an IDE keyword with the same filter text. They are then keyed by
     * source path and position, and are also recorded under their filter text.
     */
    @Nullable
    synchronized LookupElement createClangdItemIfNeeded(@NotNull CLionCompletionItem completion,
                                                        boolean clangdOnlyMode,
                                                        @NotNull Function<CLionCompletionItem, LookupElement> builder) {
      if (isKeyword(completion) || isHeaderFile(completion) || isFolder(completion) || completion.getFromFile() == null ||
          isMacro(completion) || isNamespace(completion)) {
        String keyText = completion.getTextEdit().getNewText();
        // Outside clangd-only mode, clangd's access-specifier keywords are dropped entirely.
        if (!clangdOnlyMode &&
            (keyText.equals(PUBLIC) || keyText.equals(PRIVATE) || keyText.equals(PROTECTED))) {
          return null;
        }
        // The caret marker inserted by correctCompletion is removed so the key matches the text
        // IDE contributors use.
        keyText = keyText.replace("<caret>", "").trim();
        if (isPPDirective(completion)) {
          keyText = "#" + keyText;
        }
        else {
          if (isHeaderFile(completion) && (keyText.endsWith("\"") || keyText.endsWith(">") || keyText.endsWith("/"))) {
            keyText = keyText.substring(0, keyText.length() - 1);
          } else if (isFolder(completion) && keyText.endsWith("/")){
            keyText = keyText.substring(0, keyText.length() - 1);
          } else {
            if (isMacro(completion) || isNamespace(completion)) {
              // Macros and namespaces are keyed by name, not by their insert text.
              keyText = completion.getFilterText();
            }
          }
        }
        return addClangdItemIfNeeded(keywordStrings, trimKeywordLookup(keyText), () -> builder.apply(completion));
      }
      LookupElement addedAsKeyword = keywordStrings.get(trimKeywordLookup(completion.getFilterText()));
      if (addedAsKeyword != null && addedAsKeyword.getUserData(IDEA_TIMESTAMP) != null) {
        markAsClangdItem(addedAsKeyword);
        return null;
      }
      String filePath = completion.getFromFile();
      Pair<String, Position> clangdCompletion = new Pair<>(pathToCompare(filePath, SystemInfo.isFileSystemCaseSensitive),
                                                           completion.getFromFilePosition());
      LookupElement completionItem = addClangdItemIfNeeded(fileOffsetCompletions, clangdCompletion, () -> builder.apply(completion));
      if (completionItem != null) {
        keywordStrings.put(trimKeywordLookup(completion.getFilterText()), completionItem);
      }
      return completionItem;
    }

    /**
     * Returns null and marks the existing element when an IDE item already holds the key.
     * Otherwise it builds the clangd element, marks it, and stores it, replacing any earlier entry
     * under that key.
     */
    private <T> LookupElement addClangdItemIfNeeded(@NotNull Map<T, LookupElement> existing,
                                                    @NotNull T key,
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
     * Used for IDE items with no usable symbol position, keying them by their trimmed lookup
     * string.
     */
    private LookupElement tryAddIdeaItemAsKeyword(@NotNull LookupElement element, @NotNull Function<LookupElement, LookupElement> decorator) {
      return addIdeaItemIfNeeded(keywordStrings,trimKeywordLookup(element.getLookupString()),element, decorator);
    }

    /**
     * Mirror of addClangdItemIfNeeded: a key already held by a clangd item wins, and the IDE
     * element is not decorated or returned.
     */
    private <T> LookupElement addIdeaItemIfNeeded(@NotNull Map<T, LookupElement> existing, @NotNull T key,
                                                  @NotNull LookupElement element,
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
     * putUserDataIfAbsent keeps the first timestamp, so marking an element again does not change
     * when it was first seen from that source.
     */
    private void markAsClangdItem(@NotNull LookupElement element) {
      element.putUserDataIfAbsent(CLANGD_TIMESTAMP, (int)(System.currentTimeMillis() - startedTimestamp));
    }

    private void markAsIdeaItem(@NotNull LookupElement element) {
      element.putUserDataIfAbsent(IDEA_TIMESTAMP, (int)(System.currentTimeMillis() - startedTimestamp));
    }
  }
}
