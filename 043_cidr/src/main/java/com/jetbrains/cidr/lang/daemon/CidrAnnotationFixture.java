/*
 * Test fixture that checks annotator and inspection results, quick-fix outcomes, and the text
 * produced by intentions, refactorings and other code-insight actions on C-family test sources.
 * Each check configures source text through the code-insight fixture and finds the node at the
 * selection. It runs the check into a TestAnnotationHolder, asserts the expected error, warning or
 * clean result, and then replays each enabled quick fix on freshly configured text, because
 * applying a fix changes the file. Behaviour switches are Key values stored as project user data:
 * they get defaults in afterProjectOpened and are cleared in beforeProjectClosed, so setUp must
 * register the fixture before any assertion reads them. QuickFixesTestCase applies the same scheme
 * to multi-file samples built with a chained builder.
 */
package com.jetbrains.cidr.lang.daemon;

import com.intellij.codeInsight.intention.EmptyIntentionAction;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.IntentionWrapper;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.SuppressIntentionAction;
import com.intellij.lang.LanguageCodeInsightActionHandler;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.rt.execution.junit.FileComparisonFailure;
import com.intellij.testFramework.UsefulTestCase;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.CidrCodeInsightFixture;
import com.jetbrains.cidr.CidrProjectDependentFixture;
import com.jetbrains.cidr.CidrProjectFixture;
import com.jetbrains.cidr.CidrRefactoringFixture;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.OCLanguageUtils;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.resolve.OCResolveUtil;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

/**
 * Registering in setUp makes the project fixture call afterProjectOpened and beforeProjectClosed,
 * which own every switch value read by the assertions below.
 */
public class CidrAnnotationFixture implements CidrProjectDependentFixture {
  /**
   * Regular expression, not literal text: it matches a three-line header whose second line is "//
   * Created by" followed by anything up to the newline. Only the actual content of the multi-file
   * assertAction is stripped with it, so expected files must omit such headers.
   */
  protected static final String NEW_FILE_TEMPLATE_STRING = "//\n" +
                                                           "// Created by [^\\n]*\n" +
                                                           "//\n";

  /**
   * Warning: every occurrence of this string in test data will be removed during comparison
   */
  protected static final String NON_DETERMINISTIC = "//non-deterministic";

  private static final boolean DEBUG_MODE = false;

  /**
   * Only two distinctions are made here: DISABLED skips the extra inspection pass, and SELECTION
   * makes getProblemsHolder limit problems to the selection. FILE and CHECK both run inspections
   * over the whole file.
   */
  public enum InspectionsCheck {
    DISABLED,
    FILE,
    CHECK,
    SELECTION
  }

  /**
   * Tests change these switches through project.putUserData after the project opens; every value
   * is read back with getUserData at assertion time, so a change affects all later assertions in
   * the same project.
   */
  public static final Key<InspectionsCheck> CHECK_INSPECTIONS = Key.create("CHECK_INSPECTIONS");
  public static final Key<Boolean> CHECK_FORMATTING = Key.create("CHECK_FORMATTING");
  /**
   * When TRUE, getEnabledFixes keeps only suppression actions; when FALSE, it keeps only the
   * others. A null value never equals a boolean in Comparing.equal, so every fix is dropped while
   * it is unset.
   */
  public static final Key<Boolean> CHECK_SUPPRESSION = Key.create("CHECK_SUPPRESSION");
  public static final Key<Boolean> CHECK_CARET = Key.create("CHECK_CARET");
  public static final Key<Boolean> CHECK_SELECTION = Key.create("CHECK_SELECTION");
  public static final Key<Boolean> CHECK_IN_WRITE_ACTION = Key.create("CHECK_IN_WRITE_ACTION");

  private final CidrProjectFixture myProjectFixture;
  private final CidrCodeInsightFixture myCodeInsightFixture;
  /**
   * Passed to UsefulTestCase.getTestName to form the base name for loading expected result files
   * in the multi-file assertAction.
   */
  private final String myTestName;

  public CidrAnnotationFixture(@NotNull CidrProjectFixture projectFixture,
                               @NotNull CidrCodeInsightFixture codeInsightFixture,
                               String testName) {
    myProjectFixture = projectFixture;
    myCodeInsightFixture = codeInsightFixture;
    myTestName = testName;
  }

  /**
   * Tells the project fixture to build symbol tables only for symbols that are used, rather than
   * for everything.
   */
  @Override
  @NotNull
  public FileSymbolTablesCache.SymbolsProperties.SymbolsKind shouldBuildSymbolTables() {
    return FileSymbolTablesCache.SymbolsProperties.SymbolsKind.ONLY_USED;
  }

  /**
   * Must run before any assertion, because the switch defaults are only set once the project
   * fixture calls back into afterProjectOpened.
   */
  public void setUp() throws Exception {
    myProjectFixture.addProjectDependentFixture(this);
  }

  public void tearDown() throws Exception {
    myProjectFixture.removeProjectDependentFixture(this);
  }

  /**
   * Defaults for each test: no inspection pass, formatting ignored when comparing, non-suppression
   * fixes only, and selection and caret markers stripped from expected action results.
   */
  @Override
  public void afterProjectOpened() {
    Project project = getProject();
    project.putUserData(CHECK_INSPECTIONS, InspectionsCheck.DISABLED);
    project.putUserData(CHECK_FORMATTING, false);
    project.putUserData(CHECK_SUPPRESSION, false);
    project.putUserData(CHECK_SELECTION, false);
    project.putUserData(CHECK_CARET, false);
    project.putUserData(CHECK_IN_WRITE_ACTION, false);
    project.putUserData(OCResolveUtil.DISABLE_LOCAL_SYMBOL_TABLE, false);
  }

