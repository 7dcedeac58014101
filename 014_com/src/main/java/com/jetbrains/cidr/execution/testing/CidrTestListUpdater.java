/*
 * Tracks which project files one test framework still has to scan for tests, and runs that scan in
 * the background. scheduleUpdate and scheduleBulkUpdate add files to myScheduledFiles. The first
 * such call also seeds the list from the framework's potential test holders, putting test-named
 * files first, and removes files whose cached info was read back complete. scheduleUpdatePass
 * queues one merging update that starts a Backgroundable. That task walks the list under a read
 * action that yields to write actions, and it retries with a growing delay if it is cut short. A
 * pass that drains the list resets progress, notifies the framework and runs the callbacks queued
 * by runWhenIndexed and waitForIndexingToFinish. Indexed info is written back through
 * CidrTestInfoSerializer when a scan finishes and on dispose.
 */
package com.jetbrains.cidr.execution.testing;

import com.intellij.diagnostic.PerformanceWatcher;
import com.intellij.execution.Location;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task.Backgroundable;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.progress.util.ProgressIndicatorUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.concurrency.Semaphore;
import com.intellij.util.containers.Queue;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.update.MergingUpdateQueue;
import com.intellij.util.ui.update.Update;
import com.jetbrains.cidr.CidrBundle;
import com.jetbrains.cidr.lang.OCTestFrameworks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance serves one framework in one project; its locks are the monitors of myTask
 * (scheduling), myScheduledFiles (file list and progress counters), myIndexedTests and
 * myRunWhenIndexed.
 */
public class CidrTestListUpdater implements Disposable, ModificationTracker {
  /**
   * Retry delays in milliseconds. After a cut-short pass the span becomes min(30000, max(2 * span,
   * 1000)), so 100 goes to 1000, then 2000, 4000, 8000, 16000 and is capped at 30000 instead of
   * 32000.
   */
  public static final int TEST_DETECTION_PASS_RETRY_TIMEOUT             =      100;
  public static final int TEST_DETECTION_PASS_RETRY_AFTER_WA_TIMEOUT    =     1000;
  public static final int TEST_DETECTION_PASS_RETRY_TIMEOUT_MAX         =    30000;

  /**
   * The single pending or running scan task, or null when none exists; scheduleUpdatePass refuses
   * to create a second one while this is set.
   */
  public final Ref<Backgroundable> myTask = new Ref<>();
  /**
   * Test info per file, filled from the serializer cache during the first scan and by the
   * framework while scanning; entries for files that stop being valid holders are dropped when
   * written back.
   */
  public final HashMap<VirtualFile, CidrTestInfoForFile> myIndexedTests = new HashMap<>();

  /**
   * Files still to scan; the head is processed next, and a file leaves the list only after
   * processing of it has ended, so an interrupted pass resumes with the same file.
   */
  public final LinkedList<VirtualFile> myScheduledFiles = new LinkedList<>();
  public final MergingUpdateQueue myUpdateQueue;
  public final Project myProject;
  public final CidrTestFrameworkBase<?> myFramework;
  /**
   * Suspends the merging queue for the length of every write action so a scan is not started while
   * one runs.
   */
  private final ApplicationListener myPostponeIndexingOnWrite;

  /**
   * Callbacks waiting for a finished pass, drained by runAfterIndexing in insertion order.
   */
  private final Queue<Runnable> myRunWhenIndexed = new MyQueue<>();
  private final Object myRunAfterIndexedLock = new Object();
  /**
   * Delay used for the next queued update; reset to the shortest value whenever a single file is
   * scheduled.
   */
  private volatile int myMergingTimeSpan;
  /**
   * True until the first scan has been seeded; dropTestInfo sets it back so the next request
   * re-seeds from the roots.
   */
  private final AtomicBoolean myFirstScanPending = new AtomicBoolean(true);
  private volatile int myTestInfoVersion = 0;
  private volatile int myLocationResolveCount = 0;

  /**
   * Progress bookkeeping: mySize is files handed out plus files still queued, myIndex counts files
   * handed out in the current run of passes.
   */
  private volatile int mySize = 0;
  private volatile int myIndex = 0;

  /**
   * Null means unset; once non-null it only changes after being reset to null, see
   * setSchedulingDisabledInTests.
   */
  private static volatile Boolean ourSchedulingDisabledInTests = null;
  private static volatile boolean ourTaskExecutionDisabledInTests = false;

