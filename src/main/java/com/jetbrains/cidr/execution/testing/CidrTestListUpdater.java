/*
 * Tracks which files a test framework still has to scan for tests, and runs background scans over
 * them. Files join a shared queue through scheduleUpdate or scheduleBulkUpdate. The first such
 * call also seeds the queue with the framework's potential test holder roots and drops files whose
 * stored test info is still current. scheduleUpdatePass puts one scan task behind a
 * MergingUpdateQueue that pauses during write actions. The task reads files through an iterator
 * that removes each file only after it is processed, and it reschedules itself with longer delays
 * until the queue drains. Then the queued runWhenIndexed callbacks run in order on a pooled
 * thread.
 */
package com.jetbrains.cidr.execution.testing;

import com.intellij.concurrency.SensitiveProgressWrapper;
import com.intellij.diagnostic.PerformanceWatcher;
import com.intellij.execution.Location;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.options.advanced.AdvancedSettings;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.StandardProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.progress.util.AbstractProgressIndicatorExBase;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.progress.util.ProgressIndicatorUtils;
import com.intellij.openapi.project.DumbService;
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
import com.intellij.util.MathUtil;
import com.intellij.util.concurrency.Semaphore;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.update.MergingUpdateQueue;
import com.intellij.util.ui.update.Update;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

import static com.intellij.openapi.util.text.StringUtil.contains;
import static com.intellij.openapi.util.text.StringUtil.toLowerCase;
import static com.jetbrains.cidr.execution.testing.CidrTestLog.LOG;

public class CidrTestListUpdater implements Disposable, ModificationTracker {
  /**
   * Delays are in milliseconds. 100 is the merging delay after a fresh request; retries are
   * clamped between the next two values by increaseTimeForNextAttempt.
   */
  public static final int TEST_DETECTION_PASS_RETRY_TIMEOUT = 100;
  public static final int TEST_DETECTION_PASS_RETRY_AFTER_WA_TIMEOUT = 1000;
  public static final int TEST_DETECTION_PASS_RETRY_TIMEOUT_MAX = 30000;

  /**
   * Advanced setting key read by showTestIndexingProgress.
   */
  public static final String SHOW_INDEXING_AS_TASK_ID = "cidr.test.framework.showIndexingAsTask";

  /**
   * Holds the scan task that is queued or running, or null if there is none; its monitor also
   * guards myFrameworkProgressIndicator and the update queue calls.
   */
  public final Ref<Task.Backgroundable> myFrameworkIndexingTask = new Ref<>();
  /**
   * Test info per file, filled from stored info during seeding and by the framework during scans;
   * pruned and saved by filterTestHoldersAndWriteIndexedTestInfo.
   */
  public final HashMap<VirtualFile, CidrTestInfoForFile> myIndexedTests = new HashMap<>();
  /**
   * Files still to scan, guarded by its own monitor. Single requests go to the front and bulk
   * requests to the back; a file leaves only after it has been processed.
   */
  public final LinkedList<VirtualFile> myScheduledFiles = new LinkedList<>();
  public final MergingUpdateQueue myUpdateQueue;
  public final Project myProject;
  public final CidrTestFrameworkBase<?> myFramework;

  private final Deque<Runnable> myRunWhenIndexed = new ArrayDeque<>();
  /**
   * Serializes runAfterIndexing drains, so two pooled threads never run callbacks at the same
   * time.
   */
  private final Object myRunAfterIndexedLock = new Object();
  /**
   * Delay used when the next scan is queued; reset to 100 by each single-file request and doubled
   * on retries.
   */
  private volatile int myMergingTimeSpan;
  /**
   * Set by cancelTestIndexing to skip loading stored test info during the next seeding only.
   */
  private volatile boolean mySkipReadingSerializedTestInfo = false;

  /**
   * True until the queue has been seeded from the holder roots; set true again when collected info
   * is dropped.
   */
  private final AtomicBoolean myFirstScanPending = new AtomicBoolean(true);
  /**
   * Makes only the first completed scan write every entry to storage.
   */
  private final AtomicBoolean myNeedSaveFirstScanResults = new AtomicBoolean(true);
  /**
   * True while filterTestHoldersAndReadTestInfoForScheduledFiles iterates the queue; every other
   * queue access asserts it is false.
   */
  private final AtomicBoolean myLockScheduledFiles = new AtomicBoolean(false);


