/*
 * Connects IDE code style and formatting to the clangd-backed language service. It fetches the
 * effective ClangFormat configuration for a file, copies parsed ClangFormat options into IDE code
 * style settings, and runs range formatting and single-line indentation through the service. Style
 * text first passes through styleForFormatting, which rejects error styles and strips language
 * sections, before any request is sent. Range formatting results go to processFormatPatch, which
 * edits the document inside a bulk update. Error text is turned by processMessage into HTML with
 * links to configuration files, and reportClangFormatError shows it in a balloon, or throws it in
 * unit-test mode.
 */
package com.jetbrains.cidr.lang.daemon.clang.format;

import com.google.common.collect.Lists;
import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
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
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.modifier.TransientCodeStyleSettings;
import com.intellij.ui.BalloonLayout;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CharArrayUtil;
import com.intellij.util.ui.PositionTracker;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.CidrLogService;
import com.jetbrains.cidr.lang.OCLanguageUtils;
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

/**
 * Holds no instance state; the only mutable static is the debug flag that gates console tracing.
 */
public class ClangDaemonFormatProvider implements ClangFormatChangeSettingsProvider{
  /**
   * Put in front of the raw service error when the failure names no resolvable configuration file.
   */
  private static final @NonNls String ourErrorPreamble = "Problem with access to ClangFormat configuration: ";

  /**
   * Marks the first line of configuration text with its source. getCFSourceCommentLine writes it,
   * getErrorParsingMessageFromStyle checks for it, and CLANG_FORMAT_CONFIGURE_SOURCE parses it
   * back.
   */
  private static final @NonNls String ourClangFormatConfigureSourcePrefix = "# ClangFormatConfigureSource: ";

  /**
   * When the unedited document text starts with this marker, generateCancelFormatForTestFile
   * cancels the current progress indicator after formatting.
   */
  @SuppressWarnings("SpellCheckingInspection")
  public static final @NonNls String CF_CANCEL_FORMATTING_PREFIX = "// CIDR_CLANG_FORMAT_CANCEL";

  /**
   * Returns one of four results: the configuration text, a sentinel from
   * isClangdCommunicationError's pair, an error style prefixed with the source line of the faulty
   * file, or an error style carrying the raw message.
   */
  @Override
  public @NotNull @NonNls String findClangFormatContent(@NotNull Project project, @NotNull VirtualFile vfCodeFile){
    ClangLanguageService service = ClangLanguageServiceProvider.getOrStart(project);
    if (!service.isDummy()){
      // The request id is built from this class and the path, so the open and close notifications
      // below refer to the same document.
      SimpleOpenRequestId openRequestId = new SimpleOpenRequestId(getClass(), "cf_" + vfCodeFile.getPath());
      try {
        // The document is opened in the service before the request, and the finally block closes
        // it on success, error or cancellation alike.
        service.notifyDocumentOpened(vfCodeFile, openRequestId);
        CompletableFuture<@Nullable String> future = service.requestClangFormatConfiguration(vfCodeFile);
        try {
          String clangFormatContent = ClangUtils.waitCancelAware(future, ".clang-format content");
          // A null or empty answer is turned into CFC_NO_CONTEXT_FUTURE, so callers can spot it
          // with isClangdCommunicationError.
          return clangFormatContent != null && !clangFormatContent.isEmpty() ? clangFormatContent : CFC_NO_CONTEXT_FUTURE;
        } catch (ExecutionException e) {
          CidrLogService.logOnce(Level.WARNING, e.getMessage(), e);
          // The cause's message is preferred because the wrapping ExecutionException adds its own
          // text. A cause with no message falls back to its class name.
          @NotNull Throwable cause = e.getCause() != null ? e.getCause() : e;
          @NotNull String message = cause.getMessage() != null ? cause.getMessage() : cause.getClass().toString();
          ProcessedMessage pe = processMessage(StringUtil.notNullize(message, e.toString()));
          // For "Error reading /p/.clang-format: bad key" the first URL is "/p/.clang-format". If
          // that file resolves, the error style is preceded by its source comment line, so the
          // faulty file can be recovered later from the text.
          if (!pe.getClangFormatURLs().isEmpty()){
            String clangFormatFileWithErrorURL = pe.getClangFormatURLs().get(0);
            OpenFileDescriptor fd = createOpenFileDescriptor(project, clangFormatFileWithErrorURL);
            if (fd != null){
              return getCFSourceCommentLine(fd.getFile()) + ClangFormatFileUtils.getErrorStyleFor(message);
            }
          }
          // The filtered message is empty only when the raw message is empty, because
          // processMessage returns unmatched text unchanged.
          return pe.getFilteredMessage().isEmpty() ? CFC_WRONG_CONTEXT_FUTURE_RESPOND
                                                   : ClangFormatFileUtils.getErrorStyleFor(ourErrorPreamble + message);
        }
      } finally {
        // Closes the document opened above under the same request id.
        service.notifyDocumentClosed(vfCodeFile, openRequestId);
      }
    } else{
      // A dummy service is never contacted; the sentinel tells callers the configuration could not
      // be obtained.
      return CFC_WRONG_CONTEXT_FUTURE_RESPOND;
    }
  }