  /**
   * Registered as a child of the project so it is disposed with it; the queue is owned by this
   * updater, and the last constructor argument makes its updates run on the event dispatch thread.
   */
  CidrTestListUpdater(@NotNull CidrTestFrameworkBase<?> framework, @NotNull Project project) {
    myFramework = framework;
    myProject = project;
    Disposer.register(project, this);

    myMergingTimeSpan = TEST_DETECTION_PASS_RETRY_TIMEOUT;
    myUpdateQueue = new MergingUpdateQueue(myFramework.getFrameworkId() + " update", myMergingTimeSpan, true, MergingUpdateQueue.ANY_COMPONENT, this, null, true);
    myPostponeIndexingOnWrite = new ApplicationListener() {
      @Override
      public void beforeWriteActionStart(@NotNull Object action) {
        // While suspended, a queued scan update cannot fire.
        myUpdateQueue.suspend();
      }

      @Override
      public void afterWriteActionFinished(@NotNull Object action) {
        myUpdateQueue.resume();
        // Restarting the timer makes the full merging delay pass again after the write action
        // before the scan starts.
        myUpdateQueue.restartTimer();
      }
    };
    ApplicationManager.getApplication().addApplicationListener(myPostponeIndexingOnWrite, this);
  }

  @Override
  public void dispose() {
    // Persist gathered info before the framework forgets this updater.
    filterTestHoldersAndWriteIndexedTestInfo();
    myFramework.dropUpdater(myProject);
  }

  @NotNull
  public String getId() {return " " + myFramework.getFrameworkId();}

  public void scheduleUpdate(@NotNull VirtualFile vFile) {
    // Scheduling must come from a thread that is not allowed to wait; files the framework only
    // marks are never queued.
    CidrTestLog.LOG.assertTrue(!OCTestFrameworks.canWaitInThisThread());
    if (myFramework.markOnlyNotScheduleForUpdate(vFile)) return;
    doScheduleUpdate(vFile);
  }

  /**
   * A null file only seeds the first scan and requests a pass. A given file is moved to the head,
   * never duplicated, so recently changed files are scanned first. Example: 3 files handed out and
   * 5 queued give mySize 8.
   */
  private void doScheduleUpdate(@Nullable VirtualFile vFile) {
    if (ourSchedulingDisabledInTests == Boolean.TRUE) return;
 
    synchronized (myScheduledFiles) {
      initFirstScanUnderSyncIfNeed();

      if (vFile != null) {
        myScheduledFiles.remove(vFile);
        myScheduledFiles.addFirst(vFile);
      }
      mySize = myIndex + myScheduledFiles.size();
    }
    myMergingTimeSpan = TEST_DETECTION_PASS_RETRY_TIMEOUT;

    scheduleUpdatePass();
  }

  public boolean isIndexing() {
    synchronized (myScheduledFiles) {
      return !myScheduledFiles.isEmpty();
    }
  }

  public boolean isIndexed() {
    return !isIndexing() && !myFirstScanPending.get();
  }

  /**
   * Files already queued are removed from the caller's set, which is changed in place; the rest go
   * to the tail. A pass is requested only if the list ends up non-empty.
   */
  public void scheduleBulkUpdate(@NotNull HashSet<VirtualFile> filesToScan) {
    boolean needUpdate;
    synchronized (myScheduledFiles) {
      initFirstScanUnderSyncIfNeed();

      myScheduledFiles.forEach(filesToScan::remove);
      
      myScheduledFiles.addAll(filesToScan);
      mySize = myIndex + myScheduledFiles.size();
      needUpdate = !myScheduledFiles.isEmpty();
    }
    if (needUpdate)
      scheduleUpdatePass();
  }

  /**
   * compareAndSet lets only one caller seed the list until dropTestInfo resets the flag; callers
   * hold the myScheduledFiles lock.
   */
  private void initFirstScanUnderSyncIfNeed() {
    if (myFirstScanPending.compareAndSet(true,false)) {
      fillCollectionWithTestFirst(myFramework.getPotentialTestHolderRoots(myProject), myScheduledFiles);
      filterTestHoldersAndReadTestInfoForScheduledFiles();
    }
  }

  /**
   * Names containing "test" in any case go to the front, in reverse order of arrival. Example: a,
   * fooTest, b, TestBar becomes TestBar, fooTest, a, b.
   */
  static void fillCollectionWithTestFirst(@NotNull Collection<VirtualFile> potentialTestHolders,
                                          @NotNull LinkedList<VirtualFile> testFirst) {
    potentialTestHolders.forEach(
      file -> {
        if (StringUtil.containsIgnoreCase(file.getName(), "test"))
          testFirst.addFirst(file);
        else
          testFirst.addLast(file);
    });
  }