  private final CidrTestIndexingTask myIndexingTask;
  /**
   * Indicator of the running pass, kept so suspendedUpdatePass can cancel it.
   */
  private volatile ProgressIndicator myFrameworkProgressIndicator;
  private volatile int myTestInfoVersion = 1;
  private volatile int myLocationResolveCount = 0;
  /**
   * mySize counts files processed in this round plus those still queued, and myIndex counts the
   * processed ones. For example, 3 done and 5 queued gives mySize 8 and a fraction of 0.375.
   */
  private volatile int mySize = 0;
  private volatile int myIndex = 0;

  private static volatile Boolean ourSchedulingDisabledInTests = null;
  private static volatile boolean ourTaskExecutionDisabledInTests = false;

  CidrTestListUpdater(@NotNull CidrTestFrameworkBase<?> framework, @NotNull Project project) {
    myFramework = framework;
    myProject = project;
    myFrameworkProgressIndicator = null;
    myIndexingTask = CidrTestIndexingTask.getInstance(myProject);
    // The shared indexing task controls suspension and visibility for every updater that
    // subscribes; this updater is disposed together with the project.
    myIndexingTask.subscribe(this);
    Disposer.register(project, this);

    myMergingTimeSpan = TEST_DETECTION_PASS_RETRY_TIMEOUT;
    myUpdateQueue =
      new MergingUpdateQueue(myFramework.getFrameworkId() + " update", myMergingTimeSpan, true, MergingUpdateQueue.ANY_COMPONENT, this, null,
                             true);

    // Holding the queue during write actions keeps a scan from starting mid-write; restarting the
    // timer on resume waits a full merging delay after the write ends.
    ApplicationListener postponeIndexingOnWrite = new ApplicationListener() {
      @Override
      public void beforeWriteActionStart(@NotNull Object action) {
        myUpdateQueue.suspend();
      }

      @Override
      public void afterWriteActionFinished(@NotNull Object action) {
        myUpdateQueue.resume();
        myUpdateQueue.restartTimer();
      }
    };

    ApplicationManager.getApplication().addApplicationListener(postponeIndexingOnWrite, this);
  }

  @Override
  public void dispose() {
    myIndexingTask.unsubscribe(this);
    // Saves every remaining entry, not only first-scan results, before the updater is dropped from
    // the framework.
    filterTestHoldersAndWriteIndexedTestInfo(true);
    myFramework.dropUpdater(myProject);
  }

  @NotNull
  @NonNls
  public String getId() {
    return myFramework.getFrameworkId();
  }

  public void scheduleUpdate(@NotNull VirtualFile vFile) {
    // Files the framework only marks are never queued.
    if (myFramework.markOnlyNotScheduleForUpdate(vFile)) {
      return;
    }

    doScheduleUpdate(vFile);
  }