  /**
   * Matches only the two sentinel strings; error styles built by findClangFormatContent do not
   * count as communication errors.
   */
  public static boolean isClangdCommunicationError(@NotNull String optionsOrErrorAsYAML){
    return CFC_NO_CONTEXT_FUTURE.equals(optionsOrErrorAsYAML) || CFC_WRONG_CONTEXT_FUTURE_RESPOND.equals(optionsOrErrorAsYAML);
  }

  /**
   * Anchored at the start of the input. It requires the source line, a newline and at least one
   * more character, and group 1 captures the text between the single quotes. A source line with
   * nothing after it does not match.
   */
  private static final Pattern CLANG_FORMAT_CONFIGURE_SOURCE = Pattern.compile("^#\\s*ClangFormatConfigureSource:\\s*'([^']*)'\\s*\n.*");

  public static @NotNull @NonNls String getCFSourceCommentLine(@NotNull VirtualFile cfvFile){
    return ourClangFormatConfigureSourcePrefix + "'" + "clang-format-file" + "://" + cfvFile.getCanonicalPath() + "'\n";
  }

  /**
   * Walks every option and writes recognized keys into the IDE settings, OR-ing into isModified
   * whenever a stored value differs. Unknown keys are ignored. A failing entry is logged and
   * skipped, and the loop continues with the remaining keys.
   */
  @Override
  public boolean applyCollectedSettings(@NotNull TransientCodeStyleSettings settings, @NotNull PsiFile codeFile,
                                        @NotNull Map<String, Object> formattingOptionValue){
    boolean isModified = false;
    // Indent size, continuation indent, tab size and tab use are written into these overridden
    // indent options, not into the common settings.
    CommonCodeStyleSettings.IndentOptions indentOptions = ClangFormatFileUtils.getOverriddenIndentOptions(settings);
    OCCodeStyleSettings oc = settings.getCustomSettings(OCCodeStyleSettings.class);
    CommonCodeStyleSettings common = settings.getCommonSettings(codeFile.getLanguage());
    // ClangFormat has no option controlling the brace placement of Objective-C blocks, so it is fixed here
    isModified  |= oc.BLOCK_BRACE_PLACEMENT != 1;
    oc.BLOCK_BRACE_PLACEMENT = 1;
    for (Map.Entry<String, Object> entry : formattingOptionValue.entrySet()){
      String key = entry.getKey();
      Object value = entry.getValue();
      try {
        if ("AfterClass".equals(key)){
          // getBraceStyle with false gives 1 and with true gives 2. The indent flag is false here,
          // so 4 cannot come from this key.
          int CLASS_BRACE_STYLE = getBraceStyle(_boolean(value), false);
          isModified |= CLASS_BRACE_STYLE != common.CLASS_BRACE_STYLE;
          common.CLASS_BRACE_STYLE = CLASS_BRACE_STYLE;
          continue;
        }
        if ("AfterFunction".equals(key)){
          int FUNCTION_BRACE_PLACEMENT = getBraceStyle(_boolean(value), false);
          isModified |= FUNCTION_BRACE_PLACEMENT != oc.FUNCTION_BRACE_PLACEMENT;
          oc.FUNCTION_BRACE_PLACEMENT = FUNCTION_BRACE_PLACEMENT;
          continue;
        }
        if ("AfterControlStatement".equals(key)){
          // IndentBraces is read straight from the map. If it is missing, _boolean throws, and the
          // whole AfterControlStatement entry is skipped as "No option".
          int BRACE_STYLE = getBraceStyle(_boolean(value), _boolean(formattingOptionValue.get("IndentBraces")));
          isModified |= BRACE_STYLE != common.BRACE_STYLE;
          common.BRACE_STYLE = BRACE_STYLE;
          continue;
        }
        if ("AfterNamespace".equals(key)){
          int NAMESPACE_BRACE_PLACEMENT = getBraceStyle(_boolean(value), false);
          isModified |= NAMESPACE_BRACE_PLACEMENT != oc.NAMESPACE_BRACE_PLACEMENT;
          oc.NAMESPACE_BRACE_PLACEMENT = NAMESPACE_BRACE_PLACEMENT;
          continue;
        }
        if ("BeforeElse".equals(key)){
          boolean vBeforeElse = _boolean(value);
          isModified |= vBeforeElse != common.ELSE_ON_NEW_LINE;
          common.ELSE_ON_NEW_LINE = vBeforeElse;
          continue;
        }
        if ("BeforeCatch".equals(key)){
          boolean vBeforeCatch = _boolean(value);
          isModified |= vBeforeCatch != common.CATCH_ON_NEW_LINE;
          common.CATCH_ON_NEW_LINE = vBeforeCatch;
          continue;
        }

        if ("ColumnLimit".equals(key)){
          int vColumnLimit = _int(value);
          boolean vKeepLineBreaks = false;
          // A ClangFormat ColumnLimit of 0 means no limit. "0" becomes margin 1000 with line
          // breaks kept, while "120" becomes margin 120 with KEEP_LINE_BREAKS false.
          if (vColumnLimit == 0) {
            vColumnLimit = 1000;
            vKeepLineBreaks = true;
          }
          isModified |= vColumnLimit != common.RIGHT_MARGIN || vKeepLineBreaks != common.KEEP_LINE_BREAKS;
          common.RIGHT_MARGIN = vColumnLimit;
          common.KEEP_LINE_BREAKS = vKeepLineBreaks;
          continue;
        }
        if ("MaxEmptyLinesToKeep".equals(key)){
          int vMaxEmptyLinesToKeep = _int(value);
          isModified |= vMaxEmptyLinesToKeep != common.KEEP_BLANK_LINES_IN_CODE;
          common.KEEP_BLANK_LINES_IN_CODE = vMaxEmptyLinesToKeep;
          continue;
        }
        if ("IndentWidth".equals(key)){
          int vIndentWidth = _int(value);
          //- We suppose that ClangFormat configuration makes no difference between INDENT_PREPROCESSOR_DIRECTIVE for objC  and cpp files
          isModified |= vIndentWidth != indentOptions.INDENT_SIZE ||
                        vIndentWidth != oc.INDENT_CLASS_MEMBERS ||
                        vIndentWidth != oc.INDENT_C_STRUCT_MEMBERS ||
                        vIndentWidth !=  oc.INDENT_INTERFACE_MEMBERS ||
                        vIndentWidth !=  oc.INDENT_IMPLEMENTATION_MEMBERS ||
                        oc.INDENT_PREPROCESSOR_DIRECTIVE != 0 ||
                        oc.INDENT_DIRECTIVE_AS_CODE ||
                        !oc.INDENT_INTERFACE_MEMBERS_EXCEPT_IVARS_BLOCK;
          // One IndentWidth sets every member indent and the indent size together. It also forces
          // the preprocessor directive settings, and isModified above counts those forced values
          // too.
          oc.INDENT_IMPLEMENTATION_MEMBERS = vIndentWidth;
          oc.INDENT_INTERFACE_MEMBERS = vIndentWidth;
          oc.INDENT_C_STRUCT_MEMBERS = vIndentWidth;
          oc.INDENT_CLASS_MEMBERS = vIndentWidth;
          indentOptions.INDENT_SIZE = vIndentWidth;
          oc.INDENT_INTERFACE_MEMBERS_EXCEPT_IVARS_BLOCK = true;
          oc.INDENT_DIRECTIVE_AS_CODE = false;
          oc.INDENT_PREPROCESSOR_DIRECTIVE = 0;
          continue;
        }
        if ("ObjCBlockIndentWidth".equals(key)){
          int vObjCBlockIndentWidth = _int(value);
          isModified |= vObjCBlockIndentWidth != oc.INDENT_INSIDE_CODE_BLOCK;
          oc.INDENT_INSIDE_CODE_BLOCK = vObjCBlockIndentWidth;
          continue;
        }
        if ("ContinuationIndentWidth".equals(key)){
          int vContinuationIndentWidth = _int(value);
          isModified |= vContinuationIndentWidth != indentOptions.CONTINUATION_INDENT_SIZE;
          indentOptions.CONTINUATION_INDENT_SIZE = vContinuationIndentWidth;
          continue;
        }
        if ("TabWidth".equals(key)){
          int vTabWidth = _int(value);
          isModified |= vTabWidth != indentOptions.TAB_SIZE;
          indentOptions.TAB_SIZE = vTabWidth;
          continue;
        }
        if ("UseTab".equals(key)){
          // Only "Never" and "Always" are recognized. Any other value leaves USE_TAB_CHARACTER and
          // isModified untouched.
          Boolean vUseTab = null;
          if ("Never".equals(value)){
            vUseTab = false;
          }
          if ("Always".equals(value)){
            vUseTab = true;
          }
          if (vUseTab != null){
            isModified |= !vUseTab.equals(indentOptions.USE_TAB_CHARACTER);
            indentOptions.USE_TAB_CHARACTER = vUseTab;
          }
          continue;
        }
        if ("AccessModifierOffset".equals(key)){
          // The offset is relative to IndentWidth: an offset of "-2" with IndentWidth "4" stores
          // 2. Without IndentWidth in the map, the entry throws and is skipped.
          int vAccessModifierOffset = _int(value) + _int(formattingOptionValue.get("IndentWidth"));
          isModified |= vAccessModifierOffset != oc.INDENT_VISIBILITY_KEYWORDS;
          oc.INDENT_VISIBILITY_KEYWORDS = vAccessModifierOffset;
          continue;
        }
        if ("IndentCaseLabels".equals(key)){
          boolean vIndentCaseLabels = _boolean(value);
          isModified |= vIndentCaseLabels != common.INDENT_CASE_FROM_SWITCH;
          common.INDENT_CASE_FROM_SWITCH = vIndentCaseLabels;
          continue;
        }
        if ("NamespaceIndentation".equals(key)){
          String vNamespaceIndentation = _str(value);
          // Starts from the current value, so an unrecognized mode keeps the setting and reports
          // no change. "None" and "Inner" both give 0, and "All" copies IndentWidth.
          int INDENT_NAMESPACE_MEMBERS = oc.INDENT_NAMESPACE_MEMBERS;
          if ("None".equals(vNamespaceIndentation)){
            INDENT_NAMESPACE_MEMBERS = 0;
          } else if ("Inner".equals(vNamespaceIndentation)){
            INDENT_NAMESPACE_MEMBERS = 0;
          } else if ("All".equals(vNamespaceIndentation)){
            INDENT_NAMESPACE_MEMBERS = _int(formattingOptionValue.get("IndentWidth"));
          }
          isModified |= INDENT_NAMESPACE_MEMBERS != oc.INDENT_NAMESPACE_MEMBERS;
          oc.INDENT_NAMESPACE_MEMBERS = INDENT_NAMESPACE_MEMBERS;
        }
      }
      catch (UnsupportedOperationException t) {
        // Thrown by the conversion helpers for a null value, including a missing companion key
        // such as IndentWidth or IndentBraces.
        OCLog.LOG.info("No option:" + key);
      }
      catch (Throwable t) {
        // Covers values that fail conversion, such as NumberFormatException for a non-numeric
        // string or ClassCastException for a value that is not a String.
        OCLog.LOG.warn("Problem option with " + key + ":" + t.getMessage());
      }
    }

    return isModified;
  }

