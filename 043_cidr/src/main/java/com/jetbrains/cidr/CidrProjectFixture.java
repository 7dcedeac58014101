/*
 * Copies a test project from test data into a temporary directory, opens it in the IDE and keeps
 * that one project open across tests, sharing it through static fields with every fixture
 * instance. initProject builds a ProjectInfo key and reuses the open project when the key matches.
 * It reinitializes when the key differs, the source test data changed on disk, more symbol tables
 * are needed, or a subclass reports a change; reinitializing means closing, cleaning, copying and
 * reopening. Each test calls setUp, then initProject (which may open the project), then the
 * lookup, scope, workspace, build and run-configuration helpers, then tearDown. Registered
 * dependent fixtures are told after the project opens and before it closes. Elapsed times of
 * copying, opening and building are recorded per project and logged by the final cleanup hook.
 */
package com.jetbrains.cidr;

import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.impl.RunManagerImpl;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessListener;
import com.intellij.ide.RecentProjectsManagerBase;
import com.intellij.ide.impl.OpenProjectTask;
import com.intellij.ide.impl.ProjectUtil;
import com.intellij.idea.IdeaTestApplication;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.project.ex.ProjectManagerEx;
import com.intellij.openapi.project.impl.TooManyProjectLeakedException;
import com.intellij.openapi.roots.LibraryOrderEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VFileProperty;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.impl.VirtualFilePointerTracker;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowId;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.platform.PlatformProjectOpenProcessor;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.ProjectScope;
import com.intellij.task.ProjectTask;
import com.intellij.task.ProjectTaskManager;
import com.intellij.task.impl.ProjectTaskList;
import com.intellij.testFramework.EdtTestUtil;
import com.intellij.testFramework.HeavyPlatformTestCase;
import com.intellij.testFramework.LightPlatformTestCase;
import com.intellij.testFramework.PlatformTestUtil;
import com.intellij.testFramework.RunAll;
import com.intellij.testFramework.SdkLeakTracker;
import com.intellij.testFramework.TestDataProvider;
import com.intellij.testFramework.UsefulTestCase;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import com.intellij.util.Consumer;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.Function;
import com.intellij.util.SmartList;
import com.intellij.util.ThrowableConsumer;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.concurrency.FutureResult;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.SortedList;
import com.intellij.util.io.PathKt;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.execution.BuildTargetAndConfigurationData;
import com.jetbrains.cidr.execution.CidrExecutableDataHolder;
import com.jetbrains.cidr.execution.CidrRunConfiguration;
import com.jetbrains.cidr.execution.ExecutableData;
import com.jetbrains.cidr.execution.ExecutionResult;
import com.jetbrains.cidr.execution.build.CidrBuildResult;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.psi.OCPsiFile;
import com.jetbrains.cidr.lang.search.scopes.OCSearchScope;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;
import com.jetbrains.cidr.lang.symbols.symtable.OCGlobalProjectSymbolsCache;
import com.jetbrains.cidr.lang.symbols.symtable.OCSymbolTablesBuildingActivity;
import com.jetbrains.cidr.lang.workspace.OCGeneratedSourcesFilter;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCVariant;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;
import com.jetbrains.cidr.lang.workspace.OCWorkspaceImpl;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;
import com.jetbrains.cidr.project.workspace.CidrWorkspace;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

/**
 * This class is strongly-connected to  {@link HeavyPlatformTestCase} since it uses its internal methods.
 * */
public abstract class CidrProjectFixture<BUILD_CONFIGURATION_TYPE> extends Assert implements CidrProjectDependentFixture {
  /**
   * The "#" prefix plus package name gives one logger for the package; it reports leftover
   * dependent fixtures and the timing summary.
   */
  private static final Logger LOG = Logger.getInstance("#" + CidrProjectFixture.class.getPackage().getName());
  /**
   * Ids of configurations already built, stored as project user data so the record is tied to the
   * open project: after a reopen the set starts empty and configurations are built again.
   */
  private static final Key<Set<String>> BUILT_CONFIGURATIONS = Key.create("BUILT_CONFIGURATIONS");

  /**
   * Selects the platform entry point used by openProject; only AS_SPECIFIED_FILE goes through the
   * subclass doOpenProject with the project file, the other three open the project directory.
   */
  public enum OpenProjectKind {
    AS_SPECIFIED_FILE, AS_DOT_IDEA, AS_RECENT, AS_DIRECTORY
  }

  /**
   * Snapshot taken in each setUp; closeProject checks it for JDK table leaks when this fixture is
   * the holder.
   */
  private SdkLeakTracker myOldSdks;
  protected @NotNull final CidrTestDataFixture myTestDataFixture;
  /**
   * Read by getProjectInfo to compute the clean key, and by tearDown to decide whether to close
   * and delete the project after each test.
   */
  private CleanProjectOption myCleanProjectOption = CleanProjectOption.DO_NOT_CLEAN;

  /**
   * Must be called before initProject, since the option only affects the project key computed
   * there.
   */
  public void setCleanProjectOption(@NotNull CleanProjectOption option) {
    myCleanProjectOption = option;
  }

  /**
   * Passed into the symbol properties set by initProject, so changes take effect at the next
   * initProject call.
   */
  private boolean myLoadSymbols = true;
  private boolean mySaveSymbols = true;

  public void setupSerialization(boolean loadSymbols, boolean saveSymbols) {
    myLoadSymbols = loadSymbols;
    mySaveSymbols = saveSymbols;
  }

  /**
   * Final cleanup hook, registered once with PlatformTestUtil; it closes the project with cleanup
   * and logs timings. cleanupStatics runs it and sets it back to null.
   */
  private static volatile Runnable ourProjectCleanup;
  /**
   * True between setUp and tearDown; the project-opened listener closes the shared project when
   * some project opens while this is false.
   */
  private static volatile boolean ourRunningFixture = false;
  /**
   * Key of the currently copied project; compared in initProject to decide reuse, read by
   * measureTiming and the file listener, and reset to null only by a cleanup close.
   */
  private static volatile ProjectInfo ourProjectInfo;
  /**
   * Close action taken from the fixture that last reinitialized the project; closeProject passes
   * the open project to it.
   */
  private static volatile ThrowableConsumer<Project, Throwable> ourCloseProjectRunnable;
  /**
   * Extra cleanup actions added by addProjectCleanUpRunnables; closeProject runs and clears them
   * only when closing with cleanup.
   */
  private static final List<ThrowableRunnable<Throwable>> ourAdditionalProjectCleanUpRunnableList = new SmartList<>();
  /**
   * Timings keyed by test data directories, so repeated copies of the same project under different
   * clean keys add up in one entry.
   */
  private static final Map<ProjectTestData, ProjectTiming> ourProjectTimingMap = new THashMap<>();
  /**
   * Temporary root into which test data was copied; deleted from disk by a cleanup close.
   */
  private static volatile VirtualFile ourTestRoot;
  private static volatile VirtualFile ourProjectDir;
  /**
   * Either the project file under the test root or, when the copy landed elsewhere, the same file
   * as the project directory.
   */
  private static volatile VirtualFile ourProjectFile;
  /**
   * The open shared project or null; written only through setProject.
   */
  private static volatile Project ourProject;
  /**
   * Symbol kind requested when the project was last reinitialized; a later request with a higher
   * ordinal forces another reinitialization.
   */
  private static volatile FileSymbolTablesCache.SymbolsProperties.SymbolsKind ourSymbolsWereBuilt;
  /**
   * Set by the file listener when a file under the source test data changes; forces
   * reinitialization at the next initProject and is reset by a cleanup close.
   */
  private static volatile boolean ourTestFilesChanged;
  /**
   * Installed at most once per run; the field doubles as the guard in initTestFilesListener.
   */
  private static volatile BulkFileListener ourTestFilesListener;
  /**
   * Created after each successful open; closeProject asserts that pointers tracked by it were
   * disposed.
   */
  private static volatile VirtualFilePointerTracker ourVirtualFilePointerTracker;

  /**
   * Per instance and only ever set to true; gates getProject and dependent notifications even when
   * another instance already opened the shared project.
   */
  private boolean myInitProjectHasBeenCalled = false;
  /**
   * Reset by each initProject so that only the first open after it is recorded under the "Opening"
   * timing step.
   */
  private boolean myOpenProjectHasBeenCalledOnce = false;
  /**
   * New for each test and disposed in tearDown; build console contents found by
   * disposeBuildToolWindow are registered to it.
   */
  private Disposable myProjectDisposable;

  private String myCurrentTestClassFQN;
  private String myCurrentTestName;
  /**
   * Insertion-ordered map from dependent fixture to the test name that registered it; notification
   * order follows registration order, and this fixture is registered first in setUp.
   */
  private final LinkedHashMap<CidrProjectDependentFixture, String> myDependentFixtures = new LinkedHashMap<>();

  public CidrProjectFixture(@NotNull CidrTestDataFixture testDataFixture) {
    myTestDataFixture = testDataFixture;
  }

  /**
   * Marks a fixture test as running, resets per-test state and registers this fixture as its own
   * dependent. If anything throws, the running flag is cleared again before the exception
   * propagates.
   */
  public void setUp(@NotNull String testClassFQN, @NotNull String testName) throws Exception {
    ourRunningFixture = true;
    try {
      myProjectDisposable = Disposer.newDisposable();
      // Clears symbol-building settings left by an earlier test until initProject sets them again.
      FileSymbolTablesCache.setShouldBuildTablesInTests(null);
      myCurrentTestClassFQN = testClassFQN;
      myCurrentTestName = testName;
      // This fixture's own registration from the previous test is removed first, so only fixtures
      // other tests failed to remove are reported and dropped.
      myDependentFixtures.remove(this);
      if (!myDependentFixtures.isEmpty()) {
        LOG.warn("some of dependent fixtures were not removed by previous test: ");
        for (Map.Entry<CidrProjectDependentFixture, String> entry : myDependentFixtures.entrySet()) {
          LOG.warn("  " + entry.getValue() + " => " + entry.getKey());
        }
        myDependentFixtures.clear();
      }
      addProjectDependentFixture(this);
      // A fresh snapshot per test, so SDK leaks are judged against the state at this test's start.
      myOldSdks = new SdkLeakTracker();
    }
    catch (Exception e) {
      ourRunningFixture = false;
      throw e;
    }
  }

