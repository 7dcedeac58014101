/*
 * Connects the IDE's C/C++ formatter and code style settings to a clangd language service. It
 * fetches the clang-format configuration that applies to a source file, copies selected
 * clang-format options into the IDE's code style settings, and applies clangd's range-formatting
 * edits to the document. When clangd reports a broken configuration, findClangFormatContent packs
 * the source file and the error into a two-line text. Later, format recognises that text through
 * getErrorParsingMessageFromStyle and shows the error instead of formatting. Error texts pass
 * through processMessage, which turns configuration paths into links, and reportClangFormatError
 * shows them in a balloon whose links open the file through createOpenFileDescriptor.
 */
package com.jetbrains.cidr.lang.daemon.clang.format;

import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.ex.DocumentEx;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.modifier.TransientCodeStyleSettings;
import com.intellij.ui.BalloonLayout;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.PositionTracker;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.lang.OCFileType;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.SimpleOpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangLineColRange;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangLineColReplace;
import com.jetbrains.cidr.lang.settings.OCCodeStyleSettings;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Format provider that delegates to clangd; it has no instance fields, so each method depends only
 * on its arguments and the project's language service.
 */
public class ClangDaemonFormatProvider implements ClangFormatChangeSettingsProvider {

  public ClangDaemonFormatProvider() {
  }

  // Asks clangd for the clang-format configuration of the file; on a configuration error returns the
  // source line ("# ClangFormatConfigureSource: '...'") followed by the error line ("# Error: '...'")
  @NotNull
  @Override
  public String findClangFormatContent(@NotNull Project project, @NotNull VirtualFile vfCodeFile) {
    // A null future means the project has no clangd service; this is reported as an error comment
    // line rather than an exception.
    CompletableFuture<ClangLanguageService> serviceFuture =
      ClangLanguageServiceProvider.getLanguageServiceFuture(project);
    if (serviceFuture == null) return "# Error: no `clangd` server future.";

    // The outer loop repeats only when waiting for the service is interrupted; every other path
    // returns.
    while (true) {
      ClangLanguageService service = null;
      try {
        service = serviceFuture.get();
      }
      catch (ExecutionException ee) {
        return "# Error: unpredictable respond from `clangd` server future.";
      }
      catch (InterruptedException ignored) {
        continue;
      }

      // The request id is derived from the file path so that the open and close notifications for
      // this query pair up.
      SimpleOpenRequestId openRequestId = new SimpleOpenRequestId("cf_" + vfCodeFile.getPath());

      try {
        // The document is announced to clangd before its configuration is requested; the finally
        // block closes it again however the request ends.
        service.notifyDocumentOpened(vfCodeFile, openRequestId);

        CompletableFuture<String> future = service.requestClangFormatConfiguration(vfCodeFile);

        // Waiting for the answer is retried on interruption while the document stays open; a null
        // or empty answer counts as an error.
        while (true) {
          try {
            String clangFormatContent = future.get();
            if (clangFormatContent == null || clangFormatContent.isEmpty())
              return "# Error: crash or error respond from context request future.";
            return clangFormatContent;

          }
          catch (InterruptedException e) {
            continue;
          }
          catch (Exception e) {
            // Failures from the future usually arrive wrapped, so the cause's message is
            // preferred, falling back to toString when neither has a message.
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            if (message == null) message = (e.getCause() != null ? e.getCause() : e).toString();
            ProcessedMessage pe = processMessage(message);
            if (!pe.getClangFormatURLs().isEmpty()) {
              String clangFormatFileWithErrorURL = pe.getClangFormatURLs().get(0);
              OpenFileDescriptor fileDescriptor =
                createOpenFileDescriptor(project, clangFormatFileWithErrorURL);
              if (fileDescriptor != null) {
                return ourClangFormatConfigureSourcePrefix + "'clang-format-file://" +
                       fileDescriptor.getFile().getCanonicalPath() + "'"
                       + "\n" + ourErrorPrefix
                       + message
                       + ourErrorSuffix
                       + "\n";
              }
            }
          }
          // Reached when the error names no file, or when the named file cannot be found in the
          // virtual file system.
          return "# Error: unpredictable respond from context request future.";
        }
      }
      finally {
        service.notifyDocumentClosed(vfCodeFile, openRequestId);
      }
    }
  }