  /**
   * Three outcomes: no wrap gives 1, wrap without indent gives 2, and wrap with indent gives 4.
   */
  @Contract(pure = true)
  private static int getBraceStyle(boolean wrapAfter, boolean indentBrace){
    return !wrapAfter ? 1
                      : indentBrace ? 4 : 2;
  }

  /**
   * A null value throws UnsupportedOperationException, which applyCollectedSettings treats as an
   * absent option rather than a bad one.
   */
  private static String _str(@Nullable Object value){
    if (value == null) throw new UnsupportedOperationException();
    return value.toString();
  }

  /**
   * This Object overload casts to String and lets parse failures escape. Calls on map values pick
   * it over the String overload that returns 0.
   */
  private static int _int(@Nullable Object value){
    if (value == null) throw new UnsupportedOperationException();
    return Integer.parseInt(((String)value));
  }

  /**
   * Boolean.parseBoolean gives true only for "true" in any letter case, so values such as "yes"
   * become false without error.
   */
  private static boolean _boolean(@Nullable Object value){
    if (value == null) throw new UnsupportedOperationException();
    return Boolean.parseBoolean(((String)value));
  }

  @Override
  public boolean isApplicable(@NotNull Project project, @NotNull FileType fileType){
    return OCLanguageUtils.isSupported(fileType);
  }