  /**
   * Clears the running flag first, so from here on any project opening outside a fixture test
   * makes the listener close the shared project.
   */
  public void tearDown() throws Exception {
    ourRunningFixture = false;
    // Disposes build console contents registered during this test.
    Disposer.dispose(myProjectDisposable);
    // Only CLEAN_EACH_TIME closes and deletes the project here; the other options leave it open
    // for reuse by a later test with the same key.
    if (myCleanProjectOption == CleanProjectOption.CLEAN_EACH_TIME) {
      closeProjectAndCleanup();
    }

    FileSymbolTablesCache.setShouldBuildTablesInTests(null);
    // Unsaved document edits are dropped so they cannot carry over into a later test that reuses
    // the open project.
    WriteAction.runAndWait(() -> ((FileDocumentManagerImpl)FileDocumentManager.getInstance()).dropAllUnsavedDocuments());
  }

  /**
   * Hook for subclasses to contribute allowed roots.
   * */
  public void collectAllowedRoots(@NotNull List<? super String> result) {}

  /**
   * For internal usage only
   * */
  public void addProjectDependentFixture(@NotNull CidrProjectDependentFixture fixture) throws Exception {
    // put returns the previous mapping, so registering the same fixture twice fails this
    // assertion.
    assertNull("dependent fixture already registered", myDependentFixtures.put(fixture, myCurrentTestName));
    // A fixture added after the project was opened is notified at once, matching what fixtures
    // registered earlier already received.
    if (myInitProjectHasBeenCalled && ourProject != null) {
      fixture.afterProjectOpened();
    }
  }

  /**
   * For internal usage only
   * */
  public void removeProjectDependentFixture(@NotNull CidrProjectDependentFixture fixture) throws Exception {
    // The fixture is notified before removal, while the project is still open; the assertion fails
    // afterwards if it was never registered.
    if (myInitProjectHasBeenCalled && ourProject != null) {
      fixture.beforeProjectClosed();
    }

    assertNotNull("dependent fixture not found", myDependentFixtures.remove(fixture));
  }

  /**
   * Static so closeProject can call it with a null holder, as the final cleanup hook does; then
   * nobody is notified. Fixtures are notified in registration order for both opening and closing.
   */
  private static <R extends OCResolveConfiguration, B> void notifyDependentFixtures(boolean notifyOpen, @Nullable CidrProjectFixture<B> holder) throws Exception {
    if (ourProject != null && holder != null && holder.myInitProjectHasBeenCalled) {
      for (CidrProjectDependentFixture each : holder.myDependentFixtures.keySet()) {
        if (notifyOpen) {
          each.afterProjectOpened();
        }
        else {
          each.beforeProjectClosed();
        }
      }
    }
  }

  /**
   * Takes the kind with the highest ordinal among all dependent fixtures, starting from
   * NO_SYMBOLS, so the project is prepared for the most demanding fixture registered.
   */
  private FileSymbolTablesCache.SymbolsProperties.SymbolsKind shouldBuildSymbolTablesForFixtures() {
    FileSymbolTablesCache.SymbolsProperties.SymbolsKind result = FileSymbolTablesCache.SymbolsProperties.SymbolsKind.NO_SYMBOLS;
    for (CidrProjectDependentFixture each : myDependentFixtures.keySet()) {
      FileSymbolTablesCache.SymbolsProperties.SymbolsKind eachResult = each.shouldBuildSymbolTables();
      if (result.ordinal() < eachResult.ordinal()) {
        result = eachResult;
      }
    }
    return result;
  }

  @Override
  public @NotNull FileSymbolTablesCache.SymbolsProperties.SymbolsKind shouldBuildSymbolTables() {
    return FileSymbolTablesCache.SymbolsProperties.SymbolsKind.NO_SYMBOLS;
  }

  public void initProject(@NotNull String relativeProjectPath) throws Exception {
    // No separate folder to copy, and the project is opened after copying.
    initProject(relativeProjectPath, null, true);
  }

  public void initProject(@NotNull String relativeProjectPath,
                          @Nullable String relativeFilesToCopyPath,
                          boolean openProject) throws Exception {
    initProject(new CidrTestProjectDescription(relativeProjectPath, relativeFilesToCopyPath, openProject));
  }

  public void initProject(@NotNull CidrTestProjectDescription projectDescription) throws Exception {
    // The symbol kind is taken from fixtures registered at this moment, so dependent fixtures
    // should be added before this call.
    initProject(projectDescription, shouldBuildSymbolTablesForFixtures());
  }

  public void initProject(@NotNull CidrTestProjectDescription projectDescription,
                          FileSymbolTablesCache.SymbolsProperties.SymbolsKind buildSymbolTables) throws Exception {

    // Key of the wanted project; equality ignores the relative path strings and compares resolved
    // test data files, clean key, test data fixture class and the symlink flag.
    ProjectInfo info = getProjectInfo(projectDescription.getRelativeProjectPath(), projectDescription.getRelativeFolderToCopy());

    boolean shouldReinitialize = false;
    // ourProject is null also after a close without cleanup, so a project closed that way is
    // always copied and opened again; the other checks run only when a project is open.
    if (ourTestFilesChanged
        || ourProject == null
        || !ourProjectInfo.equals(info)
        || ourSymbolsWereBuilt.ordinal() < buildSymbolTables.ordinal()
        || projectChangedSomehow(ourProject)) {
      // A cleanup close deletes the old temporary copy and resets the shared paths before the new
      // copy.
      closeProjectAndCleanup();
      shouldReinitialize = true;
    }
    // Remembered so that, when the project is reused, this instance's dependents are told it is
    // open only the first time this instance initializes.
    final boolean wasAlreadyInitialized = myInitProjectHasBeenCalled;
    myInitProjectHasBeenCalled = true;
    myOpenProjectHasBeenCalledOnce = false;

    // Set on both paths, before any open, so the symbol settings of this call apply to the project
    // that is opened or reused.
    FileSymbolTablesCache.setShouldBuildTablesInTests(new FileSymbolTablesCache.SymbolsProperties(buildSymbolTables, myLoadSymbols, mySaveSymbols));

    // Reuse path: nothing is copied; a request not to open the project closes the reused one
    // without deleting its files.
    if (!shouldReinitialize) {
      if (projectDescription.getOpenProject()) {
        if (!wasAlreadyInitialized) {
          notifyDependentFixtures(true, this);
        }
      } else {
        closeProject();
      }
      return;
    }

    // Set before copying because measureTiming below keys its timings on this info.
    ourProjectInfo = info;
    ourSymbolsWereBuilt = buildSymbolTables;

    // Runs once until cleanupStatics clears the hook; a later reinitialization then registers
    // another hook and another listener.
    if (ourProjectCleanup == null) {
      ourProjectCleanup = () -> {
        closeProject(null, true);
        logProjectTimings();
      };
      PlatformTestUtil.registerProjectCleanup(ourProjectCleanup);

      // connect() without a parent disposable keeps this subscription for the rest of the
      // application's life.
      ApplicationManager.getApplication().getMessageBus().connect()
        .subscribe(ProjectManager.TOPIC, new ProjectManagerListener() {
          @Override
          public void projectOpened(@NotNull Project project) {
            // Calls closeProjectAndCleanup on the fixture that created this listener, so any
            // project opened while no fixture test is running closes and deletes the shared one.
            if (!ourRunningFixture) {
              closeProjectAndCleanup();
            }
          }
        });
    }

    // Taken from this fixture at each reinitialization, so the close action of the subclass that
    // opened the project is the one used later.
    ourCloseProjectRunnable = getCloseProjectRunnable();
    // Subclasses add actions to the shared list; they run at the next cleanup close.
    addProjectCleanUpRunnables(ourAdditionalProjectCleanUpRunnableList);

    try {
      // Copying runs in a write action and is timed under the "Copy Test Data" step.
      measureTiming("Copy Test Data", () -> WriteAction.runAndWait(() -> {
        File root = myTestDataFixture.createTempIODir(false);
        // The returned directory is deleted and the file system refreshed so the copy starts with
        // no leftover files and the virtual file system sees the deletion.
        FileUtil.delete(root);

        LocalFileSystem.getInstance().refreshAndFindFileByIoFile(root);

        // The copy goes into the parent of the expected directory; for example a copy path of
        // "a/b" copies into root/a and expects the result at root/a/b.
        File adjustedProjectDir = new File(root, info.adjustedRelativePathToCopy);
        File copyDestination = adjustedProjectDir.getParentFile();

        // copyTestData returns where the data actually ended up, which may differ from the
        // expected directory.
        File projectDir = myTestDataFixture.copyTestData(info.testData.dirToCopy, copyDestination);
        // the test data was copied somewhere else; use that location as both project dir and project file
        if (!projectDir.getCanonicalPath().equals(adjustedProjectDir.getCanonicalPath())) {
          ourProjectDir = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(projectDir);
          ourProjectFile = ourProjectDir;
        } else {
          // The hook runs only when the copy landed where expected, before the copied files are
          // looked up in the virtual file system.
          afterTestDataCopied(copyDestination, adjustedProjectDir);
          ourTestRoot = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(root);
          assertNotNull("Test root not found: " + root, ourTestRoot);
          // The directory uses the adjusted path and the file uses the path as given; they differ
          // only when getAdjustedProjectDir is overridden.
          ourProjectDir = ourTestRoot.findFileByRelativePath(info.adjustedRelativeProjectPath);
          ourProjectFile = ourTestRoot.findFileByRelativePath(projectDescription.getRelativeProjectPath());
          assertNotNull("Project dir not found at " + ourTestRoot + "/" + info.adjustedRelativeProjectPath, ourProjectDir);
          assertNotNull("Project file not found at " + ourTestRoot + "/" + projectDescription.getRelativeProjectPath(), ourProjectFile);
        }

        // When the test data fixture works with symlinks, walks up from the project directory
        // until it reaches a symlink, the test root or no parent; reaching the test root without a
        // symlink fails the test.
        if (myTestDataFixture.isSymlinked()) {
          VirtualFile each = ourProjectDir;
          while (each != null && !ourTestRoot.equals(each) && !each.is(VFileProperty.SYMLINK)) {
            each = each.getParent();
          }
          if (ourTestRoot.equals(each)) {
            fail("Project path should point at a symlink");
          }
        }

        // Installs the listener for the source test data directory the first time a project is
        // copied.
        initTestFilesListener();
      }));
    }
    catch (Throwable e) {
      closeProjectAndCleanup();
      ExceptionUtil.rethrow(e);
    }

    // Opens only after copying succeeded; reused projects skip this, having returned earlier.
    if (projectDescription.getOpenProject()) {
      openProject();
    }
  }

