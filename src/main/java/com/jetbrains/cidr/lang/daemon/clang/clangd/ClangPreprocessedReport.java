package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Obfuscator;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangDFAConfigParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.UnusedIncludesInspectionMode;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangPreprocessedReport {
  /**
   * The list is stored as passed, not copied, so later changes the caller makes to it show through
   * getPreprocessedFiles.
   */
  @NotNull private final List<PreprocessedFile> myPreprocessedFiles;

  public ClangPreprocessedReport(@NotNull List<PreprocessedFile> preprocessedFiles) {
    myPreprocessedFiles = preprocessedFiles;
  }

  @NotNull
  public List<PreprocessedFile> getPreprocessedFiles() {
    // Callers can't add or remove entries through this view, but it still reflects any change to
    // the underlying list.
    return Collections.unmodifiableList(myPreprocessedFiles);
  }

  public static class PreprocessedFile {
    @NotNull public final String targetPath;
    @NotNull public final List<String> commandLine;
    @NotNull public final String clangTidyConfig;
    @NotNull public final String clionClangTidyConfig;
    @NotNull public final String clazyConfig;
    @Nullable public final ClionClangDFAConfigParams dfaConfigParams;
    @NotNull public final UnusedIncludesInspectionMode unusedIncludesMode;
    @NotNull public final String diags;
    @Nullable public final String content;
    @NotNull public final String macros;
    @Nullable public final String lastDiagnostics;

    /**
     * Parameter order differs from field order: lastDiagnostics comes second, right after path,
     * and path is stored as targetPath, so positional callers must keep this order.
     */
    public PreprocessedFile(@NotNull String path,
                            @Nullable String lastDiagnostics,
                            @NotNull List<String> commandLine,
                            @NotNull String clangTidyConfig,
                            @NotNull String clionClangTidyConfig,
                            @NotNull String clazyConfig,
                            @Nullable ClionClangDFAConfigParams dfaConfigParams,
                            @NotNull UnusedIncludesInspectionMode unusedIncludesMode,
                            @NotNull String diags,
                            @Nullable String content,
                            @NotNull String macros) {
      targetPath = path;
      this.commandLine = commandLine;
      this.clangTidyConfig = clangTidyConfig;
      this.clionClangTidyConfig = clionClangTidyConfig;
      this.clazyConfig = clazyConfig;
      this.dfaConfigParams = dfaConfigParams;
      this.unusedIncludesMode = unusedIncludesMode;
      this.diags = diags;
      this.content = content;
      this.macros = macros;
      this.lastDiagnostics = lastDiagnostics;
    }

    @NotNull
    public String getCompilationInfoAsString(@Nullable Obfuscator obfuscator) {
      String preparedTargetPath = targetPath;
      List<String> preparedCommandLine = commandLine;
      if (obfuscator != null) {
        preparedTargetPath = obfuscator.obfuscatePath(targetPath);
        preparedCommandLine = obfuscator.obfuscateCommandLine(commandLine);
      }
      preparedCommandLine = ContainerUtil.map(preparedCommandLine, option -> option.indexOf(' ') >= 0 ? '"' + option + '"' : option);

      // Every line, including the last, ends with '\n'; macros, content and lastDiagnostics are
      // not part of this text.
      return "Target file: " + preparedTargetPath + '\n' +
             "Compilation command: " + StringUtil.join(preparedCommandLine, " ") + '\n' +
             "Clang-tidy config: " + clangTidyConfig + '\n' +
             "CLion clang-tidy config: " + clionClangTidyConfig + '\n' +
             "Clazy config: " + clazyConfig + '\n' +
             "DFA Input: " + getDfaConfigAsString() + '\n' +
             "UnusedIncludesInspection: " + unusedIncludesMode + '\n' +
             "PP Diagnostics: " + diags + '\n';
    }

    @NotNull
    public String getContent(@Nullable Obfuscator obfuscator) {
      if (content == null) {
        return "<failed to preprocess>";
      }
      return obfuscator != null ? obfuscator.obfuscate(content) : content;
    }

    @NotNull
    public String getTargetPath(@Nullable Obfuscator obfuscator) {
      return obfuscator != null ? obfuscator.obfuscatePath(targetPath) : targetPath;
    }

    @NotNull
    private String getDfaConfigAsString() {
      // Null params mean DFA is reported as disabled; otherwise isGlobalMode chooses between
      // "global" and "local".
      if (dfaConfigParams == null)
        return "disabled";
      else
        return dfaConfigParams.isGlobalMode() ? "global" : "local";
    }
  }
}