  /**
   * Sets every key back to null, which also makes getEnabledFixes return nothing and
   * checkActionResult keep formatting until the keys are set again.
   */
  @Override
  public void beforeProjectClosed() {
    Project project = getProject();
    project.putUserData(CHECK_INSPECTIONS, null);
    project.putUserData(CHECK_FORMATTING, null);
    project.putUserData(CHECK_SUPPRESSION, null);
    project.putUserData(CHECK_SELECTION, null);
    project.putUserData(CHECK_CARET, null);
    project.putUserData(CHECK_IN_WRITE_ACTION, null);
    project.putUserData(OCResolveUtil.DISABLE_LOCAL_SYMBOL_TABLE, null);
  }

  public Project getProject() {
    return myCodeInsightFixture.getProject();
  }

  public PsiFile getFile() {
    return myCodeInsightFixture.getFile();
  }

  public Editor getEditor() {
    return myCodeInsightFixture.getEditor();
  }

  /**
   * Removes all selection and caret markers, for example "a<selection>b</selection><caret>c"
   * becomes "abc"; null passes through unchanged.
   */
  @Contract("null -> null")
  static String removeSelectionAndCaretMarker(String result) {
    return (result != null) ? result.replace("<selection>", "").replace("</selection>", "").replace("<caret>", "") : null;
  }

  /**
   * Puts markers into actual text at the editor's offsets, so that text must match the editor's
   * document. The end tag goes in first so the start offset still points at the right place. For a
   * selection 2..5 in "abcdefg", this gives "abcde</selection>fg" and then
   * "ab<selection>cde</selection>fg". If there is no selection, or forceCheckCaret is set, only
   * "<caret>" is placed at the caret offset.
   */
  @Contract("null, _ -> null")
  private String insertSelectionOrCaretMarker(@Nullable String result, boolean forceCheckCaret) {
    if (result == null) return null;
    StringBuilder sb = new StringBuilder(result);

    Editor editor = getEditor();

    if (editor.getSelectionModel().hasSelection() && !forceCheckCaret) {
      sb.insert(editor.getSelectionModel().getSelectionEnd(), "</selection>");
      sb.insert(editor.getSelectionModel().getSelectionStart(), "<selection>");
    }
    else {
      sb.insert(editor.getCaretModel().getOffset(), "<caret>");
    }

    return sb.toString();
  }

  /**
   * ANY_FIXES is compared by identity and disables quick-fix checking only when it is the sole
   * argument. ANY_TITLE and ANY_RESULT are compared with equals against a QuickFixResult's title
   * and result to skip those checks.
   */
  public static final QuickFixResult ANY_FIXES = new QuickFixResult();
  public static final String ANY_TITLE = "__ANY_TITLE";
  public static final String ANY_RESULT = "__ANY_RESULT";

  /**
   * Configures the text as OBJ_C and returns the node of the requested type found at the selection
   * markers in it.
   */
  public <T extends PsiElement> T findNode(String check, Class<T> nodeType) {
    final OCFile file = myCodeInsightFixture.configureByText(check, CLanguageKind.OBJ_C);
    return myCodeInsightFixture.findNodeAtSelection(file, nodeType);
  }

  private <T extends PsiElement> TestAnnotationHolder runCheckAndGetAnnotations(String check, Class<T> nodeType) throws Exception {
    return runCheckAndGetAnnotations(check, nodeType, CLanguageKind.OBJ_C);
  }

  /**
   * Configures text under the name "test." plus the language kind's default source extension, so
   * the extension decides which language the file is parsed as.
   */
  private <T extends PsiElement> TestAnnotationHolder runCheckAndGetAnnotations(String check,
                                                                                Class<T> nodeType, OCLanguageKind languageKind) throws Exception {
    myCodeInsightFixture.configureByText(check, "test." + languageKind.getDefaultSourceExtension());
    return runCheckAndGetAnnotations(nodeType);
  }

  /**
   * Works on whatever file is currently configured. The node found at the selection is handed to
   * the check together with the editor, and the holder collects every annotation and quick fix it
   * reports.
   */
  public <T extends PsiElement> TestAnnotationHolder runCheckAndGetAnnotations(Class<T> nodeType) throws Exception {
    PsiFile file = getFile();
    TestAnnotationHolder holder = new TestAnnotationHolder(myCodeInsightFixture, file);
    final T selectedNode = myCodeInsightFixture.findNodeAtSelection(file, nodeType);
    myCodeInsightFixture.runCheckAndGetAnnotations(file, getEditor(), selectedNode, holder);
    return holder;
  }

  /**
   * Configures the text again from scratch, so the inspection pass sees unmodified source even
   * after quick fixes have edited the previous copy. The assertNotNull fails the test if the
   * configured file is not an OC file.
   */
  private TestAnnotationHolder runInspections(String check, OCLanguageKind languageKind) throws Exception {
    final TestAnnotationHolder annotationHolder = new TestAnnotationHolder(
      myCodeInsightFixture, myCodeInsightFixture.configureByText(check, languageKind)
    );
    PsiFile psiFile = getFile();
    OCFile file = OCLanguageUtils.asOCFile(psiFile);
    Assert.assertNotNull(file);

    final InspectionsCheck inspectionsCheckMode = getProject().getUserData(CHECK_INSPECTIONS);
    final ProblemsHolder problemsHolder = CidrCodeInsightFixture
      .getProblemsHolder(annotationHolder, inspectionsCheckMode == InspectionsCheck.SELECTION, file, getEditor());

    CidrCodeInsightFixture.runInspections(file, file, problemsHolder);
    return annotationHolder;
  }

