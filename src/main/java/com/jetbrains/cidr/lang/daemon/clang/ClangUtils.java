/*
 * Builds the clang command line used to analyse a C-family file. createCompilationCommand reads
 * the file's resolve configuration inside one read action and passes its compiler switches through
 * a chain of filters. Each filter returns the switches that remain and may add replacements to a
 * shared switch builder. The include paths and a target triple are added next, and the
 * preprocessor defines sent with the command are cleaned. Alongside sit per-project on/off
 * overrides for clangd features, kept as project user data that take precedence over
 * ClangdSettings, plus logging helpers gated by the clangd debug level and future helpers that
 * wait for, time out and link asynchronous clangd work on one shared scheduler thread.
 */
package com.jetbrains.cidr.lang.daemon.clang;

import com.jetbrains.cidr.lang.workspace.OCResolveConfigurations;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.CidrPathManager;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.daemon.OCAnnotator;
import com.jetbrains.cidr.lang.daemon.OCAnnotatorEnabler;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.resolve.OCResolveUtil;
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches;
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder;
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.compiler.ClangSwitchBuilder;
import com.jetbrains.cidr.lang.workspace.compiler.MSVCCompilerKt;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClangUtils {
    /**
     * Project user-data keys that, when set, replace the architecture, OS and environment parts of
     * the generated --target triple; each detect method consults its key before inspecting any
     * defines.
     */
    public static final Key<String> CLANGD_ARCHITECTURE = Key.create("CLANGD_ARCHITECTURE");
    public static final Key<String> CLANGD_OS = Key.create("CLANGD_OS");
    public static final Key<String> CLANGD_ENVIRONMENT = Key.create("CLANGD_ENVIRONMENT");

    @NotNull
    public static final Logger LOG = Logger.getInstance(ClangUtils.class.getName());
    /**
     * Digit counts used by detectEnvironment to split an _MSC_FULL_VER value into major, minor and
     * build parts; for example 192930133 becomes msvc19.29.30133.
     */
    private static final int MSVC_MAJOR_LENGTH = 2;
    private static final int MSVC_MINOR_LENGTH = 2;

    /** The resolve configuration, root file and language a file is compiled with. */
    public static class ResolveInfo {
        @NotNull public final OCResolveConfiguration configuration;
        @NotNull public final VirtualFile root;
        @NotNull public final OCLanguageKind languageKind;
        public final boolean guessed;

        public ResolveInfo(@NotNull OCResolveConfiguration configuration, @NotNull VirtualFile root, @NotNull OCLanguageKind languageKind,
                           boolean guessed) {
            this.configuration = configuration;
            this.root = root;
            this.languageKind = languageKind;
            this.guessed = guessed;
        }
    }

    /**
     * One clang invocation: the file being analysed, the file whose compilation context is used as
     * entry, the working directory, the driver, the option list and the filtered defines text that
     * accompanies the options.
     */
    public static final class ClangCompilationCommand {
        @NotNull public final String inputFile;
        @NotNull public final String entryFile;
        @NotNull public final String workingDir;
        @NotNull public final String compilerExecutable;
        @NotNull public final List<String> compilerOptions;
        @Nullable public final String preprocessorDefines;

        public ClangCompilationCommand(
                @NotNull String inputFile,
                @NotNull String entryFile,
                @NotNull String workingDir,
                @NotNull String compilerExecutable,
                @NotNull List<String> compilerOptions,
                @Nullable String defines) {
            this.inputFile = inputFile;
            this.entryFile = entryFile;
            this.workingDir = workingDir;
            this.compilerExecutable = compilerExecutable;
            // The option list is exposed as a read-only view, so derive copies it instead of
            // appending in place; a caller that later changes the list it passed in would still
            // see those changes through this view.
            this.compilerOptions = Collections.unmodifiableList(compilerOptions);
            this.preprocessorDefines = defines;
        }

        @NotNull
        public ClangCompilationCommand derive(String... moreOptions) {
            List<String> newOptions = new ArrayList<>(compilerOptions.size() + moreOptions.length);
            newOptions.addAll(compilerOptions);
            newOptions.addAll(Arrays.asList(moreOptions));
            return new ClangCompilationCommand(
                    inputFile,
                    entryFile,
                    workingDir,
                    compilerExecutable,
                    newOptions,
                    preprocessorDefines);
        }
    }

    /**
     * Everything that touches the project model runs in one read action, and the results leave the
     * lambda through Ref holders because the lambda cannot assign locals. The error-limit switch
     * and the define filtering in preparePreprocessorDefines run after the lock is released, so
     * the error limit is always the last option.
     */
    @NotNull
    public static ClangCompilationCommand createCompilationCommand(@NotNull OCFile ocFile, @NotNull ClangCompilationInfo ccInfo, boolean useInputFileAsEntryFile)
            throws IOException {
        CidrSwitchBuilder compilerOptions = new CidrSwitchBuilder();
        Application application = ApplicationManager.getApplication();
        Ref<String> compilerExecutableRef = Ref.create();
        Ref<File> compilerWorkingDirRef = Ref.create();
        Ref<String> preprocessorDefinesRef = Ref.create();
        Ref<String> inputFileRef = Ref.create();
        Ref<String> entryFileRef = Ref.create();

        application.runReadAction((ThrowableComputable<Object, RuntimeException>) () -> {
            // A disposed project ends the work with ProcessCanceledException instead of reading
            // configuration from it.
            if (ccInfo.getProject().isDisposed()) {
                throw new ProcessCanceledException();
            }

            OCResolveConfiguration configuration = ccInfo.getConfiguration();
            OCLanguageKind languageKind = ccInfo.getLanguageKind();
            VirtualFile rootVirtualFile = ccInfo.getRootVirtualFile();
            OCCompilerKind compiler = ccInfo.getCompilerKind();
            File compilerExecutable = ccInfo.getCompilerExecutable();

            // The defines are joined one per line; this same text is searched for __cplusplus here
            // and later split back into lines by preparePreprocessorDefines.
            String ppDefines = String.join("\n", configuration.getCompilerSettings(languageKind, rootVirtualFile).getPreprocessorDefines());
            // For MSVC, use the clang driver that matches the language indicated by the defines.
            if (compiler == OCCompilerKind.MSVC) {
                if (ppDefines.contains("__cplusplus")) {
                    compilerExecutableRef.set("clang++");
                } else {
                    compilerExecutableRef.set("clang");
                }
            } else {
                // For compilers other than MSVC, the configured executable's absolute path is the
                // driver.
                compilerExecutableRef.set(compilerExecutable.getAbsolutePath());
            }

            compilerWorkingDirRef.set(ccInfo.getCompilerWorkingDir());
            // Order matters. addCompilerSwitches puts its generated switches (-x, converted -D,
            // warnings, --target, -fms-compatibility) before the surviving project switches, and
            // the include directories are added only after all of them.
            addCompilerSwitches(ocFile, ccInfo, compilerOptions);
            addIncludeDirectories(ccInfo, compilerOptions);

            preprocessorDefinesRef.set(ppDefines);

            // A file with no virtual file of its own falls back to the one held by its view
            // provider, so an input path is still available.
            VirtualFile inputVirtualFile = ocFile.getVirtualFile() != null
                    ? ocFile.getVirtualFile()
                    : ocFile.getViewProvider().getVirtualFile();

            inputFileRef.set(inputVirtualFile.getPath());
            entryFileRef.set(rootVirtualFile.getPath());

            return null;
        });

        // -ferror-limit=0 removes clang's cap on the number of reported errors.
        compilerOptions.addSingleRaw("-ferror-limit=0");

        // With useInputFileAsEntryFile the analysed file is also the entry file; otherwise the
        // configuration's root file is used.
        String entryFile = useInputFileAsEntryFile ? inputFileRef.get() : entryFileRef.get();
        return new ClangCompilationCommand(
                inputFileRef.get(),
                entryFile,
                compilerWorkingDirRef.get().getAbsolutePath(),
                compilerExecutableRef.get(),
                compilerOptions.getArgs(),
                preparePreprocessorDefines(preprocessorDefinesRef.get()));
    }

    /**
     * Each stage takes the current switches and returns those still to be passed, adding its own
     * raw switches to switchBuilder at once; those additions therefore come before the surviving
     * project switches, which addAll appends last. Search paths and MSVC-style arguments are
     * removed before the warnings are processed, so stages further down never see them.
     */
    private static void addCompilerSwitches(@NotNull OCFile ocFile, @NotNull ClangCompilationInfo ccInfo, @NotNull CidrSwitchBuilder switchBuilder) {
        OCCompilerSettings compilerSettings = ccInfo.getCompilerSettings();
        CidrCompilerSwitches compilerSwitches = compilerSettings.getCompilerSwitches();
        if (compilerSwitches == null) {
            // A configuration without switches is treated as an empty list, so the stages below
            // need no null checks.
            compilerSwitches = CidrCompilerSwitches.EMPTY;
        }

        compilerSwitches = addInputLanguageIfNeeded(ccInfo, compilerSwitches, switchBuilder);
        compilerSwitches = filterOutErroneousFlags(compilerSwitches);
        compilerSwitches = filterOutSearchPaths(compilerSwitches);
        compilerSwitches = filterOutOrFixUnknownArguments(ccInfo, compilerSwitches, switchBuilder);
        compilerSwitches = applyUserClangWarnings(compilerSwitches, ocFile, switchBuilder);
        compilerSwitches = addTargetIfNeeded(ccInfo, compilerSwitches, switchBuilder);
        compilerSwitches = addCompatibilityModeIfNeeded(ccInfo, compilerSwitches, switchBuilder);

        switchBuilder.addAll(compilerSwitches);
    }

    /**
     * A user-supplied "-x" anywhere in the raw switches wins and nothing is added; otherwise the
     * language kind picks the value, for example CPP adds "-x" "c++". Kinds that are not a
     * CLanguageKind add nothing, and the switches are always returned unchanged.
     */
    private static CidrCompilerSwitches addInputLanguageIfNeeded(
            @NotNull ClangCompilationInfo ccInfo,
            @NotNull CidrCompilerSwitches compilerSwitches,
            @NotNull CidrSwitchBuilder switchBuilder) {
        for (String arg : compilerSwitches.getList(CidrCompilerSwitches.Format.RAW)) {
            if (arg.equals("-x")) {
                return compilerSwitches;
            }
        }
        OCLanguageKind kind = ccInfo.getLanguageKind();
        if (kind instanceof CLanguageKind) {
            switch ((CLanguageKind)kind) {
                case C:
                    switchBuilder.addSingleRaw("-x");
                    switchBuilder.addSingleRaw("c");
                    break;
                case OBJ_C:
                    switchBuilder.addSingleRaw("-x");
                    switchBuilder.addSingleRaw("objective-c");
                    break;
                case CPP:
                    switchBuilder.addSingleRaw("-x");
                    switchBuilder.addSingleRaw("c++");
                    break;
                case OBJ_CPP:
                    switchBuilder.addSingleRaw("-x");
                    switchBuilder.addSingleRaw("objective-c++");
                    break;
                // Any other CLanguageKind constant is only logged; without -x, clang falls back to
                // inferring the language from the file name.
                default:
                    LOG.warn("Unexpected language kind: " + kind);
                    break;
            }
        }

        return compilerSwitches;
    }

    /**
     * Only MSVC configurations get -fms-compatibility; the switches pass through unchanged in
     * every case.
     */
    @NotNull
    private static CidrCompilerSwitches addCompatibilityModeIfNeeded(
            @NotNull ClangCompilationInfo ccInfo,
            @NotNull CidrCompilerSwitches compilerSwitches,
            @NotNull CidrSwitchBuilder switchBuilder) {
        if (ccInfo.getCompilerKind() != OCCompilerKind.MSVC) {
            return compilerSwitches;
        }
        switchBuilder.addSingleRaw("-fms-compatibility");
        return compilerSwitches;
    }

    /**
     * When no project switch starts with --target=, a triple arch-vendor-os-environment is built
     * from the defines with vendor fixed to "unknown". For example, defines containing __x86_64__
     * and __linux__ give --target=x86_64-unknown-linux-unknown. When no architecture is
     * recognised, no target is added at all.
     */
    @NotNull
    private static CidrCompilerSwitches addTargetIfNeeded(
            @NotNull ClangCompilationInfo ccInfo,
            @NotNull CidrCompilerSwitches compilerSwitches,
            @NotNull CidrSwitchBuilder switchBuilder) {
        boolean hasTargetRelatedParams = false;
        for (String arg : compilerSwitches.getList(CidrCompilerSwitches.Format.RAW)) {
            if (arg.startsWith("--target=")) {
                hasTargetRelatedParams = true;
                break;
            }
        }
        if (!hasTargetRelatedParams) {
            // The defines are read again from the configuration for the file's language and root
            // file, rather than taken from the copy made in createCompilationCommand.
            String defines = String.join("\n", ccInfo.getConfiguration().getCompilerSettings(ccInfo.getLanguageKind(), ccInfo.getRootVirtualFile()).getPreprocessorDefines());
            String architecture = detectArchitecture(ccInfo.getProject(), defines);
            String vendor = "unknown";
            String os = detectOS(ccInfo.getProject(), defines);
            String environment = detectEnvironment(ccInfo.getProject(), defines);

            // In unit tests, no target is added when the OS is unknown
            if (architecture != null && (!ApplicationManager.getApplication().isUnitTestMode() || !os.equals("unknown"))) {
                switchBuilder.addSingleRaw("--target=" + architecture + "-" + vendor + "-" + os + "-" + environment);
            }
        }
        return compilerSwitches;
    }

    /**
     * A forced CLANGD_ARCHITECTURE value wins. Otherwise the first matching group decides, using
     * substring tests on the whole define text, so the order of the branches matters: _M_ARM is a
     * substring of _M_ARM64, so arm64 must be tested before arm. Returns null when nothing
     * matches.
     */
    @Nullable
    private static String detectArchitecture(@NotNull Project project, @NotNull String defines) {
        String forced = project.getUserData(CLANGD_ARCHITECTURE);
        if (forced != null) {
            return forced;
        }

        String architecture = null;
        if (defines.contains("__x86_64__")
                || defines.contains("__amd64__")
                || defines.contains("_M_X64")
                || defines.contains("_M_AMD64")) {
            architecture = "x86_64";
        } else if (defines.contains("__i386__")
                || defines.contains("__i486__")
                || defines.contains("__i586__")
                || defines.contains("__i686__")
                || defines.contains("__i786__")
                || defines.contains("__i886__")
                || defines.contains("__i986__")
                || defines.contains("_M_IX86")
                || defines.contains("_M_I86")
                || defines.contains("__X86__")
                || defines.contains("__I86__")
                || defines.contains("_X86_")) {
            architecture = "i386";
        } else if (defines.contains("__aarch64__")
                || defines.contains("_M_ARM64")) {
            architecture = "arm64";
        } else if (defines.contains("__arm__")
                || defines.contains("_M_ARM")) {
            architecture = "arm";
        } else if (defines.contains("__mips__")) {
            architecture = "mips";
        } else if (defines.contains("__powerpc64__")) {
            architecture = "powerpc64";
        } else if (defines.contains("__powerpc__")
                || defines.contains("_M_PPC")) {
            architecture = "powerpc";
        }

        return architecture;
    }

    /**
     * A forced CLANGD_OS value wins; otherwise the first matching branch decides, testing
     * Apple/Mach before Windows, Linux and FreeBSD. For example, defines with _WIN32 give
     * "windows", and defines matching none of the branches give "unknown".
     */
    @NotNull
    private static String detectOS(@NotNull Project project, @NotNull String defines) {
        String forced = project.getUserData(CLANGD_OS);
        if (forced != null) {
            return forced;
        }

        if (defines.contains("__APPLE__") || defines.contains("__MACH__")) {
            return "darwin";
        } else if (defines.contains("_WIN32") || defines.contains("_WIN64")) {
            return "windows";
        } else if (defines.contains("__linux__")) {
            return "linux";
        } else if (defines.contains("__FreeBSD__")) {
            return "freebsd";
        }

        return "unknown";
    }

    /**
     * A forced CLANGD_ENVIRONMENT value wins; otherwise Cygwin is tested before MinGW, and both
     * before the MSVC version. When _MSC_FULL_VER is the last line, it has no trailing newline,
     * indexOf returns -1 and the result is "unknown".
     */
    @NotNull
    private static String detectEnvironment(@NotNull Project project, @NotNull String defines) {
        String forced = project.getUserData(CLANGD_ENVIRONMENT);
        if (forced != null) {
            return forced;
        }

        if (defines.contains("__CYGWIN__")) {
            return "cygnus";
        } else if (defines.contains("__MINGW32__") || defines.contains("__MINGW64__")) {
            return "gnu";
        } else if (defines.contains("_MSC_FULL_VER")) {
            // The +1 skips the single separator after the macro name, and the value runs to the
            // next newline; for example "#define _MSC_FULL_VER 192930133\n" yields "192930133".
            int versionStartPos = defines.indexOf("_MSC_FULL_VER") + "_MSC_FULL_VER".length() + 1;
            int versionEndPos = defines.indexOf('\n', versionStartPos);
            if (versionStartPos >= 0 && versionEndPos >= 0) {
                String version = defines.substring(versionStartPos, versionEndPos);
                // Only values longer than four characters are split, so a short value falls
                // through to "unknown".
                if (version.length() > MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH) {
                    return "msvc"
                        + version.substring(0, MSVC_MAJOR_LENGTH)
                        + "."
                        + version.substring(MSVC_MAJOR_LENGTH, MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH)
                        + "."
                        + version.substring(MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH);
                }
            }
        }

        return "unknown";
    }

    /**
     * Holder class: the JVM initialises it on first access, so the MSVC builtin-macro set and the
     * regex are built only when MSVC define filtering first needs them.
     */
    private static class MacrosNames {
        @NotNull
        private static final Set<String> MSVC_MACORS_NAMES = new HashSet<>(MSVCCompilerKt.getBuiltinMacrosNames());
        @NotNull
        private static final Pattern DEFINE_NAME = Pattern.compile("#define ([\\w]+)");
    }

    /**
     * Splits the defines into lines and drops the lines that define the listed feature-test and
     * builtin macros. On a Windows host whose defines mention _MSC_VER, it also drops defines
     * whose names are MSVC builtins. Every surviving line is rejoined with its own newline, and
     * the builtin-to-intrinsic mappings are appended at the end.
     */
    private static String preparePreprocessorDefines(@NotNull String defines) {
        String[] definesArray = defines.split("\n");
        // This depends on the host OS and on the defines text, not on the configuration's compiler
        // kind.
        boolean isMSVC = SystemInfo.isWindows
                && Arrays.stream(definesArray).anyMatch(define -> define.contains("_MSC_VER"));

        // Lines are matched by exact prefix, so a define of the same macro written with a
        // different parameter spelling, such as "#define __has_feature(x)", is kept.
        Stream<String> definesStream = Arrays.stream(definesArray)
                .filter(it -> !it.startsWith("#define __has_feature(X)")
                    && !it.startsWith("#define __has_extension(X)")
                    && !it.startsWith("#define __has_attribute(X)")
                    && !it.startsWith("#define __has_builtin(X)"));

        definesStream = definesStream.filter(define -> {
            if(define.startsWith("#define __builtin_va_start(list, paramN)")
                    || define.startsWith("#define __builtin_va_arg(list, type)")
                    || define.startsWith("#define __builtin_va_end(list)")
                    || define.startsWith("#define __builtin_va_copy(dest, src)")
                    || define.startsWith("#define __builtin_offsetof(type, member)")
                    || define.startsWith("#define __builtin_types_compatible_p(X,Y)")
                    || define.startsWith("#define __builtin_choose_expr(C,T,E)")) {
                return false;
            } else if (define.startsWith("#define __extension__")) {
                return false;
            }
            return true;
        });

        if (isMSVC) {
            Set<String> msvcMacrosNames = MacrosNames.MSVC_MACORS_NAMES;
            definesStream = definesStream.filter(define -> {
                // Only lines starting with "#define " are candidates; other lines, such as #undef
                // or blank lines, pass through untouched.
                if (!define.startsWith("#define ")) {
                    return true;
                }

                Matcher matcher = MacrosNames.DEFINE_NAME.matcher(define);
                if (!matcher.find()) {
                    return true;
                }

                String macroName = matcher.group(1);
                // A define is removed when its captured name is in the MSVC builtin set, whatever
                // its value.
                return !msvcMacrosNames.contains(macroName);
            });
        }

        StringBuilder filteredDefines = new StringBuilder();
        // Every kept line gets its own newline, so the text ends with one before the mappings are
        // appended.
        definesStream.forEach(define -> filteredDefines.append(define).append("\n"));
        // The mappings are appended after filtering, so the filters above never see them and they
        // always come last.
        appendUnsupportedBuiltins2Intrinsics(filteredDefines);

        return filteredDefines.toString();
    }

    /**
     * Appends fixed object-like defines that map each listed __builtin_ia32_ name to a _mm_
     * intrinsic name, so code using one of these builtins is parsed as a call to the intrinsic.
     * The lines do not depend on the input.
     */
    private static void appendUnsupportedBuiltins2Intrinsics(@NotNull StringBuilder defines) {
        defines.append("#define __builtin_ia32_addps _mm_add_ps\n")
                .append("#define __builtin_ia32_addsd _mm_add_sd\n")
                .append("#define __builtin_ia32_addpd _mm_add_pd\n")
                .append("#define __builtin_ia32_addss _mm_add_ss\n")
                .append("#define __builtin_ia32_paddb128 _mm_add_epi8\n")
                .append("#define __builtin_ia32_paddw128 _mm_add_epi16\n")
                .append("#define __builtin_ia32_paddd128 _mm_add_epi32\n")
                .append("#define __builtin_ia32_paddq128 _mm_add_epi64\n")
                .append("#define __builtin_ia32_subps _mm_sub_ps\n")
                .append("#define __builtin_ia32_subsd _mm_sub_sd\n")
                .append("#define __builtin_ia32_subpd _mm_sub_pd\n")
                .append("#define __builtin_ia32_subss _mm_sub_ss\n")
                .append("#define __builtin_ia32_psubb128 _mm_sub_epi8\n")
                .append("#define __builtin_ia32_psubw128 _mm_sub_epi16\n")
                .append("#define __builtin_ia32_psubd128 _mm_sub_epi32\n")
                .append("#define __builtin_ia32_psubq128 _mm_sub_epi64\n")
                .append("#define __builtin_ia32_mulsd _mm_mul_sd\n")
                .append("#define __builtin_ia32_mulpd _mm_mul_pd\n")
                .append("#define __builtin_ia32_mulps _mm_mul_ps\n")
                .append("#define __builtin_ia32_mulss _mm_mul_ss\n")
                .append("#define __builtin_ia32_pmullw128 _mm_mullo_epi16\n")
                .append("#define __builtin_ia32_divsd _mm_div_sd\n")
                .append("#define __builtin_ia32_divpd _mm_div_pd\n")
                .append("#define __builtin_ia32_divps _mm_div_ps\n")
                .append("#define __builtin_ia32_divss _mm_div_ss\n")
                .append("#define __builtin_ia32_andpd _mm_and_pd\n")
                .append("#define __builtin_ia32_andps _mm_and_ps\n")
                .append("#define __builtin_ia32_pand128 _mm_and_si128\n")
                .append("#define __builtin_ia32_andnpd _mm_andnot_pd\n")
                .append("#define __builtin_ia32_andnps _mm_andnot_ps\n")
                .append("#define __builtin_ia32_pandn128 _mm_andnot_si128\n")
                .append("#define __builtin_ia32_orpd _mm_or_pd\n")
                .append("#define __builtin_ia32_orps _mm_or_ps\n")
                .append("#define __builtin_ia32_por128 _mm_or_si128\n")
                .append("#define __builtin_ia32_xorpd _mm_xor_pd\n")
                .append("#define __builtin_ia32_xorps _mm_xor_ps\n")
                .append("#define __builtin_ia32_pxor128 _mm_xor_si128\n")
                .append("#define __builtin_ia32_cvtps2dq _mm_cvtps_epi32\n")
                .append("#define __builtin_ia32_cvtsd2ss _mm_cvtsd_ss\n")
                .append("#define __builtin_ia32_cvtsi2sd _mm_cvtsi32_sd\n")
                .append("#define __builtin_ia32_cvtss2sd _mm_cvtss_sd\n")
                .append("#define __builtin_ia32_cvttsd2si _mm_cvttsd_si32\n")
                .append("#define __builtin_ia32_vec_ext_v2df _mm_cvtsd_f64\n")
                .append("#define __builtin_ia32_loadhpd _mm_loadh_pd\n")
                .append("#define __builtin_ia32_loadlpd _mm_loadl_pd\n")
                .append("#define __builtin_ia32_loadlv4si _mm_loadl_epi64\n")
                .append("#define __builtin_ia32_cmpeqps _mm_cmpeq_ps\n")
                .append("#define __builtin_ia32_cmpltps _mm_cmplt_ps\n")
                .append("#define __builtin_ia32_cmpleps _mm_cmple_ps\n")
                .append("#define __builtin_ia32_cmpgtps _mm_cmpgt_ps\n")
                .append("#define __builtin_ia32_cmpgeps _mm_cmpge_ps\n")
                .append("#define __builtin_ia32_cmpunordps _mm_cmpunord_ps\n")
                .append("#define __builtin_ia32_cmpneqps _mm_cmpneq_ps\n")
                .append("#define __builtin_ia32_cmpnltps _mm_cmpnlt_ps\n")
                .append("#define __builtin_ia32_cmpnleps _mm_cmpnle_ps\n")
                .append("#define __builtin_ia32_cmpngtps _mm_cmpngt_ps\n")
                .append("#define __builtin_ia32_cmpordps _mm_cmpord_ps\n")
                .append("#define __builtin_ia32_cmpeqss _mm_cmpeq_ss\n")
                .append("#define __builtin_ia32_cmpltss _mm_cmplt_ss\n")
                .append("#define __builtin_ia32_cmpless _mm_cmple_ss\n")
                .append("#define __builtin_ia32_cmpunordss _mm_cmpunord_ss\n")
                .append("#define __builtin_ia32_cmpneqss _mm_cmpneq_ss\n")
                .append("#define __builtin_ia32_cmpnltss _mm_cmpnlt_ss\n")
                .append("#define __builtin_ia32_cmpnless _mm_cmpnle_ss\n")
                .append("#define __builtin_ia32_cmpngtss _mm_cmpngt_ss\n")
                .append("#define __builtin_ia32_cmpngess _mm_cmpnge_ss\n")
                .append("#define __builtin_ia32_cmpordss _mm_cmpord_ss\n")
                .append("#define __builtin_ia32_movss _mm_move_ss\n")
                .append("#define __builtin_ia32_movsd _mm_move_sd\n")
                .append("#define __builtin_ia32_movhlps _mm_movehl_ps\n")
                .append("#define __builtin_ia32_movlhps _mm_movelh_ps\n")
                .append("#define __builtin_ia32_movqv4si _mm_move_epi64\n")
                .append("#define __builtin_ia32_unpckhps _mm_unpackhi_ps\n")
                .append("#define __builtin_ia32_unpckhpd _mm_unpackhi_pd\n")
                .append("#define __builtin_ia32_punpckhbw128 _mm_unpackhi_epi8\n")
                .append("#define __builtin_ia32_punpckhwd128 _mm_unpackhi_epi16\n")
                .append("#define __builtin_ia32_punpckhdq128 _mm_unpackhi_epi32\n")
                .append("#define __builtin_ia32_punpckhqdq128 _mm_unpackhi_epi64\n")
                .append("#define __builtin_ia32_unpcklps _mm_unpacklo_ps\n")
                .append("#define __builtin_ia32_unpcklpd _mm_unpacklo_pd\n")
                .append("#define __builtin_ia32_punpcklbw128 _mm_unpacklo_epi8\n")
                .append("#define __builtin_ia32_punpcklwd128 _mm_unpacklo_epi16\n")
                .append("#define __builtin_ia32_punpckldq128 _mm_unpacklo_epi32\n")
                .append("#define __builtin_ia32_punpcklqdq128 _mm_unpacklo_epi64\n")
                .append("#define __builtin_ia32_cmpeqpd _mm_cmpeq_pd\n")
                .append("#define __builtin_ia32_cmpltpd _mm_cmplt_pd\n")
                .append("#define __builtin_ia32_cmplepd _mm_cmple_pd\n")
                .append("#define __builtin_ia32_cmpgtpd _mm_cmpgt_pd\n")
                .append("#define __builtin_ia32_cmpgepd _mm_cmpge_pd\n")
                .append("#define __builtin_ia32_cmpunordpd _mm_cmpunord_pd\n")
                .append("#define __builtin_ia32_cmpneqpd _mm_cmpneq_pd\n")
                .append("#define __builtin_ia32_cmpnltpd _mm_cmpnlt_pd\n")
                .append("#define __builtin_ia32_cmpnlepd _mm_cmpnle_pd\n")
                .append("#define __builtin_ia32_cmpngtpd _mm_cmpngt_pd\n")
                .append("#define __builtin_ia32_cmpngepd _mm_cmpnge_pd\n")
                .append("#define __builtin_ia32_cmpordpd _mm_cmpord_pd\n")
                .append("#define __builtin_ia32_cmpeqsd _mm_cmpeq_sd\n")
                .append("#define __builtin_ia32_cmpltsd _mm_cmplt_sd\n")
                .append("#define __builtin_ia32_cmplesd _mm_cmple_sd\n")
                .append("#define __builtin_ia32_cmpunordsd _mm_cmpunord_sd\n")
                .append("#define __builtin_ia32_cmpneqsd _mm_cmpneq_sd\n")
                .append("#define __builtin_ia32_cmpnltsd _mm_cmpnlt_sd\n")
                .append("#define __builtin_ia32_cmpnlesd _mm_cmpnle_sd\n")
                .append("#define __builtin_ia32_cmpordsd _mm_cmpord_sd\n")
                .append("#define __builtin_ia32_cvtsi642ss _mm_cvtsi64_ss\n")
                .append("#define __builtin_ia32_cvttss2si64 _mm_cvttss_si64\n")
                .append("#define __builtin_ia32_shufpd _mm_shuffle_pd\n")
                .append("#define __builtin_ia32_pshufhw _mm_shufflehi_epi16\n")
                .append("#define __builtin_ia32_pshuflw _mm_shufflelo_epi16\n")
                .append("#define __builtin_ia32_pshufd _mm_shuffle_epi32\n")
                .append("#define __builtin_ia32_movshdup _mm_movehdup_ps\n")
                .append("#define __builtin_ia32_movsldup _mm_moveldup_ps\n")
                .append("#define __builtin_ia32_maxps _mm_max_ps\n")
                .append("#define __builtin_ia32_pslldi128 _mm_slli_epi32\n")
                .append("#define __builtin_ia32_vec_set_v16qi _mm_insert_epi8\n")
                .append("#define __builtin_ia32_vec_set_v8hi _mm_insert_epi16\n")
                .append("#define __builtin_ia32_vec_set_v4si _mm_insert_epi32\n")
                .append("#define __builtin_ia32_vec_set_v2di _mm_insert_epi64\n")
                .append("#define __builtin_ia32_vec_ext_v16qi _mm_extract_epi8\n")
                .append("#define __builtin_ia32_vec_ext_v8hi _mm_extract_epi16\n")
                .append("#define __builtin_ia32_vec_ext_v4si _mm_extract_epi32\n")
                .append("#define __builtin_ia32_vec_ext_v2di _mm_extract_epi64\n")
                .append("#define __builtin_ia32_vec_ext_v4sf _mm_extract_ps\n");
    }

    /**
     * Acts only when the settings list warnings. Every -W switch is first stripped from the
     * project switches and recorded as an on or off name. Each user warning is then added in
     * order, and its name is removed from both records; -Wall clears the records entirely.
     * Finally, the recorded project warnings that were not overridden are added after the user
     * ones. For example, project -Wunused -Wno-shadow with user "-Wno-unused" gives -Wno-unused,
     * -Wno-shadow.
     */
    @NotNull
    private static CidrCompilerSwitches applyUserClangWarnings(
        @NotNull CidrCompilerSwitches compilerSwitches,
        @NotNull OCFile ocFile,
        @NotNull CidrSwitchBuilder switchBuilder) {

        ClangdSettings settings = ClangdSettings.getInstance(ocFile.getProject());
        List<String> warningsOn = new ArrayList<>();
        List<String> warningsOff = new ArrayList<>();

        // The setting is a comma-separated list, and each item is trimmed before use.
        List<String> warningArguments = ContainerUtil.map(StringUtil.split(settings.getClangWarnings(), ","), warning -> StringUtil.trim(warning));
        List<String> disabledWarnings = ocFile.getProject().getUserData(ClangdSettings.DISABLED_WARNINGS);

        if(!ContainerUtil.isEmpty(warningArguments)) {
            compilerSwitches = filterOutWarnings(compilerSwitches, warningsOn, warningsOff);

            for (String warnArg : warningArguments) {
                // Items that do not start with -W are logged and never passed to clang.
                if (!isWarningOption(warnArg)) {
                    warnClangd(LOG, "Found option not related to warnings: " + warnArg);
                    continue;
                }
                String warnOptName = getWarningName(warnArg);

                // A name disabled for the project is skipped before it is removed from the
                // records, so the project's own on/off state for that name is still re-added
                // below.
                if (disabledWarnings != null && disabledWarnings.contains(warnOptName)) {
                    // Skip warnings disabled for this project
                    continue;
                }

                if (warnOptName.contentEquals("all")) {
                    warningsOn.clear();
                    warningsOff.clear();
                } else {
                    // List.remove(Object) removes only the first occurrence, so a name repeated in
                    // the project switches keeps its later copies.
                    warningsOn.remove(warnOptName);
                    warningsOff.remove(warnOptName);
                }
                switchBuilder.addSingleRaw(warnArg);
            }
            // All remaining "on" names are emitted before all "off" names, whatever their original
            // order in the project switches.
            for (String warnOnArg : warningsOn) {
                switchBuilder.addSingleRaw(makeWarningOn(warnOnArg));
            }
            for (String warnOffArg : warningsOff) {
                switchBuilder.addSingleRaw(makeWarningOff(warnOffArg));
            }
        }
        return compilerSwitches;
    }

    /**
     * Removes the -F, -I and -iquote options whether the path is attached ("-I/usr/include") or
     * separate ("-I", "/usr/include"), because addIncludeDirectories adds the directories again
     * from the header search paths.
     */
    @NotNull
    private static CidrCompilerSwitches filterOutSearchPaths(@NotNull CidrCompilerSwitches compilerSwitches) {

        // A new stateful filter is created on each call, so no skip state carries over between
        // command builds; it relies on filterOptions calling it once per option in order.
        BiFunction<String, String, Boolean> filter = new BiFunction<String, String, Boolean>() {
            private boolean skipOptionValue = false;

            @Override
            public Boolean apply(String parameter, String nextParameter) {
                // Set when a bare flag was seen on the previous call, so this call drops that
                // flag's value.
                if (skipOptionValue) {
                    skipOptionValue = false;
                    return false;
                }
                if (parameter.equals("-F") || parameter.equals("-I") || parameter.equals("-iquote")) {
                    skipOptionValue = true;
                    return false;
                } else if (parameter.startsWith("-F") || parameter.startsWith("-I") || parameter.startsWith("-iquote")) {
                    return false;
                }
                return true;
            }
        };

        return compilerSwitches.filterOptions(filter);
    }

    /**
     * Drops each "-include-pch" together with the argument after it, for example "-include-pch"
     * "x.pch"; all other switches pass.
     */
    @NotNull
    private static CidrCompilerSwitches filterOutErroneousFlags(@NotNull CidrCompilerSwitches compilerSwitches) {

        BiFunction<String, String, Boolean> filter = new BiFunction<String, String, Boolean>() {
            boolean skipNext = false;

            @Override
            public Boolean apply(String parameter, String nextParameter) {
                if (skipNext) {
                    skipNext = false;
                    return false;
                }
                if (parameter.equals("-include-pch")) {
                    // Drop the flag together with its value
                    skipNext = true;
                    return false;
                }

                return true;
            }
        };

        return compilerSwitches.filterOptions(filter);
    }

    /**
     * Matches MSVC warning switches written with a dash: w or W, then a level digit 0-4, d or e,
     * then exactly four digits, for example -w44996, -wd4996 or -W34996. Because this stage runs
     * before applyUserClangWarnings, they are removed before that stage could read them as clang
     * -W options.
     */
    private static final Pattern VS_WARNINGS = Pattern.compile("^-[wW](?:[0-4]|d|e)[0-9]{4}$");

    @NotNull
    private static CidrCompilerSwitches filterOutOrFixUnknownArguments(
        @NotNull ClangCompilationInfo ccInfo,
        @NotNull CidrCompilerSwitches compilerSwitches,
        @NotNull CidrSwitchBuilder switchBuilder) {

        // Only MSVC configurations are rewritten; all others pass through unchanged.
        if (ccInfo.getCompilerKind() != OCCompilerKind.MSVC) {
            return compilerSwitches;
        }

        // Converts /D defines to -D and drops other MSVC-style switches, response files and MSVC warning options
        BiFunction<String, String, Boolean> filter = (parameter, nextParameter) -> {
            // A converted define goes straight to switchBuilder, so it lands before the surviving
            // switches; for example "/DNDEBUG" becomes "-DNDEBUG". A bare "/D" fails the length
            // check and is dropped by the next test.
            if (parameter.startsWith("/D") && parameter.length() > "/D".length()) {
                switchBuilder.addSingleRaw("-D" + parameter.substring("/D".length()));
                return false;
            }
            if (parameter.startsWith("/")) {
                return false;
            }
            if (parameter.startsWith("@")) {
                return false;
            }
            if (VS_WARNINGS.matcher(parameter).matches()) {
                return false;
            }
            return true;
        };

        return compilerSwitches.filterOptions(filter);
    }

    /**
     * Removes every -W option and records its name in the caller's on or off list as it goes; for
     * example "-Wno-shadow" adds "shadow" to the off list and "-Wall" adds "all" to the on list.
     */
    @NotNull
    private static CidrCompilerSwitches filterOutWarnings(
            @NotNull CidrCompilerSwitches compilerSwitches,
            @NotNull List<String> foundOnWarnings,
            @NotNull List<String> foundOffWarnings) {

        BiFunction<String, String, Boolean> filter = (parameter, nextParameter) -> {
            if (!isWarningOption(parameter)) {
                return true;
            }
            if (isWarningOptionOn(parameter)) {
                foundOnWarnings.add(getWarningName(parameter));
            } else if (isWarningOptionOff(parameter)) {
                foundOffWarnings.add(getWarningName(parameter));
            }
            return false;
        };

        return compilerSwitches.filterOptions(filter);
    }

    /**
     * Uses the root file's parent directory as the quote include path and never restricts the
     * switches to the clang frontend.
     */
    private static void addIncludeDirectories(
        @NotNull ClangCompilationInfo info,
        @NotNull CidrSwitchBuilder switchBuilder) {
        addIncludeDirectories(info, switchBuilder, info.getRootVirtualFile().getParent(), false);
    }

    /**
     * The parent directory is added first, then each header search path in the order info returns
     * them.
     */
    public static void addIncludeDirectories(
        @NotNull ClangCompilationInfo info,
        @NotNull CidrSwitchBuilder switchBuilder,
        @Nullable VirtualFile parentDirectory,
        boolean restrictToClang) {

        ClangSwitchBuilder clangSwitchBuilder = new ClangSwitchBuilder(switchBuilder);

        // The parent directory is added as a quote include path
        if (parentDirectory != null && parentDirectory.isDirectory()) {
            clangSwitchBuilder.withQuoteIncludePath(parentDirectory.getPath());
        }

        for (HeadersSearchPath path : info.getHeaderPaths()) {
            // When restricted, each search path is passed to the clang frontend only
            if (restrictToClang) {
                clangSwitchBuilder.withSwitch("-Xclang");
            }

            clangSwitchBuilder.withHeaderSearchPath(path);
        }
    }

    /**
     * Locates the bundled clang tool named toolName in the clang directory under clion/bin, with
     * the name adjusted by CidrPathManager for the current platform.
     */
    @NotNull
    public static File getBuiltinClangToolPath(@NotNull String toolName) {
        return CidrPathManager.getBinFile(ClangUtils.class, "clion/bin", "clang/"+ CidrPathManager.getPlatformRelativePath(toolName), null);
    }

    /**
     * A plain prefix test, so options such as -Werror=format or -Wl,... also count as warning
     * options.
     */
    private static boolean isWarningOption(@NotNull String option) {
        return option.startsWith("-W");
    }

    private static boolean isWarningOptionOn(@NotNull String warning) {
        assert isWarningOption(warning);
        // Only the -Wno- prefix means off; any other -W option, including -Werror, counts as on.
        return !warning.startsWith("-Wno-");
    }

    private static boolean isWarningOptionOff(@NotNull String warning) {
        return !isWarningOptionOn(warning);
    }

    /**
     * Strips the -W or -Wno- prefix; for example "-Wno-unused-variable" gives "unused-variable"
     * and "-Wall" gives "all".
     */
    @NotNull
    private static String getWarningName(@NotNull String warningOption) {
        assert isWarningOption(warningOption);
        return isWarningOptionOn(warningOption)
            ? warningOption.substring("-W".length())
            : warningOption.substring("-Wno-".length());
    }

    /**
     * Inverse of getWarningName for on-warnings; the assertion rejects a name that already carries
     * -W, which would otherwise become "-W-W...".
     */
    @NotNull
    private static String makeWarningOn(@NotNull String warningOptName) {
        assert !isWarningOption(warningOptName);
        return "-W" + warningOptName;
    }

    /**
     * Inverse of getWarningName for off-warnings; for example "shadow" gives "-Wno-shadow".
     */
    @NotNull
    private static String makeWarningOff(@NotNull String warningOptName) {
        assert !isWarningOption(warningOptName);
        return "-Wno-" + warningOptName;
    }

    /**
     * A reparse is not needed only if the file finished a reparse at the current PSI modification count.
     */
    public static boolean needReparse(@NotNull Project project, @Nullable ClangFile clangFile) {
        if (clangFile == null) {
            return true;
        }
        if (!ClangFile.isInFinishedState(clangFile)) {
            return true;
        }

        // A finished operation that was not a reparse still requires a reparse.
        if (!clangFile.getOperation().isReparseEvent()) {
            return true;
        }

        // The stored counter must equal the project's current PSI modification count exactly; a
        // missing counter, or any PSI change in the project since that reparse, calls for another
        // reparse.
        Long modTracker = clangFile.getUserData(ClangFile.PSI_GLOBAL_MODIFICATION_COUNTER);
        return modTracker == null || PsiModificationTracker.SERVICE.getInstance(project).getModificationCount() != modTracker;
    }

    /**
     * Divides by 1024 per step and formats with two decimals in the default locale, so the decimal
     * separator follows that locale.
     */
    @NotNull
    public static String renderHumanReadableSize(long bytes) {
        final String[] unit = new String[]{"B", "KB", "MB", "GB", "TB"};
        int index = 0;
        double size = bytes;
        // Stops at TB, so larger values stay in TB: 1536 gives "1.50 KB". Negative input is not scaled.
        while (size >= 1024 && index < unit.length - 1) {
            size /= 1024;
            index++;
        }
        return String.format("%.2f %s", size, unit[index]);
    }

    // Logging helpers that only log when the clangd debug level allows it.
    public static void warnClangd(@NotNull Logger logger, @NotNull Supplier<String> logTask){
        if (ClangDebugLevel.isWarnOrMore()) {
            //noinspection EmptyCatchBlock,CatchMayIgnoreException
            try {
                String message = logTask.get();
                if (message != null) {
                    logger.warn(message);
                }
            } catch (Throwable e) {
                // Errors while building the message are ignored.
            }
        }
    }

    /**
     * Unlike the supplier form, the message is already built by the caller whatever the level.
     */
    public static void warnClangd(@NotNull Logger logger, @NotNull String msg) {
        if (ClangDebugLevel.isWarnOrMore()) {
            logger.warn(msg);
        }
    }

    public static void warnClangd(@NotNull Logger logger, @NotNull Throwable ex) {
        if (ClangDebugLevel.isWarnOrMore()) {
            logger.warn(ex);
        }
    }

    /**
     * The same lazy pattern as warnClangd, at info level.
     */
    public static void infoClangd(@NotNull Logger logger, @NotNull Supplier<String> logTask){
        if (ClangDebugLevel.isInfoOrMore()) {
            //noinspection EmptyCatchBlock,CatchMayIgnoreException
            try {
                String message = logTask.get();
                if (message != null) {
                    logger.info(message);
                }
            } catch (Throwable e) {
                // Errors while building the message are ignored.
            }
        }
    }

    public static void infoClangd(@NotNull Logger logger, @NotNull String msg){
        if (ClangDebugLevel.isInfoOrMore()) {
            logger.info(msg);
        }
    }

    /** This layer has no finer level than info, so tracing logs at info. */
    public static void traceClangd(@NotNull Logger logger, @NotNull String msg) {
        infoClangd(logger, msg);
    }

    /** The WSL distribution clangd runs in; "" as this layer runs the clang tools on the local machine. */
    @NotNull
    public static String getCurrentWslMsId(@NotNull Project project) {
        return "";
    }

    /** Where the clang tools are copied to inside a WSL distribution. */
    @NotNull
    public static String getWslClangdDirPath() {
        return "/tmp/clangd";
    }

    /**
     * Delegates unchanged to ClangTidyUtil.
     */
    @NotNull
    public static String getClangTidyConfig(@NotNull String checks, @NotNull List<com.jetbrains.cidr.lang.inspections.ClangTidyCheckOption> options) {
        return com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyUtil.getClangTidyConfig(checks, options);
    }

    /**
     * Three states: true or false force the result, while an unset key defers to ClangdSettings.
     */
    private static final Key<Boolean> CLANGD_ON_OFF = Key.create("CLANGD_ON_OFF");
    /**
     * Whether clangd may serve the project's editors: it is on for the project.
     */
    public static boolean isClangdAllowed(@NotNull Project project) {
        return isClangdOn(project);
    }

    /**
     * A forced value wins; otherwise ClangdSettings decides, and a project without settings reads
     * as off.
     */
    public static boolean isClangdOn(@NotNull Project project) {
        if (hasKey(CLANGD_ON_OFF, project)) {
            return getKey(CLANGD_ON_OFF, project);
        }
        ClangdSettings settings = ClangdSettings.getInstance(project);
        return settings != null && settings.isClangdOn();
    }

    public static void forceClangdOn(@NotNull Project project) {
        project.putUserData(CLANGD_ON_OFF, true);
    }
    public static void forceClangdOff(@NotNull Project project) {
        project.putUserData(CLANGD_ON_OFF, false);
    }

    /**
     * Clearing the key hands control back to ClangdSettings.
     */
    public static void nonForceClangd(@NotNull Project project) {
        project.putUserData(CLANGD_ON_OFF, null);
    }


    /**
     * Same three-state key as CLANGD_ON_OFF.
     */
    private static final Key<Boolean> CLANGD_INDEXER_ON = Key.create("CLANGD_INDEXER_ON");

    public static boolean isClangdIndexerOn(@NotNull Project project) {
        // In unit-test mode ClangdSettings is never consulted, so an unset key reads as false.
        if (ApplicationManager.getApplication().isUnitTestMode()) {
            return getKey(CLANGD_INDEXER_ON, project);
        }

        if (hasKey(CLANGD_INDEXER_ON, project)) {
            return getKey(CLANGD_INDEXER_ON, project);
        }

        final var settings = ClangdSettings.getInstance(project);
        return settings != null && settings.isIndexerOn();
    }

    /**
     * When forced, this value wins; otherwise both the clangd-enabled setting and the clang-tidy
     * setting must be true.
     */
    private static final Key<Boolean> CLANGD_CLANG_TIDY_ON_OFF = Key.create("CLANG_TIDY_VIA_CLANGD_ON_OFF");

    public static boolean isClangTidyViaClangdOn(@NotNull Project project) {
        if (hasKey(CLANGD_CLANG_TIDY_ON_OFF, project)) {
            return getKey(CLANGD_CLANG_TIDY_ON_OFF, project);
        }
        ClangdSettings settings = ClangdSettings.getInstance(project);
        return settings != null && settings.isClangdEnabled() && settings.isClangTidyViaClangd();
    }

    public static void forceClangTidyViaClangdOn(@NotNull Project project) {
        project.putUserData(CLANGD_CLANG_TIDY_ON_OFF, true);
    }

    public static void forceClangTidyViaClangdOff(@NotNull Project project) {
        project.putUserData(CLANGD_CLANG_TIDY_ON_OFF, false);
    }

    /**
     * Accepts a null project and reports false for it; true only while a forced value of either
     * kind is stored.
     */
    public static boolean isClangTidyViaClangdForced(@Nullable Project project) {
        return project != null && project.getUserData(CLANGD_CLANG_TIDY_ON_OFF) != null;
    }


    /**
     * Same three-state pattern: a forced value wins, and null returns control to ClangdSettings.
     */
    private static final Key<Boolean> CLANGD_SHOW_ERRORS_ON_OFF = Key.create("CLANGD_SHOW_ERRORS_ON_OFF");
    public static void forceClangdShowErrorsOn(@NotNull Project project) {
        project.putUserData(CLANGD_SHOW_ERRORS_ON_OFF, true);
    }

    public static void forceClangdShowErrorsOff(@NotNull Project project) {
        project.putUserData(CLANGD_SHOW_ERRORS_ON_OFF, false);
    }

    public static void nonForceClangdShowErrors(@NotNull Project project) {
        project.putUserData(CLANGD_SHOW_ERRORS_ON_OFF, null);
    }

    public static boolean isClangdShowErrors(@NotNull Project project) {
        if (hasKey(CLANGD_SHOW_ERRORS_ON_OFF, project)) {
            return getKey(CLANGD_SHOW_ERRORS_ON_OFF, project);
        }
        ClangdSettings settings = ClangdSettings.getInstance(project);
        return settings != null && settings.isClangdShowErrors();
    }


    /**
     * Same three-state pattern for navigation through clangd.
     */
    private static final Key<Boolean> CLANGD_NAVIGATION_ON_OFF = Key.create("CLANGD_NAVIGATION_ON_OFF");
    public static void forceClangdNavigationOn(@NotNull Project project) {
        project.putUserData(CLANGD_NAVIGATION_ON_OFF, true);
    }

    public static void forceClangdNavigationOff(@NotNull Project project) {
        project.putUserData(CLANGD_NAVIGATION_ON_OFF, false);
    }

    public static void stopForcingClangdNavigation(@NotNull Project project) {
        project.putUserData(CLANGD_NAVIGATION_ON_OFF, null);
    }

    public static boolean isNavigationViaClangd(@NotNull Project project) {
        if (hasKey(CLANGD_NAVIGATION_ON_OFF, project)) {
            return getKey(CLANGD_NAVIGATION_ON_OFF, project);
        }
        ClangdSettings settings = ClangdSettings.getInstance(project);
        return settings != null && settings.isNavigationViaClangd();
    }

    /**
     * True only when an annotator enabler is registered on the project and it refuses warning
     * annotations for this file; without an enabler, legacy annotators stay enabled.
     */
    public static boolean areLegacyAnnotatorsDisabled(@NotNull PsiFile file) {
        OCAnnotatorEnabler enabler = file.getProject().getUserData(OCAnnotator.CLANGD_ANNOTATOR_ENABLER);
        return enabler != null && !enabler.allowWarningAnnotations(file, true);
    }

    /**
     * A null project or an unset key both read as "not forced".
     */
    private static boolean hasKey(@NotNull Key<?> projectKey, @Nullable Project project) {
        if (project != null) {
            Object forced = project.getUserData(projectKey);
            return forced != null;
        }
        return false;
    }

    /**
     * Returns false both for a null project and for an unset key; the unit-test branch of
     * isClangdIndexerOn relies on that default.
     */
    private static boolean getKey(@NotNull Key<Boolean> projectKey, @Nullable Project project) {
        if (project != null) {
            Boolean forced = project.getUserData(projectKey);
            if (forced != null) {
                return forced;
            }
        }
        return false;
    }

    /**
     * Queries the current thread's progress indicator directly. Without an indicator it returns
     * silently in tests and logs a warning elsewhere; a cancelled indicator raises
     * ProcessCanceledException.
     */
    public static void checkCancelledEvenWithPCEDisabled() {
        ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
        if (indicator == null) {
            if (!ApplicationManager.getApplication().isUnitTestMode()) {
                warnClangd(LOG, "Not cancellable waiting?");
            }
            return;
        }
        //noinspection ConstantConditions
        if (indicator.isCanceled()) {
            throw new ProcessCanceledException();
        }
    }

    /**
     * Polls in 100 ms slices and checks cancellation before each one, so a cancelled caller stops
     * within about one slice. The timeout is checked only after a slice expires: with timeoutMs
     * 250, slices end near 100, 200 and 300 ms, and the third one throws. Interruption restores
     * the interrupt flag, logs, and returns null, which callers cannot tell apart from a null
     * result. A failed future surfaces as ExecutionException.
     */
    @Nullable
    public static <T> T waitForClangFuture(@NotNull Future<T> clangFuture, long timeoutMs, @NotNull String waitingFor)
            throws ExecutionException {

        try {
            long start = System.currentTimeMillis();
            while (!clangFuture.isDone()) {
                OCResolveUtil.checkCanceled();
                ClangUtils.checkCancelledEvenWithPCEDisabled();
                try {
                    return clangFuture.get(100, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    // not done yet
                    if ((System.currentTimeMillis() - start) > timeoutMs) {
                        throw new ClangResponseTimeoutException("Waiting for " + waitingFor + " takes more than " + timeoutMs + "ms.");
                    }
                }
            }
            // Reached when the future was already done before the first poll or finished between
            // polls, so get() does not block here.
            return clangFuture.get(); // should return a completed value, otherwise throw an ExecutionException
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            LOG.warn(ex);
        }

        return null;
    }

    /**
     * Errors that the language server answered with carry a ResponseErrorException as their cause.
     */
    private static boolean isServerException(@NotNull ExecutionException ex) {
        return ex.getCause() instanceof ResponseErrorException;
    }

    /**
     * Server-reported errors are logged as warnings without the exception; anything else is logged
     * as an error with the exception attached.
     */
    public static void logServerException(@NotNull Logger logger, @NotNull String message, @NotNull ExecutionException ex) {
        if (isServerException(ex)) {
            logger.warn(message);
        } else {
            logger.error(message, ex);
        }
    }

    /**
     * Returns a future that completes normally after the delay, with null in this form or with
     * completeValue in the overloads. Paired with tie or other combinators it acts as a deadline;
     * completing it earlier just makes the scheduled complete a no-op.
     */
    public static <T> CompletableFuture<T> timeoutAfter(long timeoutInSeconds) {
        return timeoutAfter(timeoutInSeconds, null);
    }

    public static <T> CompletableFuture<T> timeoutAfter(long timeoutInSeconds, T completeValue) {
        return timeoutAfter(timeoutInSeconds, TimeUnit.SECONDS, completeValue);
    }

    public static  <T> CompletableFuture<T> timeoutAfter(long timeout, TimeUnit unit, T completeValue) {
        CompletableFuture<T> result = new CompletableFuture<>();
        ourTimeoutHelper.schedule(() -> result.complete(completeValue), timeout, unit);
        return result;
    }

    /**
     * Generates a TimeoutException after the specified timeout
     * @param timeoutInSeconds timeout in seconds
     * @param <T> any type
     * @return future which will raise a TimeoutException after specified timeout
     */
    public static <T> CompletableFuture<T> exceptTimeoutAfter(long timeoutInSeconds) {
        return exceptTimeoutAfter(timeoutInSeconds, TimeUnit.SECONDS);
    }

    /**
     * Like timeoutAfter, except the future fails with TimeoutException once the delay ends.
     */
    public static  <T> CompletableFuture<T> exceptTimeoutAfter(long timeout, TimeUnit unit) {
        CompletableFuture<T> result = new CompletableFuture<>();
        ourTimeoutHelper.schedule(() -> result.completeExceptionally(new TimeoutException()), timeout, unit);
        return result;
    }


    /**
     * One thread serves every timeout in the class; dependent stages attached with non-async
     * methods run on the completing thread, so slow callbacks there delay all other timeouts.
     */
    private static final ScheduledExecutorService ourTimeoutHelper = ConcurrencyUtil.newSingleScheduledThreadExecutor("TimeoutHelper");

  /**
   * Runs "path --version" as a background task under the caller's indicator. The future completes
   * with the trimmed stdout, with null if the process cannot be started, and exceptionally if the
   * run is cancelled; a non-zero exit code still yields whatever stdout was captured.
   */
  public static CompletableFuture<String> getClangToolVersionAsync(@NotNull String toolName,
                                                                   @NotNull String path,
                                                                   @NotNull ProgressIndicator indicator) {
    CompletableFuture<String> future = new CompletableFuture<>();
    Task.Backgroundable task = new Task.Backgroundable(null, ClangdBundle.message("configurable.clangTool.version.task.title", toolName)) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        try {
          final CapturingProcessHandler processHandler = new CapturingProcessHandler(new GeneralCommandLine(path, "--version"));
          final String processOutput = processHandler.runProcessWithProgressIndicator(indicator).getStdout();
          // Checking after the process returns turns a cancellation during the run into an
          // exceptional completion instead of reporting partial output.
          ProgressManager.checkCanceled();
          future.complete(processOutput.trim());
        }
        catch (com.intellij.execution.ExecutionException e) {
          LOG.debug("Failed to check builtin " + toolName + " version", e);
          future.complete(null);
        }
        catch (ProcessCanceledException e) {
          LOG.debug("Failed to check builtin " + toolName + " version", e);
          future.completeExceptionally(e);
        }
      }
    };
    ProgressManager.getInstance().runProcessWithProgressAsynchronously(task, indicator);
    return future;
  }

    /**
     * The header search paths of the preselected (or else a suitable) resolve configuration; null
     * when the project has no configuration.
     */
    @Nullable
    public static List<HeadersSearchPath> headerSearchPathsForProject(@NotNull final Project project) {
        @NotNull final List<OCResolveConfiguration> configs = OCWorkspace.getInstance(project).getConfigurations();
        // The first element of the returned pair is the chosen configuration, which may be null.
        final OCResolveConfiguration config = OCResolveConfigurations.findPreselectedOrSuitableConfiguration(project, configs).first;
        if (config == null) {
            return null;
        }
        return findHeadersSearchPaths(config);
    }

    /**
     * The C++ paths first, then the C paths, then those of the first compiler settings that have
     * any.
     */
    @NotNull
    private static List<HeadersSearchPath> findHeadersSearchPaths(@NotNull final OCResolveConfiguration config) {
        // The cast selects the VirtualFile overload of getCompilerSettings, passing no file.
        List<HeadersSearchPath> headersSearchPaths = config.getCompilerSettings(CLanguageKind.CPP, (VirtualFile)null).getHeadersSearchPaths();
        if (!headersSearchPaths.isEmpty()) {
            return headersSearchPaths;
        }

        headersSearchPaths = config.getCompilerSettings(CLanguageKind.C, (VirtualFile)null).getHeadersSearchPaths();
        if (!headersSearchPaths.isEmpty()) return headersSearchPaths;

        // When every compiler settings object has an empty list, the result is an empty list
        // rather than null.
        return config.getAllCompilerSettings().map(it -> it.getHeadersSearchPaths()).filter(it -> !it.isEmpty()).findFirst().orElse(Collections.emptyList());
    }

    /**
     * Whichever future completes first, normally or exceptionally, completes the other.
     */
    public static <T> void tie(@NotNull CompletableFuture<T> first, @NotNull CompletableFuture<T> second) {
        // Completing either future completes the other, whose own callback then tries to complete
        // the first; that call is ignored because the first is already done, so the pair cannot
        // loop.
        propagate(first, second);
        propagate(second, first);
    }

    /**
     * The result or the failure of from is copied to to; if to is already complete, the call has
     * no effect.
     */
    private static <T> void propagate(@NotNull CompletableFuture<T> from, @NotNull CompletableFuture<T> to) {
        from.whenComplete((res, ex) -> {
            if (ex != null) {
                to.completeExceptionally(ex);
            }
            else {
                to.complete(res);
            }
        });
    }

    /**
     * The range of the identifier (letters, digits, '_' and '$', not starting with a digit) at or
     * just before the offset; null when there is none.
     */
    @Nullable
    public static com.intellij.openapi.util.TextRange findIdentifierRange(@NotNull CharSequence text, int offset) {
        // An offset equal to the text length is allowed, so a caret at the end of the text can
        // still find the identifier before it.
        if (offset < 0 || offset > text.length()) return null;
        int start = offset;
        while (start > 0 && isIdentifierPart(text.charAt(start - 1))) start--;
        int end = offset;
        while (end < text.length() && isIdentifierPart(text.charAt(end))) end++;
        // An empty range, or one whose first character is a digit, yields null; for example "a
        // 12x" at offset 3 spans "12x" and is rejected.
        if (start == end || Character.isDigit(text.charAt(start))) return null;
        return new com.intellij.openapi.util.TextRange(start, end);
    }

    private static boolean isIdentifierPart(char c) {
        // Character.isLetterOrDigit also accepts non-ASCII letters and digits.
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    /**
     * A runtime exception whose message tells a test to call forceClangdOn first.
     */
    public static class NotAllowedException extends RuntimeException {
        public NotAllowedException() {
            super("Call 'forceClangdOn()' in your test");
        }
    }
}