  /**
   * At most one update is queued and one task exists at a time; later requests return early, and
   * the running task asks again when it finishes.
   */
  protected void scheduleUpdatePass() {
    synchronized (myTask) {
      if (!myUpdateQueue.isEmpty()) return;
      if (myTask.get() != null) return;
      if (ourSchedulingDisabledInTests == Boolean.TRUE) return;

      myUpdateQueue.setMergingTimeSpan(myMergingTimeSpan);
      myTask.set(getScanTask());
      log("schedule scan", getId());

      myUpdateQueue.queue(new Update("scan " + myFramework.getFrameworkId()) {
        @Override
        public void run() {
          synchronized (myTask) {
            final Backgroundable task = myTask.get();
            // dropTestInfo can clear the task after its update was queued.
            if (task == null) {
              CidrTestLog.LOG.warn("Warning: lost update" + getId());
              return;
            }
            // If the framework refuses to start yet, the same update is requeued after a fresh
            // delay instead of being lost.
            if (!myFramework.canStartIndexing(myProject)) {
              log("postpone", getId());
              myUpdateQueue.restartTimer();
              myUpdateQueue.queue(this);
              return;
            }

            // Unit tests never show progress and may turn execution off entirely.
            if (ApplicationManager.getApplication().isUnitTestMode()) {
              if (!ourTaskExecutionDisabledInTests)
                executeIndexingInBackground(false, task);
            }
            else {
              executeIndexingInBackground(Registry.is("cidr.test.framework.showIndexingAsTask"), task);
            }
          }
        }
      });
    }
  }

  /**
   * With progress shown, ProgressManager runs the task as a visible background task; otherwise a
   * pooled thread runs it with an indicator that nothing displays.
   */
  private static void executeIndexingInBackground(boolean showProgress, @NotNull Backgroundable task) {
    if (showProgress)
      ProgressManager.getInstance().run(task);
    else
      ApplicationManager.getApplication().executeOnPooledThread(
        () -> task.run(new ProgressIndicatorBase())
      );
  }