  public boolean isProjectAlreadyOpened(@NotNull String relativeProjectPath, @Nullable String relativeFolderToCopy) {
    // Uses the current clean option and test class, so with CLEAN_EACH_TIME this is never true
    // because each call creates a new clean key.
    return getProjectInfo(relativeProjectPath, relativeFolderToCopy).equals(ourProjectInfo);
  }

  /**
   * With no folder to copy, the adjusted project directory itself is copied. The three test data
   * files are resolved from the adjusted path, the raw path and the copy path.
   */
  private @NotNull ProjectInfo getProjectInfo(@NotNull String relativeProjectPath, @Nullable String relativeFolderToCopy) {
    ProjectInfo info = new ProjectInfo();
    info.adjustedRelativeProjectPath = FileUtil.toSystemIndependentName(getAdjustedProjectDir(relativeProjectPath));
    info.adjustedRelativePathToCopy = relativeFolderToCopy == null ? info.adjustedRelativeProjectPath : relativeFolderToCopy;
    info.testData.adjustedProjectDir = myTestDataFixture.getTestDataProjectsFile(info.adjustedRelativeProjectPath);
    info.testData.projectDir = myTestDataFixture.getTestDataProjectsFile(relativeProjectPath);
    info.testData.dirToCopy = myTestDataFixture.getTestDataProjectsFile(info.adjustedRelativePathToCopy);
    info.testDataFixtureClass = (Class<? extends CidrTestDataFixture>)myTestDataFixture.getClass();
    info.isSymlinked = myTestDataFixture.isSymlinked();
    // DO_NOT_CLEAN gives null, equal for every test; CLEAN_EACH_TIME gives a new Object equal to
    // nothing, forcing reinitialization; CLEAN_FOR_TESTCASE gives the test class name, so the
    // project is shared only within one test class.
    switch (myCleanProjectOption) {
      case DO_NOT_CLEAN:
        info.cleanKey = null;
        break;
      case CLEAN_EACH_TIME:
        info.cleanKey = new Object();
        break;
      case CLEAN_FOR_TESTCASE:
        info.cleanKey = myCurrentTestClassFQN;
        break;
      default:
        break;
    }
    return info;
  }

  /**
   * Records wall-clock milliseconds for the step even when the runnable throws, because recording
   * is in the finally block. It needs the shared project info to be set, as timings are keyed by
   * its test data. For example runs of 120 ms and then 30 ms leave first 120, total 150 and
   * performedTimes 2.
   */
  public static <T extends Throwable> void measureTiming(@NotNull String step, ThrowableRunnable<T> runnable) throws T {
    long before = System.currentTimeMillis();

    try {
      runnable.run();
    }
    finally {
      long time = System.currentTimeMillis() - before;
      // Keyed by test data rather than the whole project info, so copies that differ only in clean
      // key share one timing entry.
      ProjectTiming timing = ourProjectTimingMap.computeIfAbsent(ourProjectInfo.testData, __ -> new ProjectTiming());
      ProjectTiming.Step stepTiming = timing.steps.computeIfAbsent(step, __ -> new ProjectTiming.Step());
      // first is -1 until the step's first recording, so that run sets both first and total.
      if (stepTiming.first == -1) {
        stepTiming.total = time;
        stepTiming.first = time;
      }
      else {
        stepTiming.total += time;
      }

      // Counts every run, including ones that threw.
      stepTiming.performedTimes++;
    }
  }

  /**
   * Logs symbol table statistics, then for each step the summed first and total times across
   * projects and the ten projects with the longest total time for that step. Only the final
   * cleanup hook calls it.
   */
  private static void logProjectTimings() {
    OCSymbolTablesBuildingActivity.logStats(LOG);

    StringBuilder s = new StringBuilder();
    s.append("Unique project uses: ").append(ourProjectTimingMap.size()).append("\n");

    Map<String, ProjectTiming.Step> totalStepTimings = new LinkedHashMap<>();
    Map<String, List<Pair<ProjectTestData, ProjectTiming.Step>>> stepSortedProjects = new LinkedHashMap<>();
    for (Map.Entry<ProjectTestData, ProjectTiming> eachProjectWithTiming : ourProjectTimingMap.entrySet()) {
      int maxStepTimes = 0;
      for (Map.Entry<String, ProjectTiming.Step> eachStep : eachProjectWithTiming.getValue().steps.entrySet()) {
        ProjectTiming.Step stepTiming = eachStep.getValue();

        // Aggregate steps start at zero, so each summed total is the true sum.
        // For example, two projects with first times of 100 and 200 report 300.
        ProjectTiming.Step total = totalStepTimings.computeIfAbsent(eachStep.getKey(), __ -> {
          ProjectTiming.Step step = new ProjectTiming.Step();
          step.first = 0;
          step.total = 0;
          return step;
        });

        total.first += stepTiming.first;
        total.total += stepTiming.total;
        // Only projects that ran a step more than once add their run count; for example project A
        // running a step once and project B three times gives 3.
        if (stepTiming.performedTimes > 1) total.performedTimes += stepTiming.performedTimes;
        maxStepTimes = Math.max(maxStepTimes, stepTiming.performedTimes);
        // One list per step, kept sorted by descending total time, so the first items are the most
        // expensive projects.
        List<Pair<ProjectTestData, ProjectTiming.Step>> sortedProjects =
          stepSortedProjects.computeIfAbsent(eachStep.getKey(),
                                             __ -> new SortedList<>((o1,o2) -> Comparing.compare(o2.second.total, o1.second.total)));
        sortedProjects.add(Pair.create(eachProjectWithTiming.getKey(), eachStep.getValue()));
      }
    }

    for (Map.Entry<String, ProjectTiming.Step> eachStep : totalStepTimings.entrySet()) {
      int topProjects = 10;
      s.append("Projects ").append(eachStep.getKey())
        .append("\n").append("\tfirst time: ").append(StringUtil.formatDuration(eachStep.getValue().first))
        .append("\n").append("\ttotal time: ").append(StringUtil.formatDuration(eachStep.getValue().total))
        .append("\n").append("\tNumber of extra times called: ").append(eachStep.getValue().performedTimes)
        .append("\n").append("\tTop ").append(topProjects).append(" project repeatedly used: \n");
      // getFirstItems returns at most ten entries, fewer if fewer projects ran the step.
      for (Pair<ProjectTestData, ProjectTiming.Step> topProject : ContainerUtil.getFirstItems(stepSortedProjects.get(eachStep.getKey()), topProjects)) {
        s.append("\t\tTotal time: ").append(StringUtil.formatDuration(topProject.second.total))
          .append(", called ").append(topProject.second.performedTimes)
          .append(" times: ").append(topProject.first.projectDir).append("\n");
      }
    }

    LOG.info(s.toString());
  }

  @NotNull
  protected String getAdjustedProjectDir(@NotNull String relativeProjectFilePath) {return relativeProjectFilePath;}

  /**
   * Returning true forces reinitialization even when the project key matches.
   */
  protected boolean projectChangedSomehow(@NotNull Project project) {return false;}

  /**
   * Static and installed once; the listener reads the shared project info, so it follows whichever
   * project is current.
   */
  private static void initTestFilesListener() {
    if (ourTestFilesListener != null) return;

    MessageBus bus = ApplicationManager.getApplication().getMessageBus();

    bus.connect().subscribe(VirtualFileManager.VFS_CHANGES, ourTestFilesListener = new BulkFileListener() {
      @Override
      public void before(@NotNull List<? extends VFileEvent> events) {
        // Events are checked both before and after they are applied, using the same rule.
        after(events);
      }

      @Override
      public void after(@NotNull List<? extends VFileEvent> events) {
        // Nothing is flagged while no project is copied.
        if (ourProjectInfo == null) return;
        for (VFileEvent each : events) {
          // Strict ancestry: the source directory itself does not count, only files inside it. One
          // match is enough, so the loop stops there.
          if (FileUtil.isAncestor(ourProjectInfo.testData.dirToCopy, new File(each.getPath()), true)) {
            ourTestFilesChanged = true;
            break;
          }
        }
      }
    });
  }

  /**
   * Passes this fixture as holder so its dependents are notified and its SDK snapshot is checked,
   * then deletes the copy.
   */
  public void closeProjectAndCleanup() {
    closeProject(this, true);
  }

  public final void openProject() {
    openProject(false);
  }