  /**
   * A null file only triggers seeding and refreshes mySize. Removing the file before addFirst
   * keeps it in the queue once and moves it to the front.
   */
  private void doScheduleUpdate(@Nullable VirtualFile vFile) {
    if (ourSchedulingDisabledInTests == Boolean.TRUE) return;
    synchronized (myScheduledFiles) {
      initFirstScanUnderSyncIfNeed();
      if (vFile != null) {
        LOG.assertTrue(!myLockScheduledFiles.getPlain());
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
    // Indexed means the queue is empty and seeding has already happened.
    return !isIndexing() && !myFirstScanPending.get();
  }

  public boolean isSuspended() {
    return myIndexingTask.isSuspended();
  }

  public boolean isVisible() {
    return myIndexingTask.isVisible();
  }

  public void resume() {
    myIndexingTask.resume();
  }

  /**
   * The caller's set is changed: files already queued are removed from it, so none appear twice.
   * Unlike doScheduleUpdate, this keeps the current delay and schedules nothing when the queue
   * ends up empty.
   */
  public void scheduleBulkUpdate(@NotNull HashSet<VirtualFile> mutableForUpdate) {
    final boolean needUpdate;
    synchronized (myScheduledFiles) {
      initFirstScanUnderSyncIfNeed();
      LOG.assertTrue(!myLockScheduledFiles.getPlain());
      myScheduledFiles.forEach(mutableForUpdate::remove);
      myScheduledFiles.addAll(mutableForUpdate); // use FIFO
      mySize = myIndex + myScheduledFiles.size();
      needUpdate = !myScheduledFiles.isEmpty();
    }
    if (needUpdate) {
      scheduleUpdatePass();
    }
  }

  /**
   * Must be called with the myScheduledFiles monitor held. compareAndSet makes seeding happen once
   * per pending flag, even with concurrent callers.
   */
  private void initFirstScanUnderSyncIfNeed() {
    if (myFirstScanPending.compareAndSet(true, false)) {
      LOG.assertTrue(!myLockScheduledFiles.getPlain());
      fillCollectionWithTestFirst(myFramework.getPotentialTestHolderRoots(myProject), myScheduledFiles);
      ReadAction.run(() -> filterTestHoldersAndReadTestInfoForScheduledFiles());
    }
  }

  /**
   * Names that contain "test" in any case, or end in ".unit.cc", are pushed to the front, which
   * reverses their order among themselves. For example, [a.cc, foo_test.cc, b.unit.cc] becomes
   * [b.unit.cc, foo_test.cc, a.cc].
   */
  static void fillCollectionWithTestFirst(@NotNull Collection<VirtualFile> holders, @NotNull LinkedList<VirtualFile> collector) {
    holders.forEach(it -> {
      String lowName = toLowerCase(it.getName());
      if (contains(lowName, "test") || StringUtil.endsWith(lowName, ".unit.cc")) collector.addFirst(it);
      else collector.addLast(it);
    });
  }

  protected void scheduleUpdatePass() {
    // While suspended nothing is queued; resuming through the indexing task is expected to
    // schedule again.
    if (myIndexingTask.isSuspended()) return;

    synchronized (myFrameworkIndexingTask) {
      // A queued update or a pending task already covers the queue, so a second one is not added.
      if (!myUpdateQueue.isEmpty() ||
          myFrameworkIndexingTask.get() != null || ourSchedulingDisabledInTests == Boolean.TRUE) {
        return;
      }
      myUpdateQueue.setMergingTimeSpan(myMergingTimeSpan);
      // getScanTask tells the framework that indexing is scheduled each time a task is created.
      myFrameworkIndexingTask.set(getScanTask());
      log(getId(), " schedule scan");

      myUpdateQueue.queue(new Update(getId() + " scan") {
        @Override
        public void run() {
          synchronized (myFrameworkIndexingTask) {
            Task.Backgroundable task = myFrameworkIndexingTask.get();
            if (task == null) {
              LOG.warn(getId() + " Warning: lost update");
              return;
            }
            // When the framework is not ready, the delay doubles and the same update is queued
            // again, so retries slow down instead of spinning.
            if (!myFramework.canStartIndexing(myProject)) {
              log(getId(), " postpone");
              increaseTimeForNextAttempt();
              myUpdateQueue.restartTimer(); // make additional delay between retries to damp those retries
              myUpdateQueue.queue(this); // shift executing time
              return;
            }
            // In unit test mode the task always runs quietly on a pooled thread, and tests may
            // switch execution off.
            if (ApplicationManager.getApplication().isUnitTestMode()) {
              if (!ourTaskExecutionDisabledInTests) {
                executeIndexingInBackground(false, task);
              }
              return;
            }
            executeIndexingInBackground(Registry.is("cidr.test.framework.debug.mode"), task);
          }
        }
      });
    }
  }

  /**
   * Debug mode runs the task through ProgressManager as a visible background task. Otherwise it
   * runs on a pooled thread with its own indicator, which CidrProgressIndicatorBase can later
   * reveal.
   */
  private void executeIndexingInBackground(boolean asVerboseFlickeringDebugBackgroundTask, @NotNull Task.Backgroundable task) {
    if (asVerboseFlickeringDebugBackgroundTask) {
      ProgressManager.getInstance().run(task);
    }
    else {
      // To avoid flickering in the status bar
      ApplicationManager.getApplication().executeOnPooledThread(() -> task.run(
        showTestIndexingProgress() ? new CidrProgressIndicatorBase() : new ProgressIndicatorBase()));
    }
  }

  public static boolean showTestIndexingProgress() {
    return AdvancedSettings.getBoolean(SHOW_INDEXING_AS_TASK_ID);
  }

  @NotNull
  @Contract(" -> new")
  private Task.Backgroundable getScanTask() {
    myFramework.indexingScheduled(myProject);
    // The false argument makes the task not cancellable from the UI; cancellation comes from write
    // actions or suspendedUpdatePass.
    return new Task.Backgroundable(myProject, CTestingBundle.message("test.indexing.tests", myFramework.getFrameworkId()), false) {

      @Override
      public void run(@NotNull final ProgressIndicator indicator) {
        synchronized (myFrameworkIndexingTask) {
          myFrameworkProgressIndicator = indicator;
        }
        indicator.setIndeterminate(false);
        // myIndex is kept across interrupted passes, so the bar resumes where the previous pass
        // stopped.
        indicator.setFraction(mySize == 0 ? 0.0 : ((double)myIndex) / ((double)mySize));
        Iterator<VirtualFile> iterator = getScheduledFilesIterator(indicator);
        boolean taskIsFinished = false;
        boolean interrupted = false;
        try {
          log(getId(), " start");
          // interrupted is true when the read action did not complete, for example because a
          // pending write action cancelled it.
          interrupted = !ProgressIndicatorUtils.runInReadActionWithWriteActionPriority(
            () -> processTestInfo(iterator),
            new SensitiveProgressWrapper(indicator));
        }
        finally {
          try {
            synchronized (myFrameworkIndexingTask) {
              myFrameworkProgressIndicator = null;
              // The slot is cleared only if it still holds this task; cancelTestIndexing may
              // already have cleared it, and a newer task may have been set.
              if (myFrameworkIndexingTask.get() == this) {
                myFrameworkIndexingTask.set(null);
              }
              // hasNext() also removes the last processed file, so it is not asked after an
              // interrupted pass. If files remain because of cancellation or late additions,
              // another pass is scheduled with a longer delay.
              if (interrupted || iterator.hasNext()) {
                log(getId(), " re-run scheduled");
                increaseTimeForNextAttempt();
                // Called with the task lock still held; the monitor is reentrant, and the slot is
                // now empty, so a new pass can be queued.
                scheduleUpdatePass();
              }
              else {
                // Progress resets only when a pass finishes with nothing left.
                myIndex = 0;
                taskIsFinished = true;
              }
            }
          }
          finally {
            if (taskIsFinished && myProject != null) {
              myFramework.indexingFinished(myProject);
              // Callbacks run on another pooled thread, so a slow callback does not hold up this
              // task's completion.
              ApplicationManager.getApplication().executeOnPooledThread(() -> runAfterIndexing());
              myIndexingTask.updateVisibilityStatus(false, true);
            }
          }
        }
      }
    };
  }

  /**
   * The cancelled pass reports interruption in its finally block and tries to reschedule, but
   * scheduleUpdatePass does nothing while suspended.
   */
  public void suspendedUpdatePass() {
    synchronized (myFrameworkIndexingTask) {
      if (myFrameworkProgressIndicator != null) {
        myFrameworkProgressIndicator.cancel();
      }
    }
  }

  private void increaseTimeForNextAttempt() {
    // For example, 100 doubles to 200, which clamps up to 1000, then 2000, 4000, 8000, 16000, and
    // 32000, which clamps down to 30000.
    myMergingTimeSpan = MathUtil.clamp(myMergingTimeSpan * 2, TEST_DETECTION_PASS_RETRY_AFTER_WA_TIMEOUT, TEST_DETECTION_PASS_RETRY_TIMEOUT_MAX);
  }

  /**
   * The head callback is peeked, run outside the deque lock and only then removed. While it runs,
   * the deque is not empty, so waitForIndexingToFinish still sees pending work. Callbacks added
   * during the drain are run by the same loop.
   */
  private void runAfterIndexing() {
    synchronized (myRunAfterIndexedLock) {
      while (true) {
        final Runnable runnable;
        synchronized (myRunWhenIndexed) {
          if (myRunWhenIndexed.isEmpty()) break;
          runnable = myRunWhenIndexed.peekFirst();
        }
        runnable.run();
        synchronized (myRunWhenIndexed) {
          myRunWhenIndexed.removeFirst();
        }
      }
    }
  }

  protected void processTestInfo(@NotNull Iterator<VirtualFile> iterator) {
    // Each result pair is handed to the framework's initInfo. Cleanup and saving happen only when
    // consumeTestInfo returns true.
    if (myFramework.consumeTestInfo(myProject, iterator, null, pair -> {
      myFramework.initInfo(pair.getFirst(), pair.getSecond());
      return true;
    })) {
      log(getId(), " scan finished");
      filterTestHoldersAndWriteIndexedTestInfo(myNeedSaveFirstScanResults.compareAndSet(true, false));
    }
  }

  @NotNull
  protected Iterator<VirtualFile> getScheduledFilesIterator(@NotNull ProgressIndicator indicator) {
    // next() only peeks, and the following hasNext() removes that file. A file therefore stays
    // queued until it has been scanned, and an interrupted file is scanned again by the next pass.
    return new Iterator<VirtualFile>() {
      private VirtualFile myProcessingFile = null;
      @Override
      public boolean hasNext() {
        synchronized (myScheduledFiles) {
          LOG.assertTrue(!myLockScheduledFiles.getPlain());
          if (myProcessingFile != null) {
            // The file may already be gone, for example after cancelTestIndexing cleared the
            // queue; this is only logged.
            if (!myScheduledFiles.remove(myProcessingFile)) {
              log(getId(), " Warning: lost processing file:", myProcessingFile);
            }
            else {
              log(getId(), " Processed:", myProcessingFile);
            }
            myProcessingFile = null;
          }
          return !myScheduledFiles.isEmpty();
        }
      }

      @Override
      public VirtualFile next() {
        String textInfo = null;
        try {
          synchronized (myScheduledFiles) {
            LOG.assertTrue(!myLockScheduledFiles.getPlain());
            myProcessingFile = !myScheduledFiles.isEmpty() ? myScheduledFiles.peek() :
                               null; // read only now, keep it in queue until complete the reading
            log(getId(), " Processing file:", myProcessingFile == null ? "(null)" : myProcessingFile);

            // The fraction is set before the increment, so it shows files already finished. With
            // mySize 4, the first file shows 0.0 and myIndex becomes 1.
            if (mySize > 0 && myProcessingFile != null) {
              indicator.setFraction(getFraction());
              ++myIndex;
              textInfo = myProcessingFile.getPresentableUrl();
              indicator.setText2(textInfo);
            }
            return myProcessingFile;
          }
        }
        finally {
          if (textInfo != null) {
            // must be outside synchronized (myScheduledFiles)
            myIndexingTask.updateTextInfo(myFramework.getFrameworkId(), textInfo);
          }
        }
      }
    };
  }

  public double getFraction() {
    // Returns 1.0 when nothing is counted, while the task start shows 0.0 in the same case.
    return mySize == 0 ? 1.0 : ((double)myIndex) / ((double)mySize);
  }

  private void filterTestHoldersAndWriteIndexedTestInfo(boolean saveTestInfo) {
    // Callers must hold read access.
    LOG.assertTrue(ApplicationManager.getApplication().isReadAccessAllowed());
    Condition<VirtualFile> potentialValidTestHolder = myFramework.isPotentialValidTestHolder(myProject);
    synchronized (myIndexedTests) {
      // The loop iterates a copy of the entries, so removing entries from the map inside it is
      // allowed.
      ArrayList<Map.Entry<VirtualFile, CidrTestInfoForFile>> entries = new ArrayList<>(myIndexedTests.entrySet());
      CidrTestInfoSerializer serializer = new CidrTestInfoSerializer(myProject, myFramework);
      entries.forEach((entry) -> {
        VirtualFile virtualFile = entry.getKey();
        if (!potentialValidTestHolder.value(virtualFile)) {
          log(getId(), " remove info about ", virtualFile);
          myIndexedTests.remove(virtualFile);
        }
        else if (saveTestInfo) {
          log(getId(), " save info about ", virtualFile);
          serializer.writeTestInfo(virtualFile, entry.getValue());
        }
      });
    }
  }

  public void incTestInfoVersion() {
    // Raising the count makes getModificationCount report a change to anyone caching against this
    // tracker.
    myTestInfoVersion++;
  }

  @Override
  public long getModificationCount() {
    return myTestInfoVersion;
  }

  @NotNull
  public List<Location> getLocation(@NotNull Computable<List<Location>> findLocationsInScope) {
    // The count is read only by tests; an empty list is the fallback passed to getFromSymbols.
    myLocationResolveCount++;
    return CidrTestFrameworkBase.getFromSymbols(Collections.<Location>emptyList(), myProject, findLocationsInScope);
  }

  public static void log(@NonNls @NotNull String message,
                         final Object @NotNull... details) {
    LOG.debug(message, details);
  }

  public void runWhenIndexed(Runnable runnable) {
    synchronized (myRunWhenIndexed) {
      // Seeding here may fill the queue, so isIndexing below reflects the seeded files.
      if (myFirstScanPending.get()) {// not synchronizing similar code in doScheduleUpdate
        doScheduleUpdate(null);
      }
      if (isIndexing()) {
        myRunWhenIndexed.addLast(runnable);
        return;
      }
    }
    // When nothing is being indexed, the runnable runs at once on the calling thread, outside the
    // lock.
    runnable.run();
  }

  /**
   * Must run under read access. Stored info for each queued file goes into myIndexedTests, and
   * files whose stored info is marked current are removed from the queue so they are not scanned
   * again.
   */
  private void filterTestHoldersAndReadTestInfoForScheduledFiles() {
    LOG.assertTrue(ApplicationManager.getApplication().isReadAccessAllowed());
    synchronized (myScheduledFiles) {
      if (mySkipReadingSerializedTestInfo) {
        mySkipReadingSerializedTestInfo = false; // skip loading test info only once
        return;
      }
      // files whose stored test info is still actual are not scanned again
      final HashSet<VirtualFile> filesWithActualTestInfo = new HashSet<>();
      final CidrTestInfoSerializer serializer = new CidrTestInfoSerializer(myProject, myFramework);
      // The flag makes any queue access from inside the serializer calls fail its assertion.
      // Removal waits until after the loop so the list is not changed while forEach runs.
      LOG.assertTrue(myLockScheduledFiles.compareAndSet(false, true));
      try {
        myScheduledFiles.forEach(vf -> {
          Pair<Boolean, CidrTestInfoForFile> actualAndTestInfo = serializer.filterTestHoldersAndReadTestInfo(vf);
          if(actualAndTestInfo != null) {
            if(actualAndTestInfo.second != null) {
              myIndexedTests.put(vf, actualAndTestInfo.second);
            }
            if(actualAndTestInfo.first) {
              filesWithActualTestInfo.add(vf);
            }
          }
        });
      }
      finally {
        LOG.assertTrue(myLockScheduledFiles.compareAndSet(true,false));
      }
      myScheduledFiles.removeAll(filesWithActualTestInfo);
    }
  }

  public void dropTestInfo(boolean blockReadingSerializedTestInfo) {
    // Clears collected info and re-arms seeding; passing true makes the next seeding rescan every
    // holder instead of loading stored info.
    cancelTestIndexing(true, blockReadingSerializedTestInfo);
  }

  public void cancelTestIndexing(boolean dropCollectedInfo, boolean blockReadingSerializedTestInfo) {
    synchronized (myFrameworkIndexingTask) {
      // Only the queued update and the task slot are cleared here. A pass that is already running
      // continues, but its next hasNext finds the queue empty.
      myUpdateQueue.cancelAllUpdates();
      myFrameworkIndexingTask.set(null);
    }
    synchronized (myScheduledFiles) {
      LOG.assertTrue(!myLockScheduledFiles.getPlain());
      if (dropCollectedInfo) {
        myIndexedTests.clear();
        myFirstScanPending.set(true);
      }
      myScheduledFiles.clear();
      mySize = 0;
      myIndex = 0;
      mySkipReadingSerializedTestInfo = blockReadingSerializedTestInfo;
    }
  }

  @TestOnly
  public Iterator<VirtualFile> getScheduledFilesIterator() {
    return getScheduledFilesIterator(new EmptyProgressIndicator());
  }

  @TestOnly
  public Collection<VirtualFile> getProcessingQueue() {
    LOG.assertTrue(!myLockScheduledFiles.getPlain());
    // Returns the live queue, not a copy.
    return myScheduledFiles;
  }

  @TestOnly
  public void processTestInfoDirectly(@NotNull Iterator<VirtualFile> iterator) {
    processTestInfo(iterator);
  }

  @TestOnly
  public void initFirstScanIfNeedDirectly() {
    synchronized (myScheduledFiles) {
      initFirstScanUnderSyncIfNeed();
    }
  }

  @TestOnly
  public long getLocationResolveCount() {
    return myLocationResolveCount;
  }

  @TestOnly
  @SuppressWarnings("BusyWait")
  public boolean waitForIndexingToFinish() throws TimeoutException {
    if (ourSchedulingDisabledInTests == Boolean.TRUE) return true;
    // s::up is registered as a callback, so waitFor succeeds once indexing ends and the callbacks
    // ahead of it have run.
    Semaphore s = new Semaphore(1);
    long limit;
    int step;
    synchronized (myRunWhenIndexed) {
      // Returns at once only when nothing is queued, no callbacks wait and seeding is done; if
      // seeding is pending, it is started first.
      if(!isIndexing() && myRunWhenIndexed.isEmpty()) {
        if(!myFirstScanPending.get()) {
          return true;
        }
        else { // not synchronizing similar code in doScheduleUpdate
          doScheduleUpdate(null);
        }
      }
      myRunWhenIndexed.addLast(s::up);
      // The limit drops by one step per loop, so the timeout comes after about 9000 waits.
      limit = 1000L * 60L * 15L; // 15min
      step = 100;
    }
    while (!s.waitFor(step)) {
      // Each wait also flushes pending symbol-table files in smart mode and, on the event thread,
      // pumps queued events, so work that waits on them can make progress.
      DumbService.getInstance(myProject).runReadActionInSmartMode(() -> FileSymbolTablesCache.getInstance(myProject).ensurePendingFilesProcessed());
      if (ApplicationManager.getApplication().isDispatchThread()) {
        UIUtil.dispatchAllInvocationEvents();
      }
      limit = limit - step;
      if(limit <= 0) {
        PerformanceWatcher.dumpThreadsToConsole("Thread dump:");
        throw new TimeoutException();
      }
    }
    synchronized (myRunWhenIndexed) {
      // After waking, true means every queued callback, including this one, has been run.
      return myRunWhenIndexed.isEmpty();
    }
  }

  @Override
  public String toString() {
    return "CidrTestListUpdater{" + myFramework.getFrameworkId() + '}';
  }

  @TestOnly
  public static void setSchedulingDisabledInTests(Boolean value) {
    ourSchedulingDisabledInTests = value;
  }

  @TestOnly
  public static Boolean getSchedulingDisabledInTests() {
    return ourSchedulingDisabledInTests;
  }

  @TestOnly
  public static void setTaskExecutionDisabledInTests(boolean value) {
    ourTaskExecutionDisabledInTests = value;
  }

  /**
   * The scan polls isCanceled often, so that poll serves as a clock. Once the configured time has
   * passed, the first poll after it asks the indexing task to show the suspendable task, and
   * myFirst keeps this to one request.
   */
  class CidrProgressIndicatorBase extends AbstractProgressIndicatorExBase implements StandardProgressIndicator {
    boolean myFirst = true;
    private final long myStartTimeMs = System.currentTimeMillis();
    private final int myTimeoutBeforeShowTestIndexingUI = AdvancedSettings.getInt("cidr.test.framework.showIndexingAsTask.before.visible.ms");

    @Override
    public final boolean isCanceled() {
      long timeoutMS = System.currentTimeMillis() - myStartTimeMs;
      if (timeoutMS > myTimeoutBeforeShowTestIndexingUI && myFirst) {
        myFirst = false;
        myIndexingTask.showSuspendableTestIndexingTask();
      }
      return super.isCanceled();
    }
  }
}