  public <T extends PsiElement> void assertErrorOC(String check, Class<T> nodeType, String message, QuickFixResult... quickFixResults)
    throws Exception {
    assertError(check, nodeType, message, false, CLanguageKind.OBJ_C, quickFixResults);
  }

  public <T extends PsiElement> void assertErrorOCpp(String check, Class<T> nodeType, String message, QuickFixResult... quickFixResults)
    throws Exception {
    assertError(check, nodeType, message, false, CLanguageKind.OBJ_CPP, quickFixResults);
  }

  /**
   * Runs three stages in order: the annotator check and message assertion (matched as a regular
   * expression when isRegexp is set), then the quick-fix checks, then an optional repeat of the
   * message assertion with inspections. The repeat happens unless CHECK_INSPECTIONS is DISABLED.
   */
  public <T extends PsiElement> void assertError(String check,
                                                 Class<T> nodeType,
                                                 String message,
                                                 boolean isRegexp,
                                                 OCLanguageKind languageKind,
                                                 QuickFixResult... quickFixResults)
    throws Exception {
    final TestAnnotationHolder annotationHolder = runCheckAndGetAnnotations(check, nodeType, languageKind);
    annotationHolder.assertError(message, isRegexp);
    checkQuickFixes("Error", check, nodeType, annotationHolder, languageKind, quickFixResults);

    if (getProject().getUserData(CHECK_INSPECTIONS) != InspectionsCheck.DISABLED) {
      runInspections(check, languageKind).assertError(message, isRegexp);
    }
  }

  public <T extends PsiElement> void assertWarningOC(String check, Class<T> nodeType, String message, QuickFixResult... quickFixResults)
    throws Exception {
    assertWarning(check, nodeType, message, false, CLanguageKind.OBJ_C, quickFixResults);
  }

  public <T extends PsiElement> void assertWarningOCpp(String check, Class<T> nodeType, String message, QuickFixResult... quickFixResults)
    throws Exception {
    assertWarning(check, nodeType, message, false, CLanguageKind.OBJ_CPP, quickFixResults);
  }

  public <T extends PsiElement> void assertWarning(String check,
                                                   Class<T> nodeType,
                                                   String message,
                                                   boolean isRegexp,
                                                   OCLanguageKind languageKind,
                                                   QuickFixResult... quickFixResults) throws Exception {
    final TestAnnotationHolder annotationHolder = runCheckAndGetAnnotations(check, nodeType, languageKind);
    annotationHolder.assertWarning(message, isRegexp);
    checkQuickFixes("Waring", check, nodeType, annotationHolder, languageKind, quickFixResults);

    if (getProject().getUserData(CHECK_INSPECTIONS) != InspectionsCheck.DISABLED) {
      runInspections(check, languageKind).assertWarning(message, isRegexp);
    }
  }

  /**
   * Always OBJ_C, through the two-argument overload, and passes when the message is reported as
   * either a warning or an error.
   */
  public <T extends PsiElement> void assertWarningOrErrorOC(String check,
                                                            Class<T> nodeType,
                                                            String message,
                                                            boolean isRegexp,
                                                            QuickFixResult... quickFixResults)
    throws Exception {
    final TestAnnotationHolder annotationHolder = runCheckAndGetAnnotations(check, nodeType);
    annotationHolder.assertWarningOrError(message, isRegexp);
    checkQuickFixes("Waring or Error", check, nodeType, annotationHolder, CLanguageKind.OBJ_C, quickFixResults);
    if (getProject().getUserData(CHECK_INSPECTIONS) != InspectionsCheck.DISABLED) {
      runInspections(check, CLanguageKind.OBJ_C).assertWarningOrError(message, isRegexp);
    }
  }

  public <T extends PsiElement> void assertOKOC(String check, Class<T> nodeType) throws Exception {
    assertOK(check, nodeType, CLanguageKind.OBJ_C);
  }

  public <T extends PsiElement> void assertOKOCpp(String check, Class<T> nodeType) throws Exception {
    assertOK(check, nodeType, CLanguageKind.OBJ_CPP);
  }

  /**
   * Passing an empty array means checkQuickFixes requires zero enabled quick fixes, so a clean
   * result with an available fix still fails.
   */
  public <T extends PsiElement> void assertOK(String check, Class<T> nodeType, OCLanguageKind languageKind) throws Exception {
    final TestAnnotationHolder annotationHolder = runCheckAndGetAnnotations(check, nodeType, languageKind);
    annotationHolder.assertOK();
    checkQuickFixes("OK", check, nodeType, annotationHolder, languageKind, new QuickFixResult[0]);
    if (getProject().getUserData(CHECK_INSPECTIONS) != InspectionsCheck.DISABLED) {
      runInspections(check, languageKind).assertOK();
    }
  }

  public void assertRefactoringOC(final String check, final RefactoringActionHandler actionHandler, String result) {
    assertActionOC(check, CidrRefactoringFixture.getActionFromRefactoringActionHandler(actionHandler), result);
  }