  /**
   * Quote delimiters around the error text; findClangFormatContent writes them and
   * getErrorParsingMessageFromStyle strips them off again.
   */
  private final static String ourErrorPrefix = "# Error: '";
  private final static String ourErrorSuffix = "'";

  /** As {@link #applyCollectedSettings(TransientCodeStyleSettings, Map)}, for the options collected for the file. */
  public boolean applyCollectedSettings(@NotNull TransientCodeStyleSettings settings, @NotNull PsiFile codeFile,
                                        @NotNull Map<String, Object> formattingOptionValue) {
    // The file argument is not used; the PSI file is taken from the settings object instead.
    return applyCollectedSettings(settings, formattingOptionValue);
  }

  /** The code style as .clang-format text. */
  public @NotNull String convertCodeStyleToClangFormat(@Nullable Project project, @NotNull CodeStyleSettings style) {
    return ClangFormatChangeSettingsProvider.convertCurrentCodeStyleToClangFormat(project, style);
  }

  /** Brings the clang-format switch of the settings in line with the engine's own; this engine keeps no other. */
  public void syncClangFormatSettings(@NotNull Project project, @NotNull CodeStyleSettings settings, boolean changeFromWidget) {
  }

  // Maps the collected clang-format options onto the code style settings and returns whether anything was changed
  @Override
  public boolean applyCollectedSettings(@NotNull TransientCodeStyleSettings settings, @NotNull Map<String, Object> formattingOptionValue) {
    boolean isModified = false;
    CommonCodeStyleSettings.IndentOptions indentOptions = ClangFormatFileUtils.getOverriddenIndentOptions(settings);
    OCCodeStyleSettings oc = settings.getCustomSettings(OCCodeStyleSettings.class);
    // The common settings are chosen by the language of the file that the transient settings
    // belong to.
    CommonCodeStyleSettings common = settings.getCommonSettings(settings.getPsiFile().getLanguage());
    // Block braces are forced to end of line on every call, regardless of the collected options;
    // this counts as a change if they were placed elsewhere.
    isModified |= oc.BLOCK_BRACE_PLACEMENT != CommonCodeStyleSettings.END_OF_LINE;
    oc.BLOCK_BRACE_PLACEMENT = CommonCodeStyleSettings.END_OF_LINE;
    // Each entry is handled on its own. Options that depend on another one (IndentBraces,
    // IndentWidth) read it from the map, not from the settings, so iteration order does not change
    // the outcome. Keys not listed below are ignored.
    for (Map.Entry<String, Object> entry : formattingOptionValue.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();
      try {
        // Keys are option names of the clang-format FormatStyle
        if ("AfterClass".equals(key)) {
          int CLASS_BRACE_STYLE = getBraceStyle(_boolean(value), false);

          isModified |= CLASS_BRACE_STYLE != common.CLASS_BRACE_STYLE;
          common.CLASS_BRACE_STYLE = CLASS_BRACE_STYLE;
        }
        else if ("AfterFunction".equals(key)) {
          int FUNCTION_BRACE_PLACEMENT = getBraceStyle(_boolean(value), false);

          isModified |= FUNCTION_BRACE_PLACEMENT != oc.FUNCTION_BRACE_PLACEMENT;
          oc.FUNCTION_BRACE_PLACEMENT = FUNCTION_BRACE_PLACEMENT;
        }
        else if ("AfterControlStatement".equals(key)) {
          // IndentBraces is read from the map; if it is absent, the null value parses as false, so
          // braces go to NEXT_LINE rather than NEXT_LINE_SHIFTED2.
          int BRACE_STYLE = getBraceStyle(_boolean(value), _boolean(formattingOptionValue.get("IndentBraces")));

          isModified |= BRACE_STYLE != common.BRACE_STYLE;
          common.BRACE_STYLE = BRACE_STYLE;
        }
        else if ("AfterNamespace".equals(key)) {
          int NAMESPACE_BRACE_PLACEMENT = getBraceStyle(_boolean(value), false);

          isModified |= NAMESPACE_BRACE_PLACEMENT != oc.NAMESPACE_BRACE_PLACEMENT;
          oc.NAMESPACE_BRACE_PLACEMENT = NAMESPACE_BRACE_PLACEMENT;
        }
        else if ("BeforeElse".equals(key)) {
          boolean vBeforeElse = _boolean(value);
          isModified |= vBeforeElse != common.ELSE_ON_NEW_LINE;
          common.ELSE_ON_NEW_LINE = vBeforeElse;
        }
        else if ("BeforeCatch".equals(key)) {
          boolean vBeforeCatch = _boolean(value);
          isModified |= vBeforeCatch != common.CATCH_ON_NEW_LINE;
          common.CATCH_ON_NEW_LINE = vBeforeCatch;
        }
        else if ("ColumnLimit".equals(key)) {
          int vColumnLimit = _int(value);
          boolean vKeepLineBreaks = false;
          if (vColumnLimit == 0) {   // no column and no line break limit - use column limit as 1000 with keeplinebreak flag
            vColumnLimit = 1000;
            vKeepLineBreaks = true;
          }

          // ColumnLimit 0 yields margin 1000 with line breaks kept; ColumnLimit 120 yields margin
          // 120 with KEEP_LINE_BREAKS cleared.
          isModified |= vColumnLimit != common.RIGHT_MARGIN || vKeepLineBreaks != common.KEEP_LINE_BREAKS;
          common.RIGHT_MARGIN = vColumnLimit;
          common.KEEP_LINE_BREAKS = vKeepLineBreaks;
        }
        else if ("MaxEmptyLinesToKeep".equals(key)) {
          int vMaxEmptyLinesToKeep = _int(value);
          isModified |= vMaxEmptyLinesToKeep != common.KEEP_BLANK_LINES_IN_CODE;
          common.KEEP_BLANK_LINES_IN_CODE = vMaxEmptyLinesToKeep;
        }
        else if ("IndentWidth".equals(key)) {
          int vIndentWidth = _int(value);

          // One IndentWidth drives the general indent and all four member indents, and it also
          // resets the preprocessor and ivar-block flags. So a difference in any of these marks
          // the settings as modified.
          isModified |=
            vIndentWidth != indentOptions.INDENT_SIZE ||
            vIndentWidth != oc.INDENT_CLASS_MEMBERS ||
            vIndentWidth != oc.INDENT_C_STRUCT_MEMBERS ||
            vIndentWidth != oc.INDENT_INTERFACE_MEMBERS ||
            vIndentWidth != oc.INDENT_IMPLEMENTATION_MEMBERS ||
            oc.INDENT_PREPROCESSOR_DIRECTIVE != 0 ||
            oc.INDENT_DIRECTIVE_AS_CODE != false ||
            oc.INDENT_INTERFACE_MEMBERS_EXCEPT_IVARS_BLOCK != true;

          oc.INDENT_IMPLEMENTATION_MEMBERS = vIndentWidth;
          oc.INDENT_INTERFACE_MEMBERS = vIndentWidth;
          oc.INDENT_C_STRUCT_MEMBERS = vIndentWidth;
          oc.INDENT_CLASS_MEMBERS = vIndentWidth;
          indentOptions.INDENT_SIZE = vIndentWidth;

          oc.INDENT_INTERFACE_MEMBERS_EXCEPT_IVARS_BLOCK = true;
          oc.INDENT_DIRECTIVE_AS_CODE = false;
          oc.INDENT_PREPROCESSOR_DIRECTIVE = 0;
        }
        else if ("ObjCBlockIndentWidth".equals(key)) {
          int vObjCBlockIndentWidth = _int(value);
          isModified |= vObjCBlockIndentWidth != oc.INDENT_INSIDE_CODE_BLOCK;
          oc.INDENT_INSIDE_CODE_BLOCK = vObjCBlockIndentWidth;
        }
        else if ("ContinuationIndentWidth".equals(key)) {
          int vContinuationIndentWidth = _int(value);
          isModified |= vContinuationIndentWidth != indentOptions.CONTINUATION_INDENT_SIZE;
          indentOptions.CONTINUATION_INDENT_SIZE = vContinuationIndentWidth;
        }
        else if ("TabWidth".equals(key)) {
          int vTabWidth = _int(value);
          isModified |= vTabWidth != indentOptions.TAB_SIZE;
          indentOptions.TAB_SIZE = vTabWidth;
        }
        else if ("UseTab".equals(key)) {
          // Only Never and Always map to a value; other UseTab modes leave the tab setting
          // untouched and report no change.
          Boolean vUseTab = null;
          if ("Never".equals(value)) vUseTab = Boolean.FALSE;
          if ("Always".equals(value)) vUseTab = Boolean.TRUE;
          if (vUseTab != null) {
            isModified |= !vUseTab.equals(indentOptions.USE_TAB_CHARACTER);
            indentOptions.USE_TAB_CHARACTER = vUseTab;
          }
        }
        else if ("AccessModifierOffset".equals(key)) {
          // The stored indent is the clang-format offset added to IndentWidth from the map, e.g.
          // offset -2 with width 4 gives 2. Without an IndentWidth entry the parse throws and the
          // catch below skips this option.
          int vAccessModifierOffset = _int(value) + _int(formattingOptionValue.get("IndentWidth"));
          isModified |= vAccessModifierOffset != oc.INDENT_VISIBILITY_KEYWORDS;
          oc.INDENT_VISIBILITY_KEYWORDS = vAccessModifierOffset;
        }
        else if ("IndentCaseLabels".equals(key)) {
          boolean vIndentCaseLabels = _boolean(value);
          isModified |= vIndentCaseLabels != common.INDENT_CASE_FROM_SWITCH;
          common.INDENT_CASE_FROM_SWITCH = vIndentCaseLabels;
        }
        else if ("NamespaceIndentation".equals(key)) {
          String vNamespaceIndentation = _str(value);
          int INDENT_NAMESPACE_MEMBERS = oc.INDENT_NAMESPACE_MEMBERS;
          // None and Inner both mean no namespace indent; All takes IndentWidth from the map; any
          // other value keeps the current indent.
          if ("None".equals(vNamespaceIndentation)) INDENT_NAMESPACE_MEMBERS = 0;
          else if ("Inner".equals(vNamespaceIndentation)) INDENT_NAMESPACE_MEMBERS = 0;
          else if ("All".equals(vNamespaceIndentation)) INDENT_NAMESPACE_MEMBERS = _int(formattingOptionValue.get("IndentWidth"));
          isModified |= INDENT_NAMESPACE_MEMBERS != oc.INDENT_NAMESPACE_MEMBERS;
          oc.INDENT_NAMESPACE_MEMBERS = INDENT_NAMESPACE_MEMBERS;
        }
      }
      catch (Throwable t) {
        OCLog.LOG.warn(t);
      }
    }

    return isModified;
  }

