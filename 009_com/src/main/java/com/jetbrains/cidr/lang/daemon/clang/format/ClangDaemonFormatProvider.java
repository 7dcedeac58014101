/*
 * Connects the IDE's code style and formatting features to a clangd language service. It reads the
 * effective .clang-format content for a file and maps a subset of clang-format options onto IDE
 * code style settings. It asks the service to format a range or indent one line, and applies the
 * returned replacements to the document. Every style string goes through styleForFormatting before
 * a request. Service errors are turned by processMessage into HTML with links to configuration
 * files, which reportClangFormatError shows in a balloon and createOpenFileDescriptor turns into
 * editor positions. An error style built by findClangFormatContent starts with a source comment
 * line that extractClangFormatSource can read back later.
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
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.modifier.TransientCodeStyleSettings;
import com.intellij.ui.BalloonLayout;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CharArrayUtil;
import com.intellij.util.ui.PositionTracker;
import com.intellij.util.ui.UIUtil;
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

public class ClangDaemonFormatProvider implements ClangFormatChangeSettingsProvider {
  /**
   * Prepended to the raw error message when findClangFormatContent builds an error style that
   * names no locatable configuration file.
   */
  @NonNls private static final String ourErrorPreamble = "Problem with access to ClangFormat configuration: ";

  /**
   * Written by getCFSourceCommentLine; CLANG_FORMAT_CONFIGURE_SOURCE reads it back and also
   * accepts extra whitespace around the marker.
   */
  @NonNls private static final String ourClangFormatConfigureSourcePrefix = "# ClangFormatConfigureSource: ";

  @NotNull
  @NonNls
  @Override
  public String findClangFormatContent(@NotNull Project project, @NotNull VirtualFile vfCodeFile) {
    ClangLanguageService service = ClangLanguageServiceProvider.getOrStart(project);
    if (!service.isDummy()) {
      // The id is built from this class and "cf_" plus the file path, and the same id is passed to
      // both the open and the close notification.
      SimpleOpenRequestId openRequestId = new SimpleOpenRequestId(getClass(), "cf_" + vfCodeFile.getPath());
      try {
        // The document is reported as open before the configuration request and is always reported
        // closed in the finally block, even on cancellation or failure.
        service.notifyDocumentOpened(vfCodeFile, openRequestId);

        CompletableFuture<String> future = service.requestClangFormatConfiguration(vfCodeFile);
        try {
          // Long.MAX_VALUE is passed as the wait limit, so this call returns only when the future
          // finishes or the wait is cancelled.
          String clangFormatContent = ClangUtils.waitCancelAware(future, Long.MAX_VALUE, ".clang-format content");
          if (clangFormatContent != null && !clangFormatContent.isEmpty()) {
            return clangFormatContent;
          }
          return CFC_NO_CONTEXT_FUTURE;
        }
        catch (ProcessCanceledException cancel) {
          // Cancellation is rethrown here so the broad Exception handler below cannot swallow it.
          throw cancel;
        }
        catch (Exception e) {
          // Uses the cause's message when there is a cause, otherwise the exception's own message,
          // and the exception's toString when both are null.
          String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
          ProcessedMessage pe = processMessage(StringUtil.notNullize(message, e.toString()));
          if (!pe.getClangFormatURLs().isEmpty()) {
            // Only the first linked configuration file is used as the source line; the error style
            // is still built from the raw, unfiltered message.
            String clangFormatFileWithErrorURL = pe.getClangFormatURLs().get(0);
            OpenFileDescriptor fileDescriptor = createOpenFileDescriptor(project, clangFormatFileWithErrorURL);
            if (fileDescriptor != null) {
              return getCFSourceCommentLine(fileDescriptor.getFile()) + ClangFormatFileUtils.getErrorStyleFor(message);
            }
          }
          if (!pe.getFilteredMessage().isEmpty()) {
            return ClangFormatFileUtils.getErrorStyleFor(ourErrorPreamble + message);
          }
        }
      }
      finally {
        service.notifyDocumentClosed(vfCodeFile, openRequestId);
      }
    }

    return CFC_WRONG_CONTEXT_FUTURE_RESPOND;
  }

  @NotNull
  @NonNls
  public static String getCFSourceCommentLine(@NotNull VirtualFile cfvFile) {
    return ourClangFormatConfigureSourcePrefix + "'clang-format-file://" + cfvFile.getCanonicalPath() + "'\n";
  }

  @Override
  public boolean applyCollectedSettings(@NotNull TransientCodeStyleSettings settings, @NotNull Map<String, Object> formattingOptionValue) {
    boolean isModified = false;
    final CommonCodeStyleSettings.IndentOptions indentOptions = ClangFormatFileUtils.getOverriddenIndentOptions(settings);
    final OCCodeStyleSettings oc = settings.getCustomSettings(OCCodeStyleSettings.class);
    CommonCodeStyleSettings common = settings.getCommonSettings(settings.getPsiFile().getLanguage());
    boolean customBraceStyle = true;
    // Block brace placement is forced to 1 on every call, whatever the map holds, and counts as a
    // change only if it held another value before.
    isModified |= oc.BLOCK_BRACE_PLACEMENT != 1;
    oc.BLOCK_BRACE_PLACEMENT = 1;
    for (Map.Entry<String, Object> entry : formattingOptionValue.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();
      try {
        if ("AfterClass".equals(key)) {
          // "true" gives style 2 and any other string gives 1, because the indent-brace flag is
          // fixed to false here.
          int CLASS_BRACE_STYLE = getBraceStyle(_boolean(value), false);
          isModified |= CLASS_BRACE_STYLE != common.CLASS_BRACE_STYLE;
          common.CLASS_BRACE_STYLE = CLASS_BRACE_STYLE;
          continue;
        }

        if ("AfterFunction".equals(key)) {
          int FUNCTION_BRACE_PLACEMENT = getBraceStyle(_boolean(value), false);
          isModified |= FUNCTION_BRACE_PLACEMENT != oc.FUNCTION_BRACE_PLACEMENT;
          oc.FUNCTION_BRACE_PLACEMENT = FUNCTION_BRACE_PLACEMENT;
          continue;
        }

        if ("AfterControlStatement".equals(key)) {
          // With IndentBraces "true" and AfterControlStatement "true" the result is 4. If
          // IndentBraces is absent, _boolean throws and this key is skipped entirely.
          int BRACE_STYLE = getBraceStyle(_boolean(value), _boolean(formattingOptionValue.get("IndentBraces")));
          isModified |= BRACE_STYLE != common.BRACE_STYLE;
          common.BRACE_STYLE = BRACE_STYLE;
          continue;
        }

        if ("AfterNamespace".equals(key)) {
          int NAMESPACE_BRACE_PLACEMENT = getBraceStyle(_boolean(value), false);
          isModified |= NAMESPACE_BRACE_PLACEMENT != oc.NAMESPACE_BRACE_PLACEMENT;
          oc.NAMESPACE_BRACE_PLACEMENT = NAMESPACE_BRACE_PLACEMENT;
          continue;
        }

        if ("BeforeElse".equals(key)) {
          boolean vBeforeElse = _boolean(value);
          isModified |= vBeforeElse != common.ELSE_ON_NEW_LINE;
          common.ELSE_ON_NEW_LINE = vBeforeElse;
          continue;
        }

        if ("BeforeCatch".equals(key)) {
          boolean vBeforeCatch = _boolean(value);
          isModified |= vBeforeCatch != common.CATCH_ON_NEW_LINE;
          common.CATCH_ON_NEW_LINE = vBeforeCatch;
          continue;
        }


        if ("ColumnLimit".equals(key)) {
          int vColumnLimit = _int(value);
          boolean vKeepLineBreaks = false;
          // In clang-format a ColumnLimit of 0 means no limit. Here it becomes a 1000-column
          // margin with line breaks kept, while "100" gives a margin of 100 with KEEP_LINE_BREAKS
          // false.
          if (vColumnLimit == 0) {
            vColumnLimit = 1000;
            vKeepLineBreaks = true;
          }

          isModified |= vColumnLimit != common.RIGHT_MARGIN || vKeepLineBreaks != common.KEEP_LINE_BREAKS;
          common.RIGHT_MARGIN = vColumnLimit;
          common.KEEP_LINE_BREAKS = vKeepLineBreaks;

          continue;
        }

        if ("MaxEmptyLinesToKeep".equals(key)) {
          int vMaxEmptyLinesToKeep = _int(value);

          isModified |= vMaxEmptyLinesToKeep != common.KEEP_BLANK_LINES_IN_CODE;

          common.KEEP_BLANK_LINES_IN_CODE = vMaxEmptyLinesToKeep;

          continue;
        }

        if ("IndentWidth".equals(key)) {
          int vIndentWidth = _int(value);
          // Besides the four member indents and the indent size, IndentWidth also resets
          // preprocessor directive indentation to 0, turns off directive-as-code and turns on the
          // except-ivars flag. The change check therefore covers all eight fields.
          isModified |= vIndentWidth != indentOptions.INDENT_SIZE ||
                        vIndentWidth != oc.INDENT_CLASS_MEMBERS ||
                        vIndentWidth != oc.INDENT_C_STRUCT_MEMBERS ||
                        vIndentWidth != oc.INDENT_INTERFACE_MEMBERS ||
                        vIndentWidth != oc.INDENT_IMPLEMENTATION_MEMBERS ||
                        oc.INDENT_PREPROCESSOR_DIRECTIVE != 0 ||
                        oc.INDENT_DIRECTIVE_AS_CODE ||
                        !oc.INDENT_INTERFACE_MEMBERS_EXCEPT_IVARS_BLOCK;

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

        if ("ObjCBlockIndentWidth".equals(key)) {
          int vObjCBlockIndentWidth = _int(value);

          isModified |= vObjCBlockIndentWidth != oc.INDENT_INSIDE_CODE_BLOCK;

          oc.INDENT_INSIDE_CODE_BLOCK = vObjCBlockIndentWidth;
          continue;
        }

        if ("ContinuationIndentWidth".equals(key)) {
          int vContinuationIndentWidth = _int(value);

          isModified |= vContinuationIndentWidth != indentOptions.CONTINUATION_INDENT_SIZE;

          indentOptions.CONTINUATION_INDENT_SIZE = vContinuationIndentWidth;

          continue;
        }

        if ("TabWidth".equals(key)) {
          int vTabWidth = _int(value);

          isModified |= vTabWidth != indentOptions.TAB_SIZE;

          indentOptions.TAB_SIZE = vTabWidth;
          continue;
        }

        if ("UseTab".equals(key)) {
          Boolean vUseTab = null;
          // Any other UseTab value, such as an indentation-only mode, leaves USE_TAB_CHARACTER
          // untouched.
          if ("Never".equals(value)) vUseTab = Boolean.FALSE;
          if ("Always".equals(value)) vUseTab = Boolean.TRUE;
          if (vUseTab != null) {

            isModified |= !vUseTab.equals(indentOptions.USE_TAB_CHARACTER);
            indentOptions.USE_TAB_CHARACTER = vUseTab;

          }

          continue;
        }

        if ("AccessModifierOffset".equals(key)) {
          // The offset is stored relative to the indent width. For example, AccessModifierOffset
          // "-2" with IndentWidth "4" gives 2; without IndentWidth the entry is skipped.
          int vAccessModifierOffset = _int(value) + _int(formattingOptionValue.get("IndentWidth"));

          isModified |= vAccessModifierOffset != oc.INDENT_VISIBILITY_KEYWORDS;

          oc.INDENT_VISIBILITY_KEYWORDS = vAccessModifierOffset;

          continue;
        }

        if ("IndentCaseLabels".equals(key)) {
          boolean vIndentCaseLabels = _boolean(value);

          isModified |= vIndentCaseLabels != common.INDENT_CASE_FROM_SWITCH;

          common.INDENT_CASE_FROM_SWITCH = vIndentCaseLabels;

          continue;
        }

        if ("NamespaceIndentation".equals(key)) {
          String vNamespaceIndentation = _str(value);
          int INDENT_NAMESPACE_MEMBERS = oc.INDENT_NAMESPACE_MEMBERS;

          // "None" and "Inner" both map to 0, "All" uses IndentWidth, and any other string keeps
          // the current value. This is the last branch, so it needs no continue.
          if ("None".equals(vNamespaceIndentation)) {
            INDENT_NAMESPACE_MEMBERS = 0;
          }
          else if ("Inner".equals(vNamespaceIndentation)) {
            INDENT_NAMESPACE_MEMBERS = 0;
          }
          else if ("All".equals(vNamespaceIndentation)) {
            INDENT_NAMESPACE_MEMBERS = _int(formattingOptionValue.get("IndentWidth"));
          }

          isModified |= INDENT_NAMESPACE_MEMBERS != oc.INDENT_NAMESPACE_MEMBERS;

          oc.INDENT_NAMESPACE_MEMBERS = INDENT_NAMESPACE_MEMBERS;
        }
      }
      catch (UnsupportedOperationException t) {
        OCLog.LOG.info("No option:" + key);
      }
      catch (Throwable t) {
        OCLog.LOG.warn("Problem option with " + key + ":" + t.getMessage());
      }
    }
    return isModified;
  }

  @Contract(pure = true)
  private static int getBraceStyle(boolean wrapAfter, boolean indentBrace) {
    return wrapAfter ? (indentBrace ? 4 : 2) : 1;
  }

  private static String _str(@Nullable Object value) {
    if (value == null) throw new UnsupportedOperationException();
    return value.toString();
  }

  /**
   * Chosen over the String overload whenever the argument's static type is Object, as with map
   * values; a null value throws rather than defaulting.
   */
  private static int _int(@Nullable Object value) {
    if (value == null) throw new UnsupportedOperationException();
    return Integer.parseInt((String)value);
  }

  private static boolean _boolean(@Nullable Object value) {
    if (value == null) throw new UnsupportedOperationException();
    // Boolean.parseBoolean is true only for "true" in any letter case, so every other string reads
    // as false.
    return Boolean.parseBoolean((String)value);
  }

  @Override
  public boolean isApplicable(@NotNull Project project, @NotNull FileType fileType) {
    return OCLanguageUtils.isSupported(fileType);
  }

  @Override
  public boolean isActive(@NotNull Project project, @NotNull FileType fileType) {
    // Active requires both a supported language file type and clangd being switched on for the
    // project.
    return isApplicable(project, fileType) && ClangUtils.isClangdOn(project);
  }


  @Nullable
  private static String styleForFormatting(@Nullable String style, @NotNull Project project) {
    String errorParsingMessageFromStyle = getErrorParsingMessageFromStyle(style);
    if (errorParsingMessageFromStyle != null) {
      reportClangFormatError(errorParsingMessageFromStyle, project, MessageType.ERROR);
      return null;
    }
    return makeStyleLanguageAgnostic(style);
  }

  @NotNull
  private static String styleToKeepLineBreaks(@NotNull String style) {
    if (!style.isEmpty() && !style.endsWith("\n")) style += "\n";
    int index = style.indexOf("ColumnLimit:");
    if (index >= 0) {
      int lineEnd = style.indexOf("\n", index);
      style = style.substring(0, index) + "ColumnLimit: 0" + (lineEnd == -1 ? "" : style.substring(lineEnd));
    } else {
      style += "ColumnLimit: 0\n";
    }

    style += "KeepLineBreaksForNonEmptyLines: true\n";
    return style;
  }

  /**
   * In unit test mode the exception is rethrown, with checked exceptions wrapped; otherwise it is
   * logged in internal mode and always shown to the user as an error balloon.
   */
  private static void handleFormatException(@NotNull Exception e, @NotNull Project project) {
    Application application = ApplicationManager.getApplication();
    if (application.isUnitTestMode()) {
      throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
    } 
    
    if (application.isInternal()) {
      OCLog.LOG.warn("Problem while ClangFormat procedure", e);
    }
    String message = StringUtil.notNullize(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
    reportClangFormatError(message, project, MessageType.ERROR);
  }

  @Override
  @Nullable("return null if cannot guaranty the consistency of Psi and document before or after formatting procedure")
  public TextRange format(@NotNull PsiFile source,
                          @NotNull TextRange range,
                          @Nullable String style,
                          boolean canChangeWhiteSpacesOnly, 
                          boolean keepLineBreaks) {
    final Project project = source.getProject();
    final PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
    VirtualFile virtualFile = source.getViewProvider().getVirtualFile();
    Document document = FileDocumentManager.getInstance().getDocument(virtualFile);
    OCLog.LOG.assertTrue(document != null);

    String origText = document.getText();

    if (ourDebugRangesForFormat) {
      outDebugString("Format range: " + source.getName() + selectedRangeInContext(origText, range));
    }
    style = styleForFormatting(style, project);
    if (style == null) return range;
    if (keepLineBreaks) style = styleToKeepLineBreaks(style);

    try {
      final CompletableFuture<List<ClangLineColReplace>> future =
        ClangLanguageServiceProvider.getIfStarted(project).formatRange(virtualFile, range, style);
      List<ClangLineColReplace> replaces = ClangUtils.waitCancelAware(future, "formatRange");

      if (replaces == null || replaces.isEmpty()) {
        return source.getTextRange();
      }
      // Refs let the lambda update values: start and end track the lowest start and highest end of
      // applied edits in original offsets, and delta sums their length changes.
      Ref<Integer> start = Ref.create(Integer.MAX_VALUE);
      Ref<Integer> end = Ref.create(Integer.MIN_VALUE);
      Ref<Integer> delta = Ref.create(0);
      boolean wasInBulkUpdate = document.isInBulkUpdate();
      // Bulk update is switched on only if it was off, and the finally block restores it only in
      // that case.
      if (!wasInBulkUpdate) {
        document.setInBulkUpdate(true);
      }
      try {
        // collect() runs every offset conversion before the first edit, so all ranges refer to the
        // original text. Sorting by descending start then applies later edits first, so the
        // offsets of earlier edits stay valid.
        replaces.stream()
          .sorted(Comparator.comparingInt((ClangLineColReplace o) -> -o.getRange().getStart().getOffset(document)))
          .map(replace -> {
          ClangLineColRange replaceRange = replace.getRange();
          TextRange mappedRange = TextRange.create(
            replaceRange.getStart().getOffset(document),
            replaceRange.getEnd().getOffset(document)
          );
          if (ourDebugRangesForFormat) {
            outDebugString("map" + selectedRangeInContext(origText, mappedRange) + " to >>>" + replace.getReplace() + "<<<");
          }
          return Pair.create(replace.getReplace(), mappedRange);
        }).collect(Collectors.toList())
          .forEach(replaceRange -> {
            // An edit is applied only if it intersects the requested range and does not begin
            // exactly at the range end, unless the range reaches the end of the original text.
            // When only whitespace may change, the replacement text must also be empty or blank.
            if (range.intersects(replaceRange.second) &&
                (range.getEndOffset() == origText.length() || replaceRange.second.getStartOffset() != range.getEndOffset()) &&
                (!canChangeWhiteSpacesOnly || StringUtil.isEmptyOrSpaces(replaceRange.first))
              ) {
              String replaceText = replaceRange.first;
              int startOffset = replaceRange.second.getStartOffset();
              int endOffset = replaceRange.second.getEndOffset();

              start.set(Math.min(start.get(), startOffset));
              end.set(Math.max(end.get(), endOffset));

              int oldLength = endOffset - startOffset;
              int newLength = replaceText.length();
              int diff = newLength - oldLength;
              delta.set(delta.get() + diff);

              if (ourDebugRangesForFormat) {
                outDebugString("Replace:" + selectedRangeInContext(origText, replaceRange.second) + "\n to >>>" + replaceText + "<<<");
              }
              document.replaceString(startOffset, endOffset, replaceText);
            }
          });
      } finally {
        if (!wasInBulkUpdate) {
          document.setInBulkUpdate(false);
        }
      }
      // start still at MAX_VALUE means no replacement passed the filter and the document is
      // unchanged.
      if (start.get() == Integer.MAX_VALUE || start.get() == Integer.MIN_VALUE) {
        return range;
      } 

      // Every applied edit ends at or before end, so end moves by the full delta. For example,
      // [10,12) replaced by four spaces (+2) and [20,21) replaced by nothing (-1) give start 10,
      // end 21, delta 1, and a changed range of [10,22).
      TextRange diffRangeInModifiedDoc = TextRange.create(start.get(), end.get() + delta.get());

      // With a requested range of [5,30) and the edits above, the result is [5,31): the range end
      // is shifted by delta and then merged with the changed range.
      return psiAndDocumentAreSynchronized(psiDocumentManager, document) 
             ? TextRange.create(
        Integer.min(range.getStartOffset(), diffRangeInModifiedDoc.getStartOffset()),
        Integer.max(range.getEndOffset() + delta.get(), diffRangeInModifiedDoc.getEndOffset())
      ) : null;
    }
    catch (ProcessCanceledException cancel) {
      throw cancel;
    }
    catch (Exception e) {
      handleFormatException(e, project);
    }

    // Reached only after handleFormatException returned outside unit test mode; the caller gets
    // the unchanged requested range.
    return range;
  }

  @NotNull
  private static String indentationFromList(@NotNull Document document,
                                            @NotNull List<ClangLineColReplace> replaces,
                                            int lineStartOffset) {
    for (ClangLineColReplace replace : Lists.reverse(replaces)) {
      int offsetStart = replace.getRange().getStart().getOffset(document),
        offsetEnd = replace.getRange().getEnd().getOffset(document);
      if (lineStartOffset > offsetStart && lineStartOffset <= offsetEnd) {
        String replaceString = replace.getReplace();

        int firstSpace = replaceString.lastIndexOf('\n') + 1;
        return replaceString.substring(firstSpace, CharArrayUtil.shiftForward(replaceString, firstSpace, " \t"));
      }
    }
    return "";
  }

  @Override
  public String indent(@NotNull PsiFile source,
                       int lineStartOffset,
                       @Nullable String style) {
    final Project project = source.getProject();
    VirtualFile virtualFile = source.getViewProvider().getVirtualFile();
    Document document = FileDocumentManager.getInstance().getDocument(virtualFile);
    OCLog.LOG.assertTrue(document != null);

    style = styleForFormatting(style, project);
    if (style == null) return null;
    String indentString = null;
    try {
      final CompletableFuture<List<ClangLineColReplace>> future =
        ClangLanguageServiceProvider.getIfStarted(project).indentLine(virtualFile, lineStartOffset, style);
      List<ClangLineColReplace> replaces = ClangUtils.waitCancelAware(future, "indentLine");

      if (replaces == null || replaces.isEmpty()) {
        return null;
      }
      indentString = indentationFromList(document, replaces, lineStartOffset);
    }
    catch (ProcessCanceledException cancel) {
      throw cancel;
    }
    catch (Exception e) {
      handleFormatException(e, project);
    }

    return indentString;
  }

  @Contract("null -> null")
  private static String makeStyleLanguageAgnostic(@Nullable String style) {
    // remove yaml document separators and language specification from the original clang-format file 
    // we assume that .clang-format is written for single language only or for C/C++ document-wide

    if (style == null) return null;
    
    // Line separators are kept so that joining the remaining lines restores the original line
    // breaks.
    String[] lines = StringUtil.splitByLinesKeepSeparators(style);
    
    // More than one line starting with "---" means several YAML documents, and the style is then
    // passed on unchanged. For "---\nLanguage: Cpp\nIndentWidth: 2\n" the result is "IndentWidth:
    // 2\n".
    if (Arrays.stream(lines).filter(line -> line.startsWith("---")).count() > 1) return style;
    
    return 
      Arrays.stream(lines)
        .filter(line -> (!line.startsWith("---") && !line.startsWith("...") && !line.startsWith("Language:")))
        .collect(Collectors.joining());
  }


  @Contract("null -> null")
  public static String getErrorParsingMessageFromStyle(@Nullable String style) {
    if (style == null) return null;
    
    String[] lines = StringUtil.splitByLines(style);
    if (lines.length == 1) return ClangFormatFileUtils.getErrorMessageFromYAMLine(lines[0]);
    if (lines.length == 2 && lines[0].startsWith(ourClangFormatConfigureSourcePrefix)) {
      return ClangFormatFileUtils.getErrorMessageFromYAMLine(lines[1]);
    }
    return null;
  }

  private static boolean psiAndDocumentAreSynchronized(@NotNull PsiDocumentManager psiDocumentManager, @NotNull Document document) {
    // Under write access, pending document changes are committed so that PSI matches the edits;
    // otherwise the method only reports whether the document is already committed.
    if (ApplicationManager.getApplication().isWriteAccessAllowed()) {
      psiDocumentManager.commitDocument(document);
      return true;
    }
    return psiDocumentManager.isCommitted(document);
  }

  /**
   * Static, non-final switch checked before every debug print; outDebugString asserts it is set.
   */
  private static boolean ourDebugRangesForFormat = false;

  private static void outDebugString(@NotNull @NonNls String message) {
    assert ourDebugRangesForFormat;
    System.out.println("=============================== " + message);
  }

  @NotNull
  private static String selectedRangeInContext(@NotNull @NonNls String text, @NotNull TextRange range) {
    return "\n'" +
           text.substring(0, range.getStartOffset())
           + ">>>"
           + text.substring(range.getStartOffset(), range.getEndOffset())
           + "<<<" +
           text.substring(range.getEndOffset())
           + "'";
  }

  /**
   * Message prefixes recognised by processMessage: PARSE_START introduces one file followed by a
   * colon and detail, and WRONG_CFG_START introduces a comma-separated list of files after the
   * first colon.
   */
  @NonNls private static final String PARSE_START = "Error reading";
  @NonNls private static final String WRONG_CFG_START = "Configuration file(s) do(es) not support";

  /**
   * The message is parsed on the calling thread, while the balloon is built on the event dispatch
   * thread. The balloon is disposed with the project, and each link's href is passed to
   * createOpenFileDescriptor to open the file. It is shown only when the project frame is an
   * IdeFrame with a balloon layout, placed 150 px from the right edge and 45 px above the bottom.
   */
  public static void reportClangFormatError(@NotNull String message, @NotNull Project project, MessageType messageType) {
    ProcessedMessage pe = processMessage(message);
    UIUtil.invokeLaterIfNeeded(() -> {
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
        }).setFadeoutTime(0)
        .setShowCallout(false)
        .setAnimationCycle(0)
        .setHideOnClickOutside(true)
        .setHideOnKeyOutside(true)
        .setHideOnLinkClick(true)
        .setCloseButtonEnabled(true)
        .createBalloon();
      Disposer.register(project, balloon);

      Window window = WindowManager.getInstance().getFrame(project);
      if (window == null) {
        window = JOptionPane.getRootFrame();
      }
      if (window instanceof IdeFrame) {
        BalloonLayout layout = ((IdeFrame)window).getBalloonLayout();
        if (layout != null) {
          balloon.show(new PositionTracker<Balloon>(((IdeFrame)window).getComponent()) {
            @Override
            public RelativePoint recalculateLocation(Balloon object) {
              Component c = getComponent();
              int y = c.getHeight() - 45;
              return new RelativePoint(c, new Point(c.getWidth() - 150, y));
            }
          }, Balloon.Position.above);
        }
      }
    });
  }

  @Contract("_, null -> null")
  @Nullable
  public static OpenFileDescriptor createOpenFileDescriptor(@NotNull Project project, @Nullable String url) {
    if (url == null) return null;
    int pos = url.lastIndexOf(':');
    int col = 0, line = 0;
    if (pos > 1) {
      String num1 = url.substring(pos + 1);
      url = url.substring(0, pos);
      pos = url.lastIndexOf(':');
      if (pos > 1) {
        String num2 = url.substring(pos + 1);
        url = url.substring(0, pos);
        line = _int(num2);
        col = _int(num1);
      } else {
        line = _int(num1);
      }
    }
    // The file is looked up without forcing a VFS refresh; if it cannot be found, no descriptor is
    // created.
    VirtualFile vtClangFormat = VfsUtil.findFile(Paths.get(url), false);
    if (vtClangFormat != null) {
      return new OpenFileDescriptor(project, vtClangFormat, line - 1, col);
    }
    return null;
  }

  /**
   * Pairs the configuration file paths found in an error message with the text to display, which
   * is HTML when a known prefix matched and the original message otherwise.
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

    @NotNull
    @Contract("_, _ -> new")
    public static ProcessedMessage createProcessedMessage(@NotNull List<String> clangFormatURLs, @NotNull String message) {
      return new ProcessedMessage(clangFormatURLs, message);
    }
  }


  @NotNull
  public static ProcessedMessage processMessage(@NotNull String message) {
    if (message.startsWith(PARSE_START)) {
      int pos = message.lastIndexOf(":");
      String messageEnd = message.substring(pos);
      String fileName = message.substring(PARSE_START.length(), pos).trim();
      return ProcessedMessage.createProcessedMessage(
        Collections.singletonList(fileName),
        "<html><body>" + PARSE_START + " <a href='" + fileName + "'>" + fileName + "</a>" + messageEnd + "</body></html>");
    } else if (message.startsWith(WRONG_CFG_START)) {
      int pos = message.indexOf(":");
      if (pos > 0) {
        final StringBuffer sb = new StringBuffer(message.substring(0, pos + 1));
        final List<String> paths = StringUtil.split(message.substring(pos + 1), ",");
        // A single-element array lets the lambda clear the first-item flag, so the first link is
        // preceded by a space and later ones by a comma.
        final boolean[] first = new boolean[]{true};
        List<String> clangFormatURLs = new SmartList<>();
        paths.forEach(fileName -> {
          fileName = fileName.trim();
          clangFormatURLs.add(fileName);
          if (first[0]) {
            first[0] = false;
            sb.append(" ");
          } else sb.append(", ");
          sb.append("<a href='").append(fileName).append("'>").append(fileName).append("</a>");
        });
        return ProcessedMessage.createProcessedMessage(clangFormatURLs, "<html><body>" + sb.toString() + "</body></html>");
      }
    }
    return ProcessedMessage.createProcessedMessage(ContainerUtil.emptyList(), message);
  }

  /**
   * Selected by overload resolution for String arguments in createOpenFileDescriptor; null or
   * non-numeric text gives 0 instead of an exception.
   */
  private static int _int(String num2) {
    try {
      return Integer.parseInt(num2);
    }
    catch (NumberFormatException ignore) {
    }
    return 0;
  }

  private static final Pattern CLANG_FORMAT_CONFIGURE_SOURCE =
    Pattern.compile("^#\\s*ClangFormatConfigureSource:\\s*'([^']*)'\\s*\n.*");

  @Nullable
  @Override
  public VirtualFile extractClangFormatFile(@NotNull String clangFormatExtendedContext) {
    String formatSource = extractClangFormatSource(clangFormatExtendedContext);
    return formatSource == null ? null : ClangFormatFileUtils.getClangFormatFile(formatSource, false);
  }

  @Nullable
  public static String extractClangFormatSource(@NotNull String clangFormatExtendedContext) {
    final Matcher matcher = CLANG_FORMAT_CONFIGURE_SOURCE.matcher(clangFormatExtendedContext);
    return matcher.find() ? matcher.group(1) : null;
  }
}
