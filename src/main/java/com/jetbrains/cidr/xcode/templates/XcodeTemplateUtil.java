/*
 * Copies Xcode-style templates into a destination, expanding placeholders in file names and in
 * text file contents. fillCommonMacros and its project and file variants build the macro map.
 * copyRecursively then walks the template tree, substitutes macros in each child name and passes
 * each leaf file to copyContent, which rewrites text files through substituteMacros and copies
 * other files unchanged. substituteMacros runs passes until the text stops changing, and when a
 * variable map is given it also runs applyVars and applyHeaders. The remaining helpers split,
 * match and rank colon-separated node patterns in which '*' stands for one segment.
 */
package com.jetbrains.cidr.xcode.templates;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.JDOMUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.ui.mac.foundation.Foundation;
import com.intellij.util.Function;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.DateFormatUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.xcode.Xcode;
import com.jetbrains.cidr.xcode.frameworks.AppleFileType;
import com.jetbrains.cidr.xcode.frameworks.AppleFileTypeManager;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingFormat;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.swift.SwiftCompilerSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XcodeTemplateUtil {

    private XcodeTemplateUtil() {

    }

    private static final Logger LOG = Logger.getInstance(XcodeTemplateUtil.class);

    /**
     * Group 1 is the whole token, group 2 the variable name, and group 3 the optional ":format"
     * part with its colon. The lazy format group must end with a non-underscore character, so a
     * format needs at least two characters. For example, "___VARIABLE_name:XML___" yields group 3
     * ":XML", while ":x" makes the whole token fail to match.
     */
    @NonNls
    public static final Pattern VAR = Pattern.compile("(___VARIABLE_([\\w]+)(:[\\w]+?[^_])?___)");
    /**
     * Has the same shape as VAR but matches import-header tokens. Its groups are consumed by
     * applyHeaders.
     */
    public static final Pattern IMPORT = Pattern.compile("(___IMPORTHEADER_([\\w]+)(:[\\w]+?[^_])?___)");

    /**
     * Only the Boolean.TRUE instance (compared by identity) or a string equal to "YES" in any
     * letter case counts as true. Null and every other value give false.
     */
    public static boolean isTrue(@Nullable Object object) {
        return object == Boolean.TRUE || (object instanceof String && "YES".equalsIgnoreCase((String)object));
    }

    public static class TemplateIOException extends RuntimeException {
        public TemplateIOException(@NonNls String s) {
            super(s);
        }
    }

    @NotNull
    public static Function<File, Boolean> getTemplateFilesFilter() {
        // Rejects Finder metadata, the template descriptor plist and the template icon files,
        // comparing names without regard to case. Every other file passes, and so does every
        // directory. _copyRecursively also applies the filter to the root it is given.
        @NotNull Function<File, Boolean> function = file -> {
            @NonNls String name = file.getName();
            return !".DS_Store".equalsIgnoreCase(name)
                    && !"TemplateInfo.plist".equalsIgnoreCase(name)
                    && !"TemplateIcon.icns".equalsIgnoreCase(name)
                    && !"TemplateIcon.tiff".equalsIgnoreCase(name)
                    && !"TemplateIcon@2x.tiff".equalsIgnoreCase(name)
                    && !"TemplateIcon-1016.png".equalsIgnoreCase(name)
                    && !"TemplateIcon-1016@2x.png".equalsIgnoreCase(name)
                    && !"TemplateIcon.png".equalsIgnoreCase(name)
                    && !"TemplateIcon@2x.png".equalsIgnoreCase(name);
        };
        if (function == null) { $$$reportNull$$$0(0); }
        return function;
    }

    /**
     * Extensions here count as text even when the Apple file type registry does not know the file,
     * so macros are still expanded in them.
     */
    private static final Set<String> TEXT_FILE_EXTENSIONS = CollectionFactory.createFilePathSet(
            Arrays.asList("swift", "applescript", "c", "cp", "cpp", "exp", "fsh", "h", "m", "mm", "pbxproj", "pch", "plist",
                          "r", "strings", "txt", "vsh", "gradle", "kts", "xcconfig", "xib", "storyboard"));

    /**
     * The result decides whether copyContent expands macros or copies raw bytes. The special
     * version file is matched by its full name first. Otherwise the file is text if its registered
     * Apple file type says so, or if its extension is in the set above (&& binds tighter than ||).
     */
    public static boolean isTextFile(String fileName) {
        if (".xccurrentversion".equals(fileName)) {
            return true;
        }
        AppleFileType fileType = AppleFileTypeManager.getInstance().findFileTypeByFilename(fileName);
        return fileType != null && fileType.isTextFile() || TEXT_FILE_EXTENSIONS.contains(FileUtilRt.getExtension(fileName));
    }

    /**
     * Picks the charset from a byte-order mark and falls back to UTF-8 when no mark is found.
     */
    private static Charset guessUnicodeEncoding(byte[] bytes) {
        final Charset charset = new CharsetToolkit(bytes).guessFromBOM();
        return charset == null ? StandardCharsets.UTF_8 : charset;
    }

    /**
     * The macros map must be mutable, because per-file entries are added to it for the duration of
     * one file. Directories are not handled here; _copyRecursively only passes leaf files.
     */
    public static void copyContent(@NotNull Project project, @NotNull File src, @NotNull File dst, @NotNull Map<String, String> macros, @Nullable Map<String, Object> vars) throws IOException {
        if (project == null) { $$$reportNull$$$0(1); }
        if (src == null) { $$$reportNull$$$0(2); }
        if (dst == null) { $$$reportNull$$$0(3); }
        if (macros == null) { $$$reportNull$$$0(4); }
        if (isTextFile(dst.getName())) {
            try (FileInputStream stream = new FileInputStream(src);) {
                byte[] bytes = FileUtil.adaptiveLoadBytes(stream);
                // Files with extension "1" are decoded with the platform default charset instead
                // of BOM detection.
                final boolean manFile = FileUtilRt.extensionEquals(dst.getName(), "1");
                final Charset charset = manFile ? Charset.defaultCharset() : guessUnicodeEncoding(bytes);
                final String text = new String(bytes, charset);

                boolean removeFileName = false;
                boolean removeBaseName = false;
                // FILENAME and FILEBASENAMEASIDENTIFIER are added only when the caller has not
                // supplied them. They are removed after writing, so the next file in a recursive
                // copy gets its own name and not this one.
                if (!macros.containsKey("FILENAME")) {
                    removeFileName = true;
                    macros.put("FILENAME", dst.getName());
                }
                if (!macros.containsKey("FILEBASENAMEASIDENTIFIER")) {
                    removeBaseName = true;
                    // The base name without extension is escaped into identifier form, with '_' as
                    // the substitute character.
                    macros.put("FILEBASENAMEASIDENTIFIER", BuildSettingFormat.escape(FileUtilRt.getNameWithoutExtension(dst.getName()), '_', true, false));
                }

                final String result = substituteMacros(project, text, macros, vars);

                // The text is encoded with the same charset it was decoded with, so the output
                // keeps the template's encoding.
                FileUtil.writeToFile(dst, result.getBytes(charset));

                if (removeFileName) {
                    macros.remove("FILENAME");
                }
                if (removeBaseName) {
                    macros.remove("FILEBASENAMEASIDENTIFIER");
                }
            }
        }
        else {
            FileUtil.copy(src, dst);
        }
    }

    /**
     * Builds 32 characters from a 16-symbol alphabet and inserts hyphens before indexes 8, 12, 16
     * and 20. This gives the 8-4-4-4-12 layout, 36 characters in all.
     */
    public static String generateUuid() {
        Random rnd = new Random();
        final boolean test = ApplicationManager.getApplication().isUnitTestMode();
        // In unit-test mode every symbol is the same character, so the result is the same on every
        // call.
        final String dataSource = test ? "0000000000000000" : "0123456789ABCDEF";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            // The case labels have no break and need none. They only add the hyphen, and then the
            // digit append below runs for every index.
            switch (i) {
                case 8:
                case 12:
                case 16:
                case 20:
                    builder.append('-');
            }
            builder.append(dataSource.charAt(rnd.nextInt(16)));
        }
        return builder.toString();
    }

    /**
     * Returns the destination path of every leaf file written, in the order the directory listings
     * return them. Directories are created but not listed.
     */
    public static List<File> copyRecursively(@NotNull Project project, File src, File file, Map<String, String> macros, @Nullable Map<String, Object> vars, @Nullable Function<? super File, Boolean> filter) throws IOException {
        if (project == null) { $$$reportNull$$$0(5); }
        List<File> result = new ArrayList<>();
        _copyRecursively(project, src, file, macros, vars, filter, result, false);
        return result;
    }

    /**
     * Walks the same tree with the same name substitution but writes nothing. The result previews
     * which destination files a copy would produce.
     */
    public static List<File> findRecursively(@NotNull Project project, File src, File file, Map<String, String> macros, @Nullable Map<String, Object> vars, @Nullable Function<? super File, Boolean> filter) throws IOException {
        if (project == null) { $$$reportNull$$$0(6); }
        List<File> result = new ArrayList<>();
        _copyRecursively(project, src, file, macros, vars, filter, result, true);
        return result;
    }

    /**
     * Behaves like the filtered overload, with every file accepted.
     */
    public static List<File> copyRecursively(@NotNull Project project, File src, File file, Map<String, String> macros, @Nullable Map<String, Object> vars) throws IOException {
        if (project == null) { $$$reportNull$$$0(7); }
        List<File> result = new ArrayList<>();
        _copyRecursively(project, src, file, macros, vars, null, result, false);
        return result;
    }

    public static void _copyRecursively(@NotNull Project project, File src, File file, Map<String, String> macros, @Nullable Map<String, Object> vars, @Nullable Function<? super File, Boolean> filter, List<? super File> result, boolean fakeRun) throws IOException {
        if (project == null) { $$$reportNull$$$0(8); }
        // The filter is checked before the existence test, so a rejected path returns quietly even
        // if it does not exist. A path that passes the filter but is missing throws IOException.
        if (filter != null && !filter.fun(src)) {
            return;
        }

        if (!src.exists()) {
            throw new IOException("File not found: " + src);
        }

        if (src.isDirectory()) {
            File[] files = src.listFiles();
            if (files != null) {
                for (File child : files) {
                    // Each child's destination name has macros substituted. For example, a child
                    // named "___PROJECTNAME___.h" with PROJECTNAME=Demo becomes "Demo.h". A null
                    // listing (unreadable directory) is skipped, and an empty directory creates
                    // nothing.
                    _copyRecursively(project, child, new File(file, substituteMacros(project, child.getName(), macros, vars)), macros, vars, filter, result, fakeRun);
                }
            }
        }
        else {
            // The path is recorded before any write, so in fake-run mode the list still holds
            // every file that would be produced.
            result.add(file);
            if (!fakeRun) {
                // Parent directories are made only here, when a file is written. For this reason,
                // empty template directories never appear in the destination.
                File parentFile = file.getParentFile();
                parentFile.mkdirs();
                copyContent(project, src, file, macros, vars);
            }
        }
    }

    /**
     * Creates any missing parent directories. Returns false, without error, when the file already
     * exists.
     */
    public static boolean createFile(File file) throws IOException {
        file.getParentFile().mkdirs();
        return file.createNewFile();
    }

    @NotNull
    public static Map<String, String> fillProjectMacros(@NotNull Project project, @NotNull String productName, @Nullable String companyName, @Nullable String parentName, @Nullable String language) {
        if (project == null) { $$$reportNull$$$0(9); }
        if (productName == null) { $$$reportNull$$$0(10); }

        final Map<String, String> macros = fillCommonMacros(project, productName, companyName, language);

        putMacro("PACKAGENAMEASIDENTIFIER", BuildSettingFormat.escape(productName, '_', true, false), macros);
        putMacro("PACKAGENAMEASRFC1034IDENTIFIER", BuildSettingFormat.escape(productName, '-', true, false), macros);
        putMacro("PACKAGENAMEASXML", productName, macros);
        // parentName may be null. substituteMacros throws IllegalArgumentException if a token for
        // a null-valued macro appears in the text.
        putMacro("PARENTPACKAGENAME", parentName, macros);

        if (macros == null) { $$$reportNull$$$0(11); }
        return macros;
    }

    public static void putMacro(@NonNls String key, @NonNls String value, @NonNls Map<String, String> macros) {
        macros.put(key, value);
    }

    /**
     * "___GROUP___" must hold a PBXGroup or nothing, and "languageChoice" must hold a String or
     * nothing; any other type fails the casts. Without a group, the product name is empty and the
     * company is null, so the organization falls back to the placeholder name.
     */
    public static Map<String, String> fillFileCommonMacros(@NotNull Project project, @NonNls @NotNull Map<String, Object> values) {
        if (project == null) { $$$reportNull$$$0(12); }
        if (values == null) { $$$reportNull$$$0(13); }

        PBXGroup pbxGroup = (PBXGroup)values.get("___GROUP___");
        @NotNull String productName;
        @Nullable String companyName = null;
        if (pbxGroup != null) {
            PBXProjectFile projectFile = pbxGroup.getFile();
            productName = projectFile.getName();
            companyName = projectFile.getProjectObject().getOrganizationName();
        }
        else {
            productName = "";
        }
        return fillCommonMacros(project, productName, companyName, (String)values.get("languageChoice"));
    }

    /**
     * Returns a new HashMap on each call, so callers may add entries to it, as copyContent does.
     * In unit-test mode the date, year and user name are fixed values, so generated text is
     * repeatable.
     */
    public static Map<String, String> fillCommonMacros(@NotNull Project project, @NotNull String productName, @Nullable String companyName, @Nullable String language) {
        if (project == null) { $$$reportNull$$$0(14); }
        if (productName == null) { $$$reportNull$$$0(15); }

        final boolean test = ApplicationManager.getApplication().isUnitTestMode();
        final HashMap<String, String> macros = new HashMap<>();

        putMacro("PROJECTNAME", productName, macros);
        putMacro("PROJECTNAMEASIDENTIFIER", BuildSettingFormat.escape(productName, '_', true, false), macros);
        putMacro("PROJECTNAMEASXML", productName, macros);
        // This value itself contains a PROJECTNAME token. It is resolved only because
        // substituteMacros repeats its passes until nothing changes.
        putMacro("PACKAGENAMEPREVIEWCONTENT", "___PROJECTNAME___/Preview Content", macros);

        Date today = new Date();
        final String date = test ? "11/04/79" : DateFormatUtil.formatDate(today);
        final String year = test ? "1979" : new SimpleDateFormat("yyyy").format(today);
        final String userName = test ? "Yexela Vogep" : Foundation.fullUserName();
        final boolean noOrganization = companyName == null || companyName.trim().isEmpty();
        String organizationName = noOrganization ? "__MyCompanyName__" : companyName;
        organizationName = organizationName.endsWith(".") ? organizationName.substring(0, organizationName.length() - 1) : organizationName;
        // Starts with two spaces because FILEHEADER places this value right after "//".
        final String copyRight = noOrganization ? "" : "  Copyright \u00a9 " + year + " " + organizationName + ". All rights reserved.";
        final String rawCopyRight = AppCodeBundle.message("project.wizard.copyright", year, organizationName);
        final String humanReadableCopyRight = noOrganization ? "" : "<key>NSHumanReadableCopyright</key>\n<string>" + JDOMUtil.escapeText(rawCopyRight, false, false, true) + "</string>";

        putMacro("FULLUSERNAME", userName, macros);
        putMacro("DATE", date, macros);
        putMacro("YEAR", year, macros);
        putMacro("ORGANIZATIONNAME", organizationName, macros);
        putMacro("COPYRIGHT", copyRight, macros);
        putMacro("NSHUMANREADABLECOPYRIGHTPLIST", humanReadableCopyRight, macros);
        putMacro("PACKAGENAME", productName, macros);
        putMacro("TARGETNAME", productName, macros);
        // Only one of the two keys is set. Xcode 9 or later gets RUNNINGMACOSVERSION and older
        // versions get RUNNINGOSXVERSION, both with the same major macOS version that
        // BESTMACOSVERSION receives.
        putMacro(Xcode.getVersion().isOrGreaterThan(9) ? "RUNNINGMACOSVERSION" : "RUNNINGOSXVERSION", SystemInfo.getMacOSMajorVersion(), macros);
        putMacro("BESTMACOSVERSION", SystemInfo.getMacOSMajorVersion(), macros);
        putMacro("DEFAULT_MACOS_CODE_SIGN_IDENTITY", "-", macros);
        putMacro("DEFAULTTOOLCHAINSWIFTVERSION", getCompilerVersion(), macros);

        // SOURCELANGUAGE is left out entirely when no language is given, so a template token for
        // it stays unexpanded.
        if (language != null) {
            putMacro("SOURCELANGUAGE", language, macros);
        }

        //noinspection SpellCheckingInspection
        putMacro("FILEHEADER", "\n" +
                "//  ___FILENAME___\n" +
                "//  ___PACKAGENAME___\n" +
                "//\n" +
                "//  Created by ___FULLUSERNAME___ on ___DATE___.\n" +
                "//___COPYRIGHT___\n" +
                "//", macros);

        return macros;
    }

    @NotNull
    private static String getCompilerVersion() {
        final Version version = SwiftCompilerSettings.getCompilerVersion();
        final String s = Version.toCompactString(version.major, version.minor, 0);
        if (s == null) { $$$reportNull$$$0(16); }
        return s;
    }

    /**
     * shiftToFourSpaces counts indentation levels of four spaces. The tokenizer also returns the
     * "\n" delimiters, so only non-empty line pieces are indented. For example, level 2 turns
     * "a\n\nb" into eight spaces, "a", two newlines, eight spaces and "b". A level of zero or less
     * appends the text unchanged.
     */
    public static void appendToFile(File file, String s, int shiftToFourSpaces) throws IOException {
        String text = s;
        if (shiftToFourSpaces > 0) {
            final StringBuilder sb = new StringBuilder();
            final StringTokenizer st = new StringTokenizer(s, "\n", true);
            while (st.hasMoreTokens()) {
                final String s1 = st.nextToken();
                if (!s1.equals("\n")) {
                    sb.append(StringUtil.repeatSymbol(' ', shiftToFourSpaces * 4));
                }
                sb.append(s1);
            }
            text = sb.toString();
        }
        FileUtil.appendToFile(file, text);
    }

    @NotNull
    public static String substituteMacros(@NotNull Project project, @NotNull String text, @NotNull Map<String, String> macros, @Nullable Map<String, Object> vars) {
        if (project == null) { $$$reportNull$$$0(17); }
        if (text == null) { $$$reportNull$$$0(18); }
        if (macros == null) { $$$reportNull$$$0(19); }

        String result = text;
        for (String macro : macros.keySet()) {
            // For the key PROJECTNAME, this pattern matches "___PROJECTNAME___", "«PROJECTNAME»"
            // and "___PROJECTNAME:identifier___". In the last case, group 4 is "identifier".
            Pattern pattern = Pattern.compile("(\\u00AB|(___))" + Pattern.quote(macro) + "(:(\\w+))?(\\u00BB|(___))");

            final Matcher matcher = pattern.matcher(result);
            if (matcher.find()) {
                String macroValue = macros.get(macro);
                if (macroValue == null) {
                    // A key that is present with a null value fails only when its token actually
                    // appears in the text.
                    throw new IllegalArgumentException(String.format("Unable to find macro definition: '%s'", macro));
                }
                final String formatName = matcher.group(4);
                if (formatName != null) {
                    // The format name is lowercased before conversion, so ":Identifier" and
                    // ":identifier" select the same format.
                    macroValue = BuildSettingFormat.convert(macroValue, StringUtil.toLowerCase(formatName));
                }
                // The value is quoted before it goes into replaceAll, so a '$' or '\' in it is
                // kept as plain text. Every occurrence uses
                // the format of the first match, because group 4 is read from the first find only.
                result = matcher.replaceAll(Matcher.quoteReplacement(macroValue));
            }
            else if (result.equals(macro)) {
                result = macros.get(macro);
            }
        }
        // Variables are expanded on every pass, after all macros, so a macro value may contain
        // variable tokens.
        result = vars != null ? applyVars(project, result, vars) : result;
        return result.equals(text) ? result : substituteMacros(project, result, macros, vars);
    }

    /**
     * Finds "___name:format___" tokens. Their colon is turned into '%' so that
     * nodePathAndDefinition does not split on it. The colon is restored at the end.
     */
    private static final Pattern MACRO_IN_NODE = Pattern.compile("___(\\w+?):(\\w+?)___");

    /**
     * Splits a node on ':' into path segments and takes the text in parentheses as the definition;
     * the parentheses themselves are never kept. Trace for "a:b(x\)y):c": "a" and "b" become
     * segments, the escaped ')' stays literal, the definition is "x)y", and "c" becomes the last
     * segment. The result is (["a","b","c"], "x)y"). Empty segments are dropped, and with several
     * definitions the last non-empty one wins.
     */
    public static Pair<List<String>, String> nodePathAndDefinition(@NotNull String node) {
        if (node == null) { $$$reportNull$$$0(20); }
        node = normalizeVariable(node);
        node = MACRO_IN_NODE.matcher(node).replaceAll("___$1%$2___");
        final List<String> path = new ArrayList<>();
        String definition = null;
        StringBuilder content = new StringBuilder();
        boolean inDefinition = false;
        boolean onEscapedSymbol = false;
        for (int i = 0; i < node.length(); i++) {
            final char ch = node.charAt(i);
            boolean addToContent = false;
            if (!inDefinition) {
                // An opening parenthesis also ends the current segment, so "b(" stores "b" before
                // the definition starts.
                if (ch == '(') {
                    inDefinition = true;
                    addToContent = true;
                }
                if (ch == ':') {
                    addToContent = true;
                }
            }
            else {
                // The character after a backslash is kept literally, even ')' or '\'. The
                // backslash itself is skipped by the continue.
                if (onEscapedSymbol) {
                    onEscapedSymbol = false;
                }
                else {
                    if (ch == '\\') {
                        onEscapedSymbol = true;
                        continue;
                    }
                    else if (ch == ')') {
                        inDefinition = false;
                        if (content.length() > 0) {
                            definition = content.toString();
                        }
                        content = new StringBuilder();
                        continue;
                    }
                }
            }

            if (addToContent) {
                if (content.length() > 0) {
                    path.add(content.toString());
                }
                content = new StringBuilder();
            }
            else {
                content.append(ch);
            }
        }
        // A trailing segment is kept, and so is the remainder of an unclosed definition, which
        // becomes the last segment.
        if (content.length() > 0) {
            path.add(content.toString());
        }
        // Restores the colons that were turned into '%' inside macro and variable tokens.
        return Pair.create(ContainerUtil.map(path, s -> StringUtil.replace(s, "%", ":")), definition);
    }

    /**
     * Replaces ':' with '%' inside each VARIABLE token so its format suffix is not treated as a
     * path separator. The replacement keeps the length unchanged, so positions found by the
     * matcher on the original string stay valid in the rebuilt one.
     */
    private static String normalizeVariable(String node) {
        Matcher matcher = VAR.matcher(node);
        int pos = 0;
        while (matcher.find(pos)) {
            node = node.substring(0, matcher.start(1)) + StringUtil.replace(node.substring(matcher.start(1), matcher.end(1)), ":", "%") + node.substring(matcher.end(1));
            pos = matcher.end(1);
        }
        return node;
    }

    public static boolean patternMatches(String pattern, String node) {
        node = normalizeVariable(node);
        pattern = normalizeVariable(pattern);
        // Each '*' becomes one non-empty segment without ':'. All other pattern characters are
        // used as regex syntax, and the whole node must match. For example, "P:*:S" matches
        // "P:ios:S" but not "P:ios:x:S".
        final String expression = pattern.replaceAll("\\*", "([^:]+)");
        return node.matches(expression);
    }

    public static int comparePatterns(String s1, String s2) {
        // Each run of characters other than '*' and ':' becomes "1" and each '*' becomes "0". The
        // colons are kept, so only the shape of the pattern is left.
        s1 = normalizeVariable(s1).replaceAll("[^*:]+", "1").replaceAll("\\*", "0");
        s2 = normalizeVariable(s2).replaceAll("[^*:]+", "1").replaceAll("\\*", "0");

        final int length = s1.length();
        // Patterns of different shape cannot be ranked. Even "a" against "*x" differs in length
        // ("1" against "01") and throws.
        if (length != s2.length()) {
            throw new IllegalArgumentException("Invalid patterns:\n" + s1 + "\n" + s2);
        }

        // Scans from the last character backward and returns s2 minus s1 at the first difference.
        // For "a:*" (1:0) against "*:b" (0:1), index 2 gives '1'-'0' = 1, so in an ascending sort
        // "*:b" comes first. A pattern with a concrete segment further right ranks ahead.
        for (int i = length - 1; i >= 0; i--) {
            final int result = s2.charAt(i) - s1.charAt(i);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * This comparator inherits the shape rule, so every pattern sorted with it must reduce to the
     * same length.
     */
    public static final Comparator<String> PATTERNS_COMPARATOR = (o1, o2) -> XcodeTemplateUtil.comparePatterns(o1, o2);

    private static String applyHeaders(@NotNull Project project, @NotNull String text, @NotNull Map<String, Object> vars) {
        if (project == null) { $$$reportNull$$$0(21); }
        if (text == null) { $$$reportNull$$$0(22); }
        if (vars == null) { $$$reportNull$$$0(23); }

        // Copies the text between tokens unchanged. A token whose name is not in vars is copied
        // back verbatim.
        final Matcher matcher = IMPORT.matcher(text);
        final StringBuilder result = new StringBuilder();
        int pos = 0;
        while (matcher.find(pos)) {
            final String id = matcher.group(2);
            result.append(text, pos, matcher.start(1));
            final Object o = vars.get(id);
            if (o != null) {
                // Format suffixes are not applied to header tokens; a format suffix is only
                // logged.
                final String format = matcher.group(3);
                if (format != null) {
                    LOG.warn(String.format("Unknown format while applying imports: %s", format));
                }

                String value = "";
                if (o instanceof String) {
                }

                result.append(value);
            }
            else {
                result.append(matcher.group(1));
            }
            pos = matcher.end(1);
        }

        // Appends whatever follows the last token, or the whole text when no token was found.
        if (pos < text.length()) {
            result.append(text.substring(pos));
        }

        return result.toString();
    }

    public static String applyVars(@NotNull Project project, @NotNull String text, @NonNls @NotNull Map<String, Object> vars) {
        if (project == null) { $$$reportNull$$$0(24); }
        if (text == null) { $$$reportNull$$$0(25); }
        if (vars == null) { $$$reportNull$$$0(26); }

        // Rebuilds the text token by token. Unknown variables are logged and left in place, so a
        // later pass or a human can still see them.
        final Matcher matcher = VAR.matcher(text);
        @NonNls StringBuilder result = new StringBuilder();
        int pos = 0;
        while (matcher.find(pos)) {
            final String id = matcher.group(2);
            @NonNls final Object o = vars.get(id);
            // An applicationCategory of "None" blanks the entire text and returns at once,
            // skipping applyHeaders. This drops, for example, a whole category entry from a
            // generated file.
            if ("applicationCategory".equals(id) && o != null && "None".equals(o)) {
                return "";
            }
            result.append(text, pos, matcher.start(1));
            if (o == null) {
                LOG.warn("Unknown variable: " + id);
                result.append(matcher.group(1));
            }
            else {
                @NonNls final String format = matcher.group(3);
                if (format != null) {
                    // ":identifier" escapes with '_' and ":bundleIdentifier" escapes with '-'; the
                    // two calls differ in their boolean flags. Any other format suffix appends the
                    // raw value.
                    if (":identifier".equals(format)) {
                        result.append(BuildSettingFormat.escape(o.toString(), '_', true, false));
                    }
                    else if (":bundleIdentifier".equals(format)) {
                        result.append(BuildSettingFormat.escape(o.toString(), '-', false, false));
                    }
                    else if (":XML".equals(format)) {
                        // A category value is turned into a category identifier, with or without
                        // ":XML". For example, "Games" becomes "public.app-category.games".
                        if ("applicationCategory".equals(id)) {
                            result.append("public.app-category.").append(StringUtil.toLowerCase(o.toString()));
                        }
                        else {
                            result.append(o.toString());
                        }
                    }
                    else {
                        result.append(o);
                    }
                }
                else {
                    if ("applicationCategory".equals(id)) {
                        result.append("public.app-category.").append(StringUtil.toLowerCase(o.toString()));
                    }
                    else {
                        result.append(o);
                    }
                }
            }
            pos = matcher.end(1);
        }

        if (pos < text.length()) {
            result.append(text.substring(pos));
        }
        // Import-header tokens are handled after variables, so a variable value that contains such
        // a token is expanded as well.
        return applyHeaders(project, result.toString(), vars);
    }

    /**
     * Throws for a failed null check, choosing the message by index. Parameter indexes give an
     * IllegalArgumentException that names the parameter and its method. Indexes 0, 11 and 16 give
     * an IllegalStateException saying that getTemplateFilesFilter, fillProjectMacros or
     * getCompilerVersion returned null.
     */
    private static void $$$reportNull$$$0(int n) {
        String str;
        switch (n) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                str = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
                break;
            default:
                str = "@NotNull method %s.%s must not return null";
                break;
        }
        int n2;
        switch (n) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                n2 = 3;
                break;
            default:
                n2 = 2;
                break;
        }
        // Parameter messages take three format arguments (parameter, class, method), and
        // return-value messages take two (class, method).
        Object[] array = new Object[n2];
        switch (n) {
            case 1:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 12:
            case 14:
            case 17:
            case 21:
            case 24:
                array[0] = "project";
                break;
            case 2:
                array[0] = "src";
                break;
            case 3:
                array[0] = "dst";
                break;
            case 4:
            case 19:
                array[0] = "macros";
                break;
            case 10:
            case 15:
                array[0] = "productName";
                break;
            case 13:
                array[0] = "values";
                break;
            case 18:
            case 22:
            case 25:
                array[0] = "text";
                break;
            case 20:
                array[0] = "node";
                break;
            case 23:
            case 26:
                array[0] = "vars";
                break;
            default:
                array[0] = "com/jetbrains/cidr/xcode/templates/XcodeTemplateUtil";
                break;
        }
        switch (n) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                array[1] = "com/jetbrains/cidr/xcode/templates/XcodeTemplateUtil";
                break;
            case 11:
                array[1] = "fillProjectMacros";
                break;
            case 16:
                array[1] = "getCompilerVersion";
                break;
            default:
                array[1] = "getTemplateFilesFilter";
                break;
        }
        switch (n) {
            case 1:
            case 2:
            case 3:
            case 4:
                array[2] = "copyContent";
                break;
            case 5:
            case 7:
                array[2] = "copyRecursively";
                break;
            case 6:
                array[2] = "findRecursively";
                break;
            case 8:
                array[2] = "_copyRecursively";
                break;
            case 9:
            case 10:
                array[2] = "fillProjectMacros";
                break;
            case 12:
            case 13:
                array[2] = "fillFileCommonMacros";
                break;
            case 14:
            case 15:
                array[2] = "fillCommonMacros";
                break;
            case 17:
            case 18:
            case 19:
                array[2] = "substituteMacros";
                break;
            case 20:
                array[2] = "nodePathAndDefinition";
                break;
            case 21:
            case 22:
            case 23:
                array[2] = "applyHeaders";
                break;
            case 24:
            case 25:
            case 26:
                array[2] = "applyVars";
                break;
            default:
                break;
        }
        String format = String.format(str, array);
        switch (n) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                throw new IllegalArgumentException(format);
            default:
                throw new IllegalStateException(format);
        }
    }
}