    /**
     * Maps a wrap-after flag to an IDE brace constant. Not wrapped gives END_OF_LINE, wrapped
     * gives NEXT_LINE, and wrapped and indented gives NEXT_LINE_SHIFTED2.
     */
    @Contract(pure = true)
    private static int getBraceStyle(boolean wrapAfter, boolean indentBrace) {
      return !wrapAfter ? CommonCodeStyleSettings.END_OF_LINE : (indentBrace ? CommonCodeStyleSettings.NEXT_LINE_SHIFTED2 : CommonCodeStyleSettings.NEXT_LINE);
    }

    private static String _str(@NotNull Object value) {
      return value.toString();
    }

    /**
     * Option values are expected as strings; this overload throws on other types or non-numbers.
     * The String overload further down returns 0 instead.
     */
    private static int _int(@NotNull Object value) {
      return Integer.parseInt((String) value);
    }

    private static boolean _boolean(@NotNull Object value) {
      // A null value, or any string other than true ignoring case, parses as false.
      return Boolean.parseBoolean((String) value);
    }

  @Override
  public boolean isApplicable(@NotNull Project project, @NotNull FileType fileType) {
    // Covers every file of the OC file type whether or not clangd runs; isActive adds the clangd
    // check.
    return fileType instanceof OCFileType;
  }