  public final void openProject(final boolean forceOpenAsExistingDotIdeaProject) {
    // true opens the directory as an existing .idea project, false opens the project file through
    // doOpenProject.
    openProject(forceOpenAsExistingDotIdeaProject ? OpenProjectKind.AS_DOT_IDEA : OpenProjectKind.AS_SPECIFIED_FILE);
  }

  /**
   * Requires initProject on this instance and no open project. Opening runs on the EDT and waits;
   * afterwards the subclass check runs on the calling thread.
   */
  public final void openProject(final OpenProjectKind openProjectKind) {
    checkInitProjectCalled();
    assertNull("Project is already open; close it before opening another one.", ourProject);

    EdtTestUtil.runInEdtAndWait(() -> {
      // Projects open before the attempt, so projects that appeared during a failed attempt can be
      // found and closed.
      final List<Project> before = Arrays.asList(ProjectManager.getInstance().getOpenProjects());

      try {
        try {
          // A one-element array carries the opened project out of the lambda.
          final Project[] project = new Project[1];
          ThrowableRunnable<Throwable> runnable = () -> {
            if (openProjectKind == OpenProjectKind.AS_DOT_IDEA) {
              project[0] = PlatformProjectOpenProcessor.getInstance().doOpenProject(ourProjectDir, null, true);
            }
            else if (openProjectKind == OpenProjectKind.AS_RECENT) {
              project[0] = RecentProjectsManagerBase.getInstanceEx().openProject(
                Paths.get(ourProjectDir.getPath()),
                new OpenProjectTask(true));
            }
            else if (openProjectKind == OpenProjectKind.AS_DIRECTORY) {
              project[0] = ProjectUtil.openOrImport(ourProjectDir.getPath(), null, true);
            }
            else {
              project[0] = doOpenProject(ourProjectFile);
            }
          };

          // Only the first open after initProject is timed; later reopens run untimed.
          if (myOpenProjectHasBeenCalledOnce) {
            runnable.run();
          }
          else {
            myOpenProjectHasBeenCalledOnce = true;
            measureTiming("Opening", runnable);
          }

          // Flushes queued EDT events before the project is published and dependents are notified.
          UIUtil.dispatchAllInvocationEvents();
          // Publishes the project, installs the data provider and notifies this fixture's
          // dependents.
          setProject(this, project[0]);
          // A fresh tracker for each open; closeProject asserts its pointers were disposed.
          ourVirtualFilePointerTracker = new VirtualFilePointerTracker();
        }
        catch (TooManyProjectLeakedException e) {
          // Leaked projects are reported instead of rethrown, so ourProject may stay null
          // afterwards.
          HeavyPlatformTestCase.reportLeakedProjects(e);
        }
      }
      catch (Throwable e) {
        // Cleanup only when the project was never published; once published, closeProject is
        // responsible for closing it.
        if (ourProject == null) {
          List<Project> after = new ArrayList<>(Arrays.asList(ProjectManager.getInstance().getOpenProjects()));
          after.removeAll(before);
          for (Project eachHanging : after) {
            // The default project is never force-closed.
            if (eachHanging.isDefault()) continue;
            try {
              ProjectManagerEx.getInstanceEx().forceCloseProject(eachHanging, true);
            }
            catch (Throwable closeException) {
              closeException.printStackTrace();
            }
          }
        }
        throw e;
      }
    });

    checkProjectOpenedCorrectly();
  }

  /**
   * Used only for AS_SPECIFIED_FILE, with the project file found during copying.
   */
  protected abstract @NotNull Project doOpenProject(@NotNull VirtualFile file) throws Exception;

  /**
   * Hook run after opening, outside the EDT block; the default does nothing.
   */
  protected void checkProjectOpenedCorrectly() {
  }

  /**
   * Runs the final cleanup hook at most once and clears it, so a later reinitialization registers
   * a new hook.
   */
  static void cleanupStatics() {
    if (ourProjectCleanup != null) {
      ourProjectCleanup.run();
      ourProjectCleanup = null;
    }
  }

  /**
   * Closes without cleanup: the copied files, the project key and the extra cleanup actions stay,
   * though the next initProject still reinitializes because no project is open.
   */
  public final void closeProject() {
    closeProject(this, false);
  }

  /**
   * RunAll runs every step even when earlier ones throw and reports the collected errors at the
   * end. With a project open the order is: extra cleanup actions (cleanup only), dependent
   * notification, clearing the data provider, closing, pointer check, then unpublishing with
   * editor and SDK checks. The final step deletes the copy and resets shared paths when cleanup is
   * set, even when no project was open.
   */
  public static <B> void closeProject(@Nullable CidrProjectFixture<B> holder, boolean cleanup) {
    RunAll runAll = new RunAll();

    if (ourProject != null) {
      if (cleanup) {
        // The list is cleared right after it is captured, so each action runs at most once.
        runAll = runAll.append(ourAdditionalProjectCleanUpRunnableList.toArray(new ThrowableRunnable[0]));
        ourAdditionalProjectCleanUpRunnableList.clear();
      }

      runAll = runAll.append(() -> EdtTestUtil.runInEdtAndWait(() -> {
        // Dependents are told before the project is closed, while it is still usable; a null
        // holder notifies nobody.
        notifyDependentFixtures(false, holder);
      })).append(() -> EdtTestUtil.runInEdtAndWait(() -> {
        IdeaTestApplication.getInstance().setDataProvider(null);
      })).append(() -> EdtTestUtil.runInEdtAndWait(() -> ourCloseProjectRunnable.consume(ourProject)))
        .append(() -> EdtTestUtil.runInEdtAndWait(() -> ourVirtualFilePointerTracker.assertPointersAreDisposed()))
        .append(() -> EdtTestUtil.runInEdtAndWait(() -> {
          // Publishing null notifies nobody, since dependent notification requires an open
          // project.
          setProject(holder, null);
          LightPlatformTestCase.checkEditorsReleased();
          // The SDK leak check needs a fixture's snapshot, so it is skipped when the final cleanup
          // hook closes with no holder.
          if (holder != null) holder.myOldSdks.checkForJdkTableLeaks();
        }));
    }

    runAll.append(() -> {
      if (cleanup) {
        if (ourTestRoot != null) {
          // Deletes the copy on disk and refreshes the root so the virtual file system sees the
          // deletion.
          WriteAction.runAndWait(() -> {
            FileUtil.delete(new File(ourTestRoot.getPath()));
            ourTestRoot.refresh(false, false);
          });
        }

        // Clearing the project key makes the next initProject reinitialize and copy again.
        ourVirtualFilePointerTracker = null;
        ourProjectInfo = null;
        ourTestRoot = null;
        ourProjectDir = null;
        ourProjectFile = null;
        ourTestFilesChanged = false;
      }
    }).run();
  }

  /**
   * Default close action: force-closes the project and clears application caches tied to it. It is
   * captured at reinitialization and used by closeProject.
   */
  protected @NotNull ThrowableConsumer<Project, Throwable> getCloseProjectRunnable() {
    return project -> {
      ProjectManagerEx.getInstanceEx().forceCloseProject(project, true);
      HeavyPlatformTestCase.cleanupApplicationCaches(project);
    };
  }

  /**
   * The added action runs during a cleanup close while the project is still open, and deletes the
   * workspace state file when the workspace is an OCWorkspaceImpl and this fixture was
   * initialized.
   */
  protected void addProjectCleanUpRunnables(List<ThrowableRunnable<Throwable>> list) {
    list.add(() -> {
      if (isProjectInitialized()) {
        OCWorkspace workspace = getProject().getComponent(OCWorkspace.class);

        if (workspace instanceof OCWorkspaceImpl) {
          PathKt.delete(((OCWorkspaceImpl)workspace).getStateFile());
        }
      }
    });
  }

  /**
   * Saves first so documents and project settings reach disk, then closes without deleting the
   * copy.
   */
  public final void saveAndCloseProject() {
    saveProject();
    closeProject();
  }

  public void saveProject() {
    // Documents are saved before the project so their content is on disk when project settings are
    // written.
    EdtTestUtil.runInEdtAndWait(() -> {
      FileDocumentManager.getInstance().saveAllDocuments();
      PlatformTestUtil.saveProject(getProject(), true);
    });
  }

  /**
   * This fixture is in its own dependent map, so this is called along with the others; the default
   * does nothing.
   */
  @Override
  public void afterProjectOpened() throws Exception {
  }

  @Override
  public void beforeProjectClosed() {
  }

  /**
   * Called only when the copy landed at the expected directory, before copied files are looked up;
   * the default does nothing.
   */
  protected void afterTestDataCopied(@NotNull File copyDestination, @NotNull File adjustedProjectDir) throws Exception {
  }

  /**
   * Sets the shared project and the application data provider, cleared when the project is null,
   * then notifies dependents of opening, which does nothing when the project is null.
   */
  private static <B> void setProject(@Nullable CidrProjectFixture<B> holder, @Nullable Project project) throws Exception {
    ourProject = project;
    IdeaTestApplication.getInstance().setDataProvider(project == null ? null : new TestDataProvider(project));
    notifyDependentFixtures(true, holder);
  }

  /**
   * These getters read the shared paths, which are set only by an initProject that copies the
   * project and cleared by a cleanup close.
   */
  public @NotNull VirtualFile getTestRoot() {
    return ourTestRoot;
  }

  public @NotNull File getTestIORoot() {
    return new File(getTestRootPath());
  }

  public @NotNull String getTestRootPath() {
    return ourTestRoot.getPath();
  }

  public @NotNull VirtualFile getProjectFile() {
    // When the copy landed elsewhere this is the project directory itself.
    return ourProjectFile;
  }

  public @NotNull File getProjectIOFile() {
    return new File(getProjectFilePath());
  }

  public @NotNull String getProjectFilePath() {
    return ourProjectFile.getPath();
  }

