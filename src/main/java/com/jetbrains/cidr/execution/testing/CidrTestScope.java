package com.jetbrains.cidr.execution.testing;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.util.AbstractProgressIndicatorBase;
import com.intellij.openapi.progress.util.ProgressIndicatorUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.PlatformUtils;
import com.jetbrains.cidr.lang.OCTestFrameworks;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class CidrTestScope {
    public static final String ALL_IN_FILE_PREFIX = "all-tests(";
    public static final String ALL_IN_FILE_SUF = ")";

    private final String mySeparator;

    private List<CidrTestScopeElement> myElements;
    private String myPreRenderedScope;

    protected CidrTestScope(@NotNull String separator) {
        mySeparator = separator;
    }

    @NotNull
    public List<CidrTestScopeElement> getElements() {
        // Elements are meaningless once a pre-rendered string is set, so asking for them is
        // treated as a misuse.
        CidrTestLog.LOG.assertTrue(myPreRenderedScope == null);
        createElementCollectionIfNull();
        return Collections.unmodifiableList(myElements.stream()
            .sorted()
            .distinct()
            .collect(Collectors.toList()));
    }

    /// Returns an empty test scope with a correct test-scope->string transformation logic
    /// @param separator: separator for the string representation of this test scope
    /// @return empty test scope
    @NotNull
    public static CidrTestScope createEmptyTestScope(@NotNull String separator) {
        return new CidrTestScope(separator);
    }

    /// Defines a pre-rendered scope. If you use pre-rendered scope, never add scope elements or patterns.
    /// @param switches a pre-rendered scope
    /// @return this
    @NotNull
    public CidrTestScope configureForPreRenderedScope(@NotNull String switches) {
        // Allowed only once and only while no elements were added; an empty element list created
        // lazily still counts as none.
        CidrTestLog.LOG.assertTrue(myPreRenderedScope == null && (myElements == null || myElements.isEmpty()));
        myPreRenderedScope = switches;
        return this;
    }

    /// Add a scope element to this scope.
    /// @param element: CidrTestScopeElement
    /// @return this
    @NotNull
    public CidrTestScope addScopeElement(@NotNull CidrTestScopeElement element) {
        CidrTestLog.LOG.assertTrue(myPreRenderedScope == null);
        createElementCollectionIfNull();
        myElements.add(element);
        return this;
    }

    /// Add a test scope pattern (string) to this scope. Scope elements must not be added before.
    /// If at least one pattern is added, scope works as a pre-rendered one.
    /// However, explicitly creating a pre-render scope is not allowed in the same time
    /// @param pattern: a pattern to add to this test scope
    /// @return this
    @NotNull
    public CidrTestScope addPattern(@NotNull String pattern) {
        // Patterns and elements are exclusive; each pattern is appended with the separator to the
        // pre-rendered string.
        CidrTestLog.LOG.assertTrue(myElements == null || myElements.isEmpty());
        if (myPreRenderedScope == null) {
            myPreRenderedScope = pattern;
        } else {
            myPreRenderedScope += mySeparator + pattern;
        }
        return this;
    }

    @Override
    @NotNull
    public String toString() {
        return getAsPattern();
    }

    /// Returns this test scope as a string pattern. Useful for reporting or command line construction
    /// @return properly prepared string
    @NotNull
    public String getAsPattern() {
        return myPreRenderedScope != null ? myPreRenderedScope : StringUtil.join(getAsPatternList(), mySeparator);
    }

    /// Returns this test scope as a list of string patterns
    /// @return properly prepared list of patterns
    @NotNull
    public List<String> getAsPatternList() {
        // A pre-rendered scope, whether set directly or built from patterns, always wins over
        // elements, which is why the mutators assert that the two are never mixed.
        if (myPreRenderedScope != null) {
            if (myPreRenderedScope.contains(ALL_IN_FILE_PREFIX)) {
                List<String> split = new ArrayList<>();
                int pos = 0, spos;
                while (pos < myPreRenderedScope.length()) {
                    String prefix = "";
                    if (StringUtil.startsWith(myPreRenderedScope, pos, ALL_IN_FILE_PREFIX)) {
                        int end = StringUtil.indexOf(myPreRenderedScope, ALL_IN_FILE_SUF, pos);
                        // The suffix is searched from pos and is assumed present; if it were
                        // missing, end would be negative and substring would fail.
                        int npos = end + ALL_IN_FILE_SUF.length();
                        prefix = myPreRenderedScope.substring(pos, npos);
                        pos = npos;
                    }
                    spos = StringUtil.indexOf(myPreRenderedScope, mySeparator, pos);
                    if (spos < 0) {
                        // After a prefix token, any text up to the next separator is glued to it,
                        // so the token is kept as one element.
                        split.add(prefix + myPreRenderedScope.substring(pos));
                        break;
                    }
                    split.add(prefix + myPreRenderedScope.substring(pos, spos));
                    pos = spos + mySeparator.length();
                }
                return split;
            } else {
                return StringUtil.split(myPreRenderedScope, mySeparator);
            }
        } else {
            createElementCollectionIfNull();
            // Elements are ordered by sort index here, while getElements uses their natural
            // ordering; distinct keeps only the first of equal elements after sorting.
            return myElements.stream()
                .sorted(Comparator.comparingLong(CidrTestScopeElement::getSortIndex))
                .distinct()
                .map(CidrTestScopeElement::getPattern)
                .collect(Collectors.toList());
        }
    }

    ///  Renders test scope from a given scope + converting file-as-dataref ([ALL-TESTS-IN-FILE]) to file-as-test-list: waits for symbols,
    /// iterates, returns empty string if cancelled
    /// @param progress: indicator for progress and debug-related stuff, its text WILL be modified by this code!
    /// @return properly prepared string or empty string if the operation was cancelled
    /// Asserts that the current thread is allowed to wait
    @NotNull
    public static String getAsPatternForCommandLine(
        @NotNull Project project,
        @NotNull CidrTestWithScopeElementsFramework<? extends CidrTestScopeElement> framework,
        @NotNull Supplier<? extends CidrTestScope> emptyTestScopeProducer,
        @NotNull CidrTestScope testScope,
        @NotNull ProgressIndicator progress) {
        String pattern = testScope.getAsPattern();

        // Noated tests, nothing to process
        if (!pattern.contains(ALL_IN_FILE_PREFIX)) {
            return pattern;
        }

        // Notated tests, we need to process it
        CidrTestLog.LOG.assertTrue(OCTestFrameworks.canWaitInThisThread());
        PsiManager psiManager = PsiManager.getInstance(project);
        VirtualFileManager virtualFileManager = VirtualFileManager.getInstance();

        // Collects the expanded test lists as patterns, so the result is rendered with the
        // producer's separator.
        CidrTestScope finalFileScope = emptyTestScopeProducer.get();

        // iterate over all file-data-refs
        for (String _pattern : testScope.getAsPatternList()) {
            _pattern = _pattern.trim();
            // Only file references are expanded; other patterns in the source scope are kept
            // as they are in the result.
            if (!(_pattern.startsWith(ALL_IN_FILE_PREFIX) && _pattern.endsWith(ALL_IN_FILE_SUF))) {
                finalFileScope.addPattern(_pattern);
                continue;
            }

            String fileId = _pattern.substring(ALL_IN_FILE_PREFIX.length(), _pattern.length() - ALL_IN_FILE_SUF.length());
            // The text between the parentheses is the file URL written by createFilePatternAsRef.
            VirtualFile vfile = virtualFileManager.findFileByUrl(fileId);

            if (vfile == null) {
                progress.setText2("Warning: File not found in FS: " + fileId);
                continue;
            }

            // Ensures the "waiting for symbols" message is shown once per file rather than every
            // 100 ms.
            boolean first = true;
            // Retries until the read action completes or the outer progress is cancelled; there is
            // no other exit, so a cancel is the only way out of a long wait.
            while (!progress.isCanceled()) {
                // Slow part 1. We need to ensure that symbols are evaluated and we won't hang up here forever
                if (!FileSymbolTablesCache.areSymbolsLoaded(project)) {
                    if (first) {
                        first = false;
                        progress.setText2("Waiting for symbols loading...");
                    }
                }
                // Slow part 2 -- we should do PSI things in the RA. So, we hang up ENTIRE progress if slow path 2 is too slow
                else if (ProgressIndicatorUtils.runInReadActionWithWriteActionPriority(
                    () -> {
                        PsiFile pfile = psiManager.findFile(vfile);
                        if (pfile == null) {
                            progress.setText2("Warning: File not found in project: " + fileId);
                            return;
                        }
                        progress.setText2("Processing file: " + vfile.getPath() + "...");
                        // Uses the test-list form unconditionally, since a reference would
                        // otherwise be expanded into another reference.
                        finalFileScope.addPattern(createFilePatternAsTestList(framework, emptyTestScopeProducer, pfile, CidrTestScopeElement::isTest));
                    },
                    // The read action is also cancelled when the outer progress is cancelled
                    new AbstractProgressIndicatorBase() {
                        @Override
                        public boolean isCanceled() {
                            return super.isCanceled() || progress.isCanceled();
                        }
                    }
                )) {
                    // Also reached when the file has no PSI, since that lambda returns normally
                    // after the warning.
                    break; // Everything is okay, processing is done (we can do nothing more!)
                }

                try {
                    // Retry after a short pause
                    Thread.sleep(100);
                }
                catch (InterruptedException ignore) {
                }
            }
        }

        // Any cancellation, even after some files were processed, discards the partial result and
        // gives an empty string.
        if (progress.isCanceled()) {
            return "";
        } else {
            String finalFileScopeAsPattern = finalFileScope.getAsPattern();
            progress.setText2("Pattern to run: " + finalFileScopeAsPattern);
            return finalFileScopeAsPattern;
        }
    }

    /// Constructs a pattern for given file [list of tests unless it is allowed to use ref]
    /// @param framework: test framework
    /// @param file: a file to return a pattern for
    /// @param filter: method to filter pattern elements
    /// @return a "file" pattern for a given file
    @NotNull
    public static String createFilePattern(
        @NotNull CidrTestWithScopeElementsFramework<? extends CidrTestScopeElement> framework,
        @NotNull Supplier<? extends CidrTestScope> emptyTestScopeProducer,
        @NotNull PsiFile file,
        @NotNull Predicate<CidrTestScopeElement> filter) {
        return filePatternAsRef() ? createFilePatternAsRef(framework, file) : createFilePatternAsTestList(framework, emptyTestScopeProducer, file, filter);
    }

    public static boolean filePatternAsRef() {
        // The reference form is used only when the registry flag is on and the IDE is not AppCode.
        return Registry.is("cidr.test.framework.filePatternAsRef") && !PlatformUtils.isAppCode();
    }

    /// Constructs a pattern for given file [file_as_a_ref]
    /// Updates the framework's tests list for the file, or schedules the update if it cannot wait
    /// @param framework: test framework
    /// @param file: a file to return a pattern for
    /// @return a "file" pattern for a given file
    @NotNull
    public static String createFilePatternAsRef(
        @NotNull CidrTestWithScopeElementsFramework<? extends CidrTestScopeElement> framework,
        @NotNull PsiFile file
    ) {
        // Refreshes the framework's cached tests so that later expansion of this reference sees
        // current tests.
        framework.updateTestsListOrScheduleUpdateIfCannotWait(file);
        return ALL_IN_FILE_PREFIX + file.getVirtualFile().getUrl() + ALL_IN_FILE_SUF;
    }

    /// Constructs a pattern for given file [list of tests]
    /// @param framework: test framework
    /// @param file: a file to return a pattern for
    /// @param filter: method to filter pattern elements
    /// @return a "file" pattern for a given file
    @NotNull
    public static String createFilePatternAsTestList(
        @NotNull CidrTestWithScopeElementsFramework<? extends CidrTestScopeElement> framework,
        @NotNull Supplier<? extends CidrTestScope> emptyTestScopeProducer,
        @NotNull PsiFile file,
        @NotNull Predicate<CidrTestScopeElement> filter
    ) {
        CidrTestScope fileScope = emptyTestScopeProducer.get();
        // If no test object passes the filter, the scope stays empty and the pattern is an empty
        // string.
        for (CidrTestScopeElement testScopeElement : framework.getTestObjects(file).values()) {
            if (filter.test(testScopeElement)) {
                fileScope.addScopeElement(testScopeElement);
            }
        }

        return fileScope.getAsPattern();
    }

    private void createElementCollectionIfNull() {
        if (myElements == null) {
            myElements = new ArrayList<>(); // Lazy initialization
        }
    }
}
