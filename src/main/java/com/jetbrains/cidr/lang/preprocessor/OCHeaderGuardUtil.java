package com.jetbrains.cidr.lang.preprocessor;

import com.intellij.application.options.CodeStyle;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.jetbrains.cidr.lang.psi.OCDefineDirective;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.settings.OCCodeStyleSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names of include guards for new headers.
 */
public final class OCHeaderGuardUtil {
  private OCHeaderGuardUtil() {
  }

  /**
   * The project name and the file name joined by '_', upper case, every character that cannot
   * stand in a macro name turned into '_': "lib" and "library.h" give "LIB_LIBRARY_H".
   */
  public static @NotNull String buildDefaultHeaderGuardName(@NotNull String fileName, @Nullable String projectName) {
    String name = projectName == null || projectName.isEmpty() ? fileName : projectName + "_" + fileName;
    String guard = name.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_]", "_");
    return Character.isDigit(guard.charAt(0)) ? "_" + guard : guard;
  }

  private static final Pattern IFNDEF = Pattern.compile("#\\s*ifndef\\s+(\\w+)");
  private static final Pattern DEFINE = Pattern.compile("#\\s*define\\s+(\\w+)");
  private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)}");

  /**
   * The guard of the file: its first directive an #ifndef of a macro, the next one the #define of
   * that macro; null when the file does not start so. With useCache the result is kept until the
   * project's syntax trees change.
   */
  public static @Nullable OCHeaderGuardInfo findCachedHeaderGuard(@NotNull OCFile file, boolean useCache) {
    return useCache
           ? CachedValuesManager.getCachedValue(file, () -> CachedValueProvider.Result.create(findHeaderGuard(file), PsiModificationTracker.MODIFICATION_COUNT))
           : findHeaderGuard(file);
  }

  private static @Nullable OCHeaderGuardInfo findHeaderGuard(@NotNull OCFile file) {
    PsiElement ifndef = nextDirective(file.getFirstChild());
    Matcher name = ifndef == null ? null : IFNDEF.matcher(ifndef.getText());
    if (name == null || !name.lookingAt()) return null;
    PsiElement define = nextDirective(ifndef.getNextSibling());
    Matcher defined = define instanceof OCDefineDirective ? DEFINE.matcher(define.getText()) : null;
    return defined != null && defined.lookingAt() && defined.group(1).equals(name.group(1))
           ? new OCHeaderGuardInfo(name.group(1), ifndef, (OCDefineDirective)define)
           : null;
  }

  private static @Nullable PsiElement nextDirective(@Nullable PsiElement element) {
    while (element instanceof PsiWhiteSpace || element instanceof PsiComment) element = element.getNextSibling();
    return element;
  }

  /** The guard name the code style's header guard pattern gives for the file. */
  public static @NotNull String buildHeaderGuardName(@NotNull String filePath, @NotNull Project project) {
    StringBuilder result = new StringBuilder();
    String pattern = getHeaderGuardPattern(project);
    Matcher variable = VARIABLE.matcher(pattern);
    int end = 0;
    while (variable.find()) {
      String value = variableValue(variable.group(1), filePath, project);
      result.append(pattern, end, variable.start()).append(value == null ? "" : value);
      end = variable.end();
    }
    result.append(pattern, end, pattern.length());
    return toMacroName(result.toString());
  }

  /** Whether the name is what the header guard pattern gives for the file, any ${UUID} or unknown variable standing for any name part. */
  public static boolean headerGuardMatchesPattern(@NotNull String headerGuardName, @NotNull String filePath, @NotNull Project project) {
    StringBuilder regex = new StringBuilder();
    String pattern = getHeaderGuardPattern(project);
    Matcher variable = VARIABLE.matcher(pattern);
    int end = 0;
    while (variable.find()) {
      regex.append(Pattern.quote(toMacroName(pattern.substring(end, variable.start()))));
      String value = variableValue(variable.group(1), filePath, project);
      regex.append(value == null || variable.group(1).equals("UUID") ? "\\w*" : Pattern.quote(toMacroName(value)));
      end = variable.end();
    }
    regex.append(Pattern.quote(toMacroName(pattern.substring(end))));
    return Pattern.matches(regex.toString(), headerGuardName);
  }

  private static @NotNull String getHeaderGuardPattern(@NotNull Project project) {
    return CodeStyle.getSettings(project).getCustomSettings(OCCodeStyleSettings.class).HEADER_GUARD_STYLE_PATTERN;
  }

  private static @Nullable String variableValue(@NotNull String variable, @NotNull String filePath, @NotNull Project project) {
    String fileName = new File(filePath).getName();
    int dot = fileName.lastIndexOf('.');
    switch (variable) {
      case "PROJECT_NAME": return project.getName();
      case "FILE_NAME": return dot < 0 ? fileName : fileName.substring(0, dot);
      case "EXT": return dot < 0 ? "" : fileName.substring(dot + 1);
      case "PROJECT_REL_PATH":
        String base = project.getBasePath();
        String parent = new File(filePath).getParent();
        return base == null || parent == null || !parent.startsWith(base) ? "" : parent.substring(base.length());
      case "UUID": return UUID.randomUUID().toString();
      default: return null;
    }
  }

  private static @NotNull String toMacroName(@NotNull String text) {
    return text.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_]", "_");
  }
}