  public VirtualFile getProjectDir() {
    return ourProjectDir;
  }

  public @NotNull File getProjectIODir() {
    return new File(getProjectDirPath());
  }

  public @NotNull String getProjectDirPath() {
    return ourProjectDir.getPath();
  }

  public @NotNull Project getProject() {
    // Both checks are needed: this instance must have called initProject, and some instance must
    // have opened the shared project; otherwise a RuntimeException is thrown.
    checkInitProjectCalled();
    if (!isProjectOpened()) {
      throw new RuntimeException("Project is not opened.");
    }
    return ourProject;
  }

  public boolean isProjectOpened() {
    return ourProject != null;
  }

  public Module getModule() {
    // The first module in ModuleManager order; with no modules the array access throws.
    return ModuleManager.getInstance(getProject()).getModules()[0];
  }

  /**
   * Content roots of every module in module order, converted from URLs to paths; roots shared by
   * modules appear once per module.
   */
  public List<String> getContentRootPaths() {
    List<String> result = new ArrayList<>();
    for (Module module : ModuleManager.getInstance(getProject()).getModules()) {
      for (String eachUrl : ModuleRootManager.getInstance(module).getContentRootUrls()) {
        result.add(VfsUtilCore.urlToPath(eachUrl));
      }
    }
    return result;
  }

  public List<VirtualFile> getContentRoots() {
    List<VirtualFile> result = new ArrayList<>();
    for (Module module : ModuleManager.getInstance(getProject()).getModules()) {
      result.addAll(Arrays.asList(ModuleRootManager.getInstance(module).getContentRoots()));
    }
    return result;
  }

  /**
   * Same collection as for content roots, using source root URLs.
   */
  public List<String> getSourceRootPaths() {
    List<String> result = new ArrayList<>();
    for (Module module : ModuleManager.getInstance(getProject()).getModules()) {
      for (String eachUrl : ModuleRootManager.getInstance(module).getSourceRootUrls()) {
        result.add(VfsUtilCore.urlToPath(eachUrl));
      }
    }
    return result;
  }

  public List<VirtualFile> getSourceRoots() {
    List<VirtualFile> result = new ArrayList<>();
    for (Module module : ModuleManager.getInstance(getProject()).getModules()) {
      result.addAll(Arrays.asList(ModuleRootManager.getInstance(module).getSourceRoots()));
    }
    return result;
  }

  /**
   * Same collection as for content roots, using exclude root URLs.
   */
  public List<String> getExcludeRootPaths() {
    List<String> result = new ArrayList<>();
    for (Module module : ModuleManager.getInstance(getProject()).getModules()) {
      for (String eachUrl : ModuleRootManager.getInstance(module).getExcludeRootUrls()) {
        result.add(VfsUtilCore.urlToPath(eachUrl));
      }
    }
    return result;
  }

  public List<VirtualFile> getExcludeRoots() {
    List<VirtualFile> result = new ArrayList<>();
    for (Module module : ModuleManager.getInstance(getProject()).getModules()) {
      result.addAll(Arrays.asList(ModuleRootManager.getInstance(module).getExcludeRoots()));
    }
    return result;
  }

  /**
   * Only library order entries count, and only their CLASSES roots; a library used by several
   * modules is listed once per module.
   */
  public List<String> getLibraryRootPaths() {
    List<String> result = new ArrayList<>();
    for (Module module : ModuleManager.getInstance(getProject()).getModules()) {
      for (OrderEntry each : ModuleRootManager.getInstance(module).getOrderEntries()) {
        if (each instanceof LibraryOrderEntry) {
          for (String eachUrl : each.getUrls(OrderRootType.CLASSES)) {
            result.add(VfsUtilCore.urlToPath(eachUrl));
          }
        }
      }
    }
    return result;
  }

  /**
   * Same as the path variant but yields the files the roots resolve to.
   */
  public List<VirtualFile> getLibraryRoots() {
    List<VirtualFile> result = new ArrayList<>();
    for (Module module : ModuleManager.getInstance(getProject()).getModules()) {
      for (OrderEntry each : ModuleRootManager.getInstance(module).getOrderEntries()) {
        if (each instanceof LibraryOrderEntry) {
          result.addAll(Arrays.asList(each.getFiles(OrderRootType.CLASSES)));
        }
      }
    }
    return result;
  }

  public @NotNull OCWorkspace getWorkspace() {
    // Throws through getProject when no project is open.
    return OCWorkspace.getInstance(getProject());
  }

  private void checkInitProjectCalled() {
    // Per instance: another fixture's initProject does not count, even though the project is
    // shared.
    if (!myInitProjectHasBeenCalled) {
      throw new RuntimeException("CidrProjectFixture.initProject has never been called for this test.");
    }
  }

  public boolean isProjectInitialized() {
    return myInitProjectHasBeenCalled;
  }

  public @NotNull String getProjectSubPath(@NotNull String relativePath) {
    // Canonical form of the project directory plus the relative path, for example "src/../a.c"
    // becomes the project directory plus "/a.c".
    return FileUtil.toCanonicalPath(getProjectSubIOFile(relativePath).getPath());
  }

  public @NotNull File getProjectSubIOFile(@Nullable String relativePath) {
    // Null means the project directory itself; the file is not required to exist.
    return relativePath == null ? new File(ourProjectDir.getPath()) : new File(ourProjectDir.getPath(), relativePath);
  }

  public @NotNull File findProjectSubIOFile(@Nullable String relativePath) {
    // Does not check existence either; it returns the same result as getProjectSubIOFile.
    return getProjectSubIOFile(relativePath);
  }

  public @Nullable VirtualFile findProjectSubFile(@Nullable String relativePath) {
    // Null means the project directory; otherwise the virtual file system lookup returns null for
    // a missing file.
    return relativePath == null ? ourProjectDir : ourProjectDir.findFileByRelativePath(relativePath);
  }

  public @NotNull VirtualFile getProjectSubFile(@Nullable String relativePath) {
    VirtualFile result = findProjectSubFile(relativePath);
    assertNotNull("File not found: " + relativePath, result);
    return result;
  }

  public @Nullable PsiFile findProjectSubPsiFile(@Nullable String relativePath) {
    VirtualFile file = findProjectSubFile(relativePath);
    // PSI is looked up in a read action; a missing file yields null without touching PSI.
    return file == null ? null : ReadAction.compute(() -> PsiManager.getInstance(getProject()).findFile(file));
  }

  public @Nullable PsiDirectory findProjectSubPsiDirectory(@Nullable String relativePath) {
    VirtualFile file = findProjectSubFile(relativePath);
    return file == null ? null : ReadAction.compute(() -> PsiManager.getInstance(getProject()).findDirectory(file));
  }

  public @NotNull PsiFile getProjectSubPsiFile(@Nullable String relativePath) {
    PsiFile result = findProjectSubPsiFile(relativePath);
    assertNotNull("File not found: " + relativePath, result);
    return result;
  }

  public @NotNull PsiDirectory getProjectSubPsiDirectory(@Nullable String relativePath) {
    PsiDirectory result = findProjectSubPsiDirectory(relativePath);
    assertNotNull("Dir not found: " + relativePath, result);
    return result;
  }

  public @Nullable OCFile findProjectSubOCFile(@Nullable String relativePath) {
    PsiFile file = findProjectSubPsiFile(relativePath);
    if (file != null) {
      // The file must be an OC PSI file; any other PSI file fails the test instead of returning
      // null.
      UsefulTestCase.assertInstanceOf(file, OCPsiFile.class);
      return ((OCPsiFile)file).getOCFile();
    }
    return null;
  }

  public @NotNull OCFile getProjectSubOCFile(@Nullable String relativePath) {
    OCFile result = findProjectSubOCFile(relativePath);
    assertNotNull("File not found: " + relativePath, result);
    return result;
  }

  public @NotNull Module findModuleForFile(@NotNull String fileName) {
    // The name is resolved as a path relative to the project directory and must exist.
    VirtualFile file = findProjectSubFile(fileName);
    assertNotNull(file);
    return findModuleForFile(file);
  }

  public @NotNull Module findModuleForFile(@NotNull VirtualFile file) {
    // Fails the test when the file belongs to no module.
    Module module = ProjectFileIndex.SERVICE.getInstance(getProject()).getModuleForFile(file, false);
    assertNotNull(module);
    return module;
  }

  public void assertFiles(Collection<VirtualFile> files, String... expectedRelativePaths) {
    assertFiles(files, Arrays.asList(expectedRelativePaths));
  }

  public void assertFiles(Collection<VirtualFile> files, List<String> expectedRelativePaths) {
    assertIOFiles(collectIOFiles(files), expectedRelativePaths);
  }

  public void assertIOFiles(Collection<File> files, String... expectedRelativePaths) {
    assertIOFiles(files, Arrays.asList(expectedRelativePaths));
  }

  public void assertIOFiles(Collection<File> files, List<String> expectedRelativePaths) {
    // Order is ignored; actual files are compared as paths relative to the project directory with
    // forward slashes.
    UsefulTestCase.assertSameElements(collectIOFilesPaths(files), expectedRelativePaths);
  }

  public @NotNull List<VirtualFile> collectProjectFiles(String... relativePaths) {
    return collectProjectFiles(Arrays.asList(relativePaths));
  }

  public @NotNull List<String> collectProjectFilesPaths(List<String> relativePaths) {
    return ContainerUtil.map(relativePaths, relativePath -> getProjectSubPath(relativePath));
  }

  public @NotNull List<String> collectProjectFilesPaths(String... relativePaths) {
    return collectProjectFilesPaths(Arrays.asList(relativePaths));
  }

  public @NotNull List<VirtualFile> collectProjectFiles(List<String> relativePaths) {
    // Each path must exist under the project directory, or the test fails at that path.
    return ContainerUtil.map(relativePaths, relativePath -> getProjectSubFile(relativePath));
  }