  /**
   * Applicable file types still count as inactive unless clangd is switched on for the project.
   */
  @Override
  public boolean isActive(@NotNull Project project, @NotNull FileType fileType){
    return isApplicable(project, fileType) && ClangUtils.isClangdOn(project);
  }

  /**
   * An error style is reported, and null is returned so callers skip the service request.
   * Otherwise the style is returned without its language sections.
   */
  private static @Nullable String styleForFormatting(@SuppressWarnings("SameParameterValue") @Nullable String style, @NotNull Project project){
    String errorParsingMessageFromStyle = getErrorParsingMessageFromStyle(style);
    if (errorParsingMessageFromStyle != null){
      reportClangFormatError(errorParsingMessageFromStyle, project, MessageType.ERROR);
      return null;
    }
    return makeStyleLanguageAgnostic(style);
  }

  /**
   * Example: "IndentWidth: 4\nColumnLimit: 80" becomes "IndentWidth: 4\nColumnLimit:
   * 0\nKeepLineBreaksForNonEmptyLines: true\n". Only the first occurrence of "ColumnLimit:" is
   * rewritten, and it is appended when absent.
   */
  private static @NotNull String styleToKeepLineBreaks(@NotNull String style){
    if (!style.isEmpty() && !style.endsWith("\n")) style += "\n";
    int index = style.indexOf("ColumnLimit:");
    if (index >= 0){
      int lineEnd = style.indexOf("\n", index);
      style = style.substring(0, index) + "ColumnLimit: 0" + (lineEnd == -1 ? "" : style.substring(lineEnd));
    } else{
      style += "ColumnLimit: 0\n";
    }
    style += "KeepLineBreaksForNonEmptyLines: true\n";
    return style;
  }

