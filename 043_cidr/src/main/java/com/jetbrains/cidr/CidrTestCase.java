/*
 * Base test case for CIDR tests: it starts the IDE test application once per JVM, then builds a
 * chain of optional fixtures in setUp and releases them in the reverse order in tearDown. runBare
 * calls initTestFramework before the inherited test run and clears the instance's fields
 * afterwards. Subclasses choose fixtures by overriding the create methods, which by default return
 * null, so only the test data fixture exists. Execution, debugging and code insight fixtures are
 * created only when a project fixture exists, and debugging only when execution exists. The helper
 * methods delegate to whichever fixture they need and assume it was created.
 */
package com.jetbrains.cidr;

import com.intellij.idea.IdeaTestApplication;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.ShutDownTracker;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.impl.VfsRootAccess;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.DebugUtil;
import com.intellij.testFramework.EdtTestUtil;
import com.intellij.testFramework.TestLoggerFactory;
import com.intellij.testFramework.UsefulTestCase;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.concurrency.Semaphore;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.execution.CidrExecutionFixture;
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.intellij.lang.annotations.JdkConstants;
import org.intellij.lang.annotations.RegExp;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each type parameter is bound to the fixture it builds on, so execution depends on the project
 * fixture type and debugging on the execution fixture type.
 */
