/*
 * Test helper that wraps an IntelliJ code-insight test fixture around a project owned by a
 * CidrProjectFixture and adds C, C++ and Objective-C checks on top of it. afterProjectOpened
 * builds the inner fixture and sets project-level flags. beforeProjectClosed deletes the files
 * this object created, clears those flags and tears the inner fixture down, so every configure,
 * completion or assertion call must fall between the two. The configureByText family turns text
 * into project files: it reuses an existing project file at the same path, or creates and records
 * a new one, and notifies FileTrackers either way. The assertion helpers run annotators,
 * inspections, clangd diagnostics, find usages, completion and icon rendering, and compare the
 * rendered text with expected values.
 */
package com.jetbrains.cidr;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.codeInsight.completion.CodeCompletionHandlerBase;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.daemon.GutterMark;
import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl;
import com.intellij.codeInsight.daemon.impl.DaemonProgressIndicator;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.IntentionWrapper;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.QuickFix;
import com.intellij.codeInspection.SuppressIntentionAction;
import com.intellij.execution.TestStateStorage;
import com.intellij.execution.lineMarker.RunLineMarkerContributor;
import com.intellij.find.FindManager;
import com.intellij.find.findUsages.FindUsagesHandler;
import com.intellij.find.findUsages.FindUsagesOptions;
import com.intellij.find.findUsages.PsiElement2UsageTargetAdapter;
import com.intellij.find.impl.FindManagerImpl;
import com.intellij.icons.AllIcons;
import com.intellij.ide.actions.SearchEverywhereClassifier;
import com.intellij.injected.editor.VirtualFileWindow;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageDocumentation;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.AnnotationSession;
import com.intellij.lang.annotation.Annotator;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.navigation.ChooseByNameContributor;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.progress.impl.CoreProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectCoreUtil;
import com.intellij.openapi.roots.ContentIterator;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.impl.ElementBase;
import com.intellij.psi.impl.PsiManagerEx;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.EdtTestUtil;
import com.intellij.testFramework.UsefulTestCase;
import com.intellij.testFramework.fixtures.CodeInsightTestFixture;
import com.intellij.testFramework.fixtures.CompletionAutoPopupTester;
import com.intellij.testFramework.fixtures.IdeaProjectTestFixture;
import com.intellij.testFramework.fixtures.impl.CodeInsightTestFixtureImpl;
import com.intellij.testFramework.fixtures.impl.TempDirTestFixtureImpl;
import com.intellij.ui.LayeredIcon;
import com.intellij.ui.RetrievableIcon;
import com.intellij.ui.breadcrumbs.BreadcrumbsProvider;
import com.intellij.ui.breadcrumbs.BreadcrumbsUtil;
import com.intellij.ui.components.breadcrumbs.Crumb;
import com.intellij.ui.icons.RowIcon;
import com.intellij.usageView.UsageInfo;
import com.intellij.usages.UsageTarget;
import com.intellij.util.ArrayUtil;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Function;
import com.intellij.util.PairProcessor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.execution.testing.CidrTestListUpdater;
import com.jetbrains.cidr.execution.testing.CidrTestRunLineMarkerProvider;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.OCFileType;
import com.jetbrains.cidr.lang.OCFileTypeHelpers;
import com.jetbrains.cidr.lang.OCLanguage;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.OCLanguageStandard;
import com.jetbrains.cidr.lang.OCLanguageUtils;
import com.jetbrains.cidr.lang.actions.newFile.OCNewFileActionBase;
import com.jetbrains.cidr.lang.daemon.OCAnnotator;
import com.jetbrains.cidr.lang.daemon.OCAnnotatorEnabler;
import com.jetbrains.cidr.lang.daemon.OCBasicHighlighter;
import com.jetbrains.cidr.lang.daemon.OCDataFlowBasedAnnotator;
import com.jetbrains.cidr.lang.daemon.OCHiddenNonVirtualFunctionAnnotator;
import com.jetbrains.cidr.lang.daemon.OCObjCAnnotator;
import com.jetbrains.cidr.lang.daemon.OCProblemGroup;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.SimpleOpenRequestId;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangErrorsAnnotatorPass;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangQuickFixFactoryKt;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.OCClangdQuickFix;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyAnnotator;
import com.jetbrains.cidr.lang.inspections.ClangTidyInspection;
import com.jetbrains.cidr.lang.inspections.OCInspectionToolProvider;
import com.jetbrains.cidr.lang.legacy.daemon.OCErrorAnnotator;
import com.jetbrains.cidr.lang.legacy.daemon.OCFormatStringsAnnotator;
import com.jetbrains.cidr.lang.legacy.daemon.OCResolveAnnotator;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil;
import com.jetbrains.cidr.lang.psi.OCDeclaration;
import com.jetbrains.cidr.lang.psi.OCDeclarator;
import com.jetbrains.cidr.lang.psi.OCElement;
import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration;
import com.jetbrains.cidr.lang.psi.OCIncludeDirective;
import com.jetbrains.cidr.lang.psi.OCLiteralExpression;
import com.jetbrains.cidr.lang.psi.OCMacroCall;
import com.jetbrains.cidr.lang.psi.OCPsiFile;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.psi.OCReferenceExpression;
import com.jetbrains.cidr.lang.psi.OCSymbolDeclarator;
import com.jetbrains.cidr.lang.psi.OCTypeElement;
import com.jetbrains.cidr.lang.psi.visitors.OCRecursiveVisitor;
import com.jetbrains.cidr.lang.quickfixes.OCImportSymbolFix;
import com.jetbrains.cidr.lang.refactoring.changeSignature.OCChangeSignatureProcessor;
import com.jetbrains.cidr.lang.search.usages.OCUsageTargetProvider;
import com.jetbrains.cidr.lang.settings.OCCodeStyleSettings;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolReference;
import com.jetbrains.cidr.lang.symbols.cpp.OCMacroSymbol;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTable;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;
import com.jetbrains.cidr.lang.types.OCReferenceType;
import com.jetbrains.cidr.lang.types.OCReferenceTypeBuilder;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.lang.types.visitors.OCTypeCloneVisitor;
import com.jetbrains.cidr.lang.util.OCElementFactory;
import com.jetbrains.cidr.lang.util.OCElementUtil;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures;

import icons.CidrLangIcons;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.swing.Icon;

import junit.framework.AssertionFailedError;
import junit.framework.TestCase;

import kotlin.text.StringsKt;

import org.codehaus.groovy.runtime.StringGroovyMethods;
import org.eclipse.lsp4j.CodeAction;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

public class CidrCodeInsightFixture implements CidrProjectDependentFixture {
  /**
   * Objective-C import of a local foundation header; it heads each expression wrapper built by
   * textForExpression and replaces the framework import in files made by the new-file factory set
   * up in afterProjectOpened.
   */
  public static final String FND = "#import \"foundation.h\"\n";

  /**
   * Declares size_t both globally and inside namespace std, for test sources that need the type
   * without a system header.
   */
  public static final String SIZE_T_DEFINITION = "typedef unsigned int size_t; namespace std { typedef unsigned int size_t; }\n";

  /**
   * Supplies the project, its IO directory and lookups of project files; getProject always
   * delegates here.
   */
  @NotNull protected CidrProjectFixture myProjectFixture;
  /**
   * Adds files to and removes them from the project model; used by addFileToProject and
   * removeFileFromProject.
   */
  @NotNull protected CidrCodeInsightFixtureAdapter myProjectAdapter;

  /**
   * Inner code-insight fixture; null until afterProjectOpened and again after beforeProjectClosed,
   * which is why getFixture asserts that it is set.
   */
  @Nullable protected CodeInsightTestFixture myFixture;
  /**
   * Built from the inner fixture at the end of afterProjectOpened; typeWithPauses and
   * runWithAutoPopupEnabled need it.
   */
  @Nullable private CompletionAutoPopupTester myCompletionAutoPopupTester;
  /**
   * Root for test data: passed to the inner fixture as its test data path and used as the prefix
   * in getFullFilePath.
   */
  @Nullable private final String myTestFilesPath;
  /**
   * Extension used by configureByFile(String); it is appended after a dot.
   */
  @Nullable private String myTestFilesExtension;

  /**
   * Files this object created through the fixture; beforeProjectClosed deletes each one that is
   * still valid. Existing project files reused by path are not added, so they survive the test.
   */
  private final Set<VirtualFile> myCreatedFiles = new HashSet<>();

  /**
   * Listeners told about every file the inner fixture prepares and every existing project file
   * reused by configureByText or addFileToProject.
   */
  private final List<FileTracker> myFileCreationTrackers = new ArrayList<>();


  public CidrCodeInsightFixture(@NotNull CidrProjectFixture projectFixture, @NotNull CidrCodeInsightFixtureAdapter projectAdapter) {
    this(projectFixture, projectAdapter, null, null);
  }

  public CidrCodeInsightFixture(
    @NotNull CidrProjectFixture projectFixture,
    @NotNull CidrCodeInsightFixtureAdapter projectAdapter,
    @Nullable String testFilesPath,
    @Nullable String testFilesExtension
  ) {
    myProjectFixture = projectFixture;
    myProjectAdapter = projectAdapter;
    myTestFilesPath = testFilesPath;
    myTestFilesExtension = testFilesExtension;
  }

  /**
   * Builds a fresh set of seven annotators on each call. runCheckAndGetAnnotations calls it once
   * per checked node and applies the annotators in this order, so for each node the annotations
   * reach the holder in the same order.
   */
  @NotNull
  public Annotator[] getTestAnnotators() {
    return new Annotator[]{
      new OCBasicHighlighter(),
      new OCObjCAnnotator(),
      new OCFormatStringsAnnotator(),
      new OCDataFlowBasedAnnotator(),
      new OCHiddenNonVirtualFunctionAnnotator(),
      new OCErrorAnnotator(),
      new OCResolveAnnotator()
    };
  }

  /**
   * Trackers are kept in a list, so a tracker added twice is called twice.
   */
  public void addFileTracker(@NotNull FileTracker tracker) {
    myFileCreationTrackers.add(tracker);
  }

  public void removeFileTracker(@NotNull FileTracker tracker) {
    myFileCreationTrackers.remove(tracker);
  }

  @Nullable
  public String getTestFilesPath() {
    return myTestFilesPath;
  }

  public void setTestFilesExtension(@Nullable String extension) {
    myTestFilesExtension = extension;
  }

  /**
   * Registers with the project fixture as a dependent and switches off test-list scheduling for
   * the whole test.
   */
  public void setUp() throws Exception {
    myProjectFixture.addProjectDependentFixture(this);

    CidrTestListUpdater.setSchedulingDisabledInTests(true);
  }

  /**
   * Asks for symbol tables of the ONLY_USED kind.
   */
  @NotNull
  @Override
  public FileSymbolTablesCache.SymbolsProperties.SymbolsKind shouldBuildSymbolTables() {
    return FileSymbolTablesCache.SymbolsProperties.SymbolsKind.ONLY_USED;
  }

  public void tearDown() throws Exception {
    // null rather than false hands the flag back to its default instead of forcing scheduling on.
    CidrTestListUpdater.setSchedulingDisabledInTests(null);

    myProjectFixture.removeProjectDependentFixture(this);
  }