  public void assertRefactoringOCpp(final String check, final RefactoringActionHandler actionHandler, String result) {
    assertActionOCpp(check, CidrRefactoringFixture.getActionFromRefactoringActionHandler(actionHandler), result);
  }

  public void assertIntentionOC(String check, IntentionAction actionHandler, String result) {
    assertActionOC(check, getActionFromIntention(actionHandler), result);
  }

  public void assertIntentionOCpp(String check, IntentionAction actionHandler, String result) {
    assertActionOCpp(check, getActionFromIntention(actionHandler), result);
  }

  public void assertIntentionNotAvailableOC(String check, IntentionAction actionHandler) {
    assertActionNotAvailable(check, getActionFromIntention(actionHandler), CLanguageKind.OBJ_C);
  }

  public void assertIntentionNotAvailableOCpp(String check, IntentionAction actionHandler) {
    assertActionNotAvailable(check, getActionFromIntention(actionHandler), CLanguageKind.OBJ_CPP);
  }

  public void assertRefactoring(List<SmartPsiElementPointer<OCFile>> sourceFiles, List<String> resultFileNames, RefactoringActionHandler actionHandler) throws Exception {
    assertAction(sourceFiles, resultFileNames, CidrRefactoringFixture.getActionFromRefactoringActionHandler(actionHandler));
  }

  /**
   * Adapts an intention to the action-handler interface used by assertAction. Availability is
   * asked with this fixture's project, and write-action wrapping follows the intention's own
   * startInWriteAction.
   */
  public LanguageCodeInsightActionHandler getActionFromIntention(IntentionAction actionHandler) {
    return new LanguageCodeInsightActionHandler() {
      @Override
      public boolean isValidFor(Editor editor, PsiFile file) {
        return actionHandler.isAvailable(getProject(), editor, file);
      }

      @Override
      public void invoke(@NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiFile file) {
        actionHandler.invoke(project, editor, file);
      }

      @Override
      public boolean startInWriteAction() {
        return actionHandler.startInWriteAction();
      }
    };
  }

  /**
   * Without an explicit caret marker, the caret moves to the selection start, so handlers that
   * read the caret see the start of the marked range.
   */
  private OCFile prepareFile(String check, OCLanguageKind languageKind) {
    final OCFile file = myCodeInsightFixture.configureByText(check, languageKind);
    if (!check.contains("<caret>")) {
      getEditor().getCaretModel().moveToOffset(getEditor().getSelectionModel().getSelectionStart());
    }
    return file;
  }

  public void assertActionNotAvailable(String check, LanguageCodeInsightActionHandler actionHandler, OCLanguageKind languageKind) {
    final OCFile file = prepareFile(check, languageKind);
    Assert.assertFalse("Action is available for current selection", actionHandler.isValidFor(getEditor(), file));
  }

  public void assertActionAvailable(String check, LanguageCodeInsightActionHandler actionHandler, OCLanguageKind languageKind) {
    final OCFile file = prepareFile(check, languageKind);
    Assert.assertTrue("Action is not available for current selection", actionHandler.isValidFor(getEditor(), file));
  }

  public void assertActionOC(String check, LanguageCodeInsightActionHandler actionHandler, String result) {
    assertAction(check, actionHandler, result, CLanguageKind.OBJ_C);
  }

  public void assertActionOCpp(String check, LanguageCodeInsightActionHandler actionHandler, String result) {
    assertAction(check, actionHandler, result, CLanguageKind.OBJ_CPP);
  }