public abstract class CidrTestCase<PROJECT_FIXTURE extends CidrProjectFixture,
                                      EXECUTION_FIXTURE extends CidrExecutionFixture<PROJECT_FIXTURE>,
                                      DEBUGGING_FIXTURE extends CidrDebuggingFixture<EXECUTION_FIXTURE>,
                                      CODE_INSIGHT_FIXTURE extends CidrCodeInsightFixture>
  extends UsefulTestCase
  implements CidrProjectDependentFixture {

  /**
   * Static and volatile so that every test instance in the JVM sees one flag; it is set before
   * initPlatform runs, so a failed start is not retried, and the process exits in that case
   * anyway.
   */
  private static volatile boolean platformInitialized = false;

  /**
   * Roots already granted VFS access through registerAllowedRoots; an entry is removed again when
   * the disposable it was registered with is disposed.
   */
  private List<String> myAllAllowedRoots = new ArrayList<String>();

  protected CidrTestDataFixture myTestDataFixture;
  protected PROJECT_FIXTURE myProjectFixture;
  protected EXECUTION_FIXTURE myExecutionFixture;
  protected DEBUGGING_FIXTURE myDebuggingFixture;
  protected CODE_INSIGHT_FIXTURE myCodeInsightFixture;

  @Override
  public void runBare() throws Throwable {
    // Must come before super.runBare so the logger factory and the application exist before setUp
    // runs.
    initTestFramework();

    try {
      super.runBare();
    }
    finally {
      // help GC to collect the test instance, since we won't need test fixtures any more
      clearFields(this);
    }
  }

  /**
   * Overridable extension point allowing test case to tweak behavior of test framework.
   *
   * Test cases may override this method to inject test framework settings.
   *
   * Method can be called multiple times for each test run; make sure that the method is idempotent.
   */
  public void initTestFramework() {
    // Runs on every call, outside the once-per-JVM check, so repeated calls stay idempotent.
    Logger.setFactory(TestLoggerFactory.class);

    // the platform is initialized only once per JVM
    if (!platformInitialized) {
      platformInitialized = true;

      initPlatform();
    }
  }

  /**
   * Obtains the application on the EDT, schedules its disposal for JVM shutdown, then passes it to
   * the initApplication hook; any Throwable on this path ends the JVM with status 1.
   */
  private void initPlatform() {
    try {
      final Ref<IdeaTestApplication> application = new Ref<IdeaTestApplication>();
      // getInstance runs on the EDT and this call blocks until it finishes; the Ref carries the
      // result out of the anonymous Runnable.
      EdtTestUtil.runInEdtAndWait(new Runnable() {
        @Override
        public void run() {
          application.set(IdeaTestApplication.getInstance());
        }
      });
      ShutDownTracker.getInstance().registerShutdownTask(new Runnable() {
        @Override
        public void run() {
          try {
            // Static fixture state is cleaned before the application is disposed.
            CidrProjectFixture.cleanupStatics();
            WriteAction.runAndWait(new ThrowableRunnable<RuntimeException>() {
              @Override
              public void run() {
                // Disposal happens inside a write action.
                Disposer.dispose(application.get());
              }
            });
          }
          catch (Exception ex) {
            ex.printStackTrace();
            CidrLog.LOG.error(ex);
          }
        }
      });

      // Called after the shutdown task is registered, with the same instance the task will
      // dispose.
      initApplication(application.get());
    }
    catch (Throwable e) {
      System.err.println("Application initialization issue, exiting.");
      e.printStackTrace();
      try {
        // The finally block below makes sure the exit happens even if logging the error throws.
        Logger.getInstance("#" + CidrTestCase.class.getPackage().getName()).error("Application initialization issue, exiting.", e);
      }
      finally {
        System.exit(1);
      }
    }
  }

  protected void initApplication(IdeaTestApplication application) {
    // hook for subclasses
  }

  @Override
  protected void invokeTestRunnable(@NotNull Runnable runnable) {
    // When true, the test body is moved to the EDT and wrapped in a write action, and this thread
    // waits for it; otherwise the body runs on the calling thread with no lock.
    if (shouldRunInWriteAction()) {
      EdtTestUtil.runInEdtAndWait(() -> ApplicationManager.getApplication().runWriteAction(runnable));
    }
    else {
      runnable.run();
    }
  }

  /**
   * @return true if test method (main part of the test run) should be executed inside a write lock
   */
  protected boolean shouldRunInWriteAction() {
    return false;
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();

    // A fast check that there is free space for at least one test.
    long freeSpace = new File("/").getFreeSpace();
    // The limit is 700*1000*1000 = 700,000,000 bytes, which fits in an int before it is widened
    // for the comparison with the long value; only the filesystem holding "/" is checked.
    assertTrue("Not enough free space to run a test (less than 700 MB), " + freeSpace + " B", freeSpace > 700*1000*1000);

    // Fixtures are built only after the inherited setUp has finished.
    setUpFixtures();
  }

  /**
   * Grants access only to roots not recorded yet and ties the grant to the disposable. For
   * example, with [a] recorded and roots [a, b], only b is granted and recorded, and disposing the
   * disposable removes only b from the record.
   */
  public void registerAllowedRoots(List<String> roots, @NotNull final Disposable disposable) {
    final List<String> newRoots = new ArrayList<String>(roots);
    newRoots.removeAll(myAllAllowedRoots);

    VfsRootAccess.allowRootAccess(disposable, ArrayUtilRt.toStringArray(newRoots));
    myAllAllowedRoots.addAll(newRoots);
    Disposer.register(disposable, new Disposable() {
      @Override
      public void dispose() {
        myAllAllowedRoots.removeAll(newRoots);
      }
    });
  }

  protected void setUpFixtures() throws Exception {
    myTestDataFixture = createTestDataFixture();
    myProjectFixture = createProjectFixture();
    if (myProjectFixture != null) {
      // The project fixture is set up with the test class name and the test method name.
      myProjectFixture.setUp(getClass().getName(), getName());
      // Registers this test case with the project fixture; tearDown removes it again before the
      // fixture is torn down.
      myProjectFixture.addProjectDependentFixture(this);
      myProjectFixture.setCleanProjectOption(shouldCleanProject());

      List<String> allowedRoots = new ArrayList<String>();
      myProjectFixture.collectAllowedRoots(allowedRoots);
      // Roots are tied to the test root disposable, so their access ends when the test does.
      registerAllowedRoots(allowedRoots, getTestRootDisposable());

      myExecutionFixture = createExecutionFixture();
      if (myExecutionFixture != null) {
        myExecutionFixture.setUp();
      }
      // A debugging fixture is only requested when an execution fixture exists.
      if (myExecutionFixture != null) {
        myDebuggingFixture = createDebuggingFixture();
        if (myDebuggingFixture != null) {
          myDebuggingFixture.setUp();
        }
      }
      myCodeInsightFixture = createCodeInsightFixture();
      if (myCodeInsightFixture != null) {
        myCodeInsightFixture.setUp();
      }
    }
  }

  @NotNull
  protected CidrTestDataFixture createTestDataFixture() {
    // Default test data fixture, built with a null argument.
    return new CidrTestDataFixture(null);
  }

  @Nullable
  protected PROJECT_FIXTURE createProjectFixture() {
    return null;
  }

  @Nullable
  protected EXECUTION_FIXTURE createExecutionFixture() {
    return null;
  }

  @Nullable
  protected DEBUGGING_FIXTURE createDebuggingFixture() {
    return null;
  }

  @Nullable
  protected CODE_INSIGHT_FIXTURE createCodeInsightFixture() {
    return null;
  }

  /**
   * @return whether there will be an error in headless mode if some files with prefix 'IntelliJIdeaTest' are still left in temporary directory
   */
  @Override
  protected boolean shouldContainTempFiles() {
    return false;
  }

  protected CidrProjectFixture.CleanProjectOption shouldCleanProject() {
    // Passed to the project fixture in setUpFixtures; the default leaves the project uncleaned.
    return CidrProjectFixture.CleanProjectOption.DO_NOT_CLEAN;
  }

  @Override
  @NotNull
  public FileSymbolTablesCache.SymbolsProperties.SymbolsKind shouldBuildSymbolTables() {
    // By default no symbol tables are built for the test project.
    return FileSymbolTablesCache.SymbolsProperties.SymbolsKind.NO_SYMBOLS;
  }

  @Override
  protected void tearDown() throws Exception {
    // Tears fixtures down in the reverse order of setUpFixtures, skipping any that are null. The
    // first Throwable stops the remaining steps and is recorded with addSuppressedException;
    // super.tearDown runs in every case.
    try {
      if (myCodeInsightFixture != null) {
        myCodeInsightFixture.tearDown();
      }
      if (myDebuggingFixture != null) {
        myDebuggingFixture.tearDown();
      }
      if (myExecutionFixture != null) {
        myExecutionFixture.tearDown();
      }
      if (myProjectFixture != null) {
        myProjectFixture.removeProjectDependentFixture(this);
        myProjectFixture.tearDown();
      }
      if (myTestDataFixture != null) {
        myTestDataFixture.tearDown();
      }
    }
    catch (Throwable e) {
      addSuppressedException(e);
    }
    finally {
      super.tearDown();
    }
  }

  /**
   * No-op project lifecycle callbacks; subclasses override them to react to the project opening or
   * closing.
   */
  @Override
  public void afterProjectOpened() throws Exception {
  }

  @Override
  public void beforeProjectClosed() throws Exception {
  }

  public static IdeaTestApplication getTestApplication() {
    return IdeaTestApplication.getInstance();
  }

  @NotNull
  public Project getProject() {
    // Requires createProjectFixture to have returned a fixture; the same holds for every other
    // helper that uses myProjectFixture.
    return myProjectFixture.getProject();
  }

  /**
   * @return test data direcotry.
   */
  protected File getTestDataDir() {
    // Test data and temp file helpers below delegate to the test data fixture, which exists by
    // default.
    return myTestDataFixture.getTestDataDir();
  }

  /**
   * @param testDataRelativePath relative path to test data file
   * @return {@link File} for the provided {@code testDataRelativePath}
   */
  protected File getTestDataFile(String testDataRelativePath) {
    return myTestDataFixture.getTestDataFile(testDataRelativePath);
  }

  protected File getTestDataProjectsDir() {
    return myTestDataFixture.getTestDataProjectsDir();
  }

  protected File getTestDataProjectsFile(String testDataRelativePath) {
    return myTestDataFixture.getTestDataProjectsFile(testDataRelativePath);
  }

  public VirtualFile createTempDir() {
    return myTestDataFixture.createTempDir();
  }

  public File createTempIODir() {
    return myTestDataFixture.createTempIODir();
  }

  public VirtualFile createTempFile() {
    return myTestDataFixture.createTempFile();
  }

  public File createTempIOFile() {
    return myTestDataFixture.createTempIOFile();
  }

  public VirtualFile createTempFile(String content) {
    return myTestDataFixture.createTempFile(content);
  }

  public VirtualFile createFile(VirtualFile dir, String name, String content) {
    return myTestDataFixture.createFile(dir, name, content);
  }

  public static void assertMatches(String string, @RegExp String pattern) {
    assertMatches(string, pattern, 0);
  }

  public static void assertDoesntMatch(String string, @RegExp String pattern) {
    assertDoesntMatch(string, pattern, 0);
  }

  public static void assertMatches(String string, @RegExp String pattern, @JdkConstants.PatternFlags int flags) {
    if (!Pattern.compile(pattern, flags).matcher(string).matches()) {
      // A mismatch fails through assertEquals so the report shows a diff. Before comparing, the
      // pattern's two-character sequences backslash-n become real newlines, so the expected text
      // reads more like the actual one.
      assertEquals("Text: " + string + "\nShould match pattern: " + pattern, pattern.replace("\\n", "\n"), string);
    }
  }

  public static void assertContains(@NotNull String text, @NotNull String subString) {
    assertTrue("Text: \'" + text + "\'\n" + "Should contain substring: " + subString, text.contains(subString));
  }

  public static void assertDoesntMatch(String string, @RegExp String pattern, @JdkConstants.PatternFlags int flags) {
    final Pattern p = Pattern.compile(pattern, flags);
    // The whole string must not match; a partial match is not a failure.
    assertFalse("Text: " + string + "\nShould not match pattern: " + pattern, p.matcher(string).matches());
  }


  public static void printPsiStructure(PsiElement e) {
    System.err.println(psiStructure(e));
  }

  public static String psiStructure(PsiElement e) {
    // Same tree dump as printPsiStructure, returned as a String instead of printed to stderr.
    return DebugUtil.psiToString(e, false);
  }

  public void waitForResolve() {
    // Runs once the project is out of dumb mode, inside a read action, and blocks until the symbol
    // cache has processed its pending files.
    DumbService.getInstance(myProjectFixture.getProject()).runReadActionInSmartMode(new Runnable() {
      @Override
      public void run() {
        FileSymbolTablesCache.getInstance(myProjectFixture.getProject()).ensurePendingFilesProcessed();
      }
    });
  }

  public static void waitForSwing() {
    // Returns at once on the EDT, since waiting there for its own queue would block forever.
    if (SwingUtilities.isEventDispatchThread()) {
      return;
    }

    Semaphore s = new Semaphore();
    // Taking the permit first makes waitForUnsafe block until the queued runnable releases it, so
    // events queued before it have been handled.
    s.down();
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        s.up();
      }
    });
    try {
      s.waitForUnsafe();
    } catch (InterruptedException e) {
      // Interruption is rethrown unchecked, so callers need no throws clause.
      throw new RuntimeException(e);
    }

    //noinspection EmptyRunnable
    UIUtil.invokeAndWaitIfNeeded(new Runnable() {
      @Override
      public void run() {
      }
    });
  }

  public void waitForDebuggerAndSwingEvents() throws InterruptedException {
    // Requires a debugging fixture, which exists only when both project and execution fixtures
    // were created.
    myDebuggingFixture.waitForDebuggerAndSwingEvents();
  }

  @Nullable
  protected VirtualFile findTestProjectSubFile(@NotNull String relativePath) {
    return myProjectFixture.findProjectSubFile(relativePath);
  }

  protected void initProject(@NotNull String projectFileRelativePath) throws Exception {
    myProjectFixture.initProject(projectFileRelativePath);
  }

  protected void initProject(@NotNull String projectFileRelativePath, @NotNull String folderToCopy) throws Exception {
    myProjectFixture.initProject(projectFileRelativePath, folderToCopy, true);
  }

  @NotNull
  public VirtualFile getTestProjectRoot() {
    return myProjectFixture.getProjectDir();
  }

  protected void closeAndReopenProject() {
    closeAndReopenProject(null);
  }

  protected void closeAndReopenProject(@Nullable Runnable beforeRestart) {
    // Saves and closes the project, runs the optional callback while it is closed, then reopens
    // it.
    myProjectFixture.saveAndCloseProject();
    if (beforeRestart != null) {
      beforeRestart.run();
    }

    myProjectFixture.openProject(true);
  }

  @Nullable
  public static String getProjectPath(@NotNull Class<?> clazz) {
    // Walks from the given class up through its superclasses and returns the project path of the
    // first CidrTestProject annotation found, so the nearest class wins; returns null if none has
    // one.
    do {
      CidrTestProject cidrTestProject = clazz.getAnnotation(CidrTestProject.class);
      if (cidrTestProject != null) {
        return cidrTestProject.project().getPath();
      }
      clazz = clazz.getSuperclass();
    } while (clazz != null);

    return null;
  }
}