  public void afterProjectOpened() throws Exception {
    // Wraps the project that is already open instead of creating one. The inner project fixture's
    // setUp and tearDown below do nothing, because the project's lifetime belongs to
    // myProjectFixture.
    setFixture(new CodeInsightTestFixtureImpl(
                 new IdeaProjectTestFixture() {
                   @Override
                   public Project getProject() {
                     return myProjectFixture.getProject();
                   }

                   @Override
                   public Module getModule() {
                     // The first module is taken as the fixture's module, so the project must have
                     // at least one module.
                     return ModuleManager.getInstance(getProject()).getModules()[0];
                   }

                   @Override
                   public void setUp() {
                   }

                   @Override
                   public void tearDown() {
                   }
                 },
                 new TempDirTestFixtureImpl() {
                   @Override
                   protected File getTempHome() {
                     // Temp files go under the project's IO directory, so files created through
                     // the inner fixture lie inside the project content.
                     return myProjectFixture.getProjectIODir();
                   }

                   @Override
                   public File createTempFile(String name) {
                     // Creates the file under exactly the given name in that directory, making it
                     // if missing, instead of a uniquely named temp file.
                     File file = new File(getTempHome(), name);
                     FileUtil.createIfDoesntExist(file);
                     return file;
                   }
                 }
                 ) {
                   protected boolean shouldTrackVirtualFilePointers() {
                     return false;
                   }

                   @Override
                   protected void prepareVirtualFile(@NotNull VirtualFile file) {
                     // Trackers see the file before the inner fixture's own preparation runs.
                     CidrCodeInsightFixture.this.prepareVirtualFile(file);
                     super.prepareVirtualFile(file);
                   }

                   @Nullable
                   @Override
                   protected Editor createEditor(@NotNull VirtualFile file) {
                     final Editor editor = super.createEditor(file);
                     if (editor != null) {
                       // Every new editor starts with the caret at offset 0; updateCaretOffset
                       // relies on this to tell when the text gave only a selection.
                       editor.getCaretModel().moveToOffset(0);
                     }
                     return editor;
                   }
                 }
    );

    Project project = getProject();

    // Clears cached compiler features so nothing carries over from an earlier test;
    // beforeProjectClosed resets them again.
    OCCompilerFeatures.resetFeatures(project);

    // Project-wide analysis switches for tests: plain unused checks and unused-expression checks
    // off, data-flow unused checks on, unreachable code off (getAnnotationMessages turns it on for
    // its run). All of them are set back to null in beforeProjectClosed.
    project.putUserData(OCFile.UNUSED_CHECKS, OCFile.UnusedChecksMode.DISABLED);
    project.putUserData(OCFile.UNUSED_EXPRESSION_CHECKS, OCFile.UnusedChecksMode.DISABLED);
    project.putUserData(OCFile.DFA_UNUSED_CHECKS, OCFile.UnusedChecksMode.ENABLED);
    project.putUserData(OCFile.DFA_UNREACHABLE_CODE, false);
    project.putUserData(OCChangeSignatureProcessor.CHECK_CONFLICTS, Boolean.TRUE);
    // New-file actions create their files through configureByText, so such files are tracked,
    // opened in the editor and deleted at close like any other test file.
    project.putUserData(OCNewFileActionBase.FILE_FACTORY, new OCNewFileActionBase.FileFactory() {
      @Override
      public PsiFile createFileFromText(@NotNull String name, @Nullable FileType fileType, @NotNull String text) {
        TestCase.assertEquals(OCFileType.INSTANCE, fileType);
        try {
          // Replaces the framework import with the local header named in FND before the text is
          // configured.
          text = text.replaceAll("#import <Foundation/Foundation.h>\n", "#import \"foundation.h\"\n");
          return CidrCodeInsightFixture.this.configureByText(text, name);
        }
        catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });

    // Drops the cached PSI data of every PSI file already loaded, inside a write action, so
    // earlier state cannot leak into the test's results.
    WriteAction.runAndWait(() -> {
      for (PsiFile file : PsiManagerEx.getInstanceEx(project).getFileManager().getAllCachedFiles()) {
        if (file instanceof PsiFileImpl) file.clearCaches();
      }
    });

    // Temporary default code style for this project, dropped in beforeProjectClosed; the following
    // line changes one OC option on top of it.
    CodeStyle.setTemporarySettings(getProject(), new CodeStyleSettings());
    getOCSettings().INTRODUCE_GENERATE_PROPERTY = true;

    // Created last because it needs the fully set up inner fixture.
    myCompletionAutoPopupTester = new CompletionAutoPopupTester(getFixture());
  }

  /**
   * Called for newly prepared files and for reused existing files; trackers run in the order they
   * were added.
   */
  private void prepareVirtualFile(@NotNull VirtualFile file) {
    for (FileTracker tracker : myFileCreationTrackers) {
      tracker.onCreated(file);
    }
  }

  /**
   * Tears down any previous inner fixture before installing the new one; passing null only tears
   * down. The test data path is set before setUp, so the fixture has it from the start.
   */
  private void setFixture(@Nullable CodeInsightTestFixtureImpl fixture) throws Exception {
    if (myFixture != null) {
      myFixture.tearDown();
    }

    myFixture = fixture;

    if (myFixture != null) {
      if (myTestFilesPath != null) {
        myFixture.setTestDataPath(myTestFilesPath);
      }
      myFixture.setUp();
    }
  }

  @Override
  public void beforeProjectClosed() throws Exception {
    // Created files are deleted first, while the inner fixture and the project settings are still
    // in place.
    WriteAction.runAndWait(this::deleteCreatedFiles);

    Project project = getProject();
    project.putUserData(OCFile.UNUSED_CHECKS, null);
    project.putUserData(OCFile.UNUSED_EXPRESSION_CHECKS, null);
    project.putUserData(OCFile.DFA_UNUSED_CHECKS, null);
    project.putUserData(OCFile.DFA_UNREACHABLE_CODE, null);
    project.putUserData(OCChangeSignatureProcessor.CHECK_CONFLICTS, null);
    project.putUserData(OCNewFileActionBase.FILE_FACTORY, null);

    OCCompilerFeatures.resetFeatures(project);

    CodeStyle.dropTemporarySettings(project);

    // The inner fixture goes last; after this, getFixture fails its assertion.
    setFixture(null);
  }


  /**
   * For each recorded file that is still valid: unwraps one injected-file window to its host,
   * removes the file from the project with a symbol reset, closes its editor and deletes it from
   * disk. Invalid files are skipped. An IOException stops the loop as a RuntimeException before
   * the set is cleared.
   */
  public void deleteCreatedFiles() {
    for (VirtualFile file : myCreatedFiles) {
      if (file.isValid()) {
        if (file instanceof VirtualFileWindow) {
          file = ((VirtualFileWindow)file).getDelegate();
        }
        removeFileFromProject(file);
        FileEditorManager.getInstance(getProject()).closeFile(file);
        try {
          file.delete(this);
        }
        catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    }

    myCreatedFiles.clear();
  }

  /**
   * Checks find usages inside a CMake script. The margin-stripped text, with its caret marker, is
   * opened under the name of a fresh .cmake file in the project base directory. The reference at
   * the caret is taken, and usages of its element are collected from the primary elements, then
   * the secondary ones. Each usage must match the pair at the same index by text and PSI class, so
   * pairs are given in the order the handler reports usages.
   */
  public void assertCMakeFindUsages(CharSequence cmakeScriptText,
                                    int expectedUsagesCount,
                                    //CHECKSTYLE:OFF
                                    Pair<String, Class>... usages)
    //CHECKSTYLE:ON
    throws Exception {

    // The number of expected pairs must equal the expected count; this is checked before anything
    // is created.
    UsefulTestCase.assertEquals(expectedUsagesCount, usages.length);

    // The temp file only supplies a unique name. configureByText writes the content under that
    // name, and the finally block deletes the file and asserts that the deletion succeeded.
    File cmakeScript = FileUtil.createTempFile(new File(getProject().getBasePath()), "test", ".cmake");
    try {
      PsiFile testFile = configureByText(StringGroovyMethods.stripMargin(cmakeScriptText), cmakeScript.getName());

      PsiReference reference = findReferenceAtCaret(testFile);
      Assert.assertNotNull(reference);
      // The element holding the reference, not its resolve target, is given to the find-usages
      // handler.
      PsiElement resolved = reference.getElement();
      Assert.assertNotNull(resolved);

      FindUsagesHandler handler = ((FindManagerImpl)FindManager.getInstance(getProject())).getFindUsagesManager()
        .getFindUsagesHandler(resolved, false);

      Assert.assertNotNull(handler);
      FindUsagesOptions options = handler.getFindUsagesOptions();

      CommonProcessors.CollectProcessor<UsageInfo> processor = new CommonProcessors.CollectProcessor<>();
      // Primary elements are searched before secondary ones, and the results keep that order for
      // the index-by-index comparison below.
      for (PsiElement element : handler.getPrimaryElements()) {
        handler.processElementUsages(element, processor, options);
      }
      for (PsiElement element : handler.getSecondaryElements()) {
        handler.processElementUsages(element, processor, options);
      }

      List<UsageInfo> results = new ArrayList<>(processor.getResults());
      UsefulTestCase.assertEquals(expectedUsagesCount, results.size());

      //CHECKSTYLE:OFF
      for (int i = 0; i < results.size(); i++) {
        UsageInfo usageInfo = results.get(i);
        PsiElement element = usageInfo.getElement();
        Assert.assertNotNull(element);

        Pair<String, Class> expectedUsage = usages[i];
        UsefulTestCase.assertEquals(expectedUsage.getFirst(), element.getText());
        UsefulTestCase.assertInstanceOf(element, expectedUsage.getSecond());
      }
      //CHECKSTYLE:ON
    }
    finally {
      Assert.assertTrue(cmakeScript.delete());
    }
  }

  /**
   * Removes each file's virtual file from the project, resetting its symbols.
   */
  public void removeFilesFromProject(PsiFile... psiFiles) {
    for (PsiFile file : psiFiles) {
      removeFileFromProject(file.getVirtualFile());
    }
  }

  /**
   * Adds a file to the project model on the EDT in a write action, after unwrapping any number of
   * nested injected-file windows to the host file. resetFileCaches then clears its PSI caches and,
   * when asked, rebuilds its symbol tables.
   */
  public void addFileToProject(@NotNull final VirtualFile vAddedFile, boolean resetFileCaches) {
    EdtTestUtil.runInEdtAndWait(() -> ApplicationManager.getApplication().runWriteAction(() -> {
      VirtualFile file = vAddedFile;
      while (file instanceof VirtualFileWindow) {
        file = ((VirtualFileWindow)file).getDelegate();
      }

      myProjectAdapter.addFileToProject(file);
      resetFileCaches(file, resetFileCaches);
    }));
  }

  public void removeFileFromProject(@NotNull VirtualFile vRemovedFile) {
    removeFileFromProject(vRemovedFile, true);
  }

  /**
   * Runs on the EDT in a write action like addFileToProject, but the file is passed on as is,
   * without unwrapping.
   */
  public void removeFileFromProject(@NotNull final VirtualFile vRemovedFile, final boolean resetFileCaches) {
    EdtTestUtil.runInEdtAndWait(() -> ApplicationManager.getApplication().runWriteAction(() -> {
      myProjectAdapter.removeFileFromProject(vRemovedFile);
      resetFileCaches(vRemovedFile, resetFileCaches);
    }));
  }

  public CodeStyleSettings getCodeStyleSettings() {
    return CodeStyle.getSettings(getProject());
  }

  public CommonCodeStyleSettings getOCCommonSettings() {
    return getCodeStyleSettings().getCommonSettings(OCLanguageUtils.getBaseLanguage());
  }

  public OCCodeStyleSettings getOCSettings() {
    return getCodeStyleSettings().getCustomSettings(OCCodeStyleSettings.class);
  }

  /**
   * Does nothing for an invalid file. Otherwise it clears the PSI caches. With resetSymbols, the
   * file is also reported as changed outside code blocks, and pending symbol-table work is
   * processed before returning, so later lookups see the new content.
   */
  public void resetFileCaches(@NotNull VirtualFile file, boolean resetSymbols) {
    if (!file.isValid()) {
      return;
    }

    PsiFile psiFile = PsiManager.getInstance(getProject()).findFile(file);
    Assert.assertNotNull(psiFile);

    psiFile.clearCaches();

    if (resetSymbols) {
      FileSymbolTablesCache.getInstance(getProject()).handleOutOfCodeBlockChange(psiFile, true);
      FileSymbolTablesCache.getInstance(getProject()).ensurePendingFilesProcessed();
    }
  }

  @NotNull
  public CodeInsightTestFixture getFixture() {
    // Fails with this message when called before afterProjectOpened or after beforeProjectClosed.
    Assert.assertNotNull("trying to access non-initialized code fixture", myFixture);

    return myFixture;
  }

  public Project getProject() {
    return myProjectFixture.getProject();
  }

  public Editor getEditor() {
    return getFixture().getEditor();
  }

  /**
   * Returns the host file even when the fixture's current file is injected: nested windows are
   * unwrapped to the real virtual file, whose PSI is looked up in a read action. Returns null when
   * the fixture has no file.
   */
  public PsiFile getFile() {
    PsiFile file = getFixture().getFile();
    if (file == null) return null;

    VirtualFile hostFile = file.getViewProvider().getVirtualFile();
    while (hostFile instanceof VirtualFileWindow) {
      hostFile = ((VirtualFileWindow)hostFile).getDelegate();
    }
    final VirtualFile finalHostFile = hostFile;
    return ReadAction.compute(() -> PsiManager.getInstance(getProject()).findFile(finalHostFile));
  }

  /**
   * Casts the OC-language PSI of the host file; getFile(Language) asserts that it exists.
   */
  public OCFile getOCFile() {
    return (OCFile) getFile(OCLanguage.getInstance());
  }

  /**
   * Picks the PSI tree for one language from the host file's view provider, for files that carry
   * more than one language; asserts that it exists.
   */
  @NotNull
  public PsiFile getFile(@NotNull Language language) {
    PsiFile file = getFile().getViewProvider().getPsi(language);
    Assert.assertNotNull(file);
    return file;
  }

  public Document getDocument() {
    return getFixture().getDocument(getFile());
  }

  public int getCaretOffset() {
    return getFixture().getCaretOffset();
  }

  /**
   * The current selection range, or the whole file's range when nothing is selected.
   */
  public TextRange getSelection() {
    SelectionModel sm = getEditor().getSelectionModel();
    return sm.hasSelection() ? new TextRange(sm.getSelectionStart(), sm.getSelectionEnd()) :
           getFile().getTextRange();
  }

  /**
   * Resolves the first reference found at or above the caret; null when there is none or it does
   * not resolve.
   */
  @Nullable
  public PsiElement resolveElementAtCaret(@NotNull PsiFile testFile) {
    PsiReference reference = findReferenceAtCaret(testFile);
    return reference != null ? reference.resolve() : null;
  }

  /**
   * Climbs from the leaf at the caret through its parents to the first element that has a
   * reference; null if none is found up to the root.
   */
  @Nullable
  public PsiReference findReferenceAtCaret(@NotNull PsiFile testFile) {
    PsiElement element = findElementAtCaret(testFile);
    while (element != null && element.getReference() == null) {
      element = element.getParent();
    }
    return element != null ? element.getReference() : null;
  }

  /**
   * Finds the first occurrence of text in the document of that language's PSI, asserting that it
   * occurs, and returns the enclosing element of the given class at that offset, or null.
   */
  @Nullable
  public <T extends PsiElement> T findElementByText(@NotNull String text, @NotNull Language language, @NotNull Class<T> aClass) {
    PsiFile psiFile = getFile(language);
    Document document = PsiDocumentManager.getInstance(psiFile.getProject()).getDocument(psiFile);
    Assert.assertNotNull(document);
    int pos = document.getText().indexOf(text);
    Assert.assertTrue(text, pos >= 0);

    return PsiTreeUtil.getParentOfType(psiFile.findElementAt(pos), aClass);
  }

  /**
   * The leaf at the caret offset; asserts that there is one.
   */
  @NotNull
  public PsiElement findElementAtCaret(PsiFile psiFile) {
    PsiElement result = psiFile.findElementAt(getFixture().getCaretOffset());
    Assert.assertNotNull("Cannot find element at caret", result);
    return result;
  }

  /**
   * The nearest enclosing element of the given class above the caret leaf; fails when there is
   * none.
   */
  @NotNull
  public <T extends PsiElement> T findElementOfClassAtCaret(PsiFile file, Class<T> psiClass) {
    PsiElement elementAtCaret = findElementAtCaret(file);
    T elementOfClass = PsiTreeUtil.getParentOfType(elementAtCaret, psiClass);
    Assert.assertNotNull("Cannot find " + psiClass.getSimpleName() + " element at caret", elementOfClass);
    return elementOfClass;
  }

  @NotNull
  public OCExpression findExpressionAtCaret(OCFile file) {
    return findElementOfClassAtCaret(file, OCExpression.class);
  }

  /**
   * Climbs from the leaf at the selection start and returns the first ancestor of the requested
   * class whose range equals the selection exactly. For OCFile the range is not checked, so the
   * first OCFile on the path is returned whatever is selected. Fails when no ancestor matches.
   */
  @NotNull
  public <T extends PsiElement> T findNodeAtSelection(PsiFile file, Class<T> psiElement) {
    SelectionModel m = getFixture().getEditor().getSelectionModel();
    final PsiElement firstElement = file.findElementAt(m.getSelectionStart());
    PsiElement elt = firstElement;
    while (elt != null) {
      if (psiElement.isAssignableFrom(elt.getClass())) {
        TextRange textRange = elt.getTextRange();
        if ((textRange.getStartOffset() == m.getSelectionStart() && textRange.getEndOffset() == m.getSelectionEnd()) ||
            psiElement.equals(OCFile.class)) {
          return (T)elt;
        }
      }
      elt = elt.getParent();
    }

    throw new AssertionFailedError("Cannot find " + psiElement.getName() + " in exact range of selection");
  }

  @NotNull
  public OCExpression findExpressionAtSelection(OCFile file) {
    return findNodeAtSelection(file, OCExpression.class);
  }

  /**
   * The target comes from the OC usage-target provider at the caret and must be the only one.
   * Usages are rendered by usageInfosToString and compared with surrounding whitespace trimmed.
   */
  public void checkFindUsages(String expectedAnswer, String errorDetails, @Nullable SearchScope scope) {
    final PsiElement targetElement = getFindUsageTargetElement(errorDetails);

    String res = findUsages(targetElement, scope);

    UsefulTestCase.assertEquals(
      "Wrong usages for referenced element: " + errorDetails,
      expectedAnswer.trim(),
      res.trim()
    );
  }

  /**
   * Like checkFindUsages, but the search runs in a background task under a read action while this
   * thread waits for it. The handler's options are read, and every primary and secondary element
   * is searched, inside that task.
   */
  public void checkFindUsagesOnNonDispatchThread(String expectedAnswer, String errorDetails, @Nullable SearchScope scope) {
    final PsiElement targetElement = getFindUsageTargetElement(errorDetails);

    final FindUsagesHandler handler =
      ((FindManagerImpl)FindManager.getInstance(getProject())).getFindUsagesManager().getFindUsagesHandler(targetElement, false);
    String targetName = targetElement.toString();
    Assert.assertNotNull("Cannot find handler for: " + targetName, handler);

    final CommonProcessors.CollectProcessor<UsageInfo> processor = new CommonProcessors.CollectProcessor<>();
    final PsiElement [] psiElements = ArrayUtil.mergeArrays(handler.getPrimaryElements(), handler.getSecondaryElements());

    final Future<?> future = ((CoreProgressManager)ProgressManager.getInstance()).runProcessWithProgressAsynchronously(
      new Task.Backgroundable(getProject(), "hasNull") {
        @Override
        public void run(@NotNull ProgressIndicator indicator) {
          ApplicationManager.getApplication().runReadAction(() -> {
            final FindUsagesOptions options = handler.getFindUsagesOptions(null);
            // The static ProjectCoreUtil.theProject is null while the elements are searched and is
            // put back afterwards.
            Project project = ProjectCoreUtil.theProject;
            ProjectCoreUtil.theProject = null;

            for (final PsiElement element : psiElements) {
              handler.processElementUsages(element, processor, options);
            }

            ProjectCoreUtil.theProject = project;
          });
        }
      });

    try {
      // Blocks until the task ends; an interruption or an exception in the task fails the test
      // with its message.
      future.get();
    }
    catch (InterruptedException | ExecutionException e) {
      UsefulTestCase.fail(e.getMessage());
    }

    Collection<UsageInfo> usageInfos = processor.getResults();
    String res = usageInfosToString(usageInfos);
    UsefulTestCase.assertEquals(
      "Wrong usages for referenced element: " + errorDetails,
      expectedAnswer.trim(),
      res.trim()
    );
  }

  public String findUsages(@NotNull PsiElement target) {
    return findUsages(target, null);
  }

  /**
   * Delegates to the inner fixture's search; a null scope is passed on as is.
   */
  public String findUsages(@NotNull PsiElement target, @Nullable SearchScope scope) {
    final Collection<UsageInfo> usages = ((CodeInsightTestFixtureImpl)getFixture()).findUsages(target, scope);
    return usageInfosToString(usages);
  }

  /**
   * Requires exactly one usage target at the caret, and it must wrap a PSI element.
   */
  private PsiElement getFindUsageTargetElement(String errorDetails) {
    UsageTarget[] usageTargets = new OCUsageTargetProvider().getTargets(getEditor(), getFile());
    Assert.assertNotNull(usageTargets);
    UsefulTestCase.assertSize(1, usageTargets);
    PsiElement2UsageTargetAdapter usageTarget = UsefulTestCase.assertInstanceOf(usageTargets[0], PsiElement2UsageTargetAdapter.class);
    PsiElement targetElement = usageTarget.getElement();
    Assert.assertNotNull(targetElement);
    Assert.assertNotNull("Cannot find referenced element: " + errorDetails, targetElement);
    return targetElement;
  }

  /**
   * Renders each usage as the file name, the 1-based line and the 1-based column of its segment
   * start: offset 24 on line index 2, whose line starts at 20, gives name.m:3:5. The strings are
   * sorted as text, so a.m:10:1 sorts before a.m:2:1, and then joined by newlines.
   */
  private String usageInfosToString(Collection<UsageInfo> usageInfos) {
    List<String> res = ContainerUtil.map(usageInfos,
                                         usageInfo -> {
                                           Document doc = PsiDocumentManager.getInstance(getProject()).getDocument(usageInfo.getFile());
                                           int offset = usageInfo.getSegment().getStartOffset();
                                           final int lineOffset = doc.getLineNumber(offset);
                                           return usageInfo.getVirtualFile().getName() + ":" + (lineOffset + 1) + ":" +
                                                  (offset - doc.getLineStartOffset(lineOffset) + 1);
                                         }
    );

    Collections.sort(res);
    return StringUtil.join(res, "\n");
  }

  @Nullable
  public OCFile findOCFile(@NotNull String name) {
    return myProjectFixture.findProjectSubOCFile(name);
  }

  @NotNull
  public OCFile getOCFile(String name) {
    return myProjectFixture.getProjectSubOCFile(name);
  }

  @Nullable
  public PsiFile findFile(@NotNull String name) {
    return myProjectFixture.findProjectSubPsiFile(name);
  }

  /**
   * Visits every file in project content whose name marks it as a header or source file, asserts
   * that it has OC PSI and hands it to the processor. A processor returning false stops the
   * iteration, and that file is already counted. The final count must equal expectedFilesCount.
   */
  public void processOCFiles(@NotNull final PairProcessor<OCFile, VirtualFile> processor, int expectedFilesCount) {
    class CountingIterator implements ContentIterator {
      int processed = 0;

      @Override
      public boolean processFile(@NotNull VirtualFile file) {
        if (file.isDirectory() || !(OCFileTypeHelpers.isHeaderFile(file.getName()) || OCFileTypeHelpers.isSourceFile(file.getName()))) {
          return true;
        }

        final PsiFile psiFile = PsiManager.getInstance(getProject()).findFile(file);
        Assert.assertNotNull(psiFile);

        // Requesting the document loads it before the processor sees the file.
        PsiDocumentManager.getInstance(getProject()).getDocument(psiFile);
        UsefulTestCase.assertInstanceOf(psiFile, OCFile.class);
        ++processed;

        return processor.process((OCFile)psiFile, file);
      }
    }

    final CountingIterator iterator = new CountingIterator();
    ProjectRootManager.getInstance(getProject()).getFileIndex().iterateContent(iterator);
    TestCase.assertEquals("Wrong number of files processed", expectedFilesCount, iterator.processed);
  }

  /**
   * Builds the symbol table of file for an empty inclusion context of the given language kind.
   * Every symbol named name goes to a processor that keeps going, so the last one seen is
   * returned; null when there is none.
   */
  public OCSymbol lookup(OCFile file, String name, OCLanguageKind kind) {
    FileSymbolTable table = FileSymbolTable.forFile(file, OCInclusionContext.empty(kind, file));
    Assert.assertNotNull(table);

    // One-element array so the lambda can store its result.
    final OCSymbol[] answer = new OCSymbol[]{null};
    FileSymbolTable.ProcessingState state = new FileSymbolTable.ProcessingState(OCInclusionContext.empty(kind, file), false);
    table.processSymbols(symbol -> {
                           answer[0] = (OCSymbol)symbol;
                           return true;
                         },
                         name, state, null, null, null);
    return answer[0];
  }

  /**
   * Parses a C++ type by declaring x with it, so "int *" becomes "int * x;".
   */
  public OCType parseTypeCpp(String typeText) {
    return parseDeclTypeCpp(typeText + " x;");
  }

  /**
   * Configures a C++ file from the text, looks up symbol x and resolves its type against the file.
   * The clone rebuilds each reference type from its symbol reference, copying protocol
   * substitution and ARC, const and volatile, the function-parameter flag, kindof and nullability.
   */
  public OCType parseDeclTypeCpp(CharSequence text) {
    OCLanguageKind kind = CLanguageKind.CPP;
    final OCFile file = configureByText(text.toString(), kind);
    OCType type = lookup(file, "x", kind).getType().resolve(file);
    return OCTypeCloneVisitor.cloneType(type, new OCTypeCloneVisitor(false) {
      @Override
      public OCType visitReferenceType(OCReferenceType type) {
        OCSymbolReference reference = type.getReference();
        OCReferenceTypeBuilder resultBuilder = new OCReferenceTypeBuilder(reference);
        resultBuilder.setProtocolSubstitutionARCFromType(type);
        resultBuilder.setConstVolatile(isConstCopy(type), isVolatileCopy(type));
        resultBuilder.setFunctionParameterType(type.isFunctionParameterType());
        resultBuilder.setIsKindof(type.isKindof());
        resultBuilder.setNullability(type.getNullability());
        return resultBuilder.build();
      }
    });
  }

  /**
   * Objective-C counterpart of parseTypeCpp: the framework import is prepended, and symbol x's
   * type is resolved against the file without the cloning step.
   */
  public OCType parseTypeObjC(@NotNull CharSequence typeText) {
    OCLanguageKind kind = CLanguageKind.OBJ_C;
    final OCFile file = configureByText("#import <Foundation/Foundation.h>\n" + typeText.toString() + " x;", kind);
    return lookup(file, "x", kind).getType().resolve(file);
  }

  @NotNull
  private static String textForExpression(@NotNull String expressionText) {
    return FND + "@implementation" + " -(void) foo {\n" + "    " + expressionText.trim() + ";\n" + "} @end";
  }

  public OCFile configureByExpressionOCpp(@NotNull String expressionText) {
    return configureByTextOCpp(textForExpression(expressionText));
  }

  public OCFile configureByExpressionOC(@NotNull String expressionText) {
    return configureByTextOC(textForExpression(expressionText));
  }

  public OCFile configureByTextC(String text) {
    return configureByText(text, CLanguageKind.C);
  }

  public OCFile configureByTextOCpp(String text) {
    return configureByText(text, CLanguageKind.OBJ_CPP);
  }

  public OCFile configureByTextCpp(String text) {
    return configureByText(text, CLanguageKind.CPP);
  }

  public OCFile configureByTextOC(String text) {
    return configureByText(text, CLanguageKind.OBJ_C);
  }

  /**
   * The file is named test. plus the kind's default source extension.
   */
  public OCFile configureByText(String text, OCLanguageKind kind) {
    OCPsiFile psiFile = configureByText(text, "test." + kind.getDefaultSourceExtension());
    return psiFile.getOCFile();
  }

  public OCFile configureByTextOC(String text, String filename) {
    OCPsiFile psiFile = configureByText(text, filename);
    return psiFile.getOCFile();
  }

  public <T extends PsiFile> T configureByText(String text, String filename) {
    return configureByText(text, filename, true);
  }

  /**
   * Always reuses or writes the file with a symbol reset.
   */
  @NotNull
  public <T extends PsiFile> T configureByText(String text, final String filename, String directoryName) {
    @NotNull T t = configureByText(text, filename, directoryName, true);
    return t;
  }

  /**
   * Applies the language features and disabled clang warnings found in the text to the project
   * first. If a project file already exists at filename, its content is replaced and that file is
   * opened. Otherwise the inner fixture creates the file, and it is recorded for deletion and
   * added to the project. frozenPsiExpected is the resetSymbols flag passed to resetFileCaches or
   * addFileToProject. Returns the host PSI file.
   */
  public <T extends PsiFile> T configureByText(String text, String filename, boolean frozenPsiExpected) {
    TestAnnotationHolder.findAndSetEnabledLanguageFeatures(text, getProject());
    getProject().putUserData(ClangdSettings.DISABLED_WARNINGS, TestAnnotationHolder.findDisabledClangWarnings(text, getProject()));


    final PsiFile foundFile = tryConfigureWithExistingFile(filename, text, frozenPsiExpected);
    if (foundFile != null) {
      //noinspection unchecked
      return (T)foundFile;
    }

    VirtualFile virtualFile = getFixture().configureByText(filename, text).getVirtualFile();
    postConfigureByFile(virtualFile, frozenPsiExpected);

    //noinspection unchecked
    return (T)getFile();
  }

  /**
   * Variant that places the file in directoryName below the project's IO directory. A file already
   * found at that relative path is reused. Otherwise, in a write action, the directory and file
   * are made on disk, the text is saved, language features and disabled warnings are set and the
   * editor is opened; only then is the file recorded and added to the project.
   */
  @NotNull
  public <T extends PsiFile> T configureByText(String text, String filename, String directoryName, boolean frozenPsiExpected) {
    final PsiFile foundFile = tryConfigureWithExistingFile(directoryName + "/" + filename, text, frozenPsiExpected);
    if (foundFile != null) {
      //noinspection unchecked
      return (T)foundFile;
    }

    VirtualFile virtualFile = null;
    try {
      virtualFile = WriteAction.computeAndWait(() -> {
        File dir = new File(myProjectFixture.getProjectIODir() + "/" + directoryName);
        Assert.assertTrue(FileUtil.createDirectory(dir));
        VirtualFile rv = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(dir).findOrCreateChildData(CidrCodeInsightFixture.this, filename);
        VfsUtil.saveText(rv, text);
        TestAnnotationHolder.findAndSetEnabledLanguageFeatures(text, getProject());
        getProject().putUserData(ClangdSettings.DISABLED_WARNINGS, TestAnnotationHolder.findDisabledClangWarnings(text, getProject()));
        getFixture().configureFromExistingVirtualFile(rv);
        return rv;
      });
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }

    postConfigureByFile(virtualFile, frozenPsiExpected);

    //noinspection unchecked
    @NotNull
    T file = (T)getFile();
    return file;
  }

  /**
   * Returns null unless a project file exists at filename, in which case findExistingFile has
   * already written the text into it. The file is then opened, trackers are notified, the caret is
   * adjusted and caches are reset, all in one write command. Such files are not recorded in
   * myCreatedFiles.
   */
  @Nullable
  private PsiFile tryConfigureWithExistingFile(String filename, String text, boolean frozenPsiExpected) {
    final VirtualFile existing = findExistingFile(filename, text);
    if (existing == null) {
      return null;
    }

    return WriteCommandAction.writeCommandAction(getProject()).compute(() -> {
      myFixture.configureFromExistingVirtualFile(existing);
      prepareVirtualFile(existing);
      updateCaretOffset();
      resetFileCaches(existing, frozenPsiExpected);
      return getFile();
    });
  }

  private void postConfigureByFile(@NotNull final VirtualFile virtualFile, final boolean frozenPsiExpected) {
    updateCreatedFiles(virtualFile, frozenPsiExpected);
    updateCaretOffset();
  }

  /**
   * On the EDT: when the editor has a selection starting after offset 0 while the caret is still
   * at 0, where createEditor leaves it, the caret moves to the selection start. A caret placed
   * elsewhere, or a selection starting at 0, is left alone.
   */
  private void updateCaretOffset() {
    UIUtil.invokeAndWaitIfNeeded((Runnable)() -> {
      final int offset = getEditor().getSelectionModel().getSelectionStart();
      if (offset > 0 && getEditor().getCaretModel().getOffset() == 0) {
        getEditor().getCaretModel().moveToOffset(offset);
      }
    });
  }

  /**
   * Any recorded file with the same path is first removed from the project; then the new file is
   * recorded and added, so one path is not added twice.
   */
  private void updateCreatedFiles(@NotNull VirtualFile virtualFile, boolean frozenPsiExpected) {
    myCreatedFiles.stream().filter(f -> f.getPath().equals(virtualFile.getPath())).forEach(this::removeFileFromProject);
    myCreatedFiles.add(virtualFile);
    addFileToProject(virtualFile, frozenPsiExpected);
  }

  /**
   * Adds a file without opening it. An existing project file at fileName gets the content and
   * trackers are notified, but it is not recorded or added again. Otherwise the inner fixture
   * creates the file, and it is recorded and added with a symbol reset.
   */
  @NotNull
  public PsiFile addFileToProject(String content, String fileName) {
    VirtualFile file;
    final VirtualFile existing = findExistingFile(fileName, content);
    if (existing != null) {
      prepareVirtualFile(existing);
      file = existing;
    } else {
      file = getFixture().addFileToProject(fileName, content).getVirtualFile();
      updateCreatedFiles(file, true);
    }

    final VirtualFile finalFile = file;
    final PsiFile result =
      ReadAction.compute(() -> PsiManager.getInstance(getProject()).findFile(finalFile));

    return result;
  }

  /**
   * Looks the name up among project files and, when found, writes the content before returning the
   * file. If its document has unsaved changes, the text goes through the document, which is then
   * saved; otherwise the inner fixture saves the text to the file.
   */
  @Nullable
  private VirtualFile findExistingFile(@NotNull String fileName, @NotNull String content) {
    final VirtualFile file = myProjectFixture.findProjectSubFile(fileName);
    if (file == null) {
      return null;
    }

    WriteCommandAction.runWriteCommandAction(getProject(), () -> {
      final FileDocumentManager manager = FileDocumentManager.getInstance();
      final Document doc = manager.getDocument(file);
      if (manager.isDocumentUnsaved(doc)) {
        doc.setText(content);
        manager.saveDocument(doc);
      }
      else {
        myFixture.saveText(file, content);
      }
    });

    return file;
  }

  /**
   * Loads the test data file named after the test with myTestFilesExtension and configures it
   * under that relative name.
   */
  public OCFile configureByFile(String name) throws Exception {
    return configureByFile(name, "." + myTestFilesExtension, null);
  }

  public OCFile configureByFile(String name, String filenameSuffix) throws Exception {
    return configureByFile(name, filenameSuffix,null);
  }

  /**
   * With text null, the content is read from the test data file. The relative name from
   * getFullFileName is also the name of the configured project file.
   */
  protected OCFile configureByFile(String name, String filenameSuffix, @Nullable String text) throws Exception {
    String filePath = getFullFileName(name, filenameSuffix);
    if (text == null) {
      text = loadFile(filePath);
    }
    OCPsiFile file = configureByText(text, filePath);
    return file.getOCFile();
  }

  @NotNull
  public String loadFile(String filePath) throws IOException {
    return doLoadFile(getFullFilePath(filePath));
  }

  public String loadFile(String dirName, String fileName) throws IOException {
    return loadFile(getFullFileName(dirName, fileName));
  }

  /**
   * Returns null instead of failing when the test data file is missing.
   */
  public String tryLoadFile(String filePath) throws IOException {
    String fullPath = getFullFilePath(filePath);
    return FileUtil.exists(fullPath) ? loadFile(filePath) : null;
  }


  /**
   * Reads UTF-8 and converts every line separator to a single newline, so expected text compares
   * the same on any platform.
   */
  private static String doLoadFile(String path) throws IOException {
    String text = FileUtil.loadFile(new File(path), StandardCharsets.UTF_8);
    text = StringUtil.convertLineSeparators(text);
    return text;
  }

  @NotNull
  public String getFullFilePath(@NotNull String filePath) {
    return myTestFilesPath + File.separatorChar + filePath;
  }

  /**
   * Takes the name from UsefulTestCase.getTestName, splits it at underscores, decapitalizes each
   * part and joins the parts with hyphens, so some_Case becomes some-case. A suffix starting with
   * a dot is appended as is (some-case.m); any other non-empty suffix is added after a hyphen
   * (some-case-after).
   */
  public String getFullFileName(String dirName, String filenameSuffix) {
    String name = UsefulTestCase.getTestName(dirName, true);

    String filename = StringUtil.join(name.split("_"), StringUtil::decapitalize, "-");

    if (!filenameSuffix.isEmpty()) {
      filename += (filenameSuffix.startsWith(".") ? filenameSuffix : "-" + filenameSuffix);
    }

    return filename;
  }

  public void checkResult(@NotNull String text) {
    getFixture().checkResult(text);
  }

  /**
   * Compares the current file's text with the expected text, ignoring all whitespace.
   */
  public void checkResultWithoutFormatting(String name) {
    checkResultWithoutFormatting(name, getFile());
  }

  public void checkResultWithoutFormatting(String expectedFileText, PsiFile psiFile) {
    UsefulTestCase.assertEquals(removeFormatting(expectedFileText), removeFormatting(psiFile.getText()));
  }

  /**
   * Drops every whitespace character, so "int  x ;" followed by a newline becomes "intx;"; used
   * for whitespace-insensitive comparison of file text.
   */
  public static String removeFormatting(String input) {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < input.length(); i++) {
      char ch = input.charAt(i);
      if (!Character.isWhitespace(ch)) {
        result.append(ch);
      }
    }
    return result.toString();
  }

  /**
   * Needs afterProjectOpened to have created the auto-popup tester.
   */
  public void typeWithPauses(String what) {
    myCompletionAutoPopupTester.typeWithPauses(what);
  }

  public void runWithAutoPopupEnabled(Runnable runnable) {
    myCompletionAutoPopupTester.runWithAutoPopupEnabled(runnable);
  }

  /**
   * The contributor must return items for name, and Search Everywhere must classify every item as
   * a class when isClass is set, otherwise as a symbol. The presentable texts of items that fail
   * are reported in the failure.
   */
  public void assertSearchEverywhereShowsSameItems(String name, boolean isClass, ChooseByNameContributor contributor, boolean checkBoxState) {
    UsefulTestCase.assertNotEmpty(Arrays.asList(contributor.getItemsByName(name, name, getProject(), checkBoxState)));

    final NavigationItem[] itemArray = contributor.getItemsByName(name, name, getProject(), checkBoxState);
    final List<NavigationItem> items = Arrays.asList(itemArray);
    UsefulTestCase.assertNotEmpty(items);

    final List<String> notShownClasses =
      ContainerUtil.map(
        ContainerUtil.filter(
          items,
          item -> {
              return isClass
                     ? !SearchEverywhereClassifier.EP_Manager.isClass((NavigationItem)item)
                     : !SearchEverywhereClassifier.EP_Manager.isSymbol((NavigationItem)item);
            }
        ),
        item -> ((NavigationItem)item).getPresentation().getPresentableText()
      );

    UsefulTestCase.assertEmpty("Some " + (isClass ? "classes" : "symbols") + " were not shown", notShownClasses);
  }

  /**
   * Compares the gutter marks at the caret with the expected ones in order, using GutterInfo
   * equality on icon and tooltip.
   */
  public void assertGuttersAtCaret(@NotNull GutterInfo... expectedGutters) {
    UsefulTestCase.assertOrderedEquals(ContainerUtil.map(getFixture().findGuttersAtCaret(), mark -> new GutterInfo(mark)), expectedGutters);
  }

  /**
   * Runs the test annotators on node, and on all its descendants when node is the file, with a
   * fresh daemon-package holder. Returns the import-symbol quick fixes among those the holder
   * collected. node's containing file must be an OCFile.
   */
  public List<OCImportSymbolFix> findAutoImports(PsiElement node) {
    OCFile file = (OCFile)node.getContainingFile();

    com.jetbrains.cidr.lang.daemon.TestAnnotationHolder holder = new com.jetbrains.cidr.lang.daemon.TestAnnotationHolder(this, file);
    try {
      runCheckAndGetAnnotations(file, getEditor(), node, holder);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }

    return ContainerUtil.findAll(holder.getQuickFixes(), OCImportSymbolFix.class);
  }

  /**
   * One expected or actual import choice: its name and the file text after applying it. Equality
   * is shaped for the ordered list comparison in assertAutoImports.
   */
  public static class AutoImportChoice {
    /**
     * Wildcard result that matches any text. equals compares it by reference, so this constant
     * itself must be passed.
     */
    public static final String ANY_RESULT = "<any_auto_import_choice>";

    @NotNull protected final String name;
    @NotNull protected final String resultWithFormatting;
    /**
     * Whitespace-free form of the result, computed once for the default comparison.
     */
    @NotNull protected final String resultWithoutFormatting;
    private final boolean checkWithFormat;

    public AutoImportChoice(@NotNull String name, @NotNull String result) {
      this(name, result, false);
    }

    public AutoImportChoice(@NotNull String name, @NotNull String result, boolean withFormat) {
      this.name = name;
      resultWithFormatting = result;
      resultWithoutFormatting = removeFormatting(result);
      checkWithFormat = withFormat;
    }

    @Override
    public String toString() {
      return name + ":\n" + resultWithFormatting;
    }

    /**
     * Names must match exactly. If either side uses ANY_RESULT, the texts are not compared.
     * Otherwise they are compared without whitespace, unless either side asked for a formatted
     * check, in which case they must match exactly: "int x;" and "int  x;" are equal by default
     * but not with format checking.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      AutoImportChoice anImport = (AutoImportChoice)o;

      if (!name.equals(anImport.name)) return false;
      if (resultWithFormatting != ANY_RESULT && anImport.resultWithFormatting != ANY_RESULT) {
        if (!checkWithFormat && !anImport.checkWithFormat) {
          return resultWithoutFormatting.equals(anImport.resultWithoutFormatting);
        }
        return resultWithFormatting.equals(anImport.resultWithFormatting);
      }
      return true;
    }

    /**
     * Hashing throws, so these objects can be compared in lists but cannot be kept in hash-based
     * collections.
     */
    @Override
    public int hashCode() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * An expected or actual import quick fix: its title, its popup title and its choices in order.
   */
  public static class AutoImportFix {
    public static final String ANY_TITLE = "<any_auto_import_title>";

    @NotNull String fixTitle;
    @NotNull String popupTitle;
    @NotNull List<AutoImportChoice> choices;

    public AutoImportFix(@NotNull String fixTitle, @NotNull String popupTitle, @NotNull AutoImportChoice... importChoices) {
      this(fixTitle, popupTitle, Arrays.asList(importChoices));
    }

    public AutoImportFix(@NotNull String fixTitle, @NotNull String popupTitle, @NotNull List<AutoImportChoice> choices) {
      this.fixTitle = fixTitle;
      this.popupTitle = popupTitle;
      this.choices = choices;
    }

    @Override
    public String toString() {
      return fixTitle + "\n" +
             popupTitle + ":\n" +
             "------\n" +
             StringUtil.join(choices, "\n------\n") +
             "\n===================";
    }

    /**
     * Each title matches when either side holds ANY_TITLE, compared by reference, or when the
     * strings are equal. The choices must be equal element by element, in order.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      AutoImportFix fix = (AutoImportFix)o;

      if (fixTitle != ANY_TITLE &&
          fix.fixTitle != ANY_TITLE &&
          !fixTitle.equals(fix.fixTitle)) {
        return false;
      }
      if (popupTitle != ANY_TITLE &&
          fix.popupTitle != ANY_TITLE &&
          !popupTitle.equals(fix.popupTitle)) {
        return false;
      }
      if (!choices.equals(fix.choices)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Expects no import quick fixes, with the whole file as placeholder.
   */
  public void assertAutoImports(OCFile file) {
    assertAutoImports(file, new AutoImportFix[0]);
  }

  public void assertAutoImports(OCFile file, AutoImportChoice... expectedImports) {
    assertAutoImportsAtSelection(file, OCFile.class, expectedImports);
  }

  public void assertAutoImports(OCFile file, AutoImportFix... expectedFixes) {
    assertAutoImportsAtSelection(file, OCFile.class, expectedFixes);
  }

  public void assertAutoImportsAtSelection(OCFile file, Class<? extends PsiElement> placeholderClass) {
    assertAutoImportsAtSelection(file, placeholderClass, new AutoImportFix[0]);
  }

  /**
   * No choices means no import quick fixes are expected; otherwise exactly one is expected, with
   * any titles and these choices.
   */
  public void assertAutoImportsAtSelection(OCFile file, Class<? extends PsiElement> placeholderClass, AutoImportChoice... expectedImports) {
    final AutoImportFix[] expectedFixes;
    if (expectedImports.length == 0) {
      expectedFixes = new AutoImportFix[0];
    }
    else {
      expectedFixes = new AutoImportFix[]{new AutoImportFix(AutoImportFix.ANY_TITLE, AutoImportFix.ANY_TITLE, expectedImports)};
    }
    assertAutoImportsAtSelection(file, placeholderClass, expectedFixes);
  }

  /**
   * The placeholder is the node of the given class that covers the selection exactly; its import
   * quick fixes are gathered and compared.
   */
  public void assertAutoImportsAtSelection(OCFile file, Class<? extends PsiElement> placeholderClass, AutoImportFix... expectedFixes) {
    PsiElement placeholder = findNodeAtSelection(file, placeholderClass);
    List<OCImportSymbolFix> fixes = findAutoImports(placeholder);

    assertAutoImports(file, fixes, expectedFixes);
  }

  /**
   * Each item of each quick fix is applied to its own copy of file, so the original stays
   * unchanged and each choice records the text that one item produces, named title @ location. The
   * popup title gets "..." appended when its flag is set. The actual quick fixes are compared with
   * the expected ones in order.
   */
  public void assertAutoImports(OCFile file, List<OCImportSymbolFix> fixes, AutoImportFix... expectedFixes) {
    List<AutoImportFix> actualFixes = new ArrayList<>();

    for (OCImportSymbolFix fix : fixes) {
      List<AutoImportChoice> choices = new ArrayList<>();

      for (OCImportSymbolFix.AutoImportItem item : fix.getAutoImportItems()) {
        PsiFile copy = (PsiFile)file.copy();
        item.invoke(getProject(), copy);
        Pair<String, String> titleAndLocation = item.getTitleAndLocation();
        choices.add(new AutoImportChoice(titleAndLocation.first + " @ " + titleAndLocation.second, copy.getText()));
      }

      Pair<String, Boolean> popupText = fix.getText(true);
      actualFixes.add(new AutoImportFix(fix.getText(), popupText.first + (popupText.second ? "..." : ""), choices));
    }

    UsefulTestCase.assertOrderedEquals(actualFixes, expectedFixes);
  }

  public void type(String text) {
    getFixture().type(text);
  }

  /**
   * Intentions that start in a write action run inside a write command; the others run in a plain
   * command without write access.
   */
  public void runActionInCommandAction(final IntentionAction action, final PsiFile psiFile) {
    if (action.startInWriteAction()) {
      WriteCommandAction.runWriteCommandAction(
        getProject(), () -> action.invoke(psiFile.getProject(), getEditor(), psiFile));
    }
    else {
      CommandProcessor.getInstance().executeCommand(
        getProject(), () -> action.invoke(psiFile.getProject(), getEditor(), psiFile), null, null);
    }
  }

  /**
   * Makes the same choice as above, but all documents are committed inside the command after the
   * handler runs, so PSI matches the text when this returns.
   */
  public void runActionInCommandAction(final CodeInsightActionHandler action, final OCFile psiFile) {
    Runnable r = () -> {
      action.invoke(psiFile.getProject(), getEditor(), psiFile);
      PsiDocumentManager.getInstance(psiFile.getProject()).commitAllDocuments();
    };

    if (action.startInWriteAction()) {
      WriteCommandAction.runWriteCommandAction(getProject(), r);
    }
    else {
      CommandProcessor.getInstance().executeCommand(getProject(), r, null, null);
    }
  }

  /**
   * Loads the test data file for filePath through configureByFile and checks its annotations.
   */
  public void checkAnnotations(String filePath) throws Exception {
    checkAnnotations(configureByFile(filePath));
  }

  public <T extends PsiFile> void checkAnnotations(@NotNull T file) throws Exception {
    checkAnnotations(file, null, null);
  }

  /**
   * Null messages mean the holder reported the test as disabled, and only "Disabled" is printed.
   * Any message fails the test with all messages joined by newlines, preceded by the extra info
   * for the file when a provider is given.
   */
  public <T extends PsiFile> void checkAnnotations(
    @NotNull T file,
    @Nullable HighlightSeverity minimalSeverityOrNull,
    @Nullable Function<? super T, String> extraInfoProvider
  ) throws Exception {
    final List<String> messages = getAnnotationMessages(file, minimalSeverityOrNull);

    if (messages == null) {
      System.out.println("Disabled");
    }
    else if (!messages.isEmpty()) {
      final String message =
        "\n" +
        (extraInfoProvider == null ? "" : extraInfoProvider.fun(file) + "\n") +
        StringUtil.join(messages, "\n");
      UsefulTestCase.fail(message);
    }
  }

  /**
   * In a read action: turns unreachable-code analysis on for the project, runs the annotators over
   * every descendant of file, and runs inspections over the whole file when the holder asks for
   * them. It then checks that every expected annotation was found. The holder's fail and
   * assertTrue are redirected into the message list, so all mismatches come back together instead
   * of stopping at the first. Returns null when the holder reports the test as disabled.
   */
  public List<String> getAnnotationMessages(@NotNull PsiFile file, @Nullable HighlightSeverity minimalSeverityOrNull) throws Exception {
    return ApplicationManager.getApplication().runReadAction((ThrowableComputable<List<String>, Exception>)() -> {
      final List<String> messages = new ArrayList<>();
      // Stays on for later calls too, until afterProjectOpened or beforeProjectClosed sets it
      // again.
      file.getProject().putUserData(OCFile.DFA_UNREACHABLE_CODE, true);

      TestAnnotationHolder annotationHolder = new TestAnnotationHolder(minimalSeverityOrNull, new AnnotationSession(file)) {
        @Override
        protected void fail(String message) {
          messages.add(message);
        }

        @Override
        protected void assertTrue(String message, boolean condition) {
          if (!condition) {
            messages.add(message);
          }
        }
      };

      // Checked once the holder is built, before any analysis runs.
      if (annotationHolder.isTestDisabled()) {
        return null;
      }

      ArrayList<PsiElement> nodes = new ArrayList<>();
      OCElementUtil.fillChildrenRecursive(file, nodes);

      runCheckAndGetAnnotations(file, null, nodes, annotationHolder.isRunInspections() ? file : null, annotationHolder);

      // Adds a message for every expected annotation that did not appear.
      annotationHolder.checkAllExpectedAnnotationsFound();
      return messages;
    });
  }

  /**
   * For a file node, the annotators run on all descendants plus the file itself; for any other
   * node, only on that node. The same node is the inspection target.
   */
  public void runCheckAndGetAnnotations(@NotNull PsiFile file, @Nullable Editor editor, @NotNull PsiElement nodeToCheck, @NotNull AnnotationHolder annotationHolder) throws Exception {
    List<PsiElement> nodesToCheck = new ArrayList<>();

    if (nodeToCheck instanceof OCFile) {
      OCElementUtil.fillChildrenRecursive(nodeToCheck, nodesToCheck);
    }

    nodesToCheck.add(nodeToCheck);

    runCheckAndGetAnnotations(file, editor, nodesToCheck, nodeToCheck, annotationHolder);
  }

  /**
   * Annotation pipeline: every annotator from getTestAnnotators on every node; then the standalone
   * inspections on nodeForInspections when one is given; then clangd diagnostics when the
   * project's clangd enabler allows error annotations for the file. annotationHolder must be an
   * AnnotationAndQuickFixHolder and, for the clangd part, also an AnnotationHolderImpl.
   */
  public void runCheckAndGetAnnotations(@NotNull PsiFile file, @Nullable Editor editor, @NotNull List<PsiElement> nodesForAnnotator, @Nullable PsiElement nodeForInspections, @NotNull AnnotationHolder annotationHolder) throws Exception {
    // Range checking is off, so every problem the inspections find becomes a warning annotation.
    ProblemsHolder problemsHolder = getProblemsHolder((OCAnnotator.AnnotationAndQuickFixHolder)annotationHolder, false, file, editor);

    for (final PsiElement nodeToCheck : nodesForAnnotator) {
      for (Annotator annotator : getTestAnnotators()) {
        annotator.annotate(nodeToCheck, annotationHolder);
      }
    }

    if (nodeForInspections != null) {
      runInspections(file, nodeForInspections, problemsHolder);
    }

    OCAnnotatorEnabler clionAnnotatorEnabler = file.getProject().getUserData(OCAnnotator.CLANGD_ANNOTATOR_ENABLER);

    // The clangd part is skipped entirely when no enabler is registered for the project.
    if (clionAnnotatorEnabler != null && clionAnnotatorEnabler.allowErrorAnnotations(file, false)) {
      ClangLanguageService service = ClangLanguageServiceProvider.getLanguageService(file.getProject());

      // The document is opened in the language service before the reparse and closed at the end
      // with a request id of the same text.
      service.notifyDocumentOpened(file.getVirtualFile(), new SimpleOpenRequestId("Opened [" + file.getName() + "]"));

      ClangParseResponse clangFile = service.notifyReparseRequired(file.getVirtualFile(), true);
      // Without a parse response or a document, no diagnostics are handled, but the document is
      // still closed below.
      Document document = PsiDocumentManager.getInstance(file.getProject()).getDocument(file);

      if (clangFile != null && document != null) {
        // Waits up to 30000 ms, that is 30 seconds, for the diagnostics; null diagnostics skip the
        // rest.
        List<ClangDiagnostic> diagnostics =
          ClangLanguageServiceUtils.waitAndGetFromClangFuture(clangFile.getDiagnostics(), 30000L);

        if (diagnostics != null) {
          // Sorts by severity, highest first, so stronger diagnostics reach the severity check
          // below before weaker ones.
          Collections.sort(diagnostics, Collections.reverseOrder(Comparator.comparing(ClangDiagnostic::getSeverity)));

          for (ClangDiagnostic diag : diagnostics) {

            if (isSkippedInspection(file.getProject(), diag.getMessage())) {
              continue;
            }

            // Converts the diagnostic into an annotation in a throwaway holder; only its range,
            // severity and message are copied into the test holder.
            Annotation annotation =
              ClangErrorsAnnotatorPass.makeAnnotation(diag, file, document, new AnnotationHolderImpl(new AnnotationSession(file)));

            // re-create annotations for diagnostics of removed inspections
            if (annotation != null && isRemovedInspection(diag) &&
                ((editor != null && !editor.getSelectionModel().hasSelection()) ||
                 !ContainerUtil.exists((AnnotationHolderImpl)annotationHolder, other -> other.getSeverity().compareTo(diag.getSeverity()) >= 0))) {
              // A diagnostic whose code is in removedInspections is copied into the test holder in
              // two cases: when an editor exists without a selection, or when no annotation
              // already there has at least the diagnostic's severity. When nodeForInspections is
              // set, its range must also intersect the diagnostic.
              TextRange textRange = new TextRange(annotation.getStartOffset(), annotation.getEndOffset());

              if (nodeForInspections == null || nodeForInspections.getTextRange().intersects(textRange)) {
                annotationHolder.createAnnotation(annotation.getSeverity(), textRange, annotation.getMessage());
              }
            }

            // Any diagnostic that produced an annotation may contribute quick fixes.
            if (annotation != null) {
              HighlightInfo clangHighlight = HighlightInfo.fromAnnotation(annotation);

              // Quick fixes are attached only when some existing annotation overlaps the
              // diagnostic's range (see shouldMerge), and they are created without an annotation.
              if (ContainerUtil.exists((AnnotationHolderImpl)annotationHolder, other -> shouldMerge(clangHighlight, other))) {
                int offset = document.getLineStartOffset(diag.getStartLine()) + diag.getStartColumn();
                PsiElement context = file.findElementAt(offset);
                // Each clangd fixit becomes one OCClangdQuickFix.
                for (CodeAction fixit : diag.getFixits()) {
                  ((OCAnnotator.AnnotationAndQuickFixHolder)annotationHolder).createQuickFix(null, new OCClangdQuickFix(fixit));
                }
                // Each CLion fixit may expand into several quick fixes, resolved in the context
                // element's scope.
                for (CodeAction fixit : diag.getClionFixits()) {
                  ClangQuickFixFactoryKt.getClangQuickFixes(fixit, OCResolveContext.forPsi(context), context)
                    .forEach(f -> ((OCAnnotator.AnnotationAndQuickFixHolder)annotationHolder).createQuickFix(null, f));
                }
              }
            }
          }
        }
      }

      service.notifyDocumentClosed(file.getVirtualFile(), new SimpleOpenRequestId("Opened [" + file.getName() + "]"));
    }
  }

  /**
   * Overlap is tested with TextRange.intersects on the annotation's offsets and the highlight's
   * offsets.
   */
  private static boolean shouldMerge(@NotNull HighlightInfo clangHighlight, @NotNull Annotation clionAnnotation) {
    TextRange clionRange = TextRange.create(clionAnnotation.getStartOffset(), clionAnnotation.getEndOffset());
    TextRange clangRange = new TextRange(clangHighlight.getStartOffset(), clangHighlight.getEndOffset());
    return clionRange.intersects(clangRange);
  }

  /**
   * Clang diagnostic codes whose diagnostics runCheckAndGetAnnotations copies into the test
   * holder; isRemovedInspection also accepts codes starting with redefinition or
   * param_redefinition.
   */
  private static final Set<String> removedInspections = ContainerUtil.set(
    "explicit_instantiation_duplicate",
    "use_of_tag_name_without_tag",
    "member_def_does_not_match_ret_type",
    "different_return_type_for_overriding_virtual_function",
    "covariant_return_not_derived",
    "covariant_return_type_class_type_more_qualified",
    "use_with_wrong_tag",
    "duplicate_member",
    "member_redeclared",
    "ext_pp_macro_redef",
    "property_accessor_type",
    "warn_decl_shadow",
    "no_member",
    "undeclared_var_use",
    "undeclared_var_use_suggest",
    "unknown_typename",
    "unknown_typename_suggest",
    "undeclared_label_use",
    "member_decl_does_not_match",
    "property_not_found",
    "typecheck_member_reference_ivar",
    "typecheck_convert_incompatible",
    "typecheck_invalid_operands",
    "typecheck_cond_incompatible_operands",
    "typecheck_call_too_many_args",
    "typecheck_call_too_few_args",
    "typecheck_call_too_few_args_one",
    "typecheck_call_too_few_args_at_least_one",
    "ext_typecheck_convert_pointer_int",
    "typecheck_nonviable_condition",
    "ext_typecheck_comparison_of_pointer_integer",
    "ext_typecheck_comparison_of_distinct_pointers",
    "ext_typecheck_convert_incompatible_pointer",
    "typecheck_decl_incomplete_type",
    "typecheck_call_too_many_args_one",
    "ext_typecheck_convert_discards_qualifiers",
    "init_conversion_failed",
    "ovl_no_viable_function_in_init",
    "ovl_no_viable_function_in_call",
    "ovl_no_viable_oper",
    "ovl_deleted_special_init",
    "undeclared_protocol",
    "undef_superclass",
    "objc_type_arg_missing",
    "warn_implicit_function_decl",
    "warn_impcast_literal_float_to_integer",
    "ext_implicit_function_decl",
    "unexpected_typedef",
    "incomplete_member_access",
    "expected_class_name",
    "no_template_suggest",
    "access",
    "ovl_deleted_member_call",
    "access_ctor",
    "access_base_ctor",
    "access_field_ctor",
    "ovl_deleted_init",
    "typecheck_assign_const",
    "member_function_call_bad_cvr",
    "excess_initializers",
    "warn_impcast_float_precision",
    "warn_impcast_float_integer",
    "warn_impcast_integer_precision",
    "warn_impcast_different_enum_types",
    "warn_impcast_integer_sign",
    "reference_bind_drops_quals",
    "ext_nested_pointer_qualifier_mismatch",
    "lvalue_reference_bind_to_unrelated",
    "bad_cxx_cast_generic",
    "ovl_no_conversion_in_cast",
    "bad_reinterpret_cast_small_int",
    "override_keyword_only_allowed_on_virtual_member_functions",
    "function_marked_override_not_overriding",
    "final_function_overridden",
    "non_virtual_pure",
    "member_function_initialization",
    "missing_default_ctor",
    "class_marked_final_used_as_base",
    "uninitialized_member_in_ctor",
    "ext_return_has_expr",
    "constexpr_return_missing_expr",
    "ext_return_missing_expr",
    "return_init_list",
    "typecheck_member_reference_suggestion",
    "warn_condition_is_assignment",
    "warn_missing_case",
    "expected_init_in_condition",
    "ext_no_declarators",
    "warn_unused_expr",
    "decomp_decl_type",
    "invalid_member_use_in_static_method",
    "member_call_without_object",
    "nested_non_static_member_use",
    "vla_decl_in_file_scope",
    "init_element_not_constant",
    "array_size_non_int",
    "typecheck_decl_incomplete_type",
    "warn_extern_init",
    "default_init_const",
    "reference_var_requires_init",
    "pp_file_not_found",
    "warn_format_conversion_argument_type_mismatch",
    "warn_falloff_nonvoid_function",
    "warn_maybe_falloff_nonvoid_function",
    "falloff_nonvoid_block",
    "warn_falloff_nonvoid_lambda"
  );

  /**
   * A null code never matches.
   */
  private static boolean isRemovedInspection(ClangDiagnostic diag) {
    String code = diag.getCode();
    return code != null &&
           (code.startsWith("redefinition") ||
            code.startsWith("param_redefinition") ||
            removedInspections.contains(code));
  }

  /**
   * The messages about the identifier _ and the type _Bool are always skipped. "Expression result
   * unused" is skipped unless unused-expression checks are ENABLED for the project, which
   * afterProjectOpened does not set.
   */
  private static boolean isSkippedInspection(Project project, String message) {
    return message.equals("Use of undeclared identifier '_'") ||
           message.startsWith("No member named '_'") ||
           message.equals("Unknown type name '_Bool'") ||
           (project.getUserData(OCFile.UNUSED_EXPRESSION_CHECKS) != OCFile.UnusedChecksMode.ENABLED &&
            message.equals("Expression result unused"));
  }

  /**
   * Instantiates each standalone inspection class that is a LocalInspectionTool through its
   * no-argument constructor and runs it on the node; other classes are ignored.
   */
  public static void runInspections(@NotNull PsiFile file, @NotNull PsiElement nodeForInspections, @NotNull ProblemsHolder problemsHolder)
    throws InstantiationException, IllegalAccessException {

    for (Class clazz : OCInspectionToolProvider.getInstance().getStandaloneInspectionClasses()) {
      if (LocalInspectionTool.class.isAssignableFrom(clazz)) {
        LocalInspectionTool inspection = (LocalInspectionTool)clazz.newInstance();
        runInspection(file, nodeForInspections, inspection, problemsHolder);
      }
    }
  }

  public static void runInspection(@NotNull PsiFile file, @NotNull PsiElement nodeForInspections, LocalInspectionTool inspection, ProblemsHolder problemsHolder) {
    runInspection(file, nodeForInspections, inspection, problemsHolder, true);
  }

  /**
   * Runs under a daemon progress indicator, with a session spanning from the node's text offset to
   * the end of its range. The node itself and every descendant of a different class go to the
   * inspection's visitor. Descendants of the node's own class are not passed to it but are still
   * walked into. The start and finish callbacks bracket the walk.
   */
  public static void runInspection(@NotNull PsiFile file, @NotNull PsiElement nodeForInspections, @NotNull LocalInspectionTool inspection, @NotNull ProblemsHolder problemsHolder, boolean onTheFly) {
    ProgressManager.getInstance().runProcess(() -> {
      LocalInspectionToolSession session = new LocalInspectionToolSession(file, nodeForInspections.getTextOffset(), nodeForInspections.getTextRange().getEndOffset());

      inspection.inspectionStarted(session, onTheFly);

      PsiElementVisitor visitor = inspection.buildVisitor(problemsHolder, onTheFly, session);

      nodeForInspections.accept(new OCRecursiveVisitor() {
        @Override
        public void visitElement(PsiElement element) {
          if (element == nodeForInspections || !element.getClass().equals(nodeForInspections.getClass())) {
            element.accept(visitor);
          }
          super.visitElement(element);
        }
      });

      inspection.inspectionFinished(session, problemsHolder);
    }, new DaemonProgressIndicator());
  }

  /**
   * ProblemsHolder that turns each registered problem into a warning annotation on its start
   * element, whatever the problem's severity. With checkRanges, only problems whose start offset
   * lies in [selection start, selection end) are kept, and editor must then be non-null: a
   * selection from 10 to 20 keeps offset 10 but not 20.
   */
  public static ProblemsHolder getProblemsHolder(OCAnnotator.AnnotationAndQuickFixHolder holder, boolean checkRanges, PsiFile file, @Nullable Editor editor) {
    return new ProblemsHolder(InspectionManager.getInstance(file.getProject()), file, true) {
      @Override
      public void registerProblem(@NotNull ProblemDescriptor problem) {
        int offset = problem.getStartElement().getTextOffset();

        if (!checkRanges || (editor.getSelectionModel().getSelectionStart() <= offset
                             && offset < editor.getSelectionModel().getSelectionEnd())) {
          Annotation annotation = holder.createWarningAnnotation(problem.getStartElement(), problem.getDescriptionTemplate());

          // IntentionWrapper quick fixes are unwrapped to their action, local quick fixes that are
          // also intentions are added directly, and any other kind is dropped.
          for (QuickFix fix : problem.getFixes()) {
            if (fix instanceof IntentionWrapper) {
              holder.createQuickFix(annotation, ((IntentionWrapper)fix).getAction());
            }
            else if (fix instanceof LocalQuickFix && fix instanceof IntentionAction) {
              holder.createQuickFix(annotation, (IntentionAction)fix);
            }
          }

          // Suppress actions from the problem group are added as quick fixes of the same
          // annotation.
          if (problem.getProblemGroup() instanceof OCProblemGroup) {
            for (SuppressIntentionAction suppressAction : ((OCProblemGroup)problem.getProblemGroup()).getSuppressActions(null)) {
              holder.createQuickFix(annotation, suppressAction);
            }
          }
        }
      }
    };
  }

  /**
   * Edits the file's document in a command with write access, then commits it so PSI matches and
   * saves it as is. The value docFunction returns is ignored.
   */
  public void edit(@NotNull final PsiFile file, @NotNull final Function<Document, Void> docFunction) {
    CommandProcessor.getInstance().executeCommand(file.getProject(), () -> ApplicationManager.getApplication().runWriteAction(() -> {
      PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(file.getProject());
      Document doc = psiDocumentManager.getDocument(file);

      Assert.assertNotNull(doc);
      docFunction.fun(doc);

      psiDocumentManager.commitDocument(doc);
      FileDocumentManager.getInstance().saveDocumentAsIs(doc);
    }), "change doc", "");
  }

  public void assertIcons(@NotNull PsiElement psiElement, @Nullable Function<PsiElement, OCSymbol> symbolExtractor, String... icons) {
    UsefulTestCase.assertOrderedEquals(
      getIconsAsStrings(psiElement, symbolExtractor),
      icons
    );
  }

  /**
   * Walks all descendants and, for each ElementBase, renders its base icon and its full icon
   * (flags 0), obtained by reflection on ElementBase's methods. When a symbol is available, from
   * the extractor or from the element if it declares one, and the symbol's icons render
   * differently, they are appended after " | ". Entries follow tree order.
   */
  @SuppressWarnings("unchecked")
  @NotNull
  public List<String> getIconsAsStrings(@NotNull PsiElement psiElement,
                                        @Nullable Function<PsiElement, OCSymbol> symbolExtractor) {
    final List<String> actualIcons = new ArrayList<>();

    psiElement.acceptChildren(new PsiRecursiveElementVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        // Elements that are not ElementBase are only recursed into; they give no icons of their
        // own.
        if (!(element instanceof ElementBase)) {
          super.visitElement(element);
          return;
        }

        OCSymbol symbol = null;
        if(symbolExtractor != null) {
          symbol = symbolExtractor.fun(element);
        }
        if(symbol ==null && element instanceof OCSymbolDeclarator) {
          symbol = ((OCSymbolDeclarator)element).getSymbol();
        }

        String result = null;
        try {
          Method method = ElementBase.class.getDeclaredMethod("getBaseIcon");
          method.setAccessible(true);
          javax.swing.Icon baseIcon = (javax.swing.Icon)method.invoke(element);

          method = ElementBase.class.getDeclaredMethod("getElementIcon", int.class);
          method.setAccessible(true);
          javax.swing.Icon fullIcon = (javax.swing.Icon)method.invoke(element, 0 /*flags*/);

          // Both icons are needed; otherwise result stays null, the element adds no entry and the
          // symbol's icons are not checked.
          if(baseIcon != null && fullIcon != null) {
            result = printIcon(baseIcon, fullIcon);
          }
        }
        catch(Exception ex) {
          throw new RuntimeException(ex);
        }

        if(result != null && symbol != null) {
          javax.swing.Icon baseIcon = symbol.getBaseIcon();
          javax.swing.Icon fullIcon = symbol.computeFullIconNow(element, getProject());

          if(baseIcon != null && fullIcon != null) {
            String symbolIcons = printIcon(baseIcon, fullIcon);
            if(!symbolIcons.equals(result)) {
              result += " | " + symbolIcons;
            }
          }
        }

        if(result != null) {
          // For an element directly under a function declaration, the icon is skipped when it
          // repeats the previous entry; an empty list has no previous entry.
          boolean sameFunctionElement = element.getParent() instanceof OCFunctionDeclaration &&
                                        !actualIcons.isEmpty() &&
                                        actualIcons.get(actualIcons.size() - 1).equals(result);
          if(!sameFunctionElement) {
            actualIcons.add(result);
          }
        }

        super.visitElement(element);
      }
    });

    return actualIcons;
  }

  /**
   * Clears every stored test state before the markers are collected.
   */
  public void assertLineMarkerIcons(@NotNull PsiElement psiElement,
                                    @NotNull CidrTestRunLineMarkerProvider lineMarkerProvider, String... icons) {
    cleanTestsHistory();

    UsefulTestCase.assertOrderedEquals(
      getLineMarkerIcons(psiElement, lineMarkerProvider),
      icons
    );
  }

  private void cleanTestsHistory() {
    TestStateStorage instance = TestStateStorage.getInstance(getProject());
    instance.getKeys().forEach(it -> instance.removeState(it));
  }

  /**
   * Collects, in tree order, the icon of every element below psiElement for which the provider
   * gives run-marker info; base and full are the same icon, so each entry is a single name.
   */
  @NotNull
  public List<String> getLineMarkerIcons(@NotNull PsiElement psiElement,
                                         @NotNull CidrTestRunLineMarkerProvider lineMarkerProvider) {
    final List<String> actualIcons = new ArrayList<>();

    psiElement.acceptChildren(new PsiRecursiveElementVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        RunLineMarkerContributor.Info info = lineMarkerProvider.getInfo(element);
        if (info != null) {
          actualIcons.add(printIcon(info.icon, info.icon));
        }
        super.visitElement(element);
      }
    });

