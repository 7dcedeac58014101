/*
 * Expands a test scope into the pattern handed to the test binary. A pattern with no file
 * reference is returned as it is. Otherwise each part is either copied as it is, or, when wrapped
 * in the file prefix and suffix, replaced by the tests that `testsInFile` finds in that file. Each
 * file is read inside a read action that gives way to write actions, and the read is retried every
 * 100 ms until symbols are loaded and it completes. Results go into a fresh scope from
 * `emptyTestScopeProducer`; cancellation or interruption yields an empty string.
 */
package com.jetbrains.cidr.execution.testing;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.util.AbstractProgressIndicatorBase;
import com.intellij.openapi.progress.util.ProgressIndicatorUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.jetbrains.cidr.lang.OCTestFrameworks;

import java.util.Collection;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Turns a test scope into the pattern given to a test binary. A scope may hold "all-tests(URL)"
 * references to files; they are expanded into the tests found in those files once the project's
 * symbols are loaded.
 */
public final class CidrTestExecutionUtil {
  private CidrTestExecutionUtil() {
  }

  @NotNull
  public static String getAsPatternForCommandLine(@NotNull Project project,
                                                  @NotNull Function<? super PsiFile, ? extends Collection<? extends CidrTestScopeElement>> testsInFile,
                                                  @NotNull Supplier<? extends CidrTestScope> emptyTestScopeProducer,
                                                  @NotNull BooleanSupplier symbolsLoaded,
                                                  @NotNull CidrTestScope testScope,
                                                  @NotNull ProgressIndicator progress) {
    String pattern = testScope.getAsPattern();
    // Fast path: with no file reference anywhere in the joined pattern, nothing needs expanding,
    // so there is no waiting and no PSI access.
    if (!pattern.contains(CidrTestScope.ALL_IN_FILE_PREFIX)) {
      return pattern;
    }

    // The retry loop below sleeps and blocks, so the caller must be on a thread where waiting is
    // allowed.
    CidrTestLog.LOG.assertTrue(OCTestFrameworks.canWaitInThisThread());
    PsiManager psiManager = PsiManager.getInstance(project);
    CidrTestScope finalFileScope = emptyTestScopeProducer.get();

    for (String part : testScope.getAsPatternList()) {
      part = part.trim();
      // A part counts as a file reference only with both the prefix and the suffix; anything else,
      // such as a plain test name, is copied over unchanged.
      if (!(part.startsWith(CidrTestScope.ALL_IN_FILE_PREFIX) && part.endsWith(CidrTestScope.ALL_IN_FILE_SUF))) {
        finalFileScope.addPattern(part);
        continue;
      }
      String fileId = part.substring(CidrTestScope.ALL_IN_FILE_PREFIX.length(), part.length() - CidrTestScope.ALL_IN_FILE_SUF.length());
      VirtualFile vfile = VirtualFileManager.getInstance().findFileByUrl(fileId);
      // An unresolved URL only drops this part, with a warning; the rest of the scope still runs.
      if (vfile == null) {
        progress.setText2("Warning: File not found in FS: " + fileId);
        continue;
      }

      // Makes the waiting message appear once instead of on every 100 ms pass.
      boolean first = true;
      while (!progress.isCanceled()) {
        if (!symbolsLoaded.getAsBoolean()) {
          if (first) {
            first = false;
            progress.setText2("Waiting for symbols loading...");
          }
        }
        else if (ProgressIndicatorUtils.runInReadActionWithWriteActionPriority(() -> {
          PsiFile pfile = psiManager.findFile(vfile);
          if (pfile == null) {
            progress.setText2("Warning: File not found in project: " + fileId);
            return;
          }
          progress.setText2("Processing file: " + vfile.getPath() + "...");
          // Only elements whose `isTest` holds are kept, so a suite element in the file adds no
          // pattern of its own.
          finalFileScope.addPattern(createFilePatternAsTestList(testsInFile.apply(pfile), emptyTestScopeProducer, CidrTestScopeElement::isTest));
        }, new AbstractProgressIndicatorBase() {
          @Override
          public boolean isCanceled() {
            return super.isCanceled() || progress.isCanceled();
          }
        })) {
          break;
        }

        try {
          Thread.sleep(100);
        }
        catch (InterruptedException e) {
          // Restores the interrupt flag for the caller and gives up the whole pattern, just as
          // cancellation does.
          Thread.currentThread().interrupt();
          return "";
        }
      }
    }

    // After a cancel, each remaining file's loop exits at once; an empty string is returned
    // instead of a partial pattern.
    if (progress.isCanceled()) return "";
    String result = finalFileScope.getAsPattern();
    progress.setText2("Pattern to run: " + result);
    return result;
  }

  /**
   * The patterns of the given tests that pass the filter, joined as one scope.
   */
  @NotNull
  public static String createFilePatternAsTestList(@NotNull Collection<? extends CidrTestScopeElement> tests,
                                                   @NotNull Supplier<? extends CidrTestScope> emptyTestScopeProducer,
                                                   @NotNull Predicate<CidrTestScopeElement> filter) {
    // A fresh scope per call; an empty collection, or one where the filter rejects everything,
    // gives the pattern of an empty scope.
    CidrTestScope fileScope = emptyTestScopeProducer.get();
    for (CidrTestScopeElement test : tests) {
      if (filter.test(test)) fileScope.addScopeElement(test);
    }
    return fileScope.getAsPattern();
  }
}
