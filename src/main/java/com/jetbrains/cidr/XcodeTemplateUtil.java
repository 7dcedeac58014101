/*
 * Expands Xcode-style file templates by walking a template directory, substituting macros in each
 * path name and text file, and writing the results into a destination tree. _copyRecursively
 * drives the walk: it renames each child through substituteMacros and hands each leaf file to
 * copyContent, which rewrites text-type files and copies other files byte for byte.
 * substituteMacros does literal replacement from a map built by fillCommonMacros or
 * fillProjectMacros through putMacro. It then passes the text to applyVars for
 * ___VARIABLE_id:format___ placeholders, which in turn calls applyHeaders for
 * ___IMPORTHEADER_...___ ones. One macros map is shared by the whole walk, and copyContent adds
 * per-file name macros to it for a single file and removes them afterwards.
 */
package com.jetbrains.cidr;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.mac.foundation.Foundation;
import com.intellij.util.Function;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.HashMap;
import com.jetbrains.cidr.frameworks.AppleFileType;
import com.jetbrains.cidr.frameworks.AppleFileTypeManager;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXReference;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XcodeTemplateUtil {
  /**
   * Group 1 is the whole placeholder, group 2 the variable id and group 3 the optional format
   * suffix including its colon, so "___VARIABLE_name:identifier___" yields "name" and
   * ":identifier".
   */
  public static final Pattern VAR = Pattern.compile("(___VARIABLE_([\\w]+)(:[\\w]+)?___)");
  /**
   * Same three groups as VAR, but for import placeholders, which are read only by applyHeaders.
   */
  public static final Pattern IMPORT = Pattern.compile("(___IMPORTHEADER_([\\w]+)(:[\\w]+)?___)");
  public static final int XCODE_OPEN_TIME = 500;
  private static final Logger LOG = Logger.getInstance("com.jetbrains.cidr.XcodeTemplateUtil#");
  private static final String[] TEXT_FILE_EXTENSIONS;

  static {
    // Fallback list of extensions for isTextFile, used when the Apple file type manager does not
    // mark a name as text.
    final List<String> extensions =
      Arrays.asList("applescript", "c", "cp", "cpp", "exp", "fsh", "h", "m", "mm", "pbxproj", "pch", "plist", "r", "strings", "txt", "vsh",
                    "xcconfig", "xib", "storyboard");
    // Sorting is required because isTextFile looks extensions up with Arrays.binarySearch, which
    // gives undefined results on an unsorted array.
    Collections.sort(extensions);
    TEXT_FILE_EXTENSIONS = extensions.toArray(new String[extensions.size()]);
  }

  private XcodeTemplateUtil() {
  }

  /**
   * The returned filter rejects only the names TemplateInfo.plist and TemplateIcon.icns and
   * accepts everything else. _copyRecursively applies it to directories as well as files, so a
   * directory with one of those names would be skipped with all its contents.
   */
  @NotNull
  public static Function<File, Boolean> getFilterFunction() {
    Function<File, Boolean> filter = new Function<File, Boolean>() {
      @Override
      public Boolean fun(File file) {
        final String name = file.getName();
        return !"TemplateInfo.plist".equals(name) && !"TemplateIcon.icns".equals(name);
      }
    };

    if (filter == null) {
      throw new IllegalStateException("@NotNull method com/jetbrains/cidr/XcodeTemplateUtil.getFilterFunction must not return null");
    }
    return filter;
  }

  /**
   * ".xccurrentversion" is accepted outright. Any other name is text if the file type manager
   * knows it as a text type or if its extension is in the sorted list; for example, "main.m"
   * passes through the list with extension "m".
   */
  public static boolean isTextFile(String fileName) {
    if (".xccurrentversion".equals(fileName)) return true;
    final AppleFileType fileType = AppleFileTypeManager.getInstance().findFileTypeByFilename(fileName);
    return fileType != null && fileType.isTextFile() ||
           Arrays.binarySearch(TEXT_FILE_EXTENSIONS, FileUtil.getExtension(fileName)) >= 0;
  }

  /**
   * Resolves a file to its own directory, or to its parent if it is not a directory, and reports
   * whether any group in any Xcode project loaded for the project maps to that directory on disk.
   * The anonymous processor cannot assign a local variable, so the result goes into a one-element
   * array; returning false from it asks processWithChildren to stop once a match is found.
   */
  public static boolean isDirectoryUnderXcodeProject(@NotNull final VirtualFile file, @Nullable final Project project) {
    if (file == null) {
      throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/cidr/XcodeTemplateUtil.isDirectoryUnderXcodeProject must not be null");
    }
    final VirtualFile directory = file.isDirectory() ? file : file.getParent();
    // A deleted or otherwise invalid directory can never match a group, so the project scan is
    // skipped.
    if (!directory.isValid()) return false;
    final boolean[] found = {false};
    final Collection<PBXProjectFile> allProjects = XcodeMetaData.getInstance(project).getAllProjects();
    for (PBXProjectFile projectFile : allProjects) {
      PBXGroup mainGroup = projectFile.getProjectObject().getMainGroup();
      if (mainGroup != null) {
        mainGroup.processWithChildren(new Processor<PBXReference>() {
          @Override
          public boolean process(PBXReference ref) {
            if (ref instanceof PBXGroup) {
              // Groups that do not resolve to a valid file on disk are passed over and the walk
              // continues.
              final VirtualFile virtualFile = ref.refreshAndFindFile();
              if (virtualFile != null && virtualFile.isValid()) {
                if (virtualFile.equals(directory)) {
                  found[0] = true;
                  return false;
                }
              }
            }
            return true;
          }
        });
      }
    }
    return found[0];
  }

  /**
   * Only a byte order mark is inspected. Without one the bytes are decoded as UTF-8, whatever
   * their real encoding.
   */
  private static Charset guessUnicodeEncoding(byte[] bytes) {
    final Charset charset = new CharsetToolkit(bytes).guessFromBOM();
    return charset == null ? Charset.forName("UTF-8") : charset;
  }

  /**
   * The text-or-binary choice is made on the destination name, which has already been through
   * macro substitution, not on the template's own name. Text content is decoded, expanded and
   * re-encoded with the same charset, so the encoding found by BOM detection is kept in the
   * output.
   */
  public static void copyContent(@Nullable Project project,
                                 @NotNull File src,
                                 @NotNull File dst,
                                 @NotNull Map<String, String> macros,
                                 @Nullable Map<String, Object> vars) throws IOException {
    if (src == null) {
      throw new IllegalArgumentException("Argument 1 for @NotNull parameter of com/jetbrains/cidr/XcodeTemplateUtil.copyContent must not be null");
    }
    if (dst == null) {
      throw new IllegalArgumentException("Argument 2 for @NotNull parameter of com/jetbrains/cidr/XcodeTemplateUtil.copyContent must not be null");
    }
    if (macros == null) {
      throw new IllegalArgumentException("Argument 3 for @NotNull parameter of com/jetbrains/cidr/XcodeTemplateUtil.copyContent must not be null");
    }
    if (isTextFile(dst.getName())) {
      FileInputStream is = null;
      try {
        is = new FileInputStream(src);
        final byte[] bytes = FileUtil.adaptiveLoadBytes(is);
        // Files with the extension "1" are decoded with the platform default charset instead of
        // the BOM-based guess.
        final boolean manFile = "1".equals(FileUtil.getExtension(dst.getName()));
        final Charset charset = manFile ? Charset.defaultCharset() : guessUnicodeEncoding(bytes);
        String text = new String(bytes, charset);
        boolean removeFileName = false;
        boolean removeFileNameGuillemets = false;
        boolean removeBaseName = false;
        // Per-file name macros are added only when the caller has not supplied them, and the flags
        // record which ones to remove after writing, so later files get their own names. For
        // example, a destination "My App.h" gives "___FILENAME___" = "My App.h" and
        // "«FILEBASENAMEASIDENTIFIER»" = "My_App".
        if (!macros.containsKey("___FILENAME___")) {
          removeFileName = true;
          macros.put("___FILENAME___", dst.getName());
        }
        if (!macros.containsKey("«FILENAME»")) {
          removeFileNameGuillemets = true;
          macros.put("«FILENAME»", dst.getName());
        }
        if (!macros.containsKey("«FILEBASENAMEASIDENTIFIER»")) {
          removeBaseName = true;
          macros.put("«FILEBASENAMEASIDENTIFIER»", escape(FileUtil.getNameWithoutExtension(dst.getName()), '_', true));
        }
        final String result = substituteMacros(project, text, macros, vars);
        // The same charset is used for encoding as for decoding.
        FileUtil.writeToFile(dst, result.getBytes(charset));
        if (removeFileName) {
          macros.remove("___FILENAME___");
        }
        if (removeFileNameGuillemets) {
          macros.remove("«FILENAME»");
        }
        if (removeBaseName) {
          macros.remove("«FILEBASENAMEASIDENTIFIER»");
        }
      }
      finally {
        // The input stream is closed in the finally block whether or not substitution and writing
        // succeed.
        if (is != null) {
          is.close();
        }
      }
    }
    else {
      // Non-text files get no macro substitution at all.
      FileUtil.copy(src, dst);
    }
  }

  /**
   * Builds 32 random characters and inserts a dash before positions 8, 12, 16 and 20, giving an
   * 8-4-4-4-12 grouping of 36 characters. In unit-test mode every character chosen is '0', so the
   * result is fixed.
   */
  public static String generateUuid() {
    Random random = new Random();
    String chars = ApplicationManager.getApplication().isUnitTestMode() ? "0000000000000000" : "0123456789ABCDEF";
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 32; i++) {
      switch (i) {
        case 8:
        case 12:
        case 16:
        case 20:
          sb.append('-');
          break;
      }
      sb.append(chars.charAt(random.nextInt(16)));
    }
    return sb.toString();
  }

  /**
   * Copies and expands the template tree and returns every destination file written, in the order
   * they were visited.
   */
  public static List<File> copyRecursively(@Nullable Project project,
                                           File src,
                                           File file,
                                           Map<String, String> macros,
                                           @Nullable Map<String, Object> vars,
                                           @Nullable Function<File, Boolean> filter) throws IOException {
    final List<File> result = new ArrayList<File>();
    _copyRecursively(project, src, file, macros, vars, filter, result, false);
    return result;
  }

  /**
   * Runs the same walk with fakeRun set, so it returns the destination paths the copy would
   * produce without creating directories or writing files.
   */
  public static List<File> findRecursively(@Nullable Project project,
                                           File src,
                                           File file,
                                           Map<String, String> macros,
                                           @Nullable Map<String, Object> vars,
                                           @Nullable Function<File, Boolean> filter) throws IOException {
    final List<File> result = new ArrayList<File>();
    _copyRecursively(project, src, file, macros, vars, filter, result, true);
    return result;
  }

  /**
   * Same as the filtered overload with no filter, so template metadata files are copied too.
   */
  public static List<File> copyRecursively(@Nullable Project project,
                                           File src,
                                           File file,
                                           Map<String, String> macros,
                                           @Nullable Map<String, Object> vars) throws IOException {
    final List<File> result = new ArrayList<File>();
    _copyRecursively(project, src, file, macros, vars, null, result, false);
    return result;
  }

  /**
   * The filter is tested on every source, including the root and each directory, before the
   * existence check, so a rejected path is skipped even if it is missing. Each child's destination
   * is its name after macro substitution: a template folder "___PROJECTNAME___" with PROJECTNAME
   * "Foo" becomes "Foo". The root destination is used as given. Empty directories produce no
   * output, and a null result from listFiles is treated like an empty directory.
   */
  public static void _copyRecursively(@Nullable Project project,
                                      File src,
                                      File file,
                                      Map<String, String> macros,
                                      @Nullable Map<String, Object> vars,
                                      @Nullable Function<File, Boolean> filter,
                                      List<File> result,
                                      boolean fakeRun) throws IOException {
    if (filter != null && !filter.fun(src)) return;
    if (!src.exists()) {
      throw new IOException("File not found: " + src);
    }
    if (src.isDirectory()) {
      final File[] files = src.listFiles();
      if (files != null) {
        for (File child : files) {
          _copyRecursively(project, child, new File(file, substituteMacros(project, child.getName(), macros, vars)), macros, vars, filter,
                           result, fakeRun);
        }
      }
    }
    else {
      // The file is recorded before copying, so a fake run and a real run list the same paths.
      result.add(file);
      if (!fakeRun) {
        final File parentFile = file.getParentFile();
        // Parent directories are created only when a file is written, which is why empty template
        // directories are not reproduced.
        parentFile.mkdirs();
        copyContent(project, src, file, macros, vars);
      }
    }
  }

  /**
   * Creates missing parent directories, then the file. Returns false if the file already existed,
   * and wraps any IOException in the unchecked TemplateIOException. The file must have a parent
   * path.
   */
  public static boolean createFile(File file) {
    try {
      final File dir = file.getParentFile();
      dir.mkdirs();
      return file.createNewFile();
    }
    catch (IOException e) {
      throw new TemplateIOException(e);
    }
  }

  /**
   * Adds the package-level names on top of the common macros, each in both spellings. For example,
   * productName "My App" gives PACKAGENAMEASIDENTIFIER "My_App".
   */
  @NotNull
  public static Map<String, String> fillProjectMacros(String productName, String companyName, String parentName) {
    final Map<String, String> macros = fillCommonMacros(productName, companyName);
    putMacro("PACKAGENAME", productName, macros);
    putMacro("PACKAGENAMEASIDENTIFIER", escape(productName, '_', true), macros);
    putMacro("PACKAGENAMEASXML", productName, macros);
    putMacro("PARENTPACKAGENAME", parentName, macros);

    if (macros == null) {
      throw new IllegalStateException("@NotNull method com/jetbrains/cidr/XcodeTemplateUtil.fillProjectMacros must not return null");
    }
    return macros;
  }

  /**
   * Registers each macro in both delimiter styles, so putMacro("YEAR", v, map) adds "___YEAR___"
   * and "«YEAR»". A later call with the same name overwrites the earlier value.
   */
  public static void putMacro(String name, String value, Map<String, String> map) {
    map.put(String.format("___%s___", name), value);
    map.put(String.format("«%s»", name), value);
  }

  /**
   * In unit-test mode the user name, date and year are fixed constants so the output is
   * reproducible. Otherwise they come from the system full user name and the current date. A null
   * company name falls back to "__MyCompanyName__".
   */
  public static Map<String, String> fillCommonMacros(String productName, String companyName) {
    final boolean unitTestMode = ApplicationManager.getApplication().isUnitTestMode();
    final Map<String, String> macros = new HashMap<String, String>();
    putMacro("PROJECTNAME", productName, macros);
    putMacro("PROJECTNAMEASIDENTIFIER", escape(productName, '_', true), macros);
    putMacro("PROJECTNAMEASXML", productName, macros);
    // One Date instance feeds both DATE and YEAR, so the two values cannot disagree across a year
    // boundary.
    final Date date = new Date();
    macros.putAll(macros);
    putMacro("FULLUSERNAME", unitTestMode ? "Jane Tester" : Foundation.fullUserName(), macros);
    putMacro("DATE", unitTestMode ? "11/04/79" : new SimpleDateFormat("MM/dd/yy").format(date), macros);
    putMacro("ORGANIZATIONNAME", companyName == null ? "__MyCompanyName__" : companyName, macros);
    putMacro("ORGANIZATIONNAME:XML", companyName == null ? "__MyCompanyName__" : companyName, macros);
    putMacro("YEAR", unitTestMode ? "1979" : new SimpleDateFormat("yyyy").format(date), macros);
    return macros;
  }

  /**
   * For a positive indent, each line is prefixed with four spaces per level. The tokenizer returns
   * the newlines as tokens, so they are kept, and blank lines get no padding. For example, indent
   * 1 turns "a\n\nb" into "    a\n\n    b". Any IOException is wrapped in TemplateIOException.
   */
  public static void appendToFile(File file, String s, final int indent) {
    try {
      String text = s;
      if (indent > 0) {
        final StringBuilder sb = new StringBuilder();
        final StringTokenizer st = new StringTokenizer(s, "\n", true);
        while (st.hasMoreTokens()) {
          final String s1 = st.nextToken();
          if (!s1.equals("\n")) {
            sb.append(StringUtil.repeatSymbol(' ', indent * 4));
          }
          sb.append(s1);
        }
        text = sb.toString();
      }
      FileUtil.appendToFile(file, text);
    }
    catch (IOException e) {
      throw new TemplateIOException(e);
    }
  }

  /**
   * Replaces every character that is not a Unicode letter or digit with the given character. A dot
   * is kept only when escapeDot is false, and the length never changes. For example, "com.my app"
   * becomes "com.my-app" with ('-', false) and "com_my_app" with ('_', true).
   */
  @NotNull
  public static String escape(@NotNull String text, char to, boolean escapeDot) {
    if (text == null) {
      throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/cidr/XcodeTemplateUtil.escape must not be null");
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      final char c = text.charAt(i);
      sb.append(Character.isLetterOrDigit(c) || c == '.' && !escapeDot ? c : to);
    }

    final String s = sb.toString();
    if (s == null) {
      throw new IllegalStateException("@NotNull method com/jetbrains/cidr/XcodeTemplateUtil.escape must not return null");
    }
    return s;
  }

  /**
   * Each macro key that occurs in the input has all its occurrences replaced in the running
   * result. A key found in the text with a null value raises IllegalArgumentException, while null
   * values for absent keys are ignored. Variable placeholders are handled only when vars is
   * non-null.
   */
  @NotNull
  public static String substituteMacros(@Nullable Project project,
                                        @NotNull String text,
                                        @NotNull Map<String, String> macros,
                                        @Nullable Map<String, Object> vars) {
    if (text == null) {
      throw new IllegalArgumentException("Argument 1 for @NotNull parameter of com/jetbrains/cidr/XcodeTemplateUtil.substituteMacros must not be null");
    }
    if (macros == null) {
      throw new IllegalArgumentException("Argument 2 for @NotNull parameter of com/jetbrains/cidr/XcodeTemplateUtil.substituteMacros must not be null");
    }
    String result = text;
    for (String macro : macros.keySet()) {
      // Presence is tested on the original text, not on the partly replaced result, so a macro
      // that appears only inside another macro's value is never expanded.
      if (text.contains(macro)) {
        final String macroValue = macros.get(macro);
        if (macroValue == null) throw new IllegalArgumentException(String.format("Unable to find macro definition: '%s'", macro));
        result = StringUtil.replace(result, macro, macroValue);
      }
    }
    final String s = vars != null ? applyVars(project, result, vars) : result;

    if (s == null) {
      throw new IllegalStateException("@NotNull method com/jetbrains/cidr/XcodeTemplateUtil.substituteMacros must not return null");
    }
    return s;
  }

  /**
   * Splits on ':' while keeping the colons inside ___VARIABLE_x:fmt___ placeholders. Those colons
   * are swapped to '%' for the split and swapped back in every part, so
   * "a:___VARIABLE_n:identifier___:b" yields "a", "___VARIABLE_n:identifier___" and "b".
   */
  public static List<String> split(@NotNull final String node) {
    if (node == null) {
      throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/cidr/XcodeTemplateUtil.split must not be null");
    }
    String escaped = new String(node);
    Matcher matcher = VAR.matcher(node);
    int start = 0;
    // Replacing ':' with '%' keeps the string's length, so match positions found in the original
    // node stay valid in escaped.
    while (matcher.find(start)) {
      escaped =
        escaped.substring(0, matcher.start(1)) + StringUtil.replace(escaped.substring(matcher.start(1), matcher.end(1)), ":", "%") +
        escaped.substring(matcher.end(1));
      start = matcher.end(1);
    }
    final List<String> parts = StringUtil.split(escaped, ":");
    return ContainerUtil.map(parts, new Function<String, String>() {
      @Override
      public String fun(String s) {
        return StringUtil.replace(s, "%", ":");
      }
    });
  }

  /**
   * Without a project the text is returned unchanged. Otherwise the text between matches is copied
   * through, and import placeholders whose id is not in vars are kept verbatim. A format suffix on
   * a known id is only logged as a warning.
   */
  private static String applyHeaders(@Nullable final Project project,
                                     @NotNull final String text,
                                     @NotNull final Map<String, Object> vars) {
    if (text == null) {
      throw new IllegalArgumentException("Argument 1 for @NotNull parameter of com/jetbrains/cidr/XcodeTemplateUtil.applyHeaders must not be null");
    }
    if (vars == null) {
      throw new IllegalArgumentException("Argument 2 for @NotNull parameter of com/jetbrains/cidr/XcodeTemplateUtil.applyHeaders must not be null");
    }
    if (project == null) return text;
    Matcher matcher = IMPORT.matcher(text);
    int start = 0;
    StringBuilder sb = new StringBuilder();
    while (matcher.find(start)) {
      final String id = matcher.group(2);
      sb.append(text.substring(start, matcher.start(1)));
      final Object var = vars.get(id);
      if (var != null) {
        final String format = matcher.group(3);

        if (format != null) {
          LOG.warn(String.format("Unknown format while applying imports: %s", format));
        }

        String toAppend = "";
        if (var instanceof String) {
        }
        sb.append(toAppend);
      }
      else {
        sb.append(matcher.group(1));
      }
      start = matcher.end(1);
    }
    // Appends the text after the last placeholder, or the whole text if there were no matches.
    if (start < text.length()) {
      sb.append(text.substring(start));
    }
    return sb.toString();
  }

  /**
   * Replaces each variable placeholder with its value from vars and keeps placeholders with
   * unknown ids verbatim. ":identifier" escapes with '_' and also replaces dots.
   * ":bundleIdentifier" escapes with '-' and keeps dots. ":XML" and any other format insert the
   * value as is. The result then goes through applyHeaders.
   */
  public static String applyVars(@Nullable Project project,
                                 @NotNull String text,
                                 @NotNull Map<String, Object> vars) {
    if (text == null) {
      throw new IllegalArgumentException("Argument 1 for @NotNull parameter of com/jetbrains/cidr/XcodeTemplateUtil.applyVars must not be null");
    }
    if (vars == null) {
      throw new IllegalArgumentException("Argument 2 for @NotNull parameter of com/jetbrains/cidr/XcodeTemplateUtil.applyVars must not be null");
    }
    Matcher matcher = VAR.matcher(text);
    int start = 0;
    StringBuilder sb = new StringBuilder();
    while (matcher.find(start)) {
      String id = matcher.group(2);
      final Object var = vars.get(id);
      // An applicationCategory value of "None" makes the whole result an empty string, even if
      // other placeholders were already replaced, and applyHeaders is not run.
      if ("applicationCategory".equals(id) && var != null && "None".equals(var)) {
        return "";
      }
      sb.append(text.substring(start, matcher.start(1)));

      if (var != null) {
        final String format = matcher.group(3);
        if (format != null) {
          if (":identifier".equals(format)) {
            sb.append(escape(var.toString(), '_', true));
          }
          else if (":bundleIdentifier".equals(format)) {
            sb.append(escape(var.toString(), '-', false));
          }
          else if (":XML".equals(format)) {
            if ("applicationCategory".equals(id)) {
              // A category value is lower-cased and prefixed, so "Games" becomes
              // "public.app-category.games".
              sb.append("public.app-category.").append(var.toString().toLowerCase());
            }
            else {
              sb.append(var.toString());
            }
          }
          else {
            sb.append(var);
          }
        }
        else if ("applicationCategory".equals(id)) {
          sb.append("public.app-category.").append(var.toString().toLowerCase());
        }
        else {
          sb.append(var);
        }
      }
      else {
        sb.append(matcher.group(1));
      }
      start = matcher.end(1);
    }
    if (start < text.length()) {
      sb.append(text.substring(start));
    }
    return applyHeaders(project, sb.toString(), vars);
  }

  /**
   * Unchecked wrapper that createFile and appendToFile throw for I/O failures, so their callers
   * need not declare IOException.
   */
  public static class TemplateIOException extends RuntimeException {
    public TemplateIOException(String message) {
      super(message);
    }

    public TemplateIOException(Throwable cause) {
      super(cause);
    }
  }
}