  /**
   * The cause's message is preferred, since the waited-on future may wrap the real service
   * failure.
   */
  private static void handleFormatException(@NotNull Exception e, @NotNull Project project){
    String message = StringUtil.notNullize(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
    reportClangFormatError(message, project, MessageType.ERROR);
  }

  /**
   * Static and false by default, so the tracing branches never run unless it is set;
   * outDebugString asserts it.
   */
  private static boolean ourDebugRangesForFormat = false;

  /**
   * Returns the input range when the style is an error or the request fails. It returns the whole
   * file range when the service sends no replacements, and otherwise the result of
   * processFormatPatch, which may be null.
   */
  @Override
  @Nullable("return null if cannot guaranty the consistency of Psi and document before or after formatting procedure")
  public TextRange format(@NotNull PsiFile source, @NotNull TextRange range
                                 , @Nullable String style, boolean canChangeWhiteSpacesOnly
                                 , boolean keepLineBreaks
                                 ) {
    Project project = source.getProject();
    VirtualFile virtualFile = source.getViewProvider().getVirtualFile();
    Document document = FileDocumentManager.getInstance().getDocument(virtualFile);
    OCLog.LOG.assertTrue(document != null);
    String origText = document.getText();
    if (ourDebugRangesForFormat) outDebugString("Format range: " + source.getName() + selectedRangeInContext(origText, range));

    style = styleForFormatting(style, project);
    // Nothing is sent to the service, and the document is left unchanged.
    if (style == null) return range;
    if (keepLineBreaks){
      style = styleToKeepLineBreaks(style);
    }
    try {
      ClangLanguageService service = ClangLanguageServiceProvider.getIfStarted(project);
      CompletableFuture<List<ClangLineColReplace>> formatRange = service.formatRange(virtualFile,range,style);
      List<ClangLineColReplace> replaces = ClangUtils.waitCancelAware(formatRange, "formatRange");
      // The test cancel marker is still checked on this path, so cancellation tests also cover the
      // case with no edits.
      if (replaces == null || replaces.isEmpty()) {
        generateCancelFormatForTestFile(origText);
        return source.getTextRange();
      }

      return processFormatPatch(range, canChangeWhiteSpacesOnly, project, document, origText, replaces);
    }catch (ProcessCanceledException cancel) {
      // Cancellation is passed on unchanged, so it is never reported as a formatting error.
      throw cancel;
    }catch (Exception e){
      handleFormatException(e, project);
      return range;
    }
  }

  /**
   * Every line and column range is turned into offsets before any edit, because the mapping is
   * collected into a list first. The replacements are then applied from the highest start offset
   * down, so each edit leaves the offsets of the pending, earlier ones valid.
   */
  protected TextRange processFormatPatch(@NotNull TextRange range, boolean canChangeWhiteSpacesOnly
                                       , @NotNull Project project, @NotNull Document document
                                       , @NotNull String origText, @NotNull List<ClangLineColReplace> replaces) {
    // Refs are used because the lambdas cannot assign locals. start and end hold the smallest
    // start and largest end of the applied replacements in original offsets, and delta holds the
    // total change in length.
    Ref<Integer> start = Ref.create(Integer.MAX_VALUE);

    Ref<Integer> end = Ref.create(Integer.MIN_VALUE);
    Ref<Integer> delta = Ref.create(0);
    // Bulk mode is switched on only if it was off, and the finally block restores only what this
    // method changed.
    boolean wasInBulkUpdate = document.isInBulkUpdate();
    if (!wasInBulkUpdate){
      document.setInBulkUpdate(true);
    }
    try {
      replaces.stream()
        .sorted(Comparator.comparingInt(o->-o.getRange().getStart().getOffset(document)))
        .map(replace -> {
          ClangLineColRange replaceRange = replace.getRange();
          TextRange mappedRange = TextRange.create(replaceRange.getStart().getOffset(document),
                                                   replaceRange.getEnd().getOffset(document));
          if (ourDebugRangesForFormat) outDebugString("map" + selectedRangeInContext(origText, mappedRange) + " to >>>" + replace.getReplace() + "<<<");
          return Pair.create(replace.getReplace(), mappedRange);
        })
        .collect(Collectors.toList())
        .forEach(replaceRange -> {
          // A replacement is applied only if it meets the requested range.
          if (!range.intersects(replaceRange.second)) return;
          // A replacement beginning exactly at the range end is dropped, unless the range reaches
          // the end of the text.
          if (range.getEndOffset() != origText.length() && replaceRange.second.getStartOffset() == range.getEndOffset()) return;
          // In whitespace-only mode, any replacement carrying visible characters is skipped.
          if (canChangeWhiteSpacesOnly && !StringUtil.isEmptyOrSpaces(replaceRange.first)) return;

          String replaceText = replaceRange.first;
          int startOffset = replaceRange.second.getStartOffset();
          int endOffset = replaceRange.second.getEndOffset();
          start.set(Math.min(start.get(), startOffset));
          end.set(Math.max(end.get(), endOffset));
          int oldLength = endOffset - startOffset;
          int newLength = replaceText.length();
          int diff = newLength - oldLength;
          delta.set(delta.get() + diff);
          if (ourDebugRangesForFormat)
          outDebugString("Replace:" + selectedRangeInContext(origText, replaceRange.second) + "\n to >>>" + replaceText+"<<<");
          document.replaceString(startOffset, endOffset, replaceText);
        })
      ;
    }finally {
      if (!wasInBulkUpdate) {
        document.setInBulkUpdate(false);
      }
    }
    // Runs after the edits, so test cancellation hits a document that has already been changed.
    generateCancelFormatForTestFile(origText);
    // start keeps Integer.MAX_VALUE when every replacement was filtered out, and the input range
    // is returned unchanged.
    if (start.get() != Integer.MAX_VALUE && start.get() != Integer.MIN_VALUE){
      // Example: range [10,50], with "\n" inserted at [12,12] (+1) and [40,44] replaced by two
      // spaces (-2), gives start 12, end 44 and delta -1. The diff range is [12,43], and the
      // result is [10,49]. If PSI is not committed, the result is null.
      TextRange diffRangeInModifiedDoc = TextRange.create(start.get(), end.get() + delta.get());
      return psiAndDocumentAreSynchronized(PsiDocumentManager.getInstance(project), document) ? TextRange
        .create(Integer.min(range.getStartOffset(), diffRangeInModifiedDoc.getStartOffset()),
                Integer.max(range.getEndOffset() + delta.get(), diffRangeInModifiedDoc.getEndOffset())) : null;
    }

    return range;
  }

  @SuppressWarnings("SpellCheckingInspection")
  private static void generateCancelFormatForTestFile(@NotNull String origText) {
    //for certain tests we imitate the cancel procedure
    if (origText.startsWith(CF_CANCEL_FORMATTING_PREFIX)){
      //noinspection deprecation
      ProgressIndicator formatProgress = ProgressManager.getInstance().getProgressIndicator();
      // Does nothing when no progress indicator is bound to the current thread.
      if (formatProgress != null){
        formatProgress.cancel();
      }
    }
  }

  /**
   * Scans from the last replacement to the first and picks the first one whose range starts before
   * the line start and ends at or after it. It returns the spaces and tabs that follow the last
   * newline in its text. For "\n\t  x" the result is "\t  ". If no replacement covers the line, it
   * returns "".
   */
  private static @NotNull String indentationFromList(@NotNull Document document, @NotNull List<ClangLineColReplace> replaces, int lineStartOffset){

    for (ClangLineColReplace replace : Lists.reverse(replaces)){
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
   * Returns null for an error style, an empty reply or a failed request, since indentString is
   * still null on that path. It returns "" when no replacement covers the line.
   */
  @Override
  public String indent(@NotNull PsiFile source, int lineStartOffset, @Nullable String style) {
    Project project = source.getProject();
    VirtualFile virtualFile = source.getViewProvider().getVirtualFile();
    Document document = FileDocumentManager.getInstance().getDocument(virtualFile);
    OCLog.LOG.assertTrue(document != null);

    style = styleForFormatting(style, project);
    if (style == null) return null;
    String indentString = null;
    try {
      ClangLanguageService service = ClangLanguageServiceProvider.getIfStarted(project);
      CompletableFuture<List<ClangLineColReplace>> indentLine = service.indentLine(virtualFile, lineStartOffset, style);
      List<ClangLineColReplace> replaces = ClangUtils.waitCancelAware(indentLine, "indentLine");
      if (replaces == null || replaces.isEmpty()) return null;
      indentString = indentationFromList(document, replaces, lineStartOffset);
    }catch (ProcessCanceledException cancel) {
      // Cancellation propagates; every other exception is reported and leads to a null result.
      throw cancel;
    }catch (Exception e){
      handleFormatException(e, project);
    }
    return indentString;
  }

  /**
   * Example: "---\nLanguage: Cpp\nIndentWidth: 4\n...\n" becomes "IndentWidth: 4\n". Line
   * separators are kept, so the surviving lines join back unchanged.
   */
  @SuppressWarnings("SENSITIVE_FUNCTION_USE")
  @Contract("null -> null")
  private static String makeStyleLanguageAgnostic(@Nullable String style){
    if (style == null) return null;
    String[] lines = StringUtil.splitByLinesKeepSeparators(style);
    long countOptionDoc = Arrays.stream(lines).filter(line->line.startsWith("---")).count();
    if (countOptionDoc > 1) return style;//several option documents: the configuration is kept with its Language: entries
    return Arrays.stream(lines).filter(line->!line.startsWith("---") && !line.startsWith("...") && !line.startsWith("Language:")).collect(Collectors.joining());
  }

  /**
   * Recognizes two shapes. One is a single line. The other is two or three lines starting with the
   * source prefix, where lines two and three are joined with " - ". That second shape is what
   * findClangFormatContent produces for a resolvable faulty file.
   */
  @Contract("null -> null")
  public static String getErrorParsingMessageFromStyle(@Nullable String style){
    if (style == null) return null;
    String[] lines = StringUtil.splitByLines(style);
    if (lines.length == 1){
      return ClangFormatFileUtils.getErrorMessageFromYAMLine(lines[0]);
    }
    if ((lines.length == 2 || lines.length == 3) && lines[0].startsWith(ourClangFormatConfigureSourcePrefix)){
      return ClangFormatFileUtils.getErrorMessageFromYAMLine(lines[1]+(lines.length == 2 ? "" : " - " + lines[2]));
    }
    return null;
  }

  /**
   * With write access, the document is committed and the method reports true. Without it, nothing
   * is committed and the method only reports whether the document is already committed.
   */
  @SuppressWarnings("SameParameterValue")
  private static boolean psiAndDocumentAreSynchronized(@NotNull PsiDocumentManager psiDocumentManager
                                          , @NotNull Document document
                                          ) {
    if (ApplicationManager.getApplication().isWriteAccessAllowed()){
      psiDocumentManager.commitDocument(document);
      return true;
    }
    return psiDocumentManager.isCommitted(document);
  }

  private static void outDebugString(@NotNull @NonNls String message){
    assert ourDebugRangesForFormat;
    System.out.println("=============================== " + message);
  }

  /**
   * Returns the full text in quotes, with >>> and <<< around the range; used only for debug
   * tracing.
   */
  private static @NotNull String selectedRangeInContext(@NotNull @NonNls String text, @NotNull TextRange range){
    return "\n"+"\'"+text.substring(0,range.getStartOffset()) + ">>>" + range.substring(text) + "<<<" + text.substring(range.getEndOffset())+"\'";
  }

  /**
   * In unit-test mode the message is thrown as a RuntimeException. In internal or headless mode it
   * is logged, and headless mode stops there. Otherwise a balloon with clickable configuration
   * file links is built on the UI thread.
   */
  public static void reportClangFormatError(@NotNull String message, @NotNull Project project, MessageType messageType) {
    Application app = ApplicationManager.getApplication();
    if (app.isUnitTestMode()){
      RuntimeException ex;
      ex = new RuntimeException(message);
      throw ex;
    }

    if (app.isInternal() || app.isHeadlessEnvironment()){
      OCLog.LOG.warn("Problem while ClangFormat procedure:" + message);
      if (app.isHeadlessEnvironment()) return;
    }
    ProcessedMessage processedMessage = processMessage(message);
    // Balloon creation and placement are Swing work, so they run on the event dispatch thread.
    UIUtil.invokeLaterIfNeeded(() -> {
      Balloon myFormatterErrorBalloon = JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(processedMessage.getFilteredMessage(),
                                                                                                           messageType, new HyperlinkListener() {
          @Override
          public void hyperlinkUpdate(HyperlinkEvent e) {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
              // The link description is the path written by processMessage, with an optional
              // ":line:col" suffix that createOpenFileDescriptor parses.
              OpenFileDescriptor descriptor = createOpenFileDescriptor(project, e.getDescription());
              if (descriptor != null){
                (new OpenFileHyperlinkInfo(descriptor)).navigate(project);
              }
            }
          }
        }).setFadeoutTime(0)
          .setShowCallout(false)
          .setAnimationCycle(0)
          .setHideOnClickOutside(true)
          .setHideOnKeyOutside(true)
          .setHideOnLinkClick(true)
          .setCloseButtonEnabled(true).createBalloon();
      // Registering with the project ties the balloon's lifetime to it, including when the balloon
      // is never shown.
      Disposer.register(project, myFormatterErrorBalloon);
      Window myParentWindow = WindowManager.getInstance().getFrame(project);
      if (myParentWindow == null) {
        myParentWindow = JOptionPane.getRootFrame();
      }
      // The root frame fallback is not an IdeFrame, so in that case the balloon is created but not
      // shown.
      Component parent = myParentWindow;
      if (parent instanceof IdeFrame) {
        BalloonLayout layout = ((IdeFrame)parent).getBalloonLayout();
        if (layout != null) {
          myFormatterErrorBalloon.show(new PositionTracker<Balloon>(((IdeFrame)parent).getComponent()) {
            @Override
            public RelativePoint recalculateLocation(@NotNull Balloon object) {
              Component c = getComponent();
              // The location is recomputed from the component's current size on every call, so the
              // balloon stays at fixed offsets from the bottom-right corner.
              int y = c.getHeight() - 45;
              return new RelativePoint(c, new Point(c.getWidth() - 150, y));
            }
          }, Balloon.Position.above);
        }
      }
    });
  }

  /**
   * Pairs the configuration paths found in an error with the text to display. The text is HTML
   * when links were added and the raw message otherwise.
   */
  public static final class ProcessedMessage {
    private final List<String> myClangFormatURLs;
    private final @NotNull @NlsContexts.PopupContent String myFilteredMessage;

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

    @Contract("_, _ -> new")
    public static @NotNull ProcessedMessage createProcessedMessage(@NotNull List<String> clangFormatURLs, @NotNull @NlsContexts.PopupContent String message) {
      return new ProcessedMessage(clangFormatURLs, message);
    }
  }

  /**
   * processMessage recognizes these two prefixes; any other message passes through without links.
   */
  @NonNls private static final String PARSE_START = "Error reading";
  @NonNls private static final String WRONG_CFG_START = "Configuration file(s) do(es) not support";

  /**
   * This String overload returns 0 for text that is not a number; it is used only when parsing
   * link suffixes.
   */
  private static int _int(String text){
    try {
      return Integer.parseInt(text);
    }
    catch (NumberFormatException ignore) {
      return 0;
    }
  }

  /**
   * Example: "/a/.clang-format:3:5" opens line index 2 at column 5, and "/a/.clang-format:7" gives
   * line index 6 at column 0. It returns null when the path does not resolve to a file.
   */
  @Contract("_, null -> null")
  public static OpenFileDescriptor createOpenFileDescriptor(@NotNull Project project, @Nullable String url){
    int line = 0;
    int col = 0;
    if (url == null) return null;

    int pos = url.lastIndexOf(':');
    // Requiring pos > 1 keeps a colon at index 0 or 1, such as the one in a drive letter, from
    // being taken as a separator.
    if (pos > 1){
      String num1 = url.substring(pos+1);
      url = url.substring(0, pos);
      pos = url.lastIndexOf(':');
      if (pos > 1){
        String num2 = url.substring(pos+1);
        url = url.substring(0, pos);
        line = _int(num2);
        col = _int(num1);
      }else{
        line = _int(num1);
      }

    }

    VirtualFile vtClangFormat = VfsUtil.findFile(Paths.get(url), false);
    if (vtClangFormat != null)
      return new OpenFileDescriptor(project, vtClangFormat, line - 1, col);
    return null;
  }

  /**
   * Example: "Error reading /p/.clang-format: bad key" gives the URL list ["/p/.clang-format"] and
   * HTML that links that path before ": bad key".
   */
  @NotNull
  public static ProcessedMessage processMessage(@NotNull String message) {

    int pos;
    if (message.startsWith(PARSE_START)){
      pos = message.indexOf(": ");
      String messageEnd = message.substring(pos);
      String fileName = message.substring(PARSE_START.length(), pos).trim();
      return ProcessedMessage.createProcessedMessage(Collections.singletonList(fileName),
                                                     new HtmlBuilder().append(PARSE_START).append(" ").appendLink(fileName,fileName).append(messageEnd).wrapWithHtmlBody().toString());
    }
    // Text after the first colon is split on commas. Each trimmed path is both recorded and
    // linked, with a space before the first link and ", " before the others.
    if (message.startsWith(WRONG_CFG_START)
    && ((pos = message.indexOf(":")) > 0)){
      StringBuffer sb = new StringBuffer(message.substring(0, pos+1));
      List<String> paths = StringUtil.split(message.substring(pos + 1), ",");
      // A one-element array lets the lambda switch the flag, since captured locals must stay
      // unchanged.
      final boolean[] first = {true};
      List<String> clangFormatURLs = new SmartList<>();
      paths.forEach(fileName -> {
        String trim = fileName.trim();
        clangFormatURLs.add(trim);
        if (first[0]){
          first[0] = false;
          sb.append(" ");

        }else{
          sb.append(", ");
        }
        sb.append(HtmlChunk.link(trim, trim));
      });
      return ProcessedMessage.createProcessedMessage(clangFormatURLs, "<html><body>" + sb.toString() + "</body></html>");
    }

    // Unrecognized messages keep their raw text and yield no URLs, so findClangFormatContent falls
    // back to the preamble error.
    return ProcessedMessage.createProcessedMessage(ContainerUtil.emptyList(), message);
  }

  /**
   * Returns null when the text does not start with a source comment line followed by more content.
   */
  @Override
  public @Nullable VirtualFile extractClangFormatFile(@NotNull String clangFormatExtendedContext){
    String formatSource = extractClangFormatSource(clangFormatExtendedContext);
    return formatSource == null ? null : ClangFormatFileUtils.getClangFormatFile(formatSource, false);
  }

  /**
   * find with the anchored pattern matches only at the very start of the text, and group 1 is the
   * quoted source.
   */
  public static @Nullable String extractClangFormatSource(@NotNull String clangFormatExtendedContext){
    Matcher matcher = CLANG_FORMAT_CONFIGURE_SOURCE.matcher(clangFormatExtendedContext);
    return matcher.find() ? matcher.group(1) : null;
  }
}