    return actualIcons;
  }

  /**
   * Equal renderings collapse to one, such as Foo; otherwise base and full are joined, as in Foo -
   * [Foo,Bar].
   */
  @NotNull
  public static String printIcon(Icon base, Icon full) {
    String baseText = printIcon(base);
    String fullText = printIcon(full);

    return baseText.equals(fullText) ? baseText : baseText + " - " + fullText;
  }

  public void assertIcon(Icon expected, Icon actual) {
    UsefulTestCase.assertEquals(
      printIcon(expected),
      printIcon(actual)
    );
  }

  @NotNull
  public static String printIcon(Icon icon) {
    return printIcon(new StringBuilder(), icon).toString();
  }

  /**
   * Retrievable icons are unwrapped first. Layered icons render as their layers in square brackets
   * and row icons as their parts in angle brackets, both comma-separated and recursive, as in
   * [A,<B,C>]; an empty layered icon gives []. Any other icon is looked up by name in
   * ICON_TO_TEXT.
   */
  private static StringBuilder printIcon(final StringBuilder builder, final Icon iIcon) {
    Icon icon = null;
    if (iIcon instanceof RetrievableIcon) {
      icon = ((RetrievableIcon)iIcon).retrieveIcon();
    }
    else {
      icon = iIcon;
    }
    if (icon instanceof LayeredIcon) {
      builder.append("[");
      for (Icon subicon : ((LayeredIcon)icon).getAllLayers()) {
        printIcon(builder, subicon);
        builder.append(",");
      }
      // Drops the trailing comma left after the last part; with no parts, the last character is
      // the bracket and nothing is removed.
      if (builder.charAt(builder.length() - 1) == ',') {
        builder.deleteCharAt(builder.length() - 1);
      }
      builder.append("]");
      return builder;
    }
    if (icon instanceof RowIcon) {
      builder.append("<");
      for (int i = 0; i < ((RowIcon)icon).getIconCount(); ++i) {
        printIcon(builder, ((RowIcon)icon).getIcon(i));
        builder.append(",");
      }
      if (builder.charAt(builder.length() - 1) == ',') {
        builder.deleteCharAt(builder.length() - 1);
      }
      builder.append(">");
      return builder;
    }
    builder.append(iconToText(icon));
    return builder;
  }

  /**
   * Icon-to-name table filled from public static icon fields, first of CidrLangIcons and then of
   * AllIcons, and from classes passed to addIconsClass.
   */
  private static final Map<Icon, String> ICON_TO_TEXT = new HashMap<>();

  static {
    processIconContainerClass(ICON_TO_TEXT, CidrLangIcons.class);
    processIconContainerClass(ICON_TO_TEXT, AllIcons.class);
  }

  /**
   * A null icon gives null, which StringBuilder.append writes as the text null. An icon missing
   * from the table fails the test.
   */
  private static String iconToText(Icon icon) {
    if (icon == null) return null;
    String result = ICON_TO_TEXT.get(icon);
    Assert.assertNotNull("icon name not found for " + icon + ".\n" +
                         "Probably you need to register custom icons classes using CidrCodeInsightFixture.addIconsClass()", result);
    return result;
  }

  public static void addIconsClass(Class icons) {
    processIconContainerClass(ICON_TO_TEXT, icons);
  }

  /**
   * Registers every public static non-deprecated Icon field, then recurses into nested classes
   * after the outer class's fields. The CodeAssistant prefix is trimmed from field names. A name
   * already in use is qualified by its chain of declaring classes: field Foo in Outer.Inner
   * becomes Outer.Inner.Foo, while the earlier owner keeps Foo. An Icon object seen again takes
   * the later name.
   */
  private static void processIconContainerClass(Map<Icon, String> w, Class icons) {
    final String ICON_PREFIX = "CodeAssistant";
    try {
      for (Field f : icons.getDeclaredFields()) {
        final int mods = f.getModifiers();
        if (Modifier.isPublic(mods) && Modifier.isStatic(mods) && f.getAnnotation(Deprecated.class) == null) {
          final Object value = f.get(null);
          if (value instanceof Icon) {
            String name = f.getName();
            name = StringUtil.trimStart(name, ICON_PREFIX);
            if (w.containsValue(name)) {
              for (Class c = f.getDeclaringClass(); c != null; c = c.getDeclaringClass()) {
                name = c.getSimpleName() + "." + name;
              }
            }
            w.put((Icon)value, name);
          }
        }
      }
      for (Class c : icons.getDeclaredClasses()) {
        processIconContainerClass(w, c);
      }
    }
    catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Expected or actual gutter mark, compared by icon and tooltip.
   */
  public static class GutterInfo {
    @NotNull public final Icon icon;
    @NotNull public final String tooltip;

    public GutterInfo(@NotNull Icon icon, @NotNull String tooltip) {
      this.icon = icon;
      this.tooltip = tooltip;
    }

    public GutterInfo(@NotNull GutterMark mark) {
      icon = mark.getIcon();
      tooltip = mark.getTooltipText();
    }

    @Override
    public String toString() {
      // The identity hash tells apart icons whose toString output is the same.
      return
        "GutterInfo{" +
        "tooltip='" + tooltip + '\'' +
        "icon='" + icon + "'@" + System.identityHashCode(icon) + '}';
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      GutterInfo info = (GutterInfo)o;

      if (!icon.equals(info.icon)) return false;
      if (!tooltip.equals(info.tooltip)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = icon.hashCode();
      result = 31 * result + tooltip.hashCode();
      return result;
    }
  }

  public void expectCompletion(String prefix, String... expected) {
    expectCompletion(prefix, 1, expected);
  }

  public void expectCompletion(String prefix, int iterationCount, String... expected) {
    doExpectCompletionContains(prefix, iterationCount, true, expected);
  }

  public void expectCompletionContains(String prefix, int iterationCount, String... expected) {
    doExpectCompletionContains(prefix, iterationCount, false, expected);
  }

  /**
   * Actual items are trimmed and sorted by lookup string through getItems. With canonCheck, the
   * sorted expected strings joined by ", " must equal the actual ones exactly, so expected b, a
   * and actual a, b pass. Without it, the actual items need only contain the expected ones.
   */
  private void doExpectCompletionContains(String expectedPrefix, int iterationCount, boolean canonCheck, String... expected) {
    List<String> items = new ArrayList<>(ContainerUtil.map(ContainerUtil.notNullize(complete(iterationCount).getItems()), String::trim));

    List<LookupElement> expectedItems = new ArrayList<>();
    for (String i : expected) {
      expectedItems.add(LookupElementBuilder.create(i));
    }
    String expectedWithPrefix = StringUtil.join(new CompletionResult(expectedPrefix, expectedItems).getItems(), ", ");

    if (canonCheck) {
      String result = StringUtil.join(items, ", ");
      UsefulTestCase.assertEquals(expectedWithPrefix, result);
    }
    else {
      UsefulTestCase.assertContainsElements(items, expected);
    }
  }

  /**
   * Passes only when no lookup is active, as only that yields a null prefix and null items.
   */
  public void expectEmptyCompletion(int iterationCount) {
    CompletionResult result = complete(iterationCount);
    UsefulTestCase.assertEquals(new CompletionResult(null, null).toString(), result.toString());
  }

  public CompletionResult complete() {
    return complete(1);
  }

  public CompletionResult complete(CompletionType type) {
    return complete(type, 1);
  }

  public CompletionResult complete(int iterationCount) {
    return complete(CompletionType.BASIC, iterationCount);
  }

  /**
   * Invokes completion of the given type, passing iterationCount as the handler's invocation
   * count. With an active lookup, the prefix is the item pattern of its first item and the
   * elements are the lookup's items; otherwise the result is empty.
   */
  public CompletionResult complete(CompletionType type, int iterationCount) {
    new CodeCompletionHandlerBase(type).invokeCompletion(getProject(), getEditor(), iterationCount);
    LookupImpl lookup = (LookupImpl)LookupManager.getActiveLookup(getEditor());
    if (lookup == null) {
      return new CompletionResult(null, null);
    }
    else {
      return new CompletionResult(lookup.itemPattern(lookup.getItems().get(0)), lookup.getItems());
    }
  }

  /**
   * Prefix and elements of one completion run; both are null when no lookup appeared, and the
   * item-list methods then return null.
   */
  public static class CompletionResult {
    private final String myPrefix;
    private final List<LookupElement> myElements;  // can be null

    public CompletionResult(String prefix, List<LookupElement> elements) {
      myPrefix = prefix;
      myElements = elements;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      CompletionResult that = (CompletionResult)o;

      return
        Comparing.equal(myPrefix, that.myPrefix) &&
        Comparing.equal(getItems(), that.getItems());
    }

    @Override
    public int hashCode() {
      int result = myPrefix.hashCode();
      result = 31 * result + getItems().hashCode();
      return result;
    }

    @Override
    public String toString() {
      return "CompletionResult{" + "myPrefix='" + myPrefix + '\'' + ", myElements=" + getItems() + '}';
    }

    /**
     * Lookup strings sorted alphabetically; getItems(false) keeps the lookup's order.
     */
    public List<String> getItems() {
      return getItemImpl(element -> element.getLookupString());
    }

    public List<String> getItems(boolean t) {
      return getItemImpl(element -> element.getLookupString(), t);
    }

    public List<String> getFullRenderedItems() {
      return getFullRenderedItems(true);
    }

    /**
     * Renders each element as its item text, then its tail text, then a colon and its type text,
     * leaving out null parts: item foo, tail (int x) and type void give foo(int x):void.
     */
    public List<String> getFullRenderedItems(boolean t) {
      return getItemImpl(element -> {
        final LookupElementPresentation presentation = LookupElementPresentation.renderElement(element);
        final StringBuilder buffer = new StringBuilder();
        if (presentation.getItemText() != null) buffer.append(presentation.getItemText());
        if (presentation.getTailText() != null) buffer.append(presentation.getTailText());
        if (presentation.getTypeText() != null) buffer.append(":").append(presentation.getTypeText());
        return buffer.toString();
      }, t);
    }

    /**
     * Sorted by item text; null when there are no elements.
     */
    public List<LookupElementPresentation> getRenderedElementPresentations() {
      if (myElements == null) return null;

      return myElements.stream().
        map(LookupElementPresentation::renderElement).
        sorted(Comparator.comparing(LookupElementPresentation::getItemText)).
        collect(Collectors.toList());
    }

    @NotNull
    public List<LookupElement> getElements() {
      return Collections.unmodifiableList(myElements);
    }

    private static String renderDocumentation(LookupElement element) {
      PsiElement psiElement = element.getPsiElement();
      return LanguageDocumentation.INSTANCE.forLanguage(psiElement.getLanguage()).getQuickNavigateInfo(psiElement, psiElement);
    }

    /**
     * Maps each element and sorts the strings when t is true; null elements give null.
     */
    @Nullable
    private List<String> getItemImpl(Function<LookupElement, String> itemMap, boolean t) {
      if (myElements == null) return null;

      List<String> ans = new ArrayList<>();
      for (LookupElement elem : myElements) {
        ans.add(itemMap.fun(elem));
      }
      if (t) Collections.sort(ans);
      return ans;
    }

    @Nullable
    private List<String> getItemImpl(Function<LookupElement, String> itemMap) {
      return getItemImpl(itemMap, true);
    }
  }

  /**
   * Objective-C source named test.m; checkFoldingCPP uses test.cpp.
   */
  public void checkFolding(String content, String folded) {
    checkFolding(content, folded, "test.m");
  }

  public void checkFoldingCPP(String content, String folded) {
    checkFolding(content, folded, "test.cpp");
  }

  public PsiFile checkFolding(String content, String folded, String fileName) {
    return checkFolding(content, folded, false, fileName, true);
  }

  /**
   * Strips margins up to | from both texts, so "  |int x;" becomes "int x;". Configures the file,
   * optionally runs CollapseBlock, optionally runs highlighting, and then compares the folding
   * description with folded.
   */
  public <T extends PsiFile> T checkFolding(String content, String folded, boolean performCollapseBlock, String fileName, boolean waitForCodePass) {
    content = StringsKt.trimMargin(content, "|");
    folded = StringsKt.trimMargin(folded, "|");
    T file = configureByText(content, fileName);
    if (performCollapseBlock) {
      getFixture().performEditorAction("CollapseBlock");
    }
    if (waitForCodePass) {
      getFixture().doHighlighting();
    }
    UsefulTestCase.assertEquals(folded, ((CodeInsightTestFixtureImpl)getFixture()).getFoldingDescription(true));
    return file;
  }

  public void assertLanguageStandard(@NotNull String relativeFile, @NotNull OCLanguageStandard... expected) {
    assertLanguageStandard(myProjectFixture.getProjectSubOCFile(relativeFile), expected);
  }

  /**
   * Passes when the compiler-feature language standard for the file is any one of expected.
   */
  public void assertLanguageStandard(@NotNull PsiFile file, @NotNull OCLanguageStandard... expected) {
    ApplicationManager.getApplication().runReadAction(() -> {
      OCLanguageStandard std = (OCLanguageStandard)OCCompilerFeatures.getFeatureForFile(file, null, OCCompilerFeatures.LANGUAGE_STANDARD);
      Assert.assertTrue("Wrong language standard for " + file.getName() +
                        "\n\texpected: " + Arrays.toString(expected) +
                        "\n\tactual:   " + std,
                        ArrayUtil.contains(std, expected));
    });
  }

  public void assertClangFeature(@NotNull String relativeFile, @NotNull String feature, @Nullable String value) {
    doAssertClangFeatureOrExtension(true, null, relativeFile, feature, value);
  }

  public void assertClangFeature(@NotNull OCResolveConfiguration configuration, @NotNull String relativeFile, @NotNull String feature, @Nullable String value) {
    doAssertClangFeatureOrExtension(true, configuration, relativeFile, feature, value);
  }

  public void assertClangExtension(@NotNull String relativeFile, @NotNull String feature, @Nullable String value) {
    doAssertClangFeatureOrExtension(false, null, relativeFile, feature, value);
  }

  public void assertClangExtension(@NotNull OCResolveConfiguration configuration, @NotNull String relativeFile, @NotNull String feature, @Nullable String value) {
    doAssertClangFeatureOrExtension(false, configuration, relativeFile, feature, value);
  }

  /**
   * Parses __has_feature(name) or __has_extension(name) as an expression in the context of the
   * file under the given configuration. A literal result is compared by its unescaped text,
   * anything else by its source text, and an empty actual becomes null. A null value means the
   * call is expected to stay as written, as in __has_feature(x).
   */
  void doAssertClangFeatureOrExtension(boolean isFeature,
                                       @Nullable OCResolveConfiguration configuration,
                                       @NotNull String relativeFile,
                                       @NotNull String name,
                                       @Nullable String value) {
    String kind = isFeature ? "feature" : "extension";
    String macroCallText = "__has_" + kind + "(" + name + ")";
    OCFile file = setFileConfiguration(configuration, myProjectFixture.getProjectSubOCFile(relativeFile));
    OCExpression expression = (OCExpression)WriteAction.computeAndWait(() -> OCElementFactory.expressionFromText(macroCallText, file, false));
    ApplicationManager.getApplication().runReadAction(() -> {
      String expectedValue = value == null ? macroCallText : value;
      String actualValue = expression instanceof OCLiteralExpression
                           ? ((OCLiteralExpression)expression).getUnescapedLiteralText()
                           : expression.getText();
      UsefulTestCase.assertEquals(kind + " " + name + " expected to be " + expectedValue + " in file " + relativeFile,
                                  expectedValue, StringUtil.nullize(actualValue));
    });
  }

  /**
   * Configures the text as a file of the given kind first.
   */
  @NotNull
  public CompletionResult assertAutoPopup(@NotNull String text, @NotNull String typedText, @NotNull OCLanguageKind ocLanguageKind, boolean shouldPopup) {
    configureByText(text, ocLanguageKind);
    return assertAutoPopup(typedText, shouldPopup);
  }

  /**
   * Types through the auto-popup tester, then requires a lookup to be present or absent as
   * shouldPopup says; returns its items the way complete does.
   */
  @NotNull
  public CompletionResult assertAutoPopup(@NotNull String typedText, boolean shouldPopup) {
    typeWithPauses(typedText);
    LookupImpl lookup = getLookup();
    if (shouldPopup) {
      Assert.assertNotNull(lookup);
    }
    else {
      UsefulTestCase.assertNull(lookup);
    }
    if (lookup == null) {
      return new CompletionResult(null, null);
    }
    List<LookupElement> items = lookup.getItems();
    return new CompletionResult(lookup.itemPattern(items.get(0)), items);
  }

  @Nullable
  private LookupImpl getLookup() {
    return (LookupImpl)LookupManager.getActiveLookup(getEditor());
  }

  /**
   * In a write action, sets the user-selected configuration and processes pending symbol-table
   * work. If that left the given PSI invalid, the current PSI of the same language is fetched for
   * the file. Off the EDT, pending EDT events are dispatched before returning.
   */
  @NotNull
  public <T extends PsiFile> T setFileConfiguration(final OCResolveConfiguration configuration, T file) {
    T result = WriteAction.computeAndWait(() -> {
      OCInclusionContextUtil.setUserSelectedConfiguration(file, configuration);

      FileSymbolTablesCache.getInstance(getProject()).ensurePendingFilesProcessed();

      if (file.isValid()) return file;

      final FileViewProvider viewProvider = PsiManager.getInstance(getProject()).findViewProvider(file.getVirtualFile());

      @SuppressWarnings("unchecked") T psiFile = (T)viewProvider.getPsi(file.getLanguage());
      return psiFile;
    });


    final Application app = ApplicationManager.getApplication();

    if (!app.isDispatchThread()) {
      app.invokeAndWait(() -> UIUtil.dispatchAllInvocationEvents());
    }

    return result;
  }

  /**
   * Expected or actual macro outcome: state, name and an optional value, rendered like resolved
   * FOO=1.
   */
  public static class DefineDescription {
    final String name;
    final State state;
    final String value;

    enum State {declared, resolved, not_resolved}

    public DefineDescription(String name, State state, String value) {
      this.name = name;
      this.state = state;
      this.value = value;
    }

    @Override
    public String toString() {
      return state + " " + name + (value != null ? "=" + value : "");
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      DefineDescription that = (DefineDescription)o;

      if (state != that.state) return false;
      if (name != null ? !name.equals(that.name) : that.name != null) return false;
      if (value != null ? !value.equals(that.value) : that.value != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = name != null ? name.hashCode() : 0;
      result = 31 * result + state.hashCode();
      result = 31 * result + (value != null ? value.hashCode() : 0);
      return result;
    }
  }

  public static DefineDescription resolved(@NotNull String name) {return new DefineDescription(name, DefineDescription.State.resolved, null);}

  public static DefineDescription resolved(@NotNull String name, @NotNull String value) {return new DefineDescription(name, DefineDescription.State.resolved, value);}

  public static DefineDescription notResolved(@NotNull String name) {return new DefineDescription(name, DefineDescription.State.not_resolved, null);}

  public static DefineDescription declared(@NotNull String name) {return new DefineDescription(name, DefineDescription.State.declared, null);}

  /**
   * On Windows, replaces each / with a backslash; elsewhere the path is returned unchanged.
   */
  @NotNull
  public String convertToOsDependentPath(@NotNull String path) {
    return (SystemInfo.isWindows ? path.replace('/', '\\') : path);
  }

  /**
   * Each row is a macro name and the expected toString of its definition, looked up in the
   * source-parsing context of file under configuration. Undefined and mismatched macros are
   * collected and reported together.
   */
  public static void assertDefines(
    @NotNull OCResolveConfiguration configuration,
    @NotNull OCFile file,
    @NotNull String[][] cmdDef
  ) {
    OCInclusionContext inclusionContext = OCInclusionContext.sourceParsingContext(configuration, file.getKind(), file);
    List<String> problems = new ArrayList<>();
    for (String[] cmdLineDef : cmdDef) {
      OCMacroSymbol macro = inclusionContext.getDefinition(cmdLineDef[0]);

      if (macro == null) {
        problems.add("Undefined macro " + cmdLineDef[0]);
      }
      else if (!cmdLineDef[1].equals(macro.toString())) {
        problems.add("Wrong macro from compiler flag:\nexpected: " + cmdLineDef[1] + "\nactual: " + macro.toString());
      }
    }

    UsefulTestCase.assertEmpty(problems);
  }

  /**
   * Applies configuration, then walks the file in tree order. A reference inside a macro call is
   * recorded as resolved with the call's replacement text. A reference in an expression or type
   * element is recorded as resolved or not resolved, by whether it resolves. A declaration not
   * coming from a macro is recorded as not resolved by its type text when it has no declarators,
   * or by its first declarator's text when its type element is empty. Otherwise it is recorded as
   * declared by its first declarator's name, unless that name is ignore. The list must equal
   * expectedDefines in order.
   */
  public void assertDefines(
    @NotNull OCResolveConfiguration configuration,
    @NotNull OCFile file,
    DefineDescription... expectedDefines) {

    List<DefineDescription> actualDefines = new ArrayList<>();
    OCFile finalFile = setFileConfiguration(configuration, file);

    ApplicationManager.getApplication().invokeAndWait(() -> {

    });


    ApplicationManager.getApplication().runReadAction(() -> finalFile.accept(
        new OCRecursiveVisitor() {
          @Override
          public void visitOCElement(OCElement element) {
            if (element instanceof OCReferenceElement) {
              if (element.getParent() instanceof OCMacroCall) {
                OCReferenceElement ref = (OCReferenceElement)element;
                OCMacroCall call = (OCMacroCall)element.getParent();
                actualDefines.add(resolved(ref.getName(), call.getReplacementText()));
              }
              else if (element.getParent() instanceof OCReferenceExpression ||
                       element.getParent() instanceof OCTypeElement) {
                OCReferenceElement ref = (OCReferenceElement)element;
                actualDefines.add(ref.resolve() != null ? resolved(ref.getName()) : notResolved(ref.getName()));
              }
            }
            else if (OCElementUtil.getElementMacroCall(element) == null &&
                     element instanceof OCDeclaration) {
              List<OCDeclarator> list = ((OCDeclaration)element).getDeclarators();
              OCTypeElement typeElement = ((OCDeclaration)element).getTypeElement();
              if (list.isEmpty()) {
                actualDefines.add(notResolved(typeElement.getText()));
              }
              else if (typeElement.isEmpty()) {
                actualDefines.add(notResolved(list.get(0).getText()));
              }
              else {
                final String declaredName = list.get(0).getName();
                if (!"ignore".equals(declaredName)) {
                  actualDefines.add(declared(declaredName));
                }
              }
            }
            super.visitOCElement(element);
          }
        }
      ));

    UsefulTestCase.assertOrderedEquals(
      "Incorrect defines for file " + file.getName() + " in config " + configuration.getDisplayName(),
      actualDefines,
      expectedDefines
    );
  }

  /**
   * Expected or actual include: the directive text with its delimiters, and a PSI file, a path
   * string, or neither for an unresolved include.
   */
  public static class IncludeDescription {
    @NotNull
    String includeText;
    String includedPath;
    PsiFile includedFile;

    private IncludeDescription(@NotNull String includeText) {
      this.includeText = includeText;
    }

    private IncludeDescription(@NotNull String includeText, @NotNull String includedPath) {
      this.includeText = includeText;
      this.includedPath = includedPath;
    }

    private IncludeDescription(@NotNull String includeText, @NotNull PsiFile includedFile) {
      this.includeText = includeText;
      this.includedFile = includedFile;
    }

    @Override
    public String toString() {
      String result = includeText + "->";
      if (includedFile != null) {
        result += includedFile.getVirtualFile().getPath();
      }
      else if (includedPath != null) {
        result += includedPath;
      }
      else {
        result += "<unresolved>";
      }
      return result;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      IncludeDescription that = (IncludeDescription)o;

      if (!includeText.equals(that.includeText)) return false;
      if (includedFile != null ? !includedFile.equals(that.includedFile) : that.includedFile != null) return false;
      if (includedPath != null ? !includedPath.equals(that.includedPath) : that.includedPath != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = includeText.hashCode();
      result = 31 * result + (includedPath != null ? includedPath.hashCode() : 0);
      result = 31 * result + (includedFile != null ? includedFile.hashCode() : 0);
      return result;
    }
  }

  /**
   * Include expected to resolve to nothing.
   */
  public static IncludeDescription unresolved(@NotNull String includeText) {return new IncludeDescription(includeText);}

  public static IncludeDescription inc(@NotNull String includeText, @NotNull PsiFile include) {
    return new IncludeDescription(includeText, include);
  }

  public static IncludeDescription inc(@NotNull String includeText, @NotNull String includePath) {
    return new IncludeDescription(includeText, includePath);
  }

  /**
   * For each include directive of file under configuration, rebuilds its text with angle brackets
   * or quotes and describes its target. The target is unresolved, or the PSI file when it lies
   * under the project directory, or otherwise just the file name: a resolved <stdio.h> outside the
   * project compares as inc("<stdio.h>", "stdio.h"). The lists are compared in order.
   */
  public void assertIncludes(@NotNull OCResolveConfiguration configuration, @NotNull OCFile file, IncludeDescription... expectedIncludes) {
    OCFile finalFile = setFileConfiguration(configuration, file);

    ApplicationManager.getApplication().runReadAction(() -> {

    final List<IncludeDescription> actualIncludes = new ArrayList<>();
    for (OCIncludeDirective include : finalFile.findIncludeDirectives()) {
      boolean isLibraryInclude = include.isAngleBrackets();

      final String p = isLibraryInclude ? "<" : "\"";
      final String s = isLibraryInclude ? ">" : "\"";
      final String includeText = p + include.getReferenceText() + s;
      PsiFile includedFile = include.getIncludedFile();
      IncludeDescription includeDesc;
      if (includedFile == null) {
        includeDesc = new IncludeDescription(includeText);
      }
      else if (VfsUtilCore.isAncestor(myProjectFixture.getProjectDir(), includedFile.getVirtualFile(), false)) {
        includeDesc = new IncludeDescription(includeText, includedFile);
      }
      else {
        includeDesc = new IncludeDescription(includeText, includedFile.getName());
      }
      actualIncludes.add(includeDesc);
    }

      UsefulTestCase.assertOrderedEquals(
        "incorrect imports in configuration " + configuration.getDisplayName() + " for file " + finalFile.getName(),
        actualIncludes,
        expectedIncludes);
    });
  }

  /**
   * Enables a clang-tidy inspection with the given checks in the inner fixture and marks the
   * project to run clang-tidy in unit-test mode.
   */
  public void enableClangTidy(@NotNull Project project, @NotNull String checks) {
    ClangTidyInspection inspection = new ClangTidyInspection();
    inspection.setClangTidyChecks(checks);
    getFixture().enableInspections(inspection);
    project.putUserData(ClangTidyAnnotator.RUN_IN_UNIT_TEST_MODE, true);
  }

  /**
   * Walks from the leaf at offset through the breadcrumbs provider's parents, keeping the elements
   * it accepts, and reverses the list so the outermost crumb comes first. No leaf, or no provider
   * for the language, gives an empty list.
   */
  @NotNull
  public List<Crumb> getBreadcrumbsAt(final int offset) {
    PsiElement element = getFile().findElementAt(offset);
    if (element == null) return Collections.emptyList();
    Language language = element.getContainingFile().getLanguage();
    BreadcrumbsProvider provider = BreadcrumbsUtil.getInfoProvider(language);
    if (provider == null) {
      return Collections.emptyList();
    }
    List<Crumb> result = new ArrayList<>();
    while (element != null) {
      if (provider.acceptElement(element)) {
        result.add(new Crumb.Impl(provider, element));
      }
      element = provider.getParent(element);
    }
    return ContainerUtil.reverse(result);
  }

  /**
   * Callback told about files the inner fixture prepares and about existing project files that are
   * reused.
   */
  public interface FileTracker {
    void onCreated(@NotNull VirtualFile virtualFile);
  }
}
