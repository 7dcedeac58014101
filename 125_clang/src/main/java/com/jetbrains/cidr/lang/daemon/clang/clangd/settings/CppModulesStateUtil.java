/*
 * Finds C++20 module declarations in source text and publishes module maps to the clangd-based
 * language service once it has started. A module name is parsed from document text using two
 * regexes: the exported-interface pattern is tried first, then the implementation/partition
 * pattern, which sets the isImpl flag. The result is stored in CppModulesState as a Cpp20Module.
 * updateModuleMap reads that state and sends the service the modules that have compile commands.
 * It then pushes two generated module-map documents, one for project modules and one wrapping
 * standard-library headers, and finally marks modules enabled in the service context.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.settings;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.jetbrains.cidr.CidrLog;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Cpp20Module;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CppModulesStateUtil {

    /**
     * The bracketed parts are character classes, not groups, so any run of dots, word characters
     * and plus signs is accepted after the first name segment; for example "export module a.b:c;"
     * matches.
     */
    public static final Pattern exportModulePattern = Pattern.compile("export\\s+module\\s+\\w+[.\\w+]*\\s*[:\\w+[.\\w+]*]*\\s*;");
    /**
     * Tried only when the export pattern finds nothing; a match here makes the getModuleName
     * overloads set isImpl to true.
     */
    public static final Pattern moduleImplOrInternalPartitionPattern = Pattern.compile("module\\s+\\w+[.\\w+]*\\s*[:\\w+[.\\w+]*]+\\s*;");

    /**
     * Headers listed inside the std.core module when the Windows prebuilt std.core.ifc is
     * detected; the other four std.* modules get their own short header lists in getModuleMapImpl.
     */
    private static final List<String> ALL_STD_CORE_HEADERS = List.of(
            "cstddef", "limits",  "cfloat",  "cstdint",
            "new",            "typeinfo",   "exception", "initializer_list",
            "csignal",  "cstdlib",  "stdexcept",     "system_error",
            "utility",  "tuple",     "optional",  "variant",
            "any",  "bitset",    "type_traits",   "ratio",
            "chrono",  "ctime",     "atomic",    "typeindex",
            "array",  "list",      "forward_list",  "vector",
            "deque",  "queue",     "stack", "map",
            "set",  "unordered_map",      "unordered_set", "iterator",
            "algorithm",  "execution", "functional",    "string_view",
            "string",  "cctype",     "cwctype",   "cwchar",
            "cstdlib",  "cuchar",    "locale", "codecvt",
            "clocale", "iosfwd",      "iostream",  "ios",
            "streambuf",  "istream",    "ostream",   "iomanip",
            "sstream",  "fstream",   "cstdio", "complex",
            "numeric",  "valarray",   "random", "cmath");

    public static boolean areCpp20ModulesEnabled() {
        return Registry.is("clion.clang.clangd.enable.cpp20.modules");
    }

    public static boolean isCpp20ModuleFile(@NotNull String fileName) {
        return fileName.endsWith(".ixx") || fileName.endsWith(".cppm") || fileName.endsWith(".mxx");
    }

    /**
     * Accepts the dedicated module-interface extensions plus ordinary C++ source extensions, so
     * callers can treat any of these files as a possible module unit.
     */
    public static boolean maybeCpp20ModuleFile(@NotNull String filePath) {
        return isCpp20ModuleFile(filePath)
                || filePath.endsWith(".cpp")
                || filePath.endsWith(".cc")
                || filePath.endsWith(".cxx");
    }

    /**
     * Scans the whole document with find, so the first declaration anywhere in the text wins. The
     * name is the last space-separated token after the trailing ";" is trimmed: "export module
     * foo;" becomes "export module foo", and "foo" is returned with isImpl false.
     */
    @Nullable
    public static String getModuleName(@NotNull DocumentEvent event, @NotNull Ref<Boolean> isImpl) {
        try {
            final CharSequence text = event.getDocument().getImmutableCharSequence();
            Matcher m = exportModulePattern.matcher(text);
            // Reset before matching so the Ref never keeps a value from an earlier call; when
            // neither pattern matches it stays false.
            isImpl.set(false);

            if (!m.find()) {
                m = moduleImplOrInternalPartitionPattern.matcher(text);
                if (!m.find())
                    return null;
                isImpl.set(true);
            }

            final String line = m.group(0);
            final @NotNull List<String> parts = StringUtil.split(StringUtil.trimEnd(line, ";"), " ");
            return parts.get(parts.size() - 1);
        } catch (IndexOutOfBoundsException ex) {
            return null;
        }
    }

    /**
     * Same parsing as the event overload, but the text is an immutable snapshot taken under a read
     * action, so the regex work runs outside the lock. If the file has no document, null is
     * returned and isImpl is left untouched.
     */
    @Nullable
    public static String getModuleName(@NotNull VirtualFile moduleVFile, @NotNull Ref<Boolean> isImpl) {
        final CharSequence text = ReadAction.compute(() -> {
            final Document document = FileDocumentManager.getInstance().getDocument(moduleVFile);
            if (document == null) return null;
            return document.getImmutableCharSequence();
        });

        if (text == null) return null;
        Matcher m = exportModulePattern.matcher(text);
        isImpl.set(false);

        if (!m.find()) {
            m = moduleImplOrInternalPartitionPattern.matcher(text);
            if (!m.find())
                return null;
            isImpl.set(true);
        }

        final String line = m.group(0);
        final @NotNull List<String> parts = StringUtil.split(StringUtil.trimEnd(line, ";"), " ");
        return parts.get(parts.size() - 1);
    }

    /**
     * Does nothing unless the project is alive, a provider exists and its service has already
     * started. The three lists are index-aligned (name, compile command, preprocessor defines) and
     * take only modules that have a compile command. The project module map is built from every
     * module in the state.
     */
    public static void updateModuleMap(@NotNull CppModulesState state, @NotNull Project project) {
        if (project.isDisposed()) return;
        final @Nullable ClangLanguageServiceProvider provider = ClangLanguageServiceProvider.getProvider(project);
        if (provider == null) return;
        final @Nullable ClangLanguageService service = provider.getIfStarted();
        if (service == null) return;
        final @NotNull ClangUrlConverter converter = service.getUrlConverter();

        final ArrayList<String> moduleNames = new ArrayList<>();
        final ArrayList<ClionCompileCommandParams> moduleCCParams = new ArrayList<>();
        final ArrayList<String> modulePPDefines = new ArrayList<>();

        // Copies the map values into a new list, so the sorting here and in
        // getAsCpp20ModuleMapImpl reorders only the copy.
        final List<Cpp20Module> modules = state.byPath(modmap -> new ArrayList<>(modmap.values()));
        Collections.sort(modules, Comparator.comparing(Cpp20Module::getName));

        for (Cpp20Module cppModule : modules) {
            final @Nullable ClionCompileCommandParams ccParams = cppModule.getCompileCommand();
            if (ccParams != null) {
                moduleNames.add(cppModule.getName());
                moduleCCParams.add(ccParams);
                modulePPDefines.add(cppModule.getPPDefines());
            }
        }
        service.notifyModuleMappingChanged(moduleNames, moduleCCParams, modulePPDefines);

        service.notifyDocumentChanged(
                VirtualFileManager.constructUrl("file", service.getContext().getCpp20ModuleMapPath()),
                getAsCpp20ModuleMapImpl(converter, modules));
        service.notifyDocumentChanged(VirtualFileManager.constructUrl("file", service.getContext().getModuleMapPath()), getModuleMapImpl(project));

        // Set only after both map documents have been sent.
        service.getContext().setCpp20ModulesEnabled(true);
    }

    public static void tryAddModuleWithoutCompileCommand(@NotNull CppModulesState state, @NotNull File moduleFile) {
        // Looks the file up without refreshing the VFS; a file it cannot find is skipped silently.
        VirtualFile srcFile = VfsUtil.findFileByIoFile(moduleFile, false);
        if (srcFile != null) {
            tryAddModuleWithoutCompileCommand(state, srcFile);
        }
    }

    /**
     * Registers the module with two null constructor arguments in place of the compile-command
     * data; a file without a recognisable declaration adds nothing.
     */
    public static void tryAddModuleWithoutCompileCommand(@NotNull CppModulesState state, @NotNull VirtualFile moduleVFile) {
        final Ref<Boolean> isImpl = new Ref<>();
        final String modName = getModuleName(moduleVFile, isImpl);
        if (modName != null)
            state.addCppModule(new Cpp20Module(modName, null, null, moduleVFile.getPath(), isImpl.get()));
    }

    /**
     * Returns an empty string when the project has no header search paths. On Windows, a built-in
     * include directory whose sibling "ifc" folder holds std.core.ifc yields the five std.*
     * modules; for example "/x/include" is checked through "/x/ifc/x64/Release/std.core.ifc". In
     * every other case, each extension-less file in a built-in directory gets its own module.
     */
    @NotNull
    private static String getModuleMapImpl(@NotNull Project project) {
        final StringBuilder sb = new StringBuilder();

        final List<HeadersSearchPath> headersSearchPaths = ClangUtils.headerSearchPathsForProject(project);
        if (headersSearchPaths != null) {

            boolean hasStdModules = false;
            if (SystemInfo.isWindows) {
                for (HeadersSearchPath headerSearchPath : headersSearchPaths) {
                    if (headerSearchPath.isBuiltInHeaders() && headerSearchPath.getPath().endsWith("include")) {
                        // The ifc folder is resolved next to the include directory, through its
                        // parent.
                        final Path ifcPath = Paths.get(new File(headerSearchPath.getPath()).getParentFile().getAbsolutePath(), "ifc");
                        if (Files.exists(ifcPath) && hasStdCoreIfc(ifcPath)) {
                            hasStdModules = true;
                            String includePath = FileUtil.toSystemIndependentName(headerSearchPath.getPath());
                            appendStdModule(sb, includePath, "std.regex", List.of("regex"));
                            appendStdModule(sb, includePath, "std.filesystem", List.of("filesystem"));
                            appendStdModule(sb, includePath, "std.memory", List.of("memory"));
                            appendStdModule(sb, includePath, "std.threading", List.of("atomic", "condition_variable", "future", "mutex", "shared_mutex", "thread"));
                            appendStdModule(sb, includePath, "std.core", ALL_STD_CORE_HEADERS);
                        }
                    }
                }
            }

            // Fallback runs when no prebuilt std modules were found, including on every
            // non-Windows system.
            if (!hasStdModules) {
                HashSet<String> uniqueIncludes = new HashSet<>();
                for (HeadersSearchPath headerSearchPath : headersSearchPaths) {
                    if (!headerSearchPath.isBuiltInHeaders()) continue;

                    File[] files = new File(headerSearchPath.getPath()).listFiles();
                    if( files == null) continue;
                    final String includePath = FileUtil.toSystemIndependentName(headerSearchPath.getPath());
                    for (File child : files) {
                        // Keeps names such as "vector" and skips "stdio.h" and subdirectories.
                        if (child.isDirectory() || child.getName().contains(".")) continue;
                        // A header found in several built-in directories is emitted only for the
                        // first one in search-path order.
                        if (uniqueIncludes.contains(child.getName())) continue;

                        String name = child.getName();
                        uniqueIncludes.add(name);
                        appendStdModule(sb, includePath, "std.clionInternalModule." + name, List.of(name));
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * Sorts the caller's list in place by name, and for equal names puts the interface (isImpl
     * false) before the implementation, because Boolean.compare orders false first. Only the first
     * unit of each name gets a module block, so for foo as a.cpp (impl) and a.cppm (interface) the
     * block points at a.cppm. Each path goes through the converter's WSL fix.
     */
    @NotNull
    static String getAsCpp20ModuleMapImpl(@NotNull ClangUrlConverter converter, @NotNull List<Cpp20Module> modules) {
        final StringBuilder sb = new StringBuilder();
        Collections.sort(modules, (lhs, rhs) -> {
            if (lhs.getName().equals(rhs.getName()))
                return Boolean.compare(lhs.isImpl(), rhs.isImpl());
            return lhs.getName().compareTo(rhs.getName());
        });

        final Map<String, List<Cpp20Module>> processedModules = new HashMap<>();
        for (Cpp20Module cppModule : modules) {
            // Grouping by name also gathers the entries for the duplicate warning below.
            List<Cpp20Module> prevModules = processedModules.computeIfAbsent(cppModule.getName(), key -> new ArrayList<>());
            prevModules.add(cppModule);

            if (prevModules.size() == 1) {
                sb.append("module ").append(cppModule.getName()).append(" {\n");
                final String modulePath = converter.fixWslPathWhenRequired(cppModule.getSourcePath());
                sb.append("  header \"").append(modulePath).append("\"\n");
                sb.append("}\n");
            }
        }

        final StringBuilder warningBuilder = new StringBuilder();
        // HashMap iteration means duplicate entries appear in no fixed order. With four units
        // named foo, the line reads "Module 'foo': 4 duplicates in a.cppm, b.cpp and 2 more".
        for (List<Cpp20Module> similarModules : processedModules.values()) {
            if (similarModules.size() > 1) {
                if (!warningBuilder.isEmpty()) warningBuilder.append("\n");
                warningBuilder.append("Module '").append(similarModules.get(0).getName()).append("': ").append(similarModules.size()).append(" duplicates in ");
                // Safe to read indices 0 and 1 here because this branch requires at least two
                // entries.
                for (int i = 0; i < 2; ++i) {
                    if (i > 0) warningBuilder.append(", ");
                    warningBuilder.append(new File(similarModules.get(i).getSourcePath()).getName());
                }
                if (similarModules.size() > 2) warningBuilder.append(" and ").append(similarModules.size() - 2).append(" more");
            }
        }

        // All duplicates are reported together in one log warning.
        if (!warningBuilder.isEmpty()) CidrLog.LOG.warn(warningBuilder.toString());

        return sb.toString();
    }

    private static boolean hasStdCoreIfc(@NotNull Path ifcPath) {
        // Either the x64 or the x86 Release build of std.core.ifc is enough to count.
        return Files.exists(Paths.get(ifcPath.toString(), "x64", "Release", "std.core.ifc")) ||
                Files.exists(Paths.get(ifcPath.toString(), "x86", "Release", "std.core.ifc"));
    }

    /**
     * Writes one block per call; for example "std.memory" with include path "/x/include" gives
     * module std.memory { header "/x/include/memory" }.
     */
    private static void appendStdModule(@NotNull StringBuilder sb, @NotNull String includePath, @NotNull String moduleName, @NotNull List<String> headers) {
        sb.append("module ").append(moduleName).append(" {\n");
        for (String header : headers) {
            sb.append("  header \"").append(includePath).append("/").append(header).append("\"\n");
        }
        sb.append("}\n");
    }
}