  public @NotNull List<VirtualFile> collectFilesFromPaths(String... paths) {
    return collectFilesFromPaths(Arrays.asList(paths));
  }

  public @NotNull List<VirtualFile> collectFilesFromPaths(Collection<String> paths) {
    // Paths are absolute file system paths and each must be found, or the test fails.
    return ContainerUtil.map(paths, path -> {
      VirtualFile file = LocalFileSystem.getInstance().findFileByPath(path);
      assertNotNull("file not found: " + path, file);
      return file;
    });
  }

  public @NotNull List<File> collectIOFiles(Collection<VirtualFile> files) {
    return VfsUtilCore.virtualToIoFiles(files);
  }

  public @NotNull List<String> collectFilesPaths(Collection<VirtualFile> files) {
    return collectIOFilesPaths(collectIOFiles(files));
  }

  public @NotNull List<String> collectFullFilesPaths(Collection<VirtualFile> files) {
    // Absolute paths as the virtual file system reports them, unlike the relative paths from
    // collectFilesPaths.
    return ContainerUtil.map(files, file -> file.getPath());
  }

  public @NotNull List<String> collectIOFilesPaths(Collection<File> files) {
    final File base = getProjectIODir();
    // Paths relative to the project directory, with separators made system independent.
    return ContainerUtil.map(files, file -> FileUtil.toSystemIndependentName(FileUtil.getRelativePath(base, file)));
  }

  /**
   * Bit flags for assertScope; IN_CONTENT is 3 and so includes the IN_PROJECT bit. For example
   * IN_CONTENT | IN_CONTENT_SOURCES is 7.
   */
  public static final int NOT_IN_SCOPE = 0, IN_PROJECT = 1, IN_CONTENT = 2 | IN_PROJECT, IN_CONTENT_SOURCES = 4, IN_LIBRARIES = 8, IN_CONTENT_SOURCES_GENERATED = 16;

  public void assertScope(final int mask, final String... relativePaths) {
    assertScope(mask, collectProjectFiles(relativePaths));
  }

  public void assertScope(final int mask, final VirtualFile... files) {
    assertScope(mask, Arrays.asList(files));
  }

  /**
   * Checks six scopes in one read action and fails once with every mismatch listed. For mask
   * IN_PROJECT alone the files must be in the all and project scopes and outside libraries,
   * content, sources and generated sources.
   */
  public void assertScope(final int mask, final List<VirtualFile> files) {
    ApplicationManager.getApplication().runReadAction(() -> {
      StringBuilder m = new StringBuilder();

      m.append(assertScope(ProjectScope.getAllScope(getProject()), "all", (mask & IN_CONTENT) != 0 || (mask & IN_LIBRARIES) != 0, files));
      m.append(assertScope(ProjectScope.getProjectScope(getProject()), "project", (mask & IN_PROJECT) != 0, files));
      m.append(assertScope(ProjectScope.getLibrariesScope(getProject()), "libraries", (mask & IN_LIBRARIES) != 0, files));
      // Content needs both bits of IN_CONTENT, so a mask with only IN_PROJECT expects the files
      // outside the content scope.
      m.append(assertScope(ProjectScope.getContentScope(getProject()), "content", (mask & IN_CONTENT) == IN_CONTENT, files));
      GlobalSearchScope sourcesScope = OCSearchScope.getProjectSourcesScope(getProject());
      // The generated sources scope is built on top of the project sources scope.
      OCGeneratedSourcesFilter.GeneratedSourcesScope generatedSourcesScope = new OCGeneratedSourcesFilter.GeneratedSourcesScope(getProject(), sourcesScope);
      m.append(assertScope(sourcesScope, "content sources", (mask & IN_CONTENT_SOURCES) != 0, files));
      m.append(assertScope(generatedSourcesScope, "content generated sources", (mask & IN_CONTENT_SOURCES_GENERATED) != 0, files));

      if (m.length() > 0) fail(m.toString());
    });
  }

  /**
   * Returns an empty string when every file matches the expectation; a null file fails at once.
   */
  private static String assertScope(GlobalSearchScope scope, String scopeName, boolean inScope, List<VirtualFile> files) {

    List<VirtualFile> wrongFiles = new ArrayList<>();
    for (VirtualFile each : files) {
      assertNotNull("Null file passed into the check", each);
      if (scope.contains(each) != inScope) {
        wrongFiles.add(each);
      }
    }

    if (!wrongFiles.isEmpty()) {
      return
        "Files should " + (inScope ? "be" : "NOT be") + " in " + scopeName + " scope: \n" +
        StringUtil.join(wrongFiles, file -> " " + file.getPath(), "\n") + "\n\n";
    }
    else {
      return "";
    }
  }

  /**
   * The name is an Ant-style pattern matched against the whole "name [variant]" form; for example
   * "app*" matches "app [Debug]". Returns the first match in workspace order, or null.
   */
  public @Nullable OCResolveConfiguration findResolveConfiguration(String configAndVariantName) {
    for (OCResolveConfiguration each: getWorkspace().getConfigurations()) {
      if (formatConfigName(each).matches(FileUtil.convertAntToRegexp(configAndVariantName))) {
        return each;
      }
    }
    return null;
  }

  /**
   * Appends the variant's display name in brackets when a variant exists, otherwise just the name.
   */
  protected static @NotNull String formatConfigName(OCResolveConfiguration each) {
    String eachName = each.getName();
    OCVariant variant = each.getVariant();
    if (variant != null) {
      eachName += " [" + variant.getDisplayName() + "]";
    }
    return eachName;
  }

  /**
   * Exact name match, ignoring any variant; the first match in workspace order wins.
   */
  public @Nullable OCResolveConfiguration findResolveConfigurationForTarget(String targetName) {
    for (OCResolveConfiguration each: getWorkspace().getConfigurations()) {
      if (each.getName().equals(targetName)) {
        return each;
      }
    }
    return null;
  }

  public @NotNull OCResolveConfiguration getFirstResolveConfiguration() {
    // Throws when the workspace has no configurations.
    return getWorkspace().getConfigurations().get(0);
  }

  public @NotNull OCResolveConfiguration getResolveConfiguration(String configAndVariantName) {
    OCResolveConfiguration result = findResolveConfiguration(configAndVariantName);
    // The failure message lists every configuration name so a mistyped pattern can be spotted.
    assertNotNull(
      "configuration not found:" + configAndVariantName + " among " + ContainerUtil.map(getWorkspace().getConfigurations(), configuration -> formatConfigName(configuration)),
      result);

    return result;
  }

  public @NotNull OCResolveConfiguration getResolveConfigurationForTarget(String targetName) {
    OCResolveConfiguration result = findResolveConfigurationForTarget(targetName);
    assertNotNull(
      "configuration not found:" + targetName + " among " + ContainerUtil.map(getWorkspace().getConfigurations(), configuration -> formatConfigName(configuration)),
      result);

    return result;
  }

  public void assertOrderedResolveConfigurations(String... expectedConfigNames) {
    assertOrderedResolveConfigurations(Arrays.asList(expectedConfigNames));
  }

  public void assertOrderedResolveConfigurations(@NotNull List<String> expectedConfigNames) {
    assertOrderedResolveConfigurations(getWorkspace().getConfigurations(), expectedConfigNames);
  }

  public void assertOrderedResolveConfigurations(@NotNull List<OCResolveConfiguration> configurations, String... expectedConfigNames) {
    assertOrderedResolveConfigurations(configurations, Arrays.asList(expectedConfigNames));
  }

  public void assertOrderedResolveConfigurations(@NotNull List<OCResolveConfiguration> configurations, List<String> expectedConfigNames) {
    // Order matters here, unlike assertFiles.
    UsefulTestCase.assertOrderedEquals(collectResolveConfigurationsNames(configurations), expectedConfigNames);
  }

  public @NotNull List<String> collectResolveConfigurationsNames(@NotNull List<OCResolveConfiguration> configurations) {
    return ContainerUtil.map(configurations, configuration -> formatConfigName(configuration));
  }

  /**
   * Adds a configuration passing the id for both arguments, lets the updater fill it, commits,
   * then reads the committed configuration back by that id.
   */
  public @NotNull OCResolveConfiguration addResolveConfiguration(@NotNull String id, Consumer<OCResolveConfiguration.ModifiableModel> updater) {
    updateWorkspace((Consumer<OCWorkspace.ModifiableModel>)model -> {
      final OCResolveConfiguration.ModifiableModel configModel = model.addConfiguration(id, id);
      updater.consume(configModel);
    });
    return getWorkspace().getConfigurationById(id);
  }

  /**
   * Looks the configuration up by unique id in the modifiable model and fails if it is no longer
   * there.
   */
  public void removeResolveConfiguration(@NotNull OCResolveConfiguration config) {
    updateWorkspace((Consumer<OCWorkspace.ModifiableModel>)model -> {
      final String id = config.getUniqueId();
      final OCResolveConfiguration.ModifiableModel configModel = model.getConfigurationById(id);
      assertNotNull("Configuration not found: " + id, configModel);
      model.removeConfiguration(configModel);
    });
  }

  public void updateFirstResolveConfiguration(Consumer<OCResolveConfiguration.ModifiableModel> updater) {
    updateResolveConfiguration(null, updater);
  }

  /**
   * Null selects the first configuration in the modifiable model; otherwise the one with the same
   * unique id, which must exist.
   */
  public void updateResolveConfiguration(@Nullable OCResolveConfiguration configOrNullForDefault, Consumer<OCResolveConfiguration.ModifiableModel> updater) {
    updateWorkspace((Consumer<OCWorkspace.ModifiableModel>)model -> {
      final OCResolveConfiguration.ModifiableModel configModel;
      if (configOrNullForDefault == null) {
        configModel = model.getConfigurations().get(0);
      }
      else {
        final String id = configOrNullForDefault.getUniqueId();
        configModel = model.getConfigurationById(id);
        assertNotNull("Configuration not found: " + id, configModel);
      }
      updater.consume(configModel);
    });
  }

