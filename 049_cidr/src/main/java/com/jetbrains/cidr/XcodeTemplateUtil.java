/*
 * Instantiates Xcode-style templates by walking a template tree, rewriting each entry name with
 * macros, and copying files. Text files have their ___KEY___ and «KEY» macros replaced, then
 * ___VARIABLE_id___ placeholders filled from a vars map, then ___IMPORTHEADER_id___ placeholders
 * stripped. Macro maps come from fillCommonMacros and fillProjectMacros through putMacro. A single
 * macro map is passed through a whole recursive copy, and copyContent briefly adds per-file name
 * macros to it. Smaller helpers detect text files, test whether a directory is a group of a loaded
 * Xcode project, make UUID-shaped strings and append indented text.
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
   * Group 1 is the whole placeholder, group 2 the identifier and group 3 an optional format suffix
   * with its colon, e.g. "___VARIABLE_productName:identifier___" yields "productName" and
   * ":identifier".
   */
  public static final Pattern VAR = Pattern.compile("(___VARIABLE_([\\w]+)(:[\\w]+)?___)");
  public static final Pattern IMPORT = Pattern.compile("(___IMPORTHEADER_([\\w]+)(:[\\w]+)?___)");
  public static final int XCODE_OPEN_TIME = 500;

  private static final Logger LOG = Logger.getInstance("com.jetbrains.cidr.XcodeTemplateUtil#");

  /**
   * Kept sorted because isTextFile looks extensions up with Arrays.binarySearch, which gives wrong
   * answers on an unsorted array.
   */
  private static final String[] TEXT_FILE_EXTENSIONS;
  static {
    final List<String> extensions = Arrays.asList("applescript", "c", "cp", "cpp", "exp",
        "fsh", "h", "m", "mm", "pbxproj", "pch", "plist", "r",
        "strings", "txt", "vsh", "xcconfig", "xib", "storyboard");
    Collections.sort(extensions);
    TEXT_FILE_EXTENSIONS = extensions.toArray(new String[extensions.size()]);
  }

  private XcodeTemplateUtil() {
  }


  /**
   * A name counts as text if it is exactly ".xccurrentversion", if its Apple file type reports
   * text, or if its extension (e.g. "m" for "main.m") is in the sorted list.
   */
  public static boolean isTextFile(final String fileName) {
    if (".xccurrentversion".equals(fileName)) return true;

    final AppleFileType fileType = AppleFileTypeManager.getInstance().findFileTypeByFilename(fileName);
    return fileType != null && fileType.isTextFile() ||
           Arrays.binarySearch(TEXT_FILE_EXTENSIONS, FileUtil.getExtension(fileName)) >= 0;
  }

  /**
   * The directory is the file itself or its parent; it matches only if it equals the resolved
   * directory of some PBXGroup reachable from a project's main group.
   */
  public static boolean isDirectoryUnderXcodeProject(@NotNull final VirtualFile file, @NotNull final Project project) {
    final VirtualFile dir = file.isDirectory() ? file : file.getParent();
    if (!dir.isValid()) return false;

    // A one-element array lets the anonymous processor record a hit; it is read only after every
    // project has been visited.
    final boolean[] found = {false};

    final Collection<PBXProjectFile> allProjects = XcodeMetaData.getInstance(project).getAllProjects();
    for (PBXProjectFile projectFile : allProjects) {
      PBXGroup mainGroup = projectFile.getProjectObject().getMainGroup();
      if (mainGroup == null) continue;

      mainGroup.processWithChildren(new Processor<PBXReference>() {
        public boolean process(PBXReference ref) {
          if (ref instanceof PBXGroup) {
            final VirtualFile virtualFile = ref.refreshAndFindFile();
            if (virtualFile != null && virtualFile.isValid() && virtualFile.equals(dir)) {
              found[0] = true;
              // Returning false ends the walk of this project's group tree at the first match.
              return false;
            }
          }
          return true;
        }
      });
    }

    return found[0];
  }

  /**
   * Uses the encoding named by a byte-order mark when there is one, otherwise UTF-8.
   */
  private static Charset guessUnicodeEncoding(byte[] content) {
    final CharsetToolkit toolkit = new CharsetToolkit(content);
    Charset charset = toolkit.guessFromBOM();
    if (charset == null) charset = Charset.forName("UTF-8");
    return charset;
  }

  /**
   * Whether to rewrite is decided by the destination name, which already has macros substituted;
   * text is re-encoded with the charset it was read in, other files are copied byte for byte.
   */
  public static void copyContent(@NotNull final File src, @NotNull final File dst, @NotNull Map<String, String> macros,
                                 @Nullable Map<String, Object> vars) throws IOException {
    if (isTextFile(dst.getName())) {
      FileInputStream is = null;
      try {
        is = new FileInputStream(src);
        byte[] bytes = FileUtil.adaptiveLoadBytes(is);

        // Files with the extension "1" are decoded with the platform default charset instead of
        // BOM detection.
        boolean manFile = "1".equals(FileUtil.getExtension(dst.getName()));
        Charset charset = manFile ? Charset.defaultCharset() : guessUnicodeEncoding(bytes);
        String text = new String(bytes, charset);
        boolean removeFileName = false;
        boolean removeFileNameMacro = false;
        boolean removeBaseName = false;
        // Name macros are added only when the caller has not set them, and each flag records an
        // addition so that only those entries are removed afterwards; for "My App.h" the base-name
        // identifier becomes "My_App".
        if (!macros.containsKey("___FILENAME___")) {
          removeFileName = true;
          macros.put("___FILENAME___", dst.getName());
        }
        if (!macros.containsKey("«FILENAME»")) {
          removeFileNameMacro = true;
          macros.put("«FILENAME»", dst.getName());
        }
        if (!macros.containsKey("«FILEBASENAMEASIDENTIFIER»")) {
          removeBaseName = true;
          macros.put("«FILEBASENAMEASIDENTIFIER»", escape(FileUtil.getNameWithoutExtension(dst.getName()), '_', true));
        }
        String result = substituteMacros(text, macros, vars);
        FileUtil.writeToFile(dst, result.getBytes(charset));
        // Removal runs only after substitution and writing succeed; an exception leaves the added
        // entries in the shared map.
        if (removeFileName) {
          macros.remove("___FILENAME___");
        }
        if (removeFileNameMacro) {
          macros.remove("«FILENAME»");
        }
        if (removeBaseName) {
          macros.remove("«FILEBASENAMEASIDENTIFIER»");
        }
      } finally {
        if (is != null) {
          is.close();
        }
      }
    }
    else {
      FileUtil.copy(src, dst);
    }
  }

  /**
   * Builds 32 random hex digits with a dash before indices 8, 12, 16 and 20, giving the 8-4-4-4-12
   * shape in 36 characters; in unit-test mode every digit is '0', so the result is fixed.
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
      }
      sb.append(chars.charAt(random.nextInt(16)));
    }

    return sb.toString();
  }

  /**
   * Returns the destination path of every copied file; directories are not listed.
   */
  public static List<File> copyRecursively(File src, File file, Map<String, String> macros, @Nullable Map<String, Object> vars,
                                           @Nullable Function<File,Boolean> filter) throws IOException {
    final List<File> result = new ArrayList<File>();
    _copyRecursively(src, file, macros, vars, filter, result, false);
    return result;
  }

  /**
   * Same traversal with fakeRun set, so it only computes destination paths and writes nothing.
   */
  public static List<File> findRecursively(File src, File file, Map<String, String> macros, @Nullable Map<String, Object> vars,
                                           @Nullable Function<File,Boolean> filter) throws IOException {
    final List<File> result = new ArrayList<File>();

    _copyRecursively(src, file, macros, vars, filter, result, true);
    return result;
  }

  public static List<File> copyRecursively(File src, File file, Map<String, String> macros, @Nullable Map<String, Object> vars) throws IOException {
    final List<File> result = new ArrayList<File>();

    _copyRecursively(src, file, macros, vars, null, result, false);
    return result;
  }

  /**
   * The filter runs before the existence check, so a rejected entry is skipped even if it is
   * missing. Child names pass through macros and vars, e.g. "___PROJECTNAME___-Info.plist" with
   * PROJECTNAME "Demo" becomes "Demo-Info.plist". Directories are created only as parents of
   * copied files, so empty template directories are not reproduced.
   */
  public static void _copyRecursively(File src, File file, Map<String, String> macros, @Nullable final Map<String, Object> vars,
                                      @Nullable final Function<File,Boolean> filter, final List<File> result, final boolean fakeRun) throws IOException {
    if (filter != null && !filter.fun(src)) return;

    if (!src.exists()) throw new IOException("File not found: " + src);

    if (src.isDirectory()) {
      File[] files = src.listFiles();
      // listFiles returns null on an I/O error, in which case the directory contributes nothing.
      if (files != null) {
        for (File child : files) {
          _copyRecursively(child, new File(file, substituteMacros(child.getName(), macros, vars)), macros, vars, filter, result, fakeRun);
        }
      }
    } else {
      result.add(file);
      if (! fakeRun) {
        File parentFile = file.getParentFile();
        parentFile.mkdirs();
        copyContent(src, file, macros, vars);
      }
    }
  }

  /**
   * Returns false when the file already exists; an IOException is rethrown unchecked.
   */
  public static boolean createFile(File file) {
    try {
      file.getParentFile().mkdirs();
      return file.createNewFile();
    }
    catch (IOException e) {
      throw new TemplateIOException(e);
    }
  }

  /**
   * Unchecked wrapper so that createFile and appendToFile need not declare IOException.
   */
  public static class TemplateIOException extends RuntimeException {
    public TemplateIOException(String message) {super(message);}

    public TemplateIOException(Throwable original) {super(original);}
  }

  @NotNull
  public static Map<String, String> fillProjectMacros(final String productName, final String organization, String parent) {
    Map<String, String> macros = fillCommonMacros(productName, organization);

    putMacro("PACKAGENAME", productName, macros);
    putMacro("PACKAGENAMEASIDENTIFIER", escape(productName , '_', true), macros);
    putMacro("PACKAGENAMEASXML", productName, macros);
    putMacro("PARENTPACKAGENAME", parent, macros);

    return macros;
  }

  /**
   * Each key is stored under both spellings with the same value, e.g. DATE as "___DATE___" and
   * "«DATE»".
   */
  public static void putMacro(String key, String macro, Map<String, String> map) {
    map.put(String.format("___%s___", key), macro );
    map.put(String.format("«%s»", key), macro );
  }

  /**
   * In unit-test mode user name, date and year are fixed so output is reproducible; a null
   * organization becomes "__MyCompanyName__".
   */
  public static Map<String, String> fillCommonMacros(final String productName, final String organization) {
    final boolean unitTestMode = ApplicationManager.getApplication().isUnitTestMode();

    Map<String, String> macros = new HashMap<String, String>();
    putMacro("PROJECTNAME", productName, macros);
    putMacro("PROJECTNAMEASIDENTIFIER", escape(productName, '_', true), macros);
    putMacro("PROJECTNAMEASXML", productName, macros);

    // One Date instance feeds both DATE and YEAR so they cannot straddle a year boundary.
    Date date = new Date();
    macros.putAll(macros);
    putMacro("FULLUSERNAME", unitTestMode ? "Sam Sample" : Foundation.fullUserName(), macros);
    putMacro("DATE", unitTestMode ? "11/04/79" : new SimpleDateFormat("MM/dd/yy").format(date), macros);
    putMacro("ORGANIZATIONNAME", organization == null ? "__MyCompanyName__" : organization, macros);
    putMacro("ORGANIZATIONNAME:XML", organization == null ? "__MyCompanyName__" : organization, macros);
    putMacro("YEAR", unitTestMode ? "1979" : new SimpleDateFormat("yyyy").format(date), macros);

    return macros;
  }

  /**
   * For tabs greater than zero each non-empty line is prefixed by tabs*4 spaces.
   */
  public static void appendToFile(File file, String content, int tabs) {
    try {
      String text = content;
      if (tabs > 0) {
        StringBuilder sb = new StringBuilder();
        // Returning "\n" as tokens keeps line breaks and leaves blank lines unindented: with tabs
        // 1, "a\n\nb" becomes "    a\n\n    b".
        StringTokenizer st = new StringTokenizer(content, "\n", true);
        while (st.hasMoreTokens()) {
          String token = st.nextToken();
          if (!token.equals("\n")) {
            sb.append(StringUtil.repeatSymbol(' ', tabs * 4));
          }
          sb.append(token);
        }
        text = sb.toString();
      }
      FileUtil.appendToFile(file, text);
    }
    catch (IOException e) {
      throw new TemplateIOException(e);
    }
  }

  @NotNull
  public static String escape(@NotNull String name, char replacement,  boolean dot) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      sb.append(Character.isLetterOrDigit(c) || c == '.' && !dot ? c : replacement);
    }

    return sb.toString();
  }

  @NotNull
  public static String substituteMacros(@NotNull String text, @NotNull Map<String, String> macros, @Nullable Map<String, Object> vars) {
    String result = text;
    for (String macro : macros.keySet()) {
      if (text.contains(macro)) {
        String macroValue = macros.get(macro);
        if (macroValue == null) {
          throw new IllegalArgumentException(String.format("Unable to find macro definition: '%s'", macro));
        }
        result = StringUtil.replace(result, macro, macroValue);
      }
    }

    return vars == null ? result : applyVars(result, vars);
  }

  /**
   * Splits on ':' while keeping the colon of a ___VARIABLE_x:format___ placeholder, e.g.
   * "a:___VARIABLE_n:identifier___" yields "a" and the whole placeholder.
   */
  public static List<String> split(@NotNull String node) {
    String escaped = new String(node);
    Matcher matcher = VAR.matcher(node);
    for (int start = 0; matcher.find(start); start = matcher.end(1)) {
      // Swapping ':' for '%' keeps the length unchanged, so match offsets taken from node remain
      // valid in escaped.
      escaped = escaped.substring(0, matcher.start(1)) + StringUtil.replace(escaped.substring(matcher.start(1), matcher.end(1)), ":", "%") +
          escaped.substring(matcher.end(1));
    }

    List<String> parts = StringUtil.split(escaped, ":");
    return ContainerUtil.map(parts, new Function<String, String>() {
          public String fun(String s) {
            // The '%' marks are turned back into ':' in every part.
            return StringUtil.replace(s, "%", ":");
          }
        });
  }

  /**
   * A placeholder whose id has a value is dropped from the text, with a warning if it carries a
   * format; one whose id is absent is kept verbatim.
   */
  public static String applyHeaders(@NotNull String text, @NotNull Map<String, Object> vars) {
    final Matcher matcher = IMPORT.matcher(text);
    final StringBuilder sb = new StringBuilder();
    int start;
    for (start = 0; matcher.find(start); start = matcher.end(1)) {
      String id = matcher.group(2);
      sb.append(text.substring(start, matcher.start(1)));

      Object value = vars.get(id);
      if (value != null) {
        // known import headers are dropped; formats are not supported
        String format = matcher.group(3);
        if (format != null) {
          LOG.warn(String.format("Unknown format while applying imports: %s", format));
        }
        sb.append("");
      }
      else {
        sb.append(matcher.group(1));
      }
    }

    // Copies whatever follows the last match.
    if (start < text.length()) {
      sb.append(text.substring(start));
    }

    return sb.toString();
  }

  /**
   * Replaces each placeholder with its value: ":identifier" escapes with '_' and replaces dots,
   * ":bundleIdentifier" escapes with '-' and keeps dots, other formats insert the raw value.
   * Unknown ids stay verbatim. The result then goes through applyHeaders.
   */
  public static String applyVars(@NotNull String text, @NotNull Map<String, Object> vars) {
    final Matcher matcher = VAR.matcher(text);
    final StringBuilder sb = new StringBuilder();
    int start;
    // Each search resumes at the end of the previous placeholder, and the text in between is
    // copied unchanged.
    for (start = 0; matcher.find(start); start = matcher.end(1)) {
      String id = matcher.group(2);
      Object value = vars.get(id);

      // a "None" application category empties the whole text
      if ("applicationCategory".equals(id) && value != null && "None".equals(value)) {
        return "";
      }

      sb.append(text.substring(start, matcher.start(1)));
      if (value != null) {
        String format = matcher.group(3);
        if (format != null) {
          if (":identifier".equals(format)) {
            sb.append(escape(value.toString(), '_', true));
          } else if (":bundleIdentifier".equals(format)) {
            sb.append(escape(value.toString(), '-', false));
          } else if (":XML".equals(format)) {
            if ("applicationCategory".equals(id)) {
              // Category values get a prefix and are lowercased, so "Games" becomes
              // "public.app-category.games"; the branch without a format does the same.
              sb.append("public.app-category.").append(value.toString().toLowerCase());
            }
            else {
              sb.append(value.toString());
            }
          } else {
            sb.append(value);
          }
        } else {
          if ("applicationCategory".equals(id)) {
            sb.append("public.app-category.").append(value.toString().toLowerCase());
          }
          else {
            sb.append(value);
          }
        }
      } else {
        sb.append(matcher.group(1));
      }
    }

    if (start < text.length()) {
      sb.append(text.substring(start));
    }

    return applyHeaders(sb.toString(), vars);
  }
}