  /**
   * The expected result is either an error text or file text. If the action throws a refactoring
   * error hint or a conflicts exception, its message must equal result and the method returns
   * early; the finally block still cleans up. Otherwise the file text is compared, with markers
   * stripped from the expected text or inserted into the actual text depending on CHECK_SELECTION
   * and CHECK_CARET.
   */
  public void assertAction(String check, LanguageCodeInsightActionHandler actionHandler, String result, OCLanguageKind languageKind) {
    OCFile ocFile = prepareFile(check, languageKind);

    try {
      Assert.assertTrue("Action is invalid for current selection", actionHandler.isValidFor(getEditor(), ocFile));
      try {
        myCodeInsightFixture.runActionInCommandAction(actionHandler, ocFile);
      }
      catch (CommonRefactoringUtil.RefactoringErrorHintException e) {
        Assert.assertEquals(ExceptionUtil.getThrowableText(e), result, e.getMessage());
        return;
      }
      catch (BaseRefactoringProcessor.ConflictsInTestsException e) {
        Assert.assertEquals(ExceptionUtil.getThrowableText(e), result, e.getMessage());
        return;
      }

      String actualResult = ocFile.getText();
      final String message;
      // Builds a printable form of the actual text in the same style as the expected strings.
      // checkActionResult prints it only when the comparison fails.
      if (actualResult.startsWith("#import \"foundation.h\"\n")) message = "FND + \"" + actualResult.substring("#import \"foundation.h\"\n".length()) + "\"";
      else message = "\"" + actualResult + "\"";

      boolean checkSelection = getProject().getUserData(CHECK_SELECTION) == Boolean.TRUE;
      boolean checkCaret = getProject().getUserData(CHECK_CARET) == Boolean.TRUE;

      if (!checkSelection && !checkCaret) {
        // Expected markers are dropped only when neither flag is set. When either flag is set, the
        // expected text keeps its markers and the actual text gains them instead.
        result = removeSelectionAndCaretMarker(result);
      }
      else {
        actualResult = insertSelectionOrCaretMarker(actualResult, checkCaret);
      }

      // Expected text not starting with "#" is treated as a function body. For example, "int x;"
      // becomes "#import \"foundation.h\"\nvoid foo() { int x;}", which must match the whole
      // resulting file.
      result = result.startsWith("#") ? result : "#import \"foundation.h\"\nvoid foo() { " + result + "}";
      checkActionResult("Action result mismatch", result, actualResult, message);
    }
    finally {
      // Runs on success, on failure and on the early exception returns, so the file is always
      // detached, closed in the editor and deleted. The IOException from deleting is rethrown
      // unchecked.
      myCodeInsightFixture.removeFileFromProject(ocFile.getVirtualFile(), true);
      final VirtualFile vFile = ocFile.getVirtualFile();
      myCodeInsightFixture.removeFileFromProject(vFile, true);
      try {
        WriteAction.runAndWait(() -> {
          FileEditorManager.getInstance(getProject()).closeFile(vFile);
          vFile.delete(this);
        });
      }
      catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * The action runs on the first source file only, with its caret at the selection start. If it
   * throws a refactoring error or conflict, that message must equal the contents of the first
   * result file, and the file-count check is skipped. Otherwise each source file is compared with
   * one result file after both lists are sorted.
   */
  public void assertAction(List<SmartPsiElementPointer<OCFile>> sourceFiles, List<String> resultFileNames, LanguageCodeInsightActionHandler actionHandler) throws Exception {
    sourceFiles.stream()
      .map(SmartPsiElementPointer::getVirtualFile)
      .forEach(it -> myCodeInsightFixture.resetFileCaches(it, true));

    OCFile file = sourceFiles.get(0).getElement();
    getEditor().getCaretModel().moveToOffset(getEditor().getSelectionModel().getSelectionStart());
    Assert.assertTrue("Action is invalid for current selection", actionHandler.isValidFor(getEditor(), file));

    final String testFileName = UsefulTestCase.getTestName(myTestName, false);
    try {
      myCodeInsightFixture.runActionInCommandAction(actionHandler, file);
    }
    catch (CommonRefactoringUtil.RefactoringErrorHintException e) {
      Assert.assertEquals(ExceptionUtil.getThrowableText(e), myCodeInsightFixture.loadFile(testFileName, resultFileNames.get(0)), e.getMessage());
      return;
    }
    catch (BaseRefactoringProcessor.ConflictsInTestsException e) {
      Assert.assertEquals(ExceptionUtil.getThrowableText(e), myCodeInsightFixture.loadFile(testFileName, resultFileNames.get(0)), e.getMessage());
      return;
    }

    // The first argument is the expected count, so a report of 2 against 3 means two result files
    // were given and three source files exist.
    Assert.assertEquals("Incorrect number of files", resultFileNames.size(), sourceFiles.size());

    if (sourceFiles.size() > 1) {
      // Sources are paired with results by the last "-"-separated part of their names, compared
      // case-sensitively. For example, "Foo-bar.h" sorts under "bar.h". Both sorts reorder the
      // caller's lists in place, so those lists must be mutable when they hold more than one
      // element.
      Collections.sort(sourceFiles,
                       (file1, file2) -> {
                         String name1 = ArrayUtil.getLastElement(file1.getElement().getName().split("-"));
                         String name2 = ArrayUtil.getLastElement(file2.getElement().getName().split("-"));
                         return StringUtil.compare(name1, name2, false);
                       });
    }

    if (resultFileNames.size() > 1) {
      Collections.sort(resultFileNames);
    }

    // The failure-message prefix lists the extensions in both lists, so a pairing mismatch shows
    // the order that was actually used.
    StringBuilder sb = new StringBuilder("\nExpected:\n");
    for (final String name : resultFileNames) {
      sb.append("  ").append(FileUtilRt.getExtension(name)).append("\n");
    }
    sb.append("Actual:\n");

    for (SmartPsiElementPointer<OCFile> sourceFile : sourceFiles) {
      sb.append("  ").append(FileUtilRt.getExtension(sourceFile.getVirtualFile().getName())).append("\n");
    }
    sb.append("\n\n");
    String errorBase = sb.toString();

    for (int i = 0; i < sourceFiles.size(); i += 1) {
      final String resultFileName = myCodeInsightFixture.getFullFileName(testFileName, resultFileNames.get(i));
      // The extension check catches a misaligned pairing before contents are compared, for example
      // a header matched against a source result.
      Assert.assertEquals(errorBase + sourceFiles.get(i).toString(), FileUtilRt.getExtension(resultFileName), sourceFiles.get(i).getVirtualFile().getExtension());
      String expectedContent = myCodeInsightFixture.loadFile(resultFileName);

      String actualContent = sourceFiles.get(i).getElement().getText();
      List<String> nonDeterministicStrings = findNonDeterministicStrings(expectedContent);
      actualContent = actualContent.replaceAll(NEW_FILE_TEMPLATE_STRING, "");
      for (String string : nonDeterministicStrings) {
        // Each marked line is removed both with and without the marker, because only expected text
        // carries the marker; the lines are matched as literal text.
        expectedContent = expectedContent.replace(string, "");
        actualContent = actualContent.replace(string, "");
      }
      // Comparison ignores surrounding whitespace. A mismatch throws FileComparisonFailure with
      // the expected file's path, so the IDE can show a diff against the test data.
      if (!StringUtil.equalsTrimWhitespaces(expectedContent, actualContent)) {
        String path = myCodeInsightFixture.getFullFilePath(resultFileName);
        throw new FileComparisonFailure(resultFileName + " contents mismatch", expectedContent, actualContent, path);
      }
    }
  }

  /**
   * For each line containing the marker, this returns the line with the marker and then the same
   * line with it removed. "x = rand(); //non-deterministic" yields that line and "x = rand(); ".
   * The order matters: the stripped form is a prefix of the marked line, so removing it first
   * would leave the bare marker behind in the expected text.
   */
  private static List<String> findNonDeterministicStrings(String content) {
    List<String> result = new ArrayList<>();

    for (String line : StringUtil.split(content, "\n", false)) {
      if (line.contains(NON_DETERMINISTIC)) {
        result.add(line);
        result.add(line.replaceAll(NON_DETERMINISTIC, ""));
      }
    }

    return result;
  }

  /**
   * Prints the actual fixes as QuickFixResult constructor calls that can be pasted into a test.
   * The file is reconfigured before each fix, because running the previous fix changed it. Only
   * called when the fix count is wrong.
   */
  private void printQuickFixes(String mode,
                               String check,
                               Class<? extends PsiElement> nodeType,
                               TestAnnotationHolder annotationHolder,
                               QuickFixResult[] quickFixResults,
                               OCLanguageKind languageKind) throws Exception {
    if (quickFixResults.length == 1 && quickFixResults[0] == ANY_FIXES) return;

    System.out.print(mode + ": ");
    final int numOfFixes = getEnabledFixes(annotationHolder).size();
    for (int i = 0; i < numOfFixes; i++) {
      if (i > 0) System.out.print(", ");
      annotationHolder = runCheckAndGetAnnotations(check, nodeType, languageKind);
      IntentionAction action = getEnabledFixes(annotationHolder).get(i);
      System.out.print("new " + QuickFixResult.class.getSimpleName() + "(" + getQuickFixActionClass(action).getSimpleName() + ".class, \"");
      String actionText = action.getText();
      myCodeInsightFixture.runActionInCommandAction(action, annotationHolder.getFile());
      String text = annotationHolder.getFile().getText();
      if (text.startsWith("#import \"foundation.h\"\n")) {
        text = "FND + \"" + text.substring("#import \"foundation.h\"\n".length()) + "\"";
      }
      else text = "\"" + text + "\"";
      System.out.print(actionText + "\", " + text + ")");
    }
    System.out.println();
  }

  /**
   * Expected results are sorted by title to line up, by index, with getEnabledFixes, which sorts
   * by action text. The sort reorders the caller's varargs array. Each fix is checked on a freshly
   * configured file, because applying an earlier fix changes the text that later fixes would see.
   */
  private void checkQuickFixes(String mode,
                               String check,
                               Class<? extends PsiElement> nodeType,
                               TestAnnotationHolder annotationHolder,
                               OCLanguageKind languageKind,
                               QuickFixResult[] quickFixResults) throws Exception {
    if (quickFixResults.length == 1 && quickFixResults[0] == ANY_FIXES) return;

    Arrays.sort(quickFixResults, Comparator.comparing(QuickFixResult::getTitle));

    // i is assigned inside the try; the catch always rethrows, so i is definitely assigned when
    // the loop starts.
    int i;
    try {
      Assert.assertEquals("Wrong number of quick-fixes", quickFixResults.length, getEnabledFixes(annotationHolder).size());
      i = 0;
    }
    catch (AssertionError e) {
      printQuickFixes(mode, check, nodeType, annotationHolder, quickFixResults, languageKind);
      System.out.flush();
      throw e;
    }

    for (; i < quickFixResults.length; i++) {
      annotationHolder = runCheckAndGetAnnotations(check, nodeType, languageKind);
      IntentionAction action = getEnabledFixes(annotationHolder).get(i);

      if (!quickFixResults[i].getTitle().equals(ANY_TITLE)) {
        Assert.assertEquals("Quick-fix title mismatch", quickFixResults[i].getTitle(), action.getText());
      }

      Class actionClass = getQuickFixActionClass(action);
      // A missing expected class always fails, with a message that names the class to pass.
      // Anonymous classes have an empty simple name and must be extracted first; nested classes
      // are named as Outer.Inner.
      if (quickFixResults[i].getQuickfixCls() == null) {
        String name = actionClass.getSimpleName();
        if (name.isEmpty()) {
          Assert.fail("You should extract anonymous action class " + actionClass + " defined in " + actionClass.getEnclosingMethod());
        }
        else if (actionClass.getEnclosingClass() != null) {
          name = actionClass.getEnclosingClass().getSimpleName() + "." + name;
        }
        Assert.fail("You should pass action class " + name);
      }
      else {
        Assert.assertEquals(quickFixResults[i].getQuickfixCls(), actionClass);
      }
      // The fix is run and its resulting file text compared only when a specific result is
      // expected. With ANY_RESULT the fix's title and class are still checked.
      if (!quickFixResults[i].getResult().equals(ANY_RESULT)) {
        myCodeInsightFixture.runActionInCommandAction(action, annotationHolder.getFile());
        checkActionResult("Quick-fix result mismatch", quickFixResults[i].getResult(), annotationHolder.getFile().getText(), null);
      }
    }
  }

  /**
   * For an IntentionWrapper, returns the wrapped action's class, so expectations name the real fix
   * rather than the wrapper type.
   */
  private static Class getQuickFixActionClass(IntentionAction action) {
    Class actionClass = action.getClass();
    if (action instanceof IntentionWrapper) {
      actionClass = ((IntentionWrapper)action).getActionClass();
    }
    return actionClass;
  }

  /**
   * Formatting is removed from both sides only when CHECK_FORMATTING is exactly FALSE; TRUE or
   * null compares text exactly. messageIfNotEqual is printed before the assertion so the actual
   * text can be copied from the output.
   */
  public void checkActionResult(String message, String expected, String actual, @Nullable String messageIfNotEqual) {
    if (getProject().getUserData(CHECK_FORMATTING) == Boolean.FALSE) {
      expected = CidrCodeInsightFixture.removeFormatting(expected);
      actual = CidrCodeInsightFixture.removeFormatting(actual);
    }
    if (messageIfNotEqual != null && !expected.equals(actual)) System.out.println(messageIfNotEqual);
    Assert.assertEquals(message, expected, actual);
  }

  /**
   * Works on a copy, so the holder's own list is untouched. A fix stays only if its suppression
   * status matches CHECK_SUPPRESSION, it is not an EmptyIntentionAction, and it is available in
   * the current editor and file. Sorting by text gives the stable order that index-based matching
   * depends on.
   */
  public List<IntentionAction> getEnabledFixes(TestAnnotationHolder annotationHolder) {
    final List<IntentionAction> answer = new ArrayList<>(annotationHolder.getQuickFixes());
    for (Iterator<IntentionAction> it = answer.iterator(); it.hasNext(); ) {
      IntentionAction next = it.next();
      if (Comparing.equal(getProject().getUserData(CHECK_SUPPRESSION), next instanceof SuppressIntentionAction) &&
          !(next instanceof EmptyIntentionAction) &&
          next.isAvailable(getProject(), getEditor(), getFile())) continue;
      it.remove();
    }
    Collections.sort(answer, Comparator.comparing(IntentionAction::getText));
    return answer;
  }

  /**
   * Builder for quick-fix checks over several files: create it with warning, chain addExpectedFix,
   * then call doTest. Expected fixes are matched by position against the fix list sorted by text,
   * so they must be added in that order.
   */
  public static class QuickFixesTestCase<T extends PsiElement> {
    @NotNull
    private final Sample<T> mySample;
    @NotNull
    private final List<ExpectedQuickFix> myExpectedFixes;
    @NotNull
    private final CidrAnnotationFixture myAnnotationFixture;
    @NotNull
    private final CidrCodeInsightFixture myCodeInsightFixture;

    private QuickFixesTestCase(@NotNull Sample<T> sample,
                               @NotNull CidrAnnotationFixture annotationFixture,
                               @NotNull CidrCodeInsightFixture codeInsightFixture) {
      mySample = sample;
      myExpectedFixes = new ArrayList<>();
      myAnnotationFixture = annotationFixture;
      myCodeInsightFixture = codeInsightFixture;
    }

    /**
     * fileNamesAndContents alternates name and contents, for example "a.h", "int x;", "a.m",
     * "#import \"a.h\"", which gives two files.
     */
    @NotNull
    public static <T extends PsiElement>
    QuickFixesTestCase<T> warning(@NotNull String message,
                                  @NotNull Class<T> nodeClass,
                                  @NotNull CidrAnnotationFixture annotationFixture,
                                  @NotNull CidrCodeInsightFixture codeInsightFixture,
                                  @NotNull String... fileNamesAndContents) {
      return create(message, Sample.Type.WARNING, nodeClass, annotationFixture, codeInsightFixture, fileNamesAndContents);
    }

    @NotNull
    private static <T extends PsiElement> QuickFixesTestCase<T> create(@NotNull String message,
                                                                       @NotNull Sample.Type type,
                                                                       @NotNull Class<T> nodeClass,
                                                                       @NotNull CidrAnnotationFixture annotationFixture,
                                                                       @NotNull CidrCodeInsightFixture codeInsightFixture,
                                                                       @NotNull String... fileNamesAndContents) {
      return new QuickFixesTestCase<>(new Sample<>(
        message, type, nodeClass, TestFile.fromNamesAndContentsArray(fileNamesAndContents)
      ), annotationFixture, codeInsightFixture);
    }

    /**
     * Only the files that the fix changes need to be listed; every other initial file is expected
     * to keep its contents with the markers removed.
     */
    public QuickFixesTestCase<T> addExpectedFix(@NotNull String title, String... changedFileNamesAndContents) {
      myExpectedFixes.add(new ExpectedQuickFix(mySample, title, TestFile.fromNamesAndContentsArray(changedFileNamesAndContents)));
      return this;
    }

    /**
     * Each fix is applied to a freshly restored set of files, so one fix's edits never leak into
     * the check of the next fix at the following index.
     */
    public void doTest() throws Exception {
      checkAnnotationMessageAndQuickFixesCount();

      int fixIdx = 0;
      for (ExpectedQuickFix expectedFix : myExpectedFixes) {
        TestAnnotationHolder holder = restoreStateAndRunInspections();
        IntentionAction action = myAnnotationFixture.getEnabledFixes(holder).get(fixIdx);
        expectedFix.runAndVerify(action, holder.getFile(), myCodeInsightFixture);
        fixIdx++;
      }
    }

    /**
     * Deletes every file the fixture created, then configures each initial file again in order, so
     * markers in the contents set up the selection again. The check then runs on the file the
     * code-insight fixture reports as current.
     */
    @NotNull
    private TestAnnotationHolder restoreStateAndRunInspections() throws Exception {
      WriteAction.runAndWait(() -> myCodeInsightFixture.deleteCreatedFiles());
      for (TestFile file : mySample.initialFiles) {
        myCodeInsightFixture.configureByText(file.contents, file.fileName);
      }
      TestAnnotationHolder holder = myAnnotationFixture.runCheckAndGetAnnotations(mySample.nodeClass);
      return holder;
    }

    /**
     * The message is matched literally, never as a regular expression. On a count mismatch, both
     * title lists are printed one per line to show which fixes are missing or extra.
     */
    private void checkAnnotationMessageAndQuickFixesCount() throws Exception {
      TestAnnotationHolder holder = restoreStateAndRunInspections();
      switch (mySample.type) {
        case ERROR:
          holder.assertError(mySample.expectedMessage, false);
          break;
        case OK:
          holder.assertOK();
          break;
        case WARNING:
          holder.assertWarning(mySample.expectedMessage, false);
          break;
        case WARNING_OR_ERROR:
          holder.assertWarningOrError(mySample.expectedMessage, false);
          break;
      }

      List<IntentionAction> fixes = myAnnotationFixture.getEnabledFixes(holder);
      if (myExpectedFixes.size() != fixes.size()) {
        List<String> expectedNames = ContainerUtil.map(myExpectedFixes, fix -> fix.myTitle);
        List<String> actualNames = ContainerUtil.map(fixes, action -> action.getText());
        Assert.fail(String.format("Wrong number of quick-fixes\nExpected: %d\n%s\nFound: %d\n%s",
                                  myExpectedFixes.size(), StringUtil.join(expectedNames, "\n"),
                                  fixes.size(), StringUtil.join(actualNames, "\n")));
      }
    }

    /**
     * Keyed by file name, so a changed file replaces the initial version with the same name. The
     * HashMap leaves the order in which files are verified unspecified.
     */
    private static class ExpectedQuickFix<T extends PsiElement> {
      @NotNull
      private final String myTitle;
      @NotNull
      private final List<TestFile> myResultFiles;

      ExpectedQuickFix(@NotNull Sample<T> sample, @NotNull String title, @NotNull List<TestFile> changedFiles) {
        myTitle = title;
        Map<String, String> result = new HashMap<>();
        for (TestFile file : sample.initialFiles) {
          result.put(file.fileName, removeSelectionAndCaretMarker(file.contents));
        }
        for (TestFile file : changedFiles) {
          result.put(file.fileName, file.contents);
        }
        myResultFiles = ContainerUtil.map2List(
          result.entrySet(), entry -> new TestFile(entry.getKey(), entry.getValue())
        );
      }

      /**
       * Unlike checkActionResult, formatting is always removed before comparing, whatever
       * CHECK_FORMATTING holds. Each expected file is looked up by name, so it must still exist
       * after the fix runs.
       */
      public void runAndVerify(@NotNull IntentionAction action,
                               @NotNull PsiFile fileToRunIn,
                               @NotNull CidrCodeInsightFixture codeInsightFixture) {
        if (!myTitle.equals(ANY_TITLE)) {
          Assert.assertEquals("Quick-fix title mismatch", myTitle, action.getText());
        }
        codeInsightFixture.runActionInCommandAction(action, fileToRunIn);
        for (TestFile file : myResultFiles) {
          Assert.assertEquals(
            String.format("Quick-fix mismatch (file %s, msg: %s):", file.fileName, myTitle),
            CidrCodeInsightFixture.removeFormatting(file.contents),
            CidrCodeInsightFixture.removeFormatting(codeInsightFixture.getOCFile(file.fileName).getText())
          );
        }
      }
    }

    /**
     * expectedMessage is not used for the OK type; for the other types it must match the reported
     * annotation text exactly.
     */
    private static class Sample<T extends PsiElement> {
      final String expectedMessage;
      @NotNull
      final Type type;
      @NotNull
      final List<TestFile> initialFiles;
      @NotNull
      final Class<T> nodeClass;


      Sample(@NotNull String expectedMessage, @NotNull Type type, @NotNull Class<T> nodeClass, @NotNull List<TestFile> initialFiles) {
        this.expectedMessage = expectedMessage;
        this.type = type;
        this.initialFiles = initialFiles;
        this.nodeClass = nodeClass;
      }

      enum Type {
        OK,
        ERROR,
        WARNING,
        WARNING_OR_ERROR
      }
    }

    private static class TestFile {
      @NotNull
      final String fileName;
      @NotNull
      final String contents;

      TestFile(@NotNull String fileName, @NotNull String contents) {
        this.fileName = fileName;
        this.contents = contents;
      }

      /**
       * Pairs consecutive elements as name and contents. The even-length assert only runs with
       * assertions enabled; without them, an odd length fails with an array index error on the
       * last name.
       */
      static List<TestFile> fromNamesAndContentsArray(@NotNull String[] nameAndContents) {
        assert nameAndContents.length % 2 == 0;
        List<TestFile> result = new ArrayList<>(nameAndContents.length / 2);
        for (int i = 0; i < nameAndContents.length; i += 2) {
          result.add(new TestFile(nameAndContents[i], nameAndContents[i + 1]));
        }
        return result;
      }
    }
  }
}