  /**
   * The updater runs once per configuration, in model order, within a single commit.
   */
  public void updateAllResolveConfigurations(Consumer<OCResolveConfiguration.ModifiableModel> updater) {
    updateWorkspace((Consumer<OCWorkspace.ModifiableModel>)model -> {
      for (OCResolveConfiguration.ModifiableModel each : model.getConfigurations()) {
        updater.consume(each);
      }
    });
  }

  /**
   * Runs in a write action; the model is always disposed, also when the updater, preCommit or
   * commit throws, and preCommit always runs before commit.
   */
  public void updateWorkspace(Consumer<OCWorkspace.ModifiableModel> updater) {
    WriteAction.runAndWait(() -> {
      OCWorkspace.ModifiableModel model = getWorkspace().getModifiableModel();
      try {
        updater.consume(model);
        model.preCommit();
        model.commit();
      }
      finally {
        model.dispose();
      }
    });
  }

  /**
   * Sets size_t, long and double to 8 and long double to 16, using one shared map for the default
   * settings and for every language kind.
   */
  public static void setDefaultFeatures64Bit(@NotNull OCResolveConfiguration.ModifiableModel configuration) {
    Map<OCCompilerFeatures.Type<?>, Object> features = new THashMap<>();
    features.put(OCCompilerFeatures.TypeSize.SIZE_T, (short)8);
    features.put(OCCompilerFeatures.TypeSize.LONG, (short)8);
    features.put(OCCompilerFeatures.TypeSize.DOUBLE, (short)8);
    features.put(OCCompilerFeatures.TypeSize.LONG_DOUBLE, (short)16);

    configuration.getDefaultCompilerSettings().setCompilerFeatures(features);
    for (CLanguageKind eachLang: CLanguageKind.values()) {
      configuration.getLanguageCompilerSettings(eachLang).setCompilerFeatures(features);
    }
  }

  public @NotNull HeadersSearchPath createSearchPath(@NotNull File dir, boolean recursive, boolean userHeaders) {
    return new HeadersSearchPath(dir, recursive, userHeaders);
  }

  public <T extends OCSymbol> @Nullable T findSymbol(String name, @Nullable Class<T> clazz) {
    // The first matching symbol, or null when none matches.
    return ContainerUtil.getFirstItem(findSymbols(name, clazz), null);
  }

  /**
   * Collects every top-level symbol with the given name, keeping only instances of the class when
   * one is given; the processor returns true so processing never stops early.
   */
  public <T extends OCSymbol> @NotNull List<T> findSymbols(String name, @Nullable Class<T> clazz) {
    List<T> result = new ArrayList<>();
    OCGlobalProjectSymbolsCache.processTopLevelSymbols(getProject(), symbol -> {
      if (clazz == null || clazz.isInstance(symbol)) result.add((T)symbol);
      return true;
    }, name);
    return result;
  }

  /**
   * Fails when no class symbol has the name at all, but may return an empty list when none has the
   * wanted category; a null category selects symbols without one.
   */
  public @NotNull List<OCClassSymbol> findClassSymbols(final String name, final @Nullable String category) {
    List<OCClassSymbol> result = findSymbols(name, OCClassSymbol.class);
    assertFalse(result.isEmpty());
    result = ContainerUtil.findAll(result, symbol -> Comparing.equal(symbol.getCategoryName(), category));
    return result;
  }

  public final @Nullable BUILD_CONFIGURATION_TYPE getBuildConfiguration(@NotNull CidrRunConfiguration runConfiguration) {
    return getBuildConfiguration(runConfiguration, null);
  }

  public abstract @Nullable BUILD_CONFIGURATION_TYPE getBuildConfiguration(@NotNull CidrRunConfiguration runConfiguration, @Nullable ExecutionTarget executionTarget);

  public String buildConfig(BUILD_CONFIGURATION_TYPE config) throws Exception {
    return doBuildOrCleanConfig(config, true, false, null);
  }

  public String buildConfig(BUILD_CONFIGURATION_TYPE config, boolean allowBuildToFail) throws Exception {
    return doBuildOrCleanConfig(config, true, allowBuildToFail, null);
  }

  public String buildConfig(BUILD_CONFIGURATION_TYPE config, @Nullable ProcessListener listener) throws Exception {
    return doBuildOrCleanConfig(config, true, false, listener);
  }

  public String cleanConfig(BUILD_CONFIGURATION_TYPE config) throws Exception {
    return doBuildOrCleanConfig(config, false, false, null);
  }

  /**
   * Wraps the subclass build or clean call so it gets the output-collecting listener from
   * doExecuteConfig.
   */
  private String doBuildOrCleanConfig(BUILD_CONFIGURATION_TYPE config, boolean build, boolean allowBuildToFail, @Nullable ProcessListener listener)
    throws Exception {
    return doExecuteConfig(allowBuildToFail, listener, wrappingListener -> doBuildOrCleanConfig(config, build, wrappingListener));
  }

