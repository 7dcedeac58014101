/*
 * Adds clang-format support on top of the clangd language service. It fetches the effective
 * .clang-format configuration for a code file, and it formats ranges and computes line indentation
 * by asking the service for replacement lists and applying them to the IntelliJ document. Before
 * each request, the style passes through a chain of steps: error detection, removal of language
 * headers, and optionally a zero column limit and disabled include and using sorting.
 * Configuration failures come back as error styles that start with a source comment line, which
 * later calls parse to find the failing file. They are shown as a balloon whose links open that
 * file at the reported line and column.
 */
package com.jetbrains.cidr.lang.daemon.clang.format;

import com.google.common.collect.Lists;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.impl.PsiManagerEx;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.ui.BalloonLayout;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.DocumentUtil;
import com.intellij.util.PathUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CharArrayUtil;
import com.intellij.util.ui.PositionTracker;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.CidrLogService;
import com.jetbrains.cidr.lang.LanguageUtils;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.SimpleOpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangLineColRange;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangLineColReplace;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;
import com.jetbrains.clangFormat.ClangFormatCoroutineScope;
import com.jetbrains.clangFormat.ClangFormatUtils;
import com.jetbrains.clangFormat.settings.ClangFormatSettings;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public abstract class ClangDaemonFormatProvider implements ClangFormatChangeSettingsProvider {

  @Override
  public @Nullable AnAction getActivatingAction(@NotNull PsiFile file) {
    return ClangFormatUtils.getActivatingAction(file.getProject());
  }

  @Override
  public @Nullable Consumer<CodeStyleSettings> getDisablingFunction(@NotNull Project project) {
    // The returned consumer edits the given settings in place. It clears the ClangFormat enabled
    // flag before syncing, so the sync call sees the disabled state.
    return settings -> {
      ClangFormatSettings cfs = settings.getCustomSettings(ClangFormatSettings.class);
      cfs.ENABLED = false;
      ClangFormatChangeSettingsProvider.syncCurrentClangFormatSettings(project, settings, true);
    };
  }

  /**
   * Get the .clang-format content for the file, or an error style
   */
  @Override
  public @NotNull @NonNls String findClangFormatContent(@NotNull Project project,
                                                        @NotNull VirtualFile vfCodeFile) {
    // If no service is obtained, the method falls through to the wrong-context sentinel at the
    // end.
    ClangLanguageService service = ClangLanguageServiceProvider.getOrStart(project);
    if (service != null) {
      // Builds a sibling path such as /src/main.cpp_clang_format for /src/main.cpp, so the request
      // carries a path in the code file's directory without opening the real file.
      String cfPath = PathUtil.getParentPath(vfCodeFile.getPath()) +
        "/" + PathUtil.getFileName(vfCodeFile.getPath()) + "_clang_format";
      // An empty in-memory file whose getPath is overridden to return the name it was built with,
      // which is the full constructed path.
      LightVirtualFile fakeCF = new LightVirtualFile(cfPath, vfCodeFile.getFileType(), "") {
        @Override
        public @NotNull String getPath() {
          return getName();
        }
      };
      // The same request id is passed to both the open and the close notification so they pair up.
      SimpleOpenRequestId openRequestId = new SimpleOpenRequestId(getClass(), cfPath);
      // The finally block sends the close notification even when the wait throws.
      try {
        service.notifyDocumentOpened(fakeCF, openRequestId);
        CompletableFuture<String> future = service.requestClangFormatConfiguration(fakeCF);
        try {
          String clangFormatContent = CidrConcurrentUtilsKt.waitCancelAndWriteActionAware(future, ".clang-format content");
          // A null or empty reply counts as no usable configuration and maps to the no-context
          // sentinel, which isClangdCommunicationError recognizes.
          if (clangFormatContent != null && !clangFormatContent.isEmpty()) return clangFormatContent;
          return CFC_NO_CONTEXT_FUTURE;
        }
        catch (ExecutionException e) {
          CidrLogService.logOnce(Level.WARNING, e.getMessage(), e);
          // Prefers the cause's message, then its class name, so the text given to processMessage
          // is never null.
          Throwable cause = e.getCause() != null ? e.getCause() : e;
          String message = cause.getMessage() != null ? cause.getMessage() : cause.getClass().toString();
          ProcessedMessage pe = processMessage(StringUtil.notNullize(message, e.toString()));
          // When the message names a configuration file and the first one exists, the result is
          // that file's source comment line followed by the error style. This lets
          // extractClangFormatSource later recover which file failed.
          if (!pe.getClangFormatURLs().isEmpty()) {
            String clangFormatFileWithErrorURL = pe.getClangFormatURLs().get(0);
            OpenFileDescriptor fileDescriptor = createOpenFileDescriptor(project, clangFormatFileWithErrorURL);
            if (fileDescriptor != null) {
              return getCFSourceCommentLine(fileDescriptor.getFile()) + ClangFormatFileUtils.getErrorStyleFor(message);
            }
          }
          // With no resolvable file, a non-empty message yields an error style carrying the
          // access-problem preamble. An empty one falls through to the wrong-context sentinel.
          if (!pe.getFilteredMessage().isEmpty()) {
            return ClangFormatFileUtils.getErrorStyleFor(ourErrorPreamble + message);
          }
        }
      }
      finally {
        service.notifyDocumentClosed(fakeCF, openRequestId);
      }
    }
    return CFC_WRONG_CONTEXT_FUTURE_RESPOND;
  }

  /**
   * True only for the two sentinel strings that findClangFormatContent returns when neither a
   * configuration nor a usable error came back.
   */
  public static boolean isClangdCommunicationError(@NonNls @NotNull String optionsOrErrorAsYAML) {
    return CFC_NO_CONTEXT_FUTURE.equals(optionsOrErrorAsYAML) || CFC_WRONG_CONTEXT_FUTURE_RESPOND.equals(optionsOrErrorAsYAML);
  }

  public static @NonNls @NotNull String getCFSourceCommentLine(@NotNull VirtualFile cfvFile) {
    return ourClangFormatConfigureSourcePrefix +
      "'clang-format-file://" + cfvFile.getCanonicalPath() + "'\n";
  }

  @Override
  public boolean isApplicable(@NotNull Project project, @NotNull FileType fileType) {
    return LanguageUtils.getInstance().isSupportedFileType(fileType);
  }

  @Override
  public boolean isActive(@NotNull Project project, @NotNull FileType fileType) {
    // Being active also requires clangd to be on for the project, since every request here goes
    // through that service.
    return isApplicable(project, fileType) && ClangUtils.isClangdOn(project);
  }

  /**
   * First step of the style chain shared by format and indent. An error style is reported to the
   * user and becomes null, which both callers treat as nothing to do; any other style has its
   * language headers stripped.
   */
  private static @Nullable String styleForFormatting(@Nullable String style, @NotNull Project project) {
    String reason = getErrorParsingMessageFromStyle(style);
    if (reason != null) {
      reportClangFormatError(reason, project, MessageType.ERROR);
      return null;
    }
    return makeStyleLanguageAgnostic(style);
  }

  /**
   * Forces ColumnLimit to 0 and appends KeepLineBreaksForNonEmptyLines. For example, "IndentWidth:
   * 2\nColumnLimit: 80" becomes "IndentWidth: 2\nColumnLimit: 0\nKeepLineBreaksForNonEmptyLines:
   * true\n". Only the first occurrence of the key text is rewritten, up to the end of its line;
   * without the key, "ColumnLimit: 0" is appended.
   */
  private static @NotNull String styleToKeepLineBreaks(@NotNull String style) {
    String colLimit = "ColumnLimit:";
    // A trailing newline is ensured first so appended keys start on their own line.
    if (!style.isEmpty() && !style.endsWith("\n")) style += "\n";
    int pos = style.indexOf(colLimit);
    if (pos >= 0) {
      int nl = style.indexOf("\n", pos);
      style = style.substring(0, pos) + colLimit + " 0" + (nl == -1 ? "" : style.substring(nl));
    }
    else {
      style += colLimit + " 0\n";
    }
    style += "KeepLineBreaksForNonEmptyLines: true\n";
    return style;
  }


  /**
   * In multiline mode this matches a SortIncludes line plus any directly following indented key
   * lines. A nested block such as "SortIncludes:\n  Enabled: true\n  IgnoreCase: false" is
   * therefore replaced as a whole.
   */
  private static final Pattern SORT_INCLUDES_OPTS =
    // .clang-format is a YAML file and has a key/value structure
    // This pattern is tuned for processing that file, not much for generic YAMLs.
    Pattern.compile("(?m)^[ \\t]*SortIncludes:\\s*[^\\r\\n]*(?:\\r?\\n[ \\t]+[A-Za-z]+:\\s*[^\\r\\n]*)*");

  /**
   * Disables include and using-declaration sorting. Every matched SortIncludes block becomes
   * "SortIncludes: Never". SortUsingDeclarations is rewritten on its first occurrence or appended,
   * with the same newline handling as styleToKeepLineBreaks.
   */
  @TestOnly
  public static @NotNull String styleWithoutSorting(@NotNull String style) {
    Matcher m = SORT_INCLUDES_OPTS.matcher(style);
    if (m.find()) {
      // Replace existing definition
      style = m.replaceAll("SortIncludes: Never");
    }
    else {
      // Add the new definition to the end
      if (!style.isEmpty() && !style.endsWith("\n")) {
        style += "\n";
      }
      style += "SortIncludes: Never\n";
    }
    String sortUsingDecls = "SortUsingDeclarations:";

    int
      pos = style.indexOf(sortUsingDecls);
    if (pos >= 0) {
      int
        nl = style.indexOf("\n", pos);
      String
        disableSorting = sortUsingDecls + " Never";
      style = style.substring(0, pos) + disableSorting + (nl == -1 ? "" : style.substring(nl));
    }
    else {
      if (!style.isEmpty() && !style.endsWith("\n")) {
        style += "\n";
      }
      style += sortUsingDecls + " Never\n";
    }
    return style;
  }

  /**
   * Logs format and indent failures as errors. When the message contains "-style:", the style sent
   * with the request is appended to the log entry.
   */
  private static void handleFormatException(@NotNull Exception e, @Nullable String style, @NotNull Project project) {
    String message = e.getMessage();
    if (message != null && message.contains("-style:")) {
      ClangFormatLog.LOG.error("ClangFormat enriched style error: " + message + "\nStyle:\n" + StringUtil.notNullize(style, "(null)"), e);
    }
    else {
      ClangFormatLog.LOG.error(e);
    }
  }

  /**
   * Only the first editor showing the document is checked for an active live template.
   */
  private static boolean isInsideLiveTemplate(@NotNull Project project, @NotNull Document document) {
    Editor[] editors = EditorFactory.getInstance().getEditors(document, project);
    if (editors.length == 0) {
      // No editor, so no active template
      return false;
    }
    Template currentTemplate = TemplateManager.getInstance(project).getActiveTemplate(editors[0]);
    return currentTemplate != null;
  }

  /**
   * Normalizes the style, asks the service for replacements within the range, then applies them
   * through processFormatPatch. The input range comes back for an error style, a missing service
   * or a logged failure, and the whole file range when the reply is empty. Null comes back when
   * PSI is uncached off the dispatch thread, or when processFormatPatch cannot synchronize PSI.
   */
  @Override
  public @Nullable("return null if cannot guaranty the consistency of Psi and document before or after formatting procedure")
  TextRange format(@NotNull PsiFile source,
                   @NotNull TextRange range,
                   @Nullable String style,
                   boolean canChangeWhiteSpacesOnly,
                   boolean keepLineBreaks,
                   boolean enableBulkUpdate,
                   int cursorOffset) {
    Project project = source.getProject();
    VirtualFile virtualFile = source.getViewProvider().getVirtualFile();
    @Nullable Document document = FileDocumentManager.getInstance().getDocument(virtualFile);
    // The file must have a document; a missing one fails this assertion.
    ClangFormatLog.LOG.assertTrue(document != null);
    String origText = document.getText();
    if (ourDebugRangesForFormat) outDebugString("Format range: " + source.getName() + selectedRangeInContext(origText, range));
    style = styleForFormatting(style, project);
    if (style == null) {
      return range;
    }

    if (keepLineBreaks) {
      style = styleToKeepLineBreaks(style);
    }
    // Precedence groups this as (whitespace-only and partial range) or inside a live template. In
    // either case sorting is disabled.
    if (canChangeWhiteSpacesOnly && (range.getStartOffset() != 0 || range.getEndOffset() != source.getTextLength()) ||
        isInsideLiveTemplate(project, document)) {
      // Keep includes and using-declarations in their order
      style = styleWithoutSorting(style);
    }
    try {
      ClangLanguageService service = ClangLanguageServiceProvider.getIfStarted(project);
      // Without a service, the range is returned unchanged.
      if (service == null) {
        return range;
      }
      @Nullable List<ClangLineColReplace> replaces;
      try {
        // The first wait is bounded at 12000 ms. On timeout, the native stack trace is logged and
        // a second, identical request is awaited with the default wait.
        replaces = CidrConcurrentUtilsKt.waitCancelAndWriteActionAware(service.formatRange(virtualFile, range, style, cursorOffset), 12_000L, "formatRange");
      }
      catch (TimeoutException ex) {
        ClangFormatLog.LOG.warn(ex.getMessage() + "\nNative stacktrace:\n" + service.getNativeStacktrace());
        replaces = CidrConcurrentUtilsKt.waitCancelAndWriteActionAware(service.formatRange(virtualFile, range, style, cursorOffset), "formatRange");
      }
      // A null or empty reply is reported as the whole file range. The test cancel hook still
      // runs.
      if (replaces == null || replaces.isEmpty()) {
        generateCancelFormatForTestFile(origText);
        return source.getTextRange();
      }
      else {
        // Off the dispatch thread, edits are applied only when PSI for the file is already cached;
        // otherwise null is returned.
        if (!ApplicationManager.getApplication().isDispatchThread() &&
            getCachedViewProvider(project, document) == null) {
          // PSI of the document is not cached
          return null;
        }
        return processFormatPatch(range, canChangeWhiteSpacesOnly, project, document, origText, replaces, enableBulkUpdate);
      }
    }
    catch (ProcessCanceledException cancel) {
      throw cancel;
    }
    catch (Exception e) {
      handleFormatException(e, style, project);
    }
    return range;
  }

  /**
   * Invalid files are treated like missing ones, so getCachedViewProvider returns null for both.
   */
  private static @Nullable VirtualFile getVirtualFile(@NotNull Document document) {
    VirtualFile virtualFile = FileDocumentManager.getInstance().getFile(document);
    return virtualFile != null && virtualFile.isValid() ? virtualFile : null;
  }

  private static @Nullable FileViewProvider getCachedViewProvider(Project project, @NotNull Document document) {
    VirtualFile virtualFile = getVirtualFile(document);
    if (virtualFile == null) return null;
    return PsiManagerEx.getInstanceEx(project).getFileManager().findCachedViewProvider(virtualFile);
  }

  /**
   * Applies the filtered replacements and returns a range covering both the requested range and
   * the changed text. start and end collect the lowest start and highest end of applied edits in
   * original offsets, and delta the net length change; they are Refs so the lambda can update
   * them. Returns range when no edit passes the filter, and null when PSI cannot be committed
   * afterwards.
   */
  protected TextRange processFormatPatch(@NotNull TextRange range,
                                         boolean canChangeWhiteSpacesOnly,
                                         @NotNull Project project,
                                         @NotNull Document document,
                                         @NonNls @NotNull String origText,
                                         @NotNull List<ClangLineColReplace> replaces,
                                         boolean enableBulkUpdate) {
    Ref<Integer> start = Ref.create(Integer.MAX_VALUE); // start of the replaced region
    Ref<Integer> end = Ref.create(Integer.MIN_VALUE); // end of the replaced region
    Ref<Integer> delta = Ref.create(0);
    // When set, each replacement is reduced to the indentation on its last line, as done below.
    boolean indentOnly = LanguageUtils.getINDENTATION_ONLY_HINT().get(document) == Boolean.TRUE;
    if (ourDebugRangesForFormat && indentOnly) outDebugString("Indent Only!");
    Runnable r = () -> {
      // toList converts all offsets before the first edit, and edits run from the highest start
      // offset down. Each original offset therefore still points at unchanged text when its
      // replacement is applied.
      replaces.stream()
        .sorted(Comparator.comparingInt(o -> -o.getRange().getStart().getOffset(document))) // from the end to allow doc update
        .map(replace -> {
          ClangLineColRange replaceRange = replace.getRange();
          TextRange mappedRange = TextRange.create(
            replaceRange.getStart().getOffset(document),
            replaceRange.getEnd().getOffset(document));
          if (ourDebugRangesForFormat)
            outDebugString("map" + selectedRangeInContext(origText, mappedRange) + " to >>>" + replace.getReplace() + "<<<");
          // Normalize line separators
          String insert = replace.getReplace().replace("\r\n", "\n");
          return Pair.create(insert, mappedRange);
        }).toList().forEach(replaceRange -> {
        // A replacement is applied only if all three hold. It intersects the requested range. It
        // does not begin exactly at the range end, unless the range reaches the end of the
        // original text. In whitespace-only mode, its text is empty or spaces.
        if (range.intersects(replaceRange.second) &&
            (range.getEndOffset() == origText.length() || replaceRange.second.getStartOffset() != range.getEndOffset()) &&
            (!canChangeWhiteSpacesOnly || StringUtil.isEmptyOrSpaces(replaceRange.first))) {
          String replaceText = replaceRange.first;
          int startOffset = replaceRange.second.getStartOffset();
          int endOffset = replaceRange.second.getEndOffset();
          // Indent-only example: take text "{\n  x" and a replacement of [2,4) by "\n\n    ". The
          // backward scan stops at the newline at 1, so the edit becomes [1,4) replaced by "\n
          // ". The indentation changes, but the added blank line is dropped.
          if (indentOnly) {
            CharSequence text = document.getCharsSequence();
            int pos;
            // Find current indentation (from the line start to range end)
            for (pos = endOffset - 1; pos >= 0; pos--) {
              char c = text.charAt(pos);
              if (c == '\n') {
                break;
              }
              // Any character other than CR, tab or space before the range end on the same line
              // means the range is not pure indentation. The replacement is skipped; return only
              // leaves this lambda call.
              if ("\r\t ".indexOf(c) < 0) {
                if (ourDebugRangesForFormat)
                  outDebugString("Skip:" + selectedRangeInContext(origText, replaceRange.second) +
                                 "\n to >>>" + replaceText + "<<<");
                return; // non indent char, skip replace
              }
            }

            // Find new indentation as text
            int lastNL = replaceText.lastIndexOf('\n');
            // A replacement without a line break is applied unchanged.
            if (lastNL >= 0) {
              startOffset = pos; // Replace existing indent
              replaceText = replaceText.substring(lastNL);
            }
          }
          // Bookkeeping example: edits [10,12) to four spaces (+2) and [2,3) to empty (-1) give
          // start 2, end 12 and delta +1. The changed span in the edited document is therefore
          // [2,13).
          start.set(Math.min(start.get(), startOffset));
          end.set(Math.max(end.get(), endOffset));
          int oldLength = endOffset - startOffset;
          int newLength = replaceText.length();
          int diff = newLength - oldLength;
          delta.set(delta.get() + diff);
          if (ourDebugRangesForFormat)
            outDebugString("Replace:" + selectedRangeInContext(origText, replaceRange.second) +
                           "\n to >>>" + replaceText + "<<<");
          document.replaceString(startOffset, endOffset, replaceText);
        }
      });
    };

    // Bulk mode is entered only when requested and the document is not already in bulk mode.
    boolean forceBulkUpdate = !document.isInBulkUpdate() && enableBulkUpdate;
    if (forceBulkUpdate) {
      DocumentUtil.executeInBulk(document, r);
    }
    else {
      r.run();
    }

    // Runs after the edits, so a file with the cancel prefix has its changes applied before the
    // progress indicator is cancelled.
    generateCancelFormatForTestFile(origText);

    TextRange finalRange;
    // start stays at MAX_VALUE when no edit passed the filter, and the requested range is
    // returned. Otherwise the requested range, with its end shifted by delta, is joined with the
    // changed span. For example, [0,20) and [2,13) with delta +1 give [0,21). The result is null
    // when PSI and the document cannot be synchronized.
    if (start.get() != Integer.MAX_VALUE && start.get() != Integer.MIN_VALUE) {
      TextRange diffRangeInModifiedDoc = TextRange.create(start.get(), end.get() + delta.get());
      finalRange = psiAndDocumentAreSynchronized(PsiDocumentManager.getInstance(project), document) ?
                   TextRange.create(Integer.min(range.getStartOffset(), diffRangeInModifiedDoc.getStartOffset()),
                                    Integer.max(range.getEndOffset() + delta.get(), diffRangeInModifiedDoc.getEndOffset())) : // commit() inside
                   null;
    }
    else {
      finalRange = range;
    }
    return finalRange;
  }

  /**
   * When the original text starts with CF_CANCEL_FORMATTING_PREFIX, the current progress
   * indicator, if any, is cancelled.
   */
  private static void generateCancelFormatForTestFile(@NotNull String origText) {
    if (origText.startsWith(CF_CANCEL_FORMATTING_PREFIX)) {
      ProgressIndicator formatProgress = ProgressManager.getInstance().getProgressIndicator();
      if (formatProgress != null) formatProgress.cancel();
    }
  }

  /**
   * Scans replacements from last to first and uses the first whose range satisfies start <
   * lineStartOffset <= end. It returns the spaces and tabs that follow the last newline of that
   * text; for "\n\t  int" that is "\t  ". Text without a newline is read from its start. No match
   * gives an empty string.
   */
  private static @NotNull String indentationFromList(@NotNull Document document, @NotNull List<ClangLineColReplace> replaces, int lineStartOffset) {
    for (ClangLineColReplace replace : Lists.reverse(replaces)) {
      int offsetStart = replace.getRange().getStart().getOffset(document);
      int offsetEnd = replace.getRange().getEnd().getOffset(document);
      if (lineStartOffset > offsetStart && lineStartOffset <= offsetEnd) {
        String replaceString = replace.getReplace();
        int firstSpace = replaceString.lastIndexOf('\n') + 1;
        return replaceString.substring(firstSpace, CharArrayUtil.shiftForward(replaceString, firstSpace, " \t"));
      }
    }
    return "";
  }

  /**
   * Asks the service to indent the line at lineStartOffset and extracts the resulting indentation.
   * Returns null for an error style, a missing service, an empty reply or a logged exception;
   * cancellation is rethrown.
   */
  @Override
  public @Nullable String indent(@NotNull PsiFile source, int lineStartOffset, @Nullable String style) {
    Project project = source.getProject();
    VirtualFile virtualFile = source.getViewProvider().getVirtualFile();
    Document document = FileDocumentManager.getInstance().getDocument(virtualFile);
    ClangFormatLog.LOG.assertTrue(document != null);
    style = styleForFormatting(style, project);
    if (style == null) {
      return null;
    }
    String indentString = null;
    try {
      ClangLanguageService service = ClangLanguageServiceProvider.getIfStarted(project);
      if (service == null) return null;
      CompletableFuture<List<ClangLineColReplace>> future = service.indentLine(virtualFile, lineStartOffset, style);
      @Nullable List<ClangLineColReplace> replaces = CidrConcurrentUtilsKt.waitCancelAndWriteActionAware(future, "indentLine");
      if (replaces == null || replaces.isEmpty()) {
        return null;
      }
      indentString = indentationFromList(document, replaces, lineStartOffset);
    }
    catch (ProcessCanceledException cancel) {
      throw cancel;
    }
    catch (Exception e) {
      handleFormatException(e, style, project);
    }
    return indentString;
  }

  /**
   * With at most one line starting with "---", drops lines starting with "---", "..." or
   * "Language:", so no language key remains. For example, "---\nLanguage: Cpp\nIndentWidth:
   * 4\n...\n" becomes "IndentWidth: 4\n". Two or more separators mean several YAML documents,
   * which are kept whole. Separators are kept when splitting, so joining restores the lines.
   */
  @Contract("null -> null")
  private static String makeStyleLanguageAgnostic(@Nullable String style) {
    if (style == null) return null;
    String[] strings = StringUtil.splitByLinesKeepSeparators(style);
    if (Arrays.stream(strings).filter(s -> s.startsWith("---")).count() > 1) {
      // several YAML documents: keep the style as is
      return style;
    }
    return Arrays
      .stream(strings)
      .filter(s -> !s.startsWith("---") && !s.startsWith("...") && !s.startsWith("Language:"))
      .collect(Collectors.joining());
  }

  /**
   * Recognizes an error style. A single line is checked directly. For two or three lines whose
   * first is the source comment from getCFSourceCommentLine, the remaining lines are joined with "
   * - " and checked. Any other shape, including null, yields null.
   */
  @Contract("null -> null")
  public static String getErrorParsingMessageFromStyle(@Nullable String style) {
    if (style == null) return null;
    String[] strings = StringUtil.splitByLines(style);
    if (strings.length == 1) {
      return ClangFormatFileUtils.getErrorMessageFromYAMLine(strings[0]);
    }
    else {
      if (strings.length == 2 || strings.length == 3) {
        if (strings[0].startsWith(ourClangFormatConfigureSourcePrefix)) {
          return ClangFormatFileUtils.getErrorMessageFromYAMLine(strings[1] + (strings.length == 2 ? "" : " - " + strings[2]));
        }
      }
    }
    return null;
  }

  /**
   * With write access outside a typing action, the document is committed here and true is
   * returned. Otherwise the result only reports whether the document is already committed.
   */
  private static boolean psiAndDocumentAreSynchronized(@NotNull PsiDocumentManager psiDocumentManager, @NotNull Document document) {
    if (ApplicationManager.getApplication().isWriteAccessAllowed() &&
        LanguageUtils.getINSIDE_TYPING_ACTION_HINT().get(document) != Boolean.TRUE) {
      psiDocumentManager.commitDocument(document);
      return true;
    }
    return psiDocumentManager.isCommitted(document);
  }

  /**
   * Switch for stdout tracing of ranges and replacements. outDebugString asserts that it is on, so
   * every call site checks it first.
   */
  private static boolean ourDebugRangesForFormat = false;

  private static void outDebugString(@NotNull @NonNls String s) {
    assert ourDebugRangesForFormat;
    System.out.println("=============================== " + s);
  }

  /**
   * Renders the whole text with the range wrapped in >>> and <<< for debug output.
   */
  private static @NotNull @NonNls String selectedRangeInContext(@NotNull @NonNls String text, @NotNull TextRange range) {
    return "\n'" +
           text.substring(0, range.getStartOffset()) +
           ">>>" + range.substring(text) + "<<<" +
           text.substring(range.getEndOffset()) + "'";
  }

  /**
   * Report .clang-format and other errors
   *
   * @param message     message to be displayed
   * @param messageType balloon message type, if balloon message is shown
   */
  public static void reportClangFormatError(@NotNull String message, @NotNull Project project, MessageType messageType) {
    // In unit tests the error is thrown instead of shown. Internal and headless sessions also log
    // it, and headless ones stop there. Communication sentinels are only logged. Any other message
    // becomes HTML with file links and is shown on the UI thread.
    Application application = ApplicationManager.getApplication();
    if (application.isUnitTestMode()) throw new RuntimeException(message);
    if (application.isInternal() || application.isHeadlessEnvironment()) {
      ClangFormatLog.LOG.warn("ClangFormat error:" + message);
      if (application.isHeadlessEnvironment()) return;
    }
    if (isClangdCommunicationError(message)) {
      ClangFormatLog.LOG.warn(message);
      return;
    }
    ProcessedMessage pe = processMessage(message);
    UIUtil.invokeLaterIfNeeded(() -> {
      // Activating a link passes its href, a path[:line[:col]], to createOpenFileDescriptor and
      // opens the result. The balloon has no fade-out and closes on outside clicks, keys or link
      // clicks.
      Balloon balloon = JBPopupFactory.getInstance()
        .createHtmlTextBalloonBuilder(pe.getFilteredMessage(), messageType, new HyperlinkListener() {
          @Override
          public void hyperlinkUpdate(HyperlinkEvent e) {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
              OpenFileDescriptor descriptor = createOpenFileDescriptor(project, e.getDescription());
              if (descriptor != null) {
                new OpenFileHyperlinkInfo(descriptor).navigate(project);
              }
            }
          }
        })
        .setFadeoutTime(0)
        .setShowCallout(false)
        .setAnimationCycle(0)
        .setHideOnClickOutside(true)
        .setHideOnKeyOutside(true)
        .setHideOnLinkClick(true)
        .setCloseButtonEnabled(true)
        .createBalloon();
      // Registered as a child of the project's ClangFormatCoroutineScope, so the balloon is
      // disposed with it.
      Disposer.register(ClangFormatCoroutineScope.getInstance(project), balloon);
      Window window = WindowManager.getInstance().getFrame(project);
      if (window == null) {
        window = JOptionPane.getRootFrame();
      }
      // Shown only when the window is an IdeFrame with a balloon layout. It is anchored 150 px
      // from the right and 45 px above the bottom of the frame component.
      if (window instanceof IdeFrame) {
        final BalloonLayout layout = ((IdeFrame) window).getBalloonLayout();
        if (layout != null) {
          balloon.show(new PositionTracker<>(((IdeFrame)window).getComponent()) {
            @Override
            public RelativePoint recalculateLocation(@NotNull Balloon object) {
              final Component c = getComponent();
              int y = c.getHeight() - 45;
              return new RelativePoint(c, new Point(c.getWidth() - 150, y));
            }
          }, Balloon.Position.above);
        }
      }
    });
  }

  @Contract("_,null -> null")
  public static OpenFileDescriptor createOpenFileDescriptor(@NotNull Project project, @Nullable String url) {
    if (url == null) return null;

    // url is "path[:line[:col]]"
    int pos = url.lastIndexOf(':');
    String col2 = "0";
    String line2 = "0";
    if (pos > 1) {
      col2 = url.substring(pos + 1);
      url = url.substring(0, pos);
      pos = url.lastIndexOf(':');
      if (pos > 1) {
        line2 = url.substring(pos + 1);
        url = url.substring(0, pos);
      }
      else {
        line2 = col2;
        col2 = "0";
      }
    }
    int line = _int(line2);
    int col = _int(col2);

    // Looks up the file without refreshing the VFS; a missing file yields null.
    VirtualFile vtClangFormat = VfsUtil.findFile(Paths.get(url), false);
    return vtClangFormat != null ? new OpenFileDescriptor(project, vtClangFormat, line - 1, col) : null;
  }

  /**
   * Parses a decimal number, returning 0 for text that is not one.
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
   * Message prefixes that processMessage recognizes in order to extract configuration file paths.
   */
  private static final @NonNls String PARSE_START = "Error reading";
  private static final @NonNls String WRONG_CFG_START = "Configuration file(s) do(es) not support";

  /**
   * Turns error text into popup HTML plus the file paths it names. "Error reading
   * /p/.clang-format: bad key" yields the URL "/p/.clang-format" and a link. For the
   * unsupported-configuration message, text after the first colon is split on commas, and each
   * trimmed path becomes a URL and a link. Other text is kept as is with no URLs.
   */
  public static @NotNull ProcessedMessage processMessage(@NotNull String message) {
    if (message.startsWith(PARSE_START)) {
      int pos = message.indexOf(": ");
      String messageEnd = message.substring(pos);
      String fileName = message.substring(PARSE_START.length(), pos).trim();
      return ProcessedMessage.createProcessedMessage(
        Collections.singletonList(fileName),
        new HtmlBuilder().append(PARSE_START)
          .append(" ")
          .appendLink(fileName, fileName)
          .append(messageEnd)
          .wrapWithHtmlBody()
          .toString());
    }
    else {
      if (message.startsWith(WRONG_CFG_START)) {
        int pos = message.indexOf(":");
        if (pos > 0) {
          // Only the leading text is XML-escaped. The links are added as built chunks, and the
          // whole buffer is appended raw.
          StringBuffer sb = new StringBuffer(StringUtil.escapeXmlEntities(message.substring(0, pos + 1)));
          List<String> paths = StringUtil.split(message.substring(pos + 1), ",");
          // A one-element array lets the lambda flip the flag. The first path is preceded by a
          // space, later ones by a comma.
          final boolean[] first = {true};
          List<String> clangFormatURLs = new SmartList<>();
          paths.forEach(fileName -> {
            String trim = fileName.trim();
            clangFormatURLs.add(trim);
            if (first[0]) {
              first[0] = false;
              sb.append(" ");
            }
            else {
              sb.append(", ");
            }
            sb.append(HtmlChunk.link(trim, trim));
          });
          return ProcessedMessage.createProcessedMessage(clangFormatURLs, new HtmlBuilder().appendRaw(sb.toString()).wrapWithHtmlBody().toString());
        }
      }
    }
    return ProcessedMessage.createProcessedMessage(ContainerUtil.emptyList(), message);
  }

  /**
   * Holds the file paths found in an error message together with the popup text, which is HTML
   * when links were added.
   */
  public static final class ProcessedMessage {
    private final List<String> myClangFormatURLs;
    private final @NlsContexts.PopupContent String myFilteredMessage;


    private ProcessedMessage(@NotNull List<String> clangFormatURLs, @NotNull @NlsContexts.PopupContent String message) {
      myClangFormatURLs = clangFormatURLs;
      myFilteredMessage = message;
    }

    public List<String> getClangFormatURLs() {
      return myClangFormatURLs;
    }

    public @NlsContexts.PopupContent String getFilteredMessage() {
      return myFilteredMessage;
    }

    @Contract("_,_ -> new")
    public static @NotNull ProcessedMessage createProcessedMessage(@NotNull List<String> clangFormatURLs,
                                                                   @NotNull @NlsContexts.PopupContent String message) {
      return new ProcessedMessage(clangFormatURLs, message);
    }
  }

  /**
   * Reads the source comment at the start of an extended configuration and resolves the quoted
   * reference to a file. Returns null when there is no such line.
   */
  @Override
  public @Nullable VirtualFile extractClangFormatFile(@NonNls @NotNull String clangFormatExtendedContext) {
    String formatSource = extractClangFormatSource(clangFormatExtendedContext);
    return formatSource == null ? null : ClangFormatFileUtils.getClangFormatFile(formatSource, false);
  }

  public static @Nullable String extractClangFormatSource(@NotNull String clangFormatExtendedContext) {
    Matcher matcher = CLANG_FORMAT_CONFIGURE_SOURCE.matcher(clangFormatExtendedContext);
    return matcher.find() ? matcher.group(1) : null;
  }

  /**
   * Prepended to error styles built from messages that name no existing configuration file.
   */
  private static final @NonNls @NotNull String ourErrorPreamble = "Problem with access to ClangFormat configuration: ";
  private static final @NonNls @NotNull String ourClangFormatConfigureSourcePrefix = "# ClangFormatConfigureSource: ";
  private static final Pattern CLANG_FORMAT_CONFIGURE_SOURCE = Pattern.compile(
    "^#\\s*ClangFormatConfigureSource:\\s*'([^']*)'\\s*\n.*");

  /**
   * Original text starting with this prefix makes generateCancelFormatForTestFile cancel the
   * running format.
   */
  public static final @NonNls String CF_CANCEL_FORMATTING_PREFIX = "// CIDR_CLANG_FORMAT_CANCEL";


}