  @NotNull
  private Backgroundable getScanTask() {
    // The framework is told indexing is scheduled when the task is created, before the merging
    // delay elapses.
    myFramework.indexingScheduled(myProject);
    return new Backgroundable(myProject, CidrBundle.message("test.finding.tests", myFramework.getFrameworkId()), false) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        indicator.setIndeterminate(false);
        // The fraction resumes from the counters left by earlier passes.
        indicator.setFraction(mySize == 0 ? 0 : (double)myIndex / mySize);
        final Iterator<VirtualFile> iterator = getScheduledFilesIterator(indicator);
        boolean interrupted = false;
        try {
          log("start", getId());
          // The read action is abandoned when a write action is pending; the helper then returns
          // false, which counts as an interrupted pass.
          interrupted = !ProgressIndicatorUtils.runInReadActionWithWriteActionPriority(() -> processTestInfo(iterator), indicator);
        }
        finally {
          synchronized (myTask) {
            // Clear only our own reference; after dropTestInfo a newer task may already sit here.
            if (myTask.get() == this) {
              myTask.set(null);
            }
            // A canceled, interrupted or unfinished pass is retried with a longer merging delay.
            if (indicator.isCanceled() || interrupted || iterator.hasNext()) {
              log("re-run scheduled", getId());
              myMergingTimeSpan = Math.min(TEST_DETECTION_PASS_RETRY_TIMEOUT_MAX, Math.max(myMergingTimeSpan * 2,
                                                                                           TEST_DETECTION_PASS_RETRY_AFTER_WA_TIMEOUT));
              scheduleUpdatePass();
            }
            else {
              // A drained list ends the run: the counter restarts and the callbacks run on a
              // pooled thread, not under the myTask lock.
              myIndex = 0;
              myFramework.indexingFinished(myProject);

              ApplicationManager.getApplication().executeOnPooledThread(() -> runAfterIndexing());
            }
          }
        }
      }
    };
  }

  /**
   * The outer lock keeps drains from overlapping. Each callback is peeked, run, then removed, so
   * the queue stays non-empty while it runs, and callbacks added during the drain run in the same
   * loop.
   */
  private void runAfterIndexing() {
    synchronized (myRunAfterIndexedLock) {
      while (true) {
        Runnable runnable;
        synchronized (myRunWhenIndexed) {
          if (myRunWhenIndexed.isEmpty()) break;
          runnable = myRunWhenIndexed.peekFirst();
        }
        runnable.run();
        synchronized (myRunWhenIndexed) {
          myRunWhenIndexed.pullFirst();
        }
      }
    }
  }

  /**
   * Each file and info pair the framework yields is handed to initInfo; indexed info is written
   * back only when consumeTestInfo returns true.
   */
  protected void processTestInfo(@NotNull Iterator<VirtualFile> iterator) {
    if (myFramework.consumeTestInfo(myProject, iterator, null, (fileTestInfoPair) -> {
      myFramework.initInfo(fileTestInfoPair.first, fileTestInfoPair.second);
      return true;
    })) {
      log("scan finished", getId());
      filterTestHoldersAndWriteIndexedTestInfo();
    }
  }

  /**
   * next() peeks at the head without removing it; the following hasNext() removes the file
   * returned last. A file whose processing was cut off stays queued for the next pass.
   */
  @NotNull
  protected Iterator<VirtualFile> getScheduledFilesIterator(@NotNull ProgressIndicator indicator) {
    return new Iterator<VirtualFile>() {
      private VirtualFile myProcessingFile = null;

      @Override
      public boolean hasNext() {
        synchronized (myScheduledFiles) {
          if (myProcessingFile != null) {
            if (!myScheduledFiles.remove(myProcessingFile)) {
              if (CidrTestLog.LOG.isDebugEnabled())
                CidrTestLog.LOG.debug("Warning: lost processing file:", myProcessingFile.getPath());
            }
            else if (CidrTestLog.LOG.isDebugEnabled()) {
              CidrTestLog.LOG.debug("Processed:", myProcessingFile.getPath());
            }
            myProcessingFile = null;
          }
          return !myScheduledFiles.isEmpty();
        }
      }

      @Override
      public VirtualFile next() {
        synchronized (myScheduledFiles) {
          if (!myScheduledFiles.isEmpty()) {
            myProcessingFile = myScheduledFiles.peek();
          }
          else {
            myProcessingFile = null;
          }
          if (CidrTestLog.LOG.isDebugEnabled()) {
            CidrTestLog.LOG.debug("Processing file:", myProcessingFile == null ? "(null)" : myProcessingFile.getPath());
          }
          if (mySize > 0 && myProcessingFile != null) {
            // The fraction uses the count before the increment, so the first file shows 0 of
            // mySize.
            indicator.setFraction((double)myIndex++ / mySize);
            indicator.setText2(myProcessingFile.getPath());
          }
          return myProcessingFile;
        }
      }
    };
  }

  private void filterTestHoldersAndWriteIndexedTestInfo() {
    // Callers must hold read access. Entries are copied first so removing invalid files from the
    // map does not disturb the walk.
    CidrTestLog.LOG.assertTrue(ApplicationManager.getApplication().isReadAccessAllowed());
    Condition<VirtualFile> valid = myFramework.isPotentialValidTestHolder(myProject);
    synchronized (myIndexedTests) {
      ArrayList<Map.Entry<VirtualFile, CidrTestInfoForFile>> testInfosToWrite = new ArrayList<>(myIndexedTests.entrySet());
      CidrTestInfoSerializer serializer = new CidrTestInfoSerializer(myProject, myFramework);
      testInfosToWrite.forEach(
        entry -> {
          VirtualFile vFile = entry.getKey();
          if (!valid.value(vFile)) {
            CidrTestLog.LOG.debug("remove info about ", vFile);
            myIndexedTests.remove(vFile);
          }
          else {
            CidrTestLog.LOG.debug("save info about ", vFile);
            serializer.writeTestInfo(vFile, entry.getValue());
          }
        }
      );
    }
  }

  /**
   * The version doubles as this tracker's modification count.
   */
  public void incTestInfoVersion() {myTestInfoVersion++;}
  @Override
  public long getModificationCount() { return myTestInfoVersion;}

  @NotNull
  public List<Location> getLocation(@NotNull Computable<List<Location>> findLocationsInScope) {
    // Counted for callers of getLocationResolveCount before the lookup is delegated.
    myLocationResolveCount++;
    return CidrTestFrameworkBase.getFromSymbols(Collections.emptyList(), myProject, findLocationsInScope);
  }

  public static void log(@NotNull String message, @NotNull Object... details) {
    CidrTestLog.LOG.debug(message, details);
  }

  /**
   * Seeds the first scan if needed. The callback is deferred while files are queued, otherwise it
   * runs at once on the calling thread.
   */
  public void runWhenIndexed(Runnable runnable) {
    synchronized (myRunWhenIndexed) {
      if (myFirstScanPending.get()) doScheduleUpdate(null);
      if (isIndexing()) {
        myRunWhenIndexed.addLast(runnable);
        return;
      }
    }
    runnable.run();
  }

  /**
   * For each queued file the serializer returns null (ignored) or a pair: cached info is stored
   * when present, and a true first value removes the file from the list as already handled.
   */
  private void filterTestHoldersAndReadTestInfoForScheduledFiles() {
    CidrTestLog.LOG.assertTrue(ApplicationManager.getApplication().isReadAccessAllowed());
    synchronized (myScheduledFiles) {
      HashSet<VirtualFile> processedFiles = new HashSet<>();
      CidrTestInfoSerializer serializer = new CidrTestInfoSerializer(myProject, myFramework);
      myScheduledFiles.forEach(
        vf -> {
          Pair<Boolean, CidrTestInfoForFile> add = serializer.filterTestHoldersAndReadTestInfo(vf);
          if (add != null) {
            if (add.second != null) myIndexedTests.put(vf, add.second);
            if (add.first) processedFiles.add(vf);
          }
        }
      );
      myScheduledFiles.removeAll(processedFiles);
    }
  }

  /**
   * Cancels queued updates and forgets the task, then empties all state and re-arms the first scan
   * so the next request rebuilds the list from the roots.
   */
  public void dropTestInfo() {
    synchronized (myTask) {
      myUpdateQueue.cancelAllUpdates();
      myTask.set(null);
    }
    synchronized (myScheduledFiles) {
      myIndexedTests.clear();
      myFirstScanPending.set(true);
      myScheduledFiles.clear();
      mySize = 0;
      myIndex = 0;
    }
  }

  /**
   * Queue with initial capacity 1 whose positional set is refused.
   */
  private static class MyQueue<T> extends Queue<T> {
    MyQueue() { super(1); }

    @Override
    public T set(int i, T o) {
      throw new IllegalArgumentException("Not supported, see comment above");
    }
  }

  /**
   * Iterator whose progress updates go to an indicator that nothing displays.
   */
  public Iterator<VirtualFile> getScheduledFilesIterator() {
    return getScheduledFilesIterator(new EmptyProgressIndicator());
  }

  public Collection<VirtualFile> getProcessingQueue() {
    // The live list is returned, so readers must synchronize on it themselves.
    return myScheduledFiles;
  }

  public void processTestInfoDirectly(@NotNull Iterator<VirtualFile> iterator) {
    processTestInfo(iterator);
  }

  public void initFirstScanIfNeedDirectly() {
    synchronized (myScheduledFiles) {
      initFirstScanUnderSyncIfNeed();
    }
  }

  public long getLocationResolveCount() {
    return myLocationResolveCount;
  }

  /**
   * Returns at once when nothing is queued, no callbacks wait and the first scan is seeded.
   * Otherwise it seeds if needed, queues a semaphore release behind any waiting callbacks and
   * polls every 100 ms. On the event dispatch thread it pumps pending events, which lets the
   * merging queue's updates run. After 600000 ms, 6000 polls, it dumps threads and throws.
   */
  public void waitForIndexingToFinish() throws TimeoutException {
    if (ourSchedulingDisabledInTests == Boolean.TRUE) return;

    Semaphore semaphore = new Semaphore(1);
    long mustEnd;
    int minInterval;
    synchronized (myRunWhenIndexed) {
      if (!isIndexing() && myRunWhenIndexed.isEmpty()) {
        if (!myFirstScanPending.get()) return;
        doScheduleUpdate(null);
      }
      myRunWhenIndexed.addLast(semaphore::up);

      mustEnd = 10 * 60 * 1000;
      minInterval = 100;
    }
    while (!semaphore.waitFor(minInterval)) {
      if (ApplicationManager.getApplication().isDispatchThread()) UIUtil.dispatchAllInvocationEvents();
      mustEnd -= minInterval;
      if (mustEnd <= 0) {
        PerformanceWatcher.dumpThreadsToConsole("Thread dump:");
        throw new TimeoutException();
      }
    }
  }

  public static void setSchedulingDisabledInTests(Boolean disable) {
    // A non-null value sticks: TRUE followed by FALSE keeps TRUE until null is passed first.
    if (ourSchedulingDisabledInTests == null || disable == null) ourSchedulingDisabledInTests = disable;
  }

  public static void setTaskExecutionDisabledInTests(boolean disable) {
    ourTaskExecutionDisabledInTests = disable;
  }
}