  /**
   * Text from every output event is collected and forwarded with the other events to the optional
   * listener. The executor starts before the try block, so output is printed to stderr only when
   * waiting or checking fails.
   */
  protected String doExecuteConfig(boolean allowToFail, @Nullable ProcessListener listener, Function<ProcessListener, ExecutionResult<CidrBuildResult>> executor)
    throws Exception {
    final StringBuilder outputBuilder = new StringBuilder();
    ProcessListener wrappingListener = new ProcessListener() {
      @Override
      public void startNotified(@NotNull ProcessEvent event) {
        if (listener != null) listener.startNotified(event);
      }

      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        if (listener != null) listener.processTerminated(event);
      }

      @Override
      public void processWillTerminate(@NotNull ProcessEvent event, boolean willBeDestroyed) {
        if (listener != null) listener.processWillTerminate(event, willBeDestroyed);
      }

      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        outputBuilder.append(event.getText());
        if (listener != null) listener.onTextAvailable(event, outputType);
      }
    };

    ExecutionResult<CidrBuildResult> result = executor.fun(wrappingListener);
    try {
      final Boolean[] success = new Boolean[1];

      // Waits up to ten minutes for the result, timed under the "Build" step; a timeout throws
      // from get.
      measureTiming("Build", () -> success[0] = result.get(10, TimeUnit.MINUTES).getSucceeded());

      String output = outputBuilder.toString();
      // The build console content is taken out of the Messages window after every build; its
      // returned text is not used here.
      disposeBuildToolWindow();

      if (!allowToFail) {
        // The collected output is the failure message, so a failed build shows its log.
        assertTrue(output, success[0]);
      }

      return output;
    }
    catch (Exception e) {
      System.err.println(outputBuilder);
      throw e;
    }
  }

  /**
   * Finds the build log content in the Messages tool window on the EDT and reads its console text
   * after flushing pending output. The content is registered to the per-test disposable, so it is
   * disposed at tearDown. Returns an empty string when there is no such content or it is not a
   * console view.
   */
  public String disposeBuildToolWindow() {
    Content content = UIUtil.invokeAndWaitIfNeeded((Computable<Content>)() -> {
      ToolWindow toolWindow = ToolWindowManager.getInstance(getProject()).getToolWindow(ToolWindowId.MESSAGES_WINDOW);
      if (toolWindow == null) return null;

      ContentManager contentManager = toolWindow.getContentManager();
      Content[] contents = contentManager.getContents();

      return ContainerUtil.find(contents, item -> item.getDisplayName().equals(CidrBundle.message("build.logToolWindowName")));
    });

    String output = "";

    if (content != null) {
      JComponent console = content.getComponent();
      if (console instanceof ConsoleViewImpl) {
        ConsoleViewImpl consoleView = (ConsoleViewImpl)console;
        UIUtil.invokeAndWaitIfNeeded((Runnable)() -> {
          UIUtil.dispatchAllInvocationEvents();
          // Pending events and deferred text are flushed first so getText returns the full log.
          consoleView.flushDeferredText();
          consoleView.waitAllRequests();
        });
        output = consoleView.getText();
      }

      Disposer.register(myProjectDisposable, content);
    }

    return output;
  }

  protected abstract ExecutionResult<CidrBuildResult>
  doBuildOrCleanConfig(@NotNull BUILD_CONFIGURATION_TYPE buildConfiguration, boolean build, @Nullable ProcessListener listener);

  public @NotNull BUILD_CONFIGURATION_TYPE buildIfNeeded(@NotNull CidrRunConfiguration runConfiguration) throws Exception {
    return buildIfNeeded(runConfiguration, null);
  }

  public @NotNull BUILD_CONFIGURATION_TYPE buildIfNeeded(@NotNull CidrRunConfiguration runConfiguration,
                                                         @Nullable ExecutionTarget executionTarget) throws Exception {
    BUILD_CONFIGURATION_TYPE configuration = getBuildConfiguration(runConfiguration, executionTarget);
    assertNotNull(configuration);
    return buildIfNeeded(configuration);
  }

  /**
   * Builds only when the configuration id is not yet recorded for the open project; the id is
   * added only after buildConfig returns, and buildConfig fails the test on an unsuccessful build.
   */
  public @NotNull BUILD_CONFIGURATION_TYPE buildIfNeeded(@NotNull BUILD_CONFIGURATION_TYPE buildConfiguration) throws Exception {
    final Set<String> builtConfigurations = getBuiltConfigurations();
    // The id is computed in a read action.
    String id = ReadAction.compute(() -> getConfigBuildId(buildConfiguration));
    if (!builtConfigurations.contains(id)) {
      buildConfig(buildConfiguration);
      builtConfigurations.add(id);
    }
    return buildConfiguration;
  }

  /**
   * Cleans only a configuration recorded as built, removing its id before cleaning so the next
   * buildIfNeeded builds it again.
   */
  public @NotNull BUILD_CONFIGURATION_TYPE cleanIfNeeded(@NotNull BUILD_CONFIGURATION_TYPE config) throws Exception {
    final Set<String> builtConfigurations = getBuiltConfigurations();
    if (builtConfigurations.remove(getConfigBuildId(config))) {
      cleanConfig(config);
    }
    return config;
  }

  protected abstract String getConfigBuildId(@NotNull BUILD_CONFIGURATION_TYPE buildConfiguration);

  /**
   * Creates the set lazily on the project's user data; with no open project an empty set is
   * returned and nothing is stored.
   */
  private Set<String> getBuiltConfigurations() {
    if (!isProjectOpened()) return Collections.emptySet();

    Set<String> builtConfigurations = getProject().getUserData(BUILT_CONFIGURATIONS);
    if (builtConfigurations == null) {
      builtConfigurations = new THashSet<>();
      getProject().putUserData(BUILT_CONFIGURATIONS, builtConfigurations);
    }

    return builtConfigurations;
  }

  /**
   * The executor starts a task and passes the callback, which counts as success only when a result
   * exists, was not aborted and has no errors. Waiting is capped at one minute and timed as
   * "Build"; a timeout fails with "timeout". The build console output is returned with the result.
   */
  public Pair<Boolean, String> executeProjectTask(@NotNull BiConsumer<ProjectTaskManager, java.util.function.Consumer<ProjectTaskManager.Result>> taskExecutor)
    throws Exception {
    final FutureResult<Boolean> success = new FutureResult<>();
    taskExecutor.accept(ProjectTaskManager.getInstance(getProject()), taskResult -> {
        success.set(taskResult != null && !taskResult.isAborted() && !taskResult.hasErrors());
      });

    Ref<Boolean> finished = new Ref<>(false);
    measureTiming("Build", () -> {
      try {
        success.get(1, TimeUnit.MINUTES);
        finished.set(true);
      } catch (TimeoutException ex) {
        finished.set(false);
      }
    });
    assertTrue("timeout", finished.get());
    // Waiting already succeeded, so this get returns the value without blocking.
    boolean result = success.get();
    String output = disposeBuildToolWindow();

    return new Pair<>(result, output);
  }

  public Pair<Boolean, String> executeProjectTasks(@NotNull List<ProjectTask> tasks) throws Exception {
    // A single task runs as is; several run together as one ProjectTaskList.
    final ProjectTask taskToRun = tasks.size() == 1 ? tasks.get(0) : new ProjectTaskList(tasks);
    return executeProjectTask((taskManager, callback) -> taskManager.run(taskToRun).onProcessed(callback));
  }

  public Pair<Boolean, String> executeProjectTasks(@NotNull ProjectTask... tasks) throws Exception {
    return executeProjectTasks(Arrays.asList(tasks));
  }

  /**
   * Any existing configuration with the same name is removed, and the new one is created from the
   * type's first factory in a write action, before being filled and registered.
   */
  public RunnerAndConfigurationSettings createRunConfiguration(@NotNull String name,
                                                               @NotNull ConfigurationTypeBase type,
                                                               @Nullable BuildTargetAndConfigurationData buildTargetAndConfigurationData,
                                                               boolean temporary,
                                                               boolean shared,
                                                               @Nullable Consumer<CidrRunConfiguration> configurator) throws Exception {
    final RunnerAndConfigurationSettings settings = WriteAction.computeAndWait(() -> {
      final RunManager runManager = RunManager.getInstance(getProject());
      runManager.removeConfiguration(runManager.findConfigurationByName(name));
      return runManager.createConfiguration(name, type.getConfigurationFactories()[0]);
    });
    return createRunConfiguration(settings, buildTargetAndConfigurationData, temporary, shared, configurator);
  }


  protected RunnerAndConfigurationSettings createRunConfiguration(@NotNull RunnerAndConfigurationSettings settings,
                                                                  @Nullable BuildTargetAndConfigurationData buildTargetAndConfigurationData,
                                                                  boolean temporary,
                                                                  boolean shared,
                                                                  @Nullable Consumer<CidrRunConfiguration> configurator) {
    // Settings are filled before registration; the configurator runs last, so it can override the
    // target data and executable set here.
    settings.setTemporary(temporary);

    CidrRunConfiguration config = (CidrRunConfiguration)settings.getConfiguration();

    config.setTargetAndConfigurationData(buildTargetAndConfigurationData);

    if (config instanceof CidrExecutableDataHolder) {
      // Executable data comes from the target; it is null when there is no target data or no
      // target.
      final ExecutableData data = buildTargetAndConfigurationData == null || buildTargetAndConfigurationData.target == null
                                  ? null : new ExecutableData(buildTargetAndConfigurationData.target);
      ((CidrExecutableDataHolder)config).setExecutableData(data);
    }

    if (configurator != null) configurator.consume(config);

    // Adding and selecting happen between begin and end update events, inside a write action.
    WriteAction.runAndWait(() -> {
      final RunManagerImpl runManager = (RunManagerImpl)RunManager.getInstance(getProject());
      runManager.fireBeginUpdate();
      runManager.addConfiguration(settings, shared);
      runManager.setSelectedConfiguration(settings);
      runManager.fireEndUpdate();
    });

    return settings;
  }

  public RunnerAndConfigurationSettings createRunConfiguration(@NotNull ConfigurationTypeBase type,
                                                               @Nullable BuildTargetAndConfigurationData buildTargetAndConfigurationData,
                                                               @Nullable Consumer<CidrRunConfiguration> configurator) throws Exception {
    // Uses the fixed name "__test__", temporary and shared, so each call replaces the previous
    // test configuration.
    return createRunConfiguration("__test__", type, buildTargetAndConfigurationData, true, true, configurator);
  }

  public abstract @NotNull CidrWorkspace getCidrWorkspace();

  public void changeContentRoot(@Nullable VirtualFile root) {
    // The content root is changed inside a write action.
    WriteAction.runAndWait(() -> getCidrWorkspace().changeContentRoot(root));
  }

  public @NotNull String getProjectName() {
    return getProject().getName();
  }

  public @NotNull Disposable getTestRootDisposable() {
    // Valid only between setUp and tearDown; tearDown disposes it.
    return myProjectDisposable;
  }

  /**
   * Key deciding whether the open project can be reused. equals and hashCode both use test data,
   * clean key, test data fixture class and the symlink flag; the relative path strings are kept
   * for toString only.
   */
  private static class ProjectInfo {
    String adjustedRelativeProjectPath;
    String adjustedRelativePathToCopy;
    ProjectTestData testData = new ProjectTestData();
    boolean isSymlinked;
    Class<? extends CidrTestDataFixture> testDataFixtureClass;
    Object cleanKey;

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ProjectInfo info = (ProjectInfo)o;

      if (!Objects.equals(testData, info.testData)) return false;
      if (!Objects.equals(cleanKey, info.cleanKey)) return false;
      if (!Objects.equals(testDataFixtureClass, info.testDataFixtureClass)) return false;
      if (isSymlinked != info.isSymlinked) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = testData.hashCode();
      result = 31 * result + Objects.hashCode(cleanKey);
      result = 31 * result + Objects.hashCode(testDataFixtureClass);
      result = 31 * result + (isSymlinked ? 1 : 0);
      return result;
    }

    @Override
    public String toString() {
      return "ProjectInfo{" +
             "adjustedRelativeProjectPath='" + adjustedRelativeProjectPath + '\'' +
             ", adjustedRelativePathToCopy='" + adjustedRelativePathToCopy + '\'' +
             ", testData=" + testData +
             ", isSymlinked=" + isSymlinked +
             ", cleanKey=" + cleanKey +
             '}';
    }
  }

  /**
   * Resolved test data files of a project; compared with FileUtil.filesEqual and hashed with
   * FileUtil.fileHashCode so equal paths give equal hashes. It also keys the timing map.
   */
  private static class ProjectTestData {
    File adjustedProjectDir;
    File projectDir;
    File dirToCopy;

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ProjectTestData data = (ProjectTestData)o;

      if (!FileUtil.filesEqual(adjustedProjectDir, data.adjustedProjectDir)) return false;
      if (!FileUtil.filesEqual(dirToCopy, data.dirToCopy)) return false;
      if (!FileUtil.filesEqual(projectDir, data.projectDir)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = FileUtil.fileHashCode(adjustedProjectDir);
      result = 31 * result + FileUtil.fileHashCode(projectDir);
      result = 31 * result + FileUtil.fileHashCode(dirToCopy);
      return result;
    }

    @Override
    public String toString() {
      return "ProjectTestData{" +
             "adjustedProjectDir=" + adjustedProjectDir +
             ", projectDir=" + projectDir +
             ", dirToCopy=" + dirToCopy +
             '}';
    }
  }

  private static class ProjectTiming {
    /**
     * Steps keyed by name, in the order each was first recorded.
     */
    final Map<String, Step> steps = new LinkedHashMap<>();

    private static class Step {
      /**
       * -1 marks a step not yet recorded; measureTiming overwrites both values on the first run.
       */
      long first = -1, total = -1;
      int performedTimes = 0;
    }
  }

  /**
   * Controls when the shared test project is cleaned up and re-created.
   */
  public enum CleanProjectOption {
    /**
     * The project is reused across tests and test classes as long as the rest of the key matches.
     */
    DO_NOT_CLEAN,
    /**
     * Each test gets a freshly copied project, and tearDown closes and deletes it.
     */
    CLEAN_EACH_TIME,
    /**
     * The project is reused only within one test class, keyed by the class name.
     */
    CLEAN_FOR_TESTCASE
  }
}