  @Override
  public boolean isActive(@NotNull Project project, @NotNull FileType fileType) {
    // Active only when clangd is switched on for the project, since every operation here goes
    // through it.
    return isApplicable(project, fileType) && ClangUtils.isClangdOn(project);
  }

  @Override
  @Nullable("return null if cannot guaranty the consistency of Psi and document before or after formatting procedure")
  public TextRange format(@NotNull PsiFile source,
                          @NotNull TextRange range,
                          @Nullable String style,
                          boolean canChangeWhiteSpacesOnly) {
    Project project = source.getProject();
    PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
    VirtualFile virtualFile = source.getViewProvider().getVirtualFile();
    Document document = FileDocumentManager.getInstance().getDocument(virtualFile);
    OCLog.LOG.assertTrue(document != null);

    // The unformatted text is kept so that debug traces show offsets against the original content.
    String origText = document.getText();

    if (ourDebugRangesForFormat) {
      outDebugString("Format range: " + source.getName() + "" + selectedRangeInContext(origText, range));
    }

    // A style that is really the encoded configuration error from findClangFormatContent is shown
    // to the user. The range is then returned unchanged, without calling clangd.
    String errorParsingMessageFromStyle = getErrorParsingMessageFromStyle(style);
    if (errorParsingMessageFromStyle != null) {
      reportClangFormatError(errorParsingMessageFromStyle, project, MessageType.ERROR);
      return range;
    }
    style = makeStyleLanguageAgnostic(style);

    try {
      CompletableFuture<List<ClangLineColReplace>> future =
        ClangLanguageServiceProvider.getLanguageService(project)
          .formatRange(virtualFile, range, style);
      // Blocks until clangd answers; any failure, interruption included, lands in the catch below.
      List<ClangLineColReplace> replaces = future.get();
      // No edits means nothing changed, and the whole file range is returned.
      if (replaces == null || replaces.isEmpty()) return source.getTextRange();

      // start and end collect the hull of the applied edits in original offsets, and delta
      // collects the net length change. Ref holders let the lambda below update them.
      Ref<Integer> start = Ref.create(Integer.MAX_VALUE);
      Ref<Integer> end = Ref.create(Integer.MIN_VALUE);
      Ref<Integer> delta = Ref.create(0);

      // Bulk mode is switched on only if the caller had not already done so, and the finally block
      // switches off only what this method switched on.
      boolean wasInBulkUpdate = false;
      if (document instanceof DocumentEx) {
        wasInBulkUpdate = ((DocumentEx)document).isInBulkUpdate();
        if (!wasInBulkUpdate)
          ((DocumentEx)document).setInBulkUpdate(true);
      }
      try {
        // Edits are applied from the highest start offset to the lowest, so each replacement
        // leaves the offsets of those still pending valid. collect turns every line/column pair
        // into an offset before the first change.
        replaces
          .stream().sorted(Comparator.comparingInt(o -> -o.getRange().getStart().getOffset(document)))
          .map(replace -> {
            ClangLineColRange replaceRange = replace.getRange();
            TextRange mappedRange =
              TextRange.create(replaceRange.getStart().getOffset(document), replaceRange.getEnd().getOffset(document));
            if (ourDebugRangesForFormat)
              outDebugString("map" + selectedRangeInContext(origText, mappedRange) + " to >>>" + replace.getReplace() + "<<<");
            return Pair.create(replace.getReplace(), mappedRange);
          })
          .collect(Collectors.toList())
          .forEach(replaceRange -> {
            // Edits outside the requested range are dropped, and so is one that starts exactly at
            // its end offset.
            if (!range.intersects(replaceRange.second) || replaceRange.second.getStartOffset() == range.getEndOffset())
              return;
            // In whitespace-only mode, an edit whose new text contains any non-blank character is
            // skipped.
            if (canChangeWhiteSpacesOnly && !StringUtil.isEmptyOrSpaces(replaceRange.first)) return;

            String replaceText = replaceRange.first;
            int startOffset = replaceRange.second.getStartOffset();
            int endOffset = replaceRange.second.getEndOffset();

            start.set(Math.min(start.get(), startOffset));
            end.set(Math.max(end.get(), endOffset));

            int oldLength = endOffset - startOffset;
            int newLength = replaceText.length();
            // Replacing offsets 12..14 with five characters gives oldLength 2, newLength 5 and
            // diff 3.
            int diff = newLength - oldLength;
            delta.set(delta.get() + diff);

            if (ourDebugRangesForFormat) {
              outDebugString("Replace:" + selectedRangeInContext(origText, replaceRange.second) +
                             "\n to >>>" + replaceText + "<<<");
            }

            // Original offsets are still correct here, because only edits at higher offsets have
            // been applied so far.
            document.replaceString(startOffset, endOffset, replaceText);
          });
      }
      finally {
        if (document instanceof DocumentEx && !wasInBulkUpdate) {
          ((DocumentEx)document).setInBulkUpdate(false);
        }
      }

      // start still at MAX_VALUE means every edit was filtered out, so the range is returned as
      // given.
      if (start.get() == Integer.MAX_VALUE || start.get() == Integer.MIN_VALUE) return range;

      // The edited span ends at end plus delta because the text after it shifted. Example: range
      // 10..20 with one edit 12..14 to five characters gives delta 3, span 12..17 and result
      // 10..23.
      TextRange diffRangeInModifiedDoc = TextRange.create(start.get(), end.get() + delta.get());
      // Null tells the caller that PSI and the document may disagree after the edits.
      return psiAndDocumentAreSyncronized(psiDocumentManager, document) ?
             TextRange.create(Integer.min(range.getStartOffset(), diffRangeInModifiedDoc.getStartOffset()),
                              Integer.max(range.getEndOffset() + delta.get(),
                                          diffRangeInModifiedDoc.getEndOffset()))
                                          : null;
    }
    catch (Exception e) {
      // In unit tests the failure propagates. Otherwise it is logged in internal mode, shown to
      // the user, and the input range is returned.
      Application application = ApplicationManager.getApplication();
      if (application.isUnitTestMode())
        throw e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e);
      if (application.isInternal())
        OCLog.LOG.warn("Problem while ClangFormat procedure", e);
      String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
      if (message == null) message = (e.getCause() != null ? e.getCause() : e).toString();
      reportClangFormatError(message, project, MessageType.ERROR);
    }
    return range;
  }

  /**
   * Strips YAML document markers and Language: keys so that a single style section applies to any
   * language. A style with more than one --- line has several sections and is returned unchanged.
   * Lines keep their separators, so joining restores the text.
   */
  @Contract("null -> null")
  private static String makeStyleLanguageAgnostic(@Nullable String style) {
    if (style == null) return null;
    // try to make style language agnostic (if possible)
    String[] lines = StringUtil.splitByLinesKeepSeparators(style);
    if (Arrays.stream(lines).filter(line -> line.startsWith("---")).count() > 1) return style;
    return Arrays.stream(lines).filter(line -> {
      return !line.startsWith("---") &&
             !line.startsWith("...") &&
             !line.startsWith("Language:");
    }).collect(Collectors.joining());
  }

  /**
   * Recognises the two-line error text built by findClangFormatContent and returns the quoted
   * error. A configure-source line followed by # Error: 'bad key' returns bad key. Any other text,
   * an ordinary style included, yields null.
   */
  @Contract("null -> null")
  public static String getErrorParsingMessageFromStyle(@Nullable String style) {
    if (style == null) return null;
    String[] lines = StringUtil.splitByLines(style);
    if (lines.length != 2) return null;
    if (!lines[0].startsWith(ourClangFormatConfigureSourcePrefix)) return null;
    String lineWithError = lines[1];
    // The length check rejects a line that is exactly the prefix, whose closing quote would
    // otherwise also count as the suffix.
    if (lineWithError.length() < ourErrorPrefix.length() + ourErrorSuffix.length()) return null;
    if (!lineWithError.startsWith(ourErrorPrefix)) return null;
    if (!lineWithError.endsWith(ourErrorSuffix)) return null;
    return lineWithError.substring(ourErrorPrefix.length(), lineWithError.length() - ourErrorSuffix.length());
  }

  private static boolean psiAndDocumentAreSyncronized(@NotNull PsiDocumentManager psiDocumentManager,
                                                      @NotNull Document document) {
    // With write access the document is committed here, so PSI is then in sync; otherwise only its
    // current commit state can be reported.
    if (ApplicationManager.getApplication().isWriteAccessAllowed()) {
      psiDocumentManager.commitDocument(document);
      return true;
    }
    return psiDocumentManager.isCommitted(document);
  }

  // debug section
  private static boolean ourDebugRangesForFormat = false;

  private static void outDebugString(@NotNull String message) {
    assert ourDebugRangesForFormat;
    System.out.println("=============================== " + message);
  }

  @NotNull
  private static String selectedRangeInContext(@NotNull String text, @NotNull TextRange range) {
    return "\n'" + text.substring(0, range.getStartOffset()) +
           ">>>" + text.substring(range.getStartOffset(), range.getEndOffset()) +
           "<<<" + text.substring(range.getEndOffset()) + "'";
  }

  /**
   * Starts of clangd messages that processMessage turns into links: a read error naming one file,
   * and an unsupported-configuration message listing files after a colon.
   */
  private static final String PARSE_START = "Error reading";
  private static final String WRONG_CFG_START = "Configuration file(s) do(es) not support";

  /**
   * Shows the message in a balloon near the lower right of the project frame, built on the UI
   * thread. Its links open the named configuration file at the given line and column. The balloon
   * is disposed with the project and appears only when the frame is an IdeFrame with a balloon
   * layout.
   */
  public static void reportClangFormatError(@NotNull String message,
                                            @NotNull final Project project,
                                            MessageType messageType) {
    ProcessedMessage pe = processMessage(message);
    UIUtil.invokeLaterIfNeeded(() -> {
      Balloon balloon = JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(pe.getFilteredMessage(), messageType,
                                                                                  new HyperlinkListener() {
                                                                                    @Override
                                                                                    public void hyperlinkUpdate(HyperlinkEvent e) {
                                                                                      if (e.getEventType() ==
                                                                                          HyperlinkEvent.EventType.ACTIVATED) {
                                                                                        OpenFileDescriptor descriptor =
                                                                                          createOpenFileDescriptor(project,
                                                                                                                   e.getDescription());
                                                                                        if (descriptor != null)
                                                                                          new OpenFileHyperlinkInfo(descriptor).navigate(
                                                                                            project);
                                                                                      }
                                                                                    }
                                                                                  }
      ).setFadeoutTime(0).setShowCallout(false).
        setAnimationCycle(0).setHideOnClickOutside(true).setHideOnKeyOutside(true).
        setHideOnLinkClick(true).setCloseButtonEnabled(true).createBalloon();

      // Ties the balloon's lifetime to the project so that it is disposed when the project closes.
      Disposer.register(project, balloon);
      Window window = WindowManager.getInstance().getFrame(project);
      if (window == null) window = JOptionPane.getRootFrame();

      //noinspection ConstantConditions
      if (window instanceof IdeFrame) {
        BalloonLayout layout = ((IdeFrame)window).getBalloonLayout();
        if (layout != null) {
          balloon.show(new PositionTracker<Balloon>(((IdeFrame)window).getComponent()) {
            @Override
            public RelativePoint recalculateLocation(Balloon object) {
              Component c = getComponent();
              // Anchored 150 pixels from the right and 45 from the bottom, recomputed from the
              // component size each time the tracker asks.
              int y = c.getHeight() - 45;
              return new RelativePoint(c, new Point(c.getWidth() - 150, y));
            }
          }, Balloon.Position.above);
        }
      }
    });
  }

  /**
   * Parses path:line:col or path:line from the end, e.g. /p/.clang-format:3:5 opens line index 2,
   * column 5. A colon at index 0 or 1, as in a Windows drive letter, is not taken as a separator.
   * Returns null when the path is not found.
   */
  @Contract("_, null -> null")
  public static OpenFileDescriptor createOpenFileDescriptor(@NotNull Project project, @Nullable String url) {
    if (url == null) return null;
    int pos = url.lastIndexOf(':');
    int col = 0;
    int line = 0;
    if (pos > 1) {
      String num1 = url.substring(pos + 1);
      url = url.substring(0, pos);
      pos = url.lastIndexOf(':');
      if (pos > 1) {
        String num2 = url.substring(pos + 1);
        url = url.substring(0, pos);
        // Non-numeric parts become 0 through the String overload of _int.
        line = _int(num2);
        col = _int(num1);
      }
      else {
        line = _int(num1);
      }
    }
    VirtualFile vtClangFormat = VfsUtil.findFile(Paths.get(url), true);
    // Lines are one-based in messages and zero-based in the descriptor.
    if (vtClangFormat != null) return new OpenFileDescriptor(project, vtClangFormat, line - 1, col);
    return null;
  }

  /**
   * Result of processMessage: the file paths found in a message, each possibly ending in
   * :line:col, and the text to display, which is HTML with links when paths were found.
   */
  public static class ProcessedMessage {
    private final List<String> myClangFormatURLs;
    private final String myFilteredMessage;

    private ProcessedMessage(@NotNull List<String> clangFormatURLs, @NotNull String message) {
      myClangFormatURLs = clangFormatURLs;
      myFilteredMessage = message;
    }

    public List<String> getClangFormatURLs() {
      return myClangFormatURLs;
    }

    public String getFilteredMessage() {
      return myFilteredMessage;
    }

    @Contract("_, _ -> new")
    @NotNull
    public static ProcessedMessage createProcessedMessage(@NotNull List<String> clangFormatURLs, @NotNull String message) {
      return new ProcessedMessage(clangFormatURLs, message);
    }
  }

  /**
   * For a read error the path runs up to the last colon: 'Error reading /p/.clang-format:3:5: bad'
   * gives URL /p/.clang-format:3:5 and a link followed by ': bad'. For the
   * unsupported-configuration message, each comma-separated path after the first colon becomes a
   * link. Anything else passes through with no URLs.
   */
  @NotNull
  public static ProcessedMessage processMessage(@NotNull String message) {
    if (message.startsWith(PARSE_START)) {
      int pos = message.lastIndexOf(":");
      String messageEnd = message.substring(pos);
      String fileName = message.substring(PARSE_START.length(), pos).trim();
      return ProcessedMessage.createProcessedMessage(
        Collections.singletonList(fileName),
        "<html><body>" + PARSE_START + " <a href='" + fileName + "'>" + fileName + "</a>" + messageEnd + "</body></html>");
    }
    else if (message.startsWith(WRONG_CFG_START)) {
      int pos = message.indexOf(":");
      if (pos > 0) {
        StringBuffer sb = new StringBuffer(message.substring(0, pos + 1));
        List<String> paths = StringUtil.split(message.substring(pos + 1), ",");
        // A one-element array lets the lambda flip the flag; the first link is preceded by a
        // space, the rest by a comma and a space.
        boolean[] first = new boolean[]{true};
        List<String> clangFormatURLs = ContainerUtil.newSmartList();
        paths.forEach(fileName -> {
          fileName = fileName.trim();
          clangFormatURLs.add(fileName);
          if (first[0]) {
            first[0] = false;
            sb.append(" ");
          }
          else {
            sb.append(", ");
          }
          sb.append("<a href='").append(fileName).append("'>").append(fileName).append("</a>");
        });
        return ProcessedMessage.createProcessedMessage(clangFormatURLs,
                                                       "<html><body>" + sb.toString() + "</body></html>");
      }
    }

    // Also reached when an unsupported-configuration message has no colon after its first
    // character.
    return ProcessedMessage.createProcessedMessage(ContainerUtil.emptyList(), message);
  }

  /**
   * Lenient parse for the line and column parts of a URL: anything that is not a number gives 0.
   */
  private static int _int(String num2) {
    try {
      return Integer.parseInt(num2);
    }
    catch (NumberFormatException ignore) {
    }
    return 0;
  }

  /**
   * Written by findClangFormatContent as the first line of an error result, and checked by
   * getErrorParsingMessageFromStyle.
   */
  private final static String ourClangFormatConfigureSourcePrefix = "# ClangFormatConfigureSource: ";
  private static final Pattern CLANG_FORMAT_CONFIGURE_SOURCE =
    Pattern.compile("^#\\s*ClangFormatConfigureSource:\\s*'([^']*)'\\s*\n.*");

  @Nullable
  @Override
  public VirtualFile extractClangFormatFile(@NotNull String clangFormatExtendedContext) {
    // Null when the text carries no configure-source line; otherwise the quoted source is resolved
    // through ClangFormatFileUtils.
    String formatSource = extractClangFormatSource(clangFormatExtendedContext);
    return formatSource == null ? null : ClangFormatFileUtils.getClangFormatFile(formatSource, false);
  }

  @Nullable
  public static String extractClangFormatSource(@NotNull String clangFormatExtendedContext) {
    Matcher matcher = CLANG_FORMAT_CONFIGURE_SOURCE.matcher(clangFormatExtendedContext);
    return matcher.find() ? matcher.group(1) : null;
  }
}
