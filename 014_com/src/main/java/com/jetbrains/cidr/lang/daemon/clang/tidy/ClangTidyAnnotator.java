package com.jetbrains.cidr.lang.daemon.clang.tidy;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.inspections.ClangTidyInspection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs clang-tidy on a file with the checks and check options of the clang-tidy inspection and
 * reports each diagnostic clang-tidy prints for that file as a warning on its line.
 */
public class ClangTidyAnnotator extends ExternalAnnotator<ClangTidyAnnotator.Input, List<ClangTidyDiagnostic>> {
  private static final Logger LOG = Logger.getInstance(ClangTidyAnnotator.class);
  /** One diagnostic line: "path:line:column: warning: message [check-name]". */
  private static final Pattern DIAGNOSTIC_LINE = Pattern.compile("^(.+?):(\\d+):(\\d+): (?:warning|error): (.*) \\[([^\\]]+)\\]$");

  /** The clang-tidy binary, the file and the config to run it with. */
  public static final class Input {
    @NotNull final File clangTidy;
    @NotNull final String path;
    @NotNull final String config;

    Input(@NotNull File clangTidy, @NotNull String path, @NotNull String config) {
      this.clangTidy = clangTidy;
      this.path = path;
      this.config = config;
    }
  }

  @NotNull private final ClangTidyInspection myInspection;

  public ClangTidyAnnotator(@NotNull ClangTidyInspection inspection) {
    myInspection = inspection;
  }

  /**
   * The user's clang-tidy when one is set, else the built-in one.
   */
  @NotNull
  private static File getClangTidy() {
    File custom = ClangTidyUtil.getCustomClangTidyPath();
    return custom != null ? custom : ClangTidyUtil.getBuiltinClangTidyPath();
  }

  /**
   * True when there is a clang-tidy binary that can run.
   */
  public static boolean isAvailable() {
    File clangTidy = getClangTidy();
    return clangTidy.isFile() && clangTidy.canExecute();
  }

  @Nullable
  @Override
  public Input collectInformation(@NotNull PsiFile file) {
    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null || !isAvailable()) return null;
    String config = ClangTidyUtil.getClangTidyConfig(myInspection.getClangTidyChecks(), myInspection.getClangTidyCheckOptions());
    return new Input(getClangTidy(), virtualFile.getPath(), config);
  }

  @Nullable
  @Override
  public List<ClangTidyDiagnostic> doAnnotate(Input input) {
    if (input == null) return null;
    GeneralCommandLine commandLine = new GeneralCommandLine(input.clangTidy.getPath(), "--config=" + input.config, input.path, "--");
    try {
      List<String> lines = new CapturingProcessHandler(commandLine).runProcess().getStdoutLines();
      return parseDiagnostics(lines, input.path);
    }
    catch (ExecutionException e) {
      LOG.warn("Failed to run " + input.clangTidy, e);
      return null;
    }
  }

  /**
   * The diagnostics clang-tidy printed for the given file; lines about other files (headers) and
   * the notes and source excerpts in between are skipped.
   */
  @NotNull
  public static List<ClangTidyDiagnostic> parseDiagnostics(@NotNull List<String> lines, @NotNull String path) {
    List<ClangTidyDiagnostic> result = new ArrayList<>();
    for (String line : lines) {
      Matcher matcher = DIAGNOSTIC_LINE.matcher(line);
      if (!matcher.matches() || !new File(matcher.group(1)).equals(new File(path))) continue;
      int lineNumber = Integer.parseInt(matcher.group(2));
      int column = Integer.parseInt(matcher.group(3));
      result.add(new ClangTidyDiagnostic(matcher.group(5), matcher.group(4), lineNumber, column, lineNumber, column));
    }
    return result;
  }

  @Override
  public void apply(@NotNull PsiFile file, List<ClangTidyDiagnostic> diagnostics, @NotNull AnnotationHolder holder) {
    if (diagnostics == null) return;
    Document document = PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
    if (document == null) return;
    for (ClangTidyDiagnostic diagnostic : diagnostics) {
      // clang-tidy counts lines and columns from 1.
      int line = diagnostic.getStartLine() - 1;
      if (line < 0 || line >= document.getLineCount()) continue;
      int lineEnd = document.getLineEndOffset(line);
      int start = Math.min(document.getLineStartOffset(line) + Math.max(0, diagnostic.getStartColumn() - 1), lineEnd);
      holder.createAnnotation(HighlightSeverity.WARNING, new TextRange(start, lineEnd),
                              myInspection.getMessage(diagnostic.getMessage(), true) + " [" + diagnostic.getCheckName() + "]");
    }
  }
}
