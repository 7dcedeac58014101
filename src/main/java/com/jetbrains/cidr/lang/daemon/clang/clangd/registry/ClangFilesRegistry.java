/*
 * Tracks, per file url, a chain of versioned ClangFile objects that mirror the operations sent to
 * clangd, plus one shared key-value store per url whose state lasts across versions. All changes
 * go through RegistryModifier, which modify and apply create while holding myLock. nextVersion
 * works out a signed version from the previous one and the operation, then creates the file. If
 * the file expects diagnostics it joins a bounded per-url pending queue, and postCreate hooks the
 * operation future so the remote version and open state are written only on success. Pending
 * entries leave the queue once all their answer futures finish, and listeners hear about created
 * files and shared-data changes.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.registry;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.clang.ClangDebugLevel;
import com.jetbrains.cidr.lang.daemon.clang.ClangResponseTimeoutException;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangHighlighting;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.namehint.ClangNamehintInfo;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyDiagnostic;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registry of versioned {@link ClangFile} instances per file url.
 * Versions of opened files are positive, versions of closed files are negative.
 * For every url the latest file, its pending requests and the data shared between its versions are kept.
 */
public final class ClangFilesRegistry {
  private static final Logger LOG = Logger.getInstance(ClangFilesRegistry.class.getName());
  /**
   * Both flags are constant false, and nothing reads them.
   */
  private static final boolean LOG_VERSIONS = false;
  private static final boolean DEBUG_KEEP_HISTORY = false;
  /**
   * isOpened treats any internal version at or above this value as opened.
   */
  private static final int FILE_INITIAL_VERSION = 2; // first version of an opened file, closed files start from its negation
  /**
   * Internal versions never equal this value: they start at 2 or -2 and only move away from zero,
   * and incVersion asserts it.
   */
  private static final int REMOTE_FILE_INITIAL_VERSION = 0;

  /**
   * When the queue is full, the oldest pending entry is completed exceptionally before the new one
   * is added.
   */
  static final int FILES_STORAGE_SIZE = 32; // max number of pending requests for one file
  /**
   * Registry-wide counter stamped on every created file for all urls. It changes only in
   * putNextFile, reached from nextVersion, so it relies on the myLock held by modify and apply
   * rather than on volatile.
   */
  private long myGlobalVersionCounter = 0;
  /**
   * Volatile because getMaxSizeOfPending reads it without the lock; as a running maximum it only
   * grows.
   */
  private volatile int myMaxSizeOfPending = 0; // the maximum number of simultaneously pending requests

  @NotNull
  private final ClangUrlConverter myConverter;
  @NotNull
  private final Map<String, ClangFilesStorage> myUrl2LatestFileMap = new HashMap<>();

  @NotNull
  private final List<ClangFilesRegistryListener> myListeners = new CopyOnWriteArrayList<>();
  @NotNull
  private final Set<String> myUnsavedFiles = ContainerUtil.newConcurrentSet();
    // access to myUrl2LatestFileMap is guarded by lock
  @NotNull
  private final Object myLock = new Object();

  public ClangFilesRegistry() {
    this(new ClangUrlConverter());
  }

  public ClangFilesRegistry(@NotNull ClangUrlConverter converter) {
    myConverter = converter;
  }

  /**
   * Invoke with every modification.
   */
  public void modify(@NotNull Consumer<RegistryModifier> modifier) {
    // Holding myLock for the whole consumer makes each modification atomic against every other
    // modify or apply call, including the queries below, which also go through apply.
    synchronized (myLock) {
      modifier.accept(new RegistryModifier());
    }
  }

  public void modifyWithRead(@NotNull Consumer<RegistryModifier> modifier) {
    // Takes the platform read lock first and myLock inside it, so the modifier may touch VFS, as
    // nextVersion(ClangFile, ...) does after asserting read access.
    ReadAction.run(() -> modify(modifier));
  }

  public <T> T apply(@NotNull Function<RegistryModifier, T> modifier) {
    synchronized (myLock) {
      return modifier.apply(new RegistryModifier());
    }
  }

  public <T> T applyWithRead(@NotNull Function<RegistryModifier, T> modifier) {
    return ReadAction.compute(() -> apply(modifier));
  }

  public void addListener(@NotNull ClangFilesRegistryListener listener) {
    myListeners.add(listener);
  }

  public void clearListeners() {
    myListeners.clear();
  }

  /**
   * Information from a particular returned instance is partially obsolete in general and
   * must be requested again if necessary.
   */
  @NotNull
  public List<ClangFile> getFiles() {
    // Collects the latest version of each registered url into a new list under the lock, so later
    // registrations do not change the result.
    return apply(modifier -> {
      final ArrayList<ClangFile> files = new ArrayList<>(myUrl2LatestFileMap.size());
      for (ClangFilesStorage list : myUrl2LatestFileMap.values()) {
        final ClangFileImpl last = list.getLast();
        // The storage is created inside nextVersion, which sets its last file before the lock is
        // released, so a registered url always has one.
        assert last != null;
        files.add(last);
      }
      return files;
    });
  }

  /**
   * Snapshot of unsaved files.
   */
  @NotNull
  public Set<String> getUnsavedFiles() {
    // A copy, so callers can iterate while the live set keeps changing.
    return new HashSet<>(myUnsavedFiles);
  }

  @Nullable
  public ClangFile getOpenedFile(@NotNull String url) {
    final ClangFileImpl clangFile = getFileImpl(url);
    // Only the newest version counts: if it is a close, this returns null even while an older
    // opened version is still pending.
    return clangFile != null && clangFile.isOpened() ? clangFile : null;
  }

  @Nullable
  public ClangFile getClosedFile(@NotNull String url) {
    final ClangFileImpl clangFile = getFileImpl(url);
    return clangFile != null && !clangFile.isOpened() ? clangFile : null;
  }

  /**
   * Calculated for local data.
   */
  public boolean isOpenedLocally(@NotNull String url) {
    // Local means the latest version recorded here, whether or not clangd has confirmed it;
    // compare isOpenedRemotely.
    return getOpenedFile(url) != null;
  }

  /**
   * Calculated for local data.
   */
  public boolean isClosedLocally(@NotNull String url) {
    return getClosedFile(url) != null;
  }

  public boolean isLatest(@NotNull ClangFile clangFile) {
    return isLatest(clangFile.getUrl(), clangFile.getVersion());
  }

  public boolean isLatest(@NotNull String url, int version) {
    final ClangFile curClangFile = getFileImpl(url);
    assert curClangFile != null : "Why client possess opened file which is not registered?!";
    // Both sides are absolute versions, so open state does not matter here: a latest internal -4
    // matches version 4.
    return curClangFile.getVersion() == version;
  }

  public boolean isOpenedRemotely(@NotNull String url) {
    return apply(modifier -> {
      final ClangFilesStorage storage = myUrl2LatestFileMap.get(url);
      // The remote flag is written only by postCreate after an operation succeeds, so it lags
      // behind the local state. An unregistered url counts as not opened.
      return storage != null && ClangFileRemoteProperties.REMOTE_IS_OPENED.getValue(storage.getShared());
    });
  }

  public boolean isClosedRemotely(@NotNull String url) {
    // Also true for urls that were never registered.
    return !isOpenedRemotely(url);
  }

  public boolean isRegistered(@NotNull String url) {
    return getFile(url) != null;
  }

  @Nullable
  public ClangFile getFile(@NotNull String url) {
    return getFileImpl(url);
  }

  @Nullable
  private ClangFileImpl getFileImpl(@NotNull String url) {
    return apply(modifier -> {
      final ClangFilesStorage files = myUrl2LatestFileMap.get(url);
      return files != null ? files.getLast() : null;
    });
  }

  @Nullable
  public ClangFile getFile(@NotNull String url, int version) {
    return apply(modifier -> {
      final ClangFilesStorage files = myUrl2LatestFileMap.get(url);
      if (files == null) return null;
      // Versions are compared as absolute values. A version that is neither the latest nor still
      // in the pending queue, for example one whose answers already arrived, yields null.
      if (files.getLast().getVersion() == version) {
        return files.getLast();
      }
      final Ref<ClangFile> found = Ref.create();
      // Returning false stops the scan at the first match.
      files.forEachPending(pending -> {
        if (pending.getVersion() == version) {
          found.set(pending);
          return false;
        }
        return true;
      });
      return found.get();
    });
  }

  @NotNull
  public String getStats(String linePrefix) {
    return apply(modifier -> linePrefix + "Registered files number = " + myUrl2LatestFileMap.size() + "\n" +
                             linePrefix + "Max size of pending requests queue = " + myMaxSizeOfPending + "\n");
  }

  int getMaxSizeOfPending() {
    return myMaxSizeOfPending;
  }

  int getSizeOfPending(@NotNull String url) {
    return apply(modifier -> {
      final ClangFilesStorage files = myUrl2LatestFileMap.get(url);
      // -1 tells an unknown url apart from a registered one with an empty queue.
      return files != null ? files.sizeOfPending() : -1;
    });
  }

  public void debugPrintHistory(@NotNull String url) {
  }

  /**
   * Per-url store shared by all versions of a file, and every put notifies the registry's
   * listeners with the url. It is a plain HashMap with no lock of its own; the code shown reaches
   * it through RegistryModifier or postCreate's modify, both under myLock.
   */
  private static final class ClangFileSharedDataImpl implements ClangFileSharedData {
    @NotNull
    private final String myUrl;
    @NotNull
    private final List<ClangFilesRegistryListener> myListeners; // shared by owner
    @NotNull
    private final Map<Key<?>, Object> myData = new HashMap<>();

    ClangFileSharedDataImpl(@NotNull String url, @NotNull List<ClangFilesRegistryListener> listeners) {
      myUrl = url;
      myListeners = listeners;
    }

    @Override
    @NotNull
    public Set<Key<?>> keys() {
      // Returns the live key view of the map, not a copy.
      return myData.keySet();
    }

    @Override
    public <T> void put(@NotNull Key<T> key, T data) {
      myData.put(key, data);
      // Listeners fire on every put, even when the value equals the one already stored.
      fireOnSharedDataPut(myUrl, key, data);
    }

    @Override
    public <T> T get(@NotNull Key<T> key) {
      // Uses containsKey rather than a null check, so an explicitly stored null comes back as is
      // and is not replaced by the default.
      if (myData.containsKey(key)) return (T)myData.get(key);
      // For a missing key the default is stored, firing onSharedDataPut, only when it is non-null.
      // A null default is therefore computed again on each call.
      final T val = key.createDefaultValue();
      if (val != null) {
        put(key, val);
      }
      return val;
    }

    @Override
    public void dropRemoteProperties() {
      // Removes through the iterator so the key set is not changed behind the loop, which would
      // throw ConcurrentModificationException.
      for (Iterator<Key<?>> keysIter = myData.keySet().iterator(); keysIter.hasNext(); ) {
        final Key<?> nextKey = keysIter.next();
        if (nextKey.isRemoteProperty()) {
          keysIter.remove();
        }
      }
      // Fired once per call, even when no remote key was present.
      fireOnSharedRemotePropertiesDropped(myUrl);
    }

    private void fireOnSharedDataPut(@NotNull String url, @NotNull Key<?> key, @Nullable Object data) {
      for (ClangFilesRegistryListener listener : myListeners) {
        listener.onSharedDataPut(url, key, data);
      }
    }

    private void fireOnSharedRemotePropertiesDropped(@NotNull String url) {
      for (ClangFilesRegistryListener listener : myListeners) {
        listener.onSharedRemotePropertiesDropped(url);
      }
    }
  }

  /**
   * The methods here use myUrl2LatestFileMap and the global counter without synchronizing. They
   * rely on the caller holding myLock, as modify and apply do when they create an instance.
   */
  public final class RegistryModifier {
    /**
     * This method is used to notify that information about file in clangd is no more actual.
     * Necessary data to create new {@link ClangFile} will be copied.
     *
     * @param file      is the current file
     * @param operation associated operation which requested by user
     * @return appended {@link ClangFile} with the result of operation is still pending
     */
    @NotNull
    public ClangFile nextVersion(@NotNull ClangFile file, @NotNull ClangFile.Operation operation) {
      // withVirtualFile yields null when the file is missing, invalid or now has a different url;
      // the new version then carries no virtual file.
      ApplicationManager.getApplication().assertReadAccessAllowed(); // VFS is used
      return nextVersion(file.getUrl(), file.withVirtualFile(vf -> vf), operation);
    }

    /**
     * This method is used to notify that information about file in clangd is no more actual.
     * Necessary data to create new {@link ClangFile} will be copied.
     *
     * @param url       is file name
     * @param file      is the virtual file, if any
     * @param operation associated operation which requested by user
     * @return appended {@link ClangFile} with the result of operation is still pending
     */
    @NotNull
    public ClangFile nextVersion(@NotNull String url, @Nullable VirtualFile file, @NotNull ClangFile.Operation operation) {
      // The first call for a url creates its storage and shared data. putNextFile below sets the
      // storage's last file before the lock is released.
      ClangFilesStorage files = myUrl2LatestFileMap.get(url);
      if (files == null) {
        files = new ClangFilesStorage(new ClangFileSharedDataImpl(url, myListeners), FILES_STORAGE_SIZE);
        myUrl2LatestFileMap.put(url, files);
      }

      final ClangFileImpl prevFile = files.getLast();
      final ClangFile nextFile;
      if (prevFile != null) {
        // Continues from the signed internal version: for example a previous -4 with Open gives 5,
        // and a previous 3 with Change gives 4.
        final int nextVersion = incVersion(prevFile.getInternalVersion(), operation);
        nextFile = putNextFile(files, url, file, nextVersion, operation);
      }
      else {
        // With no previous version, Open starts at 2 and any other operation at -2.
        final int nextVersion = firstVersion(operation);
        nextFile = putNextFile(files, url, file, nextVersion, operation);
      }
      // Runs after the file is stored as the latest, so listeners and completion callbacks already
      // see it registered.
      postCreate(files, file, nextFile, operation);
      return nextFile;
    }

    @NotNull
    public ClangFileSharedData getSharedData(@NotNull ClangFile file) {
      final ClangFileSharedData data = getSharedData(file.getUrl());
      assert data != null; // for internal use, file must not be removed from registry map
      return data;
    }

    @Nullable
    public ClangFileSharedData getSharedData(@NotNull String url) {
      final ClangFilesStorage storage = myUrl2LatestFileMap.get(url);
      return storage != null ? storage.getShared() : null;
    }

    @NotNull
    public Set<String> getUnsavedFiles() {
      // The live set, unlike ClangFilesRegistry.getUnsavedFiles, which returns a copy.
      return myUnsavedFiles;
    }

    public void dropRemoteState() {
      // First the unsaved set is emptied. Then pending requests that ClangFile.isInDoneState
      // accepts are completed, and finally each url's remote properties are removed and listeners
      // told. Local versions and the rest of the pending queues stay as they are.
      myUnsavedFiles.clear();
      completePendingAnswers();
      for (final ClangFilesStorage filesList : myUrl2LatestFileMap.values()) {
        // getLast is non-null for every stored url, and getSharedData looks the storage up again
        // by that file's url.
        getSharedData(filesList.getLast()).dropRemoteProperties();
      }
    }

    public void completePendingAnswers() {
      for (final ClangFilesStorage filesList : myUrl2LatestFileMap.values()) {
        // Only pending entries accepted by ClangFile.isInDoneState have their answers completed,
        // and the others stay queued. The predicate always returns true, so every entry is
        // visited.
        filesList.forEachPending(pending -> {
          if (ClangFile.isInDoneState(pending)) {
            ClangFile.completeAnswers(pending);
          }
          return true;
        });
      }
    }
  }

  /**
   * One version of a file: url, virtual file, signed version and operation are fixed at
   * construction. Its futures are completed later outside this class, and the storage drops the
   * version from the pending queue once all its answers finish.
   */
  private class ClangFileImpl extends UserDataHolderBase implements ClangFile {
    /**
     * Value of the registry-wide counter at creation; each instance gets a distinct value,
     * increasing across all urls.
     */
    private final long myGlobalVersion;
    @NotNull
    private final String myUrl; // immutable
    @Nullable
    private final VirtualFile myFile; // immutable, must be accessed under read action
    private final int myVersion; // immutable, positive when opened, negative when closed
    @NotNull
    private final Operation myOperation; // immutable
    /**
     * {@link CompletableFuture} with result indicating whether the operation is complete.
     */
    @NotNull
    private final CompletableFuture<Boolean> myOperationState = new CompletableFuture<>();
    @NotNull
    private final CompletableFuture<Supplier<List<ClangDiagnostic>>> myDiagnostics = new CompletableFuture<>();
    @NotNull
    private final CompletableFuture<Supplier<List<ClangHighlighting>>> myHighlightings = new CompletableFuture<>();
    @NotNull
    private final CompletableFuture<Supplier<List<ClangTidyDiagnostic>>> myOurTidyDiagnostics = new CompletableFuture<>(); // clang-tidy diagnostics, calculated using built-in checks
    @NotNull
    private final CompletableFuture<Supplier<List<ClangTidyDiagnostic>>> myTidyDiagnostics = new CompletableFuture<>(); // clang-tidy diagnostics, calculated by clang-tidy
    @NotNull
    private final CompletableFuture<Supplier<List<ClangNamehintInfo>>> myNamehints = new CompletableFuture<>();
    @NotNull
    private final CompletableFuture<Supplier<List<ClangDiagnostic>>> myClazyDiagnostics = new CompletableFuture<>();

    ClangFileImpl(@NotNull String url, @NotNull String path, @Nullable VirtualFile file, int version, @NotNull Operation op,
                  long globalVersion) {
      myGlobalVersion = globalVersion;
      myUrl = url;
      myFile = file;
      myVersion = version;
      myOperation = op;
      // Timing logs are attached only at info debug level and only for operations that expect
      // diagnostics. startTime is taken at construction, so each log measures from version
      // creation to that future's completion.
      if (ClangDebugLevel.isInfoOrMore() && op.getExpectDiagnostics()) {
        final long startTime = System.currentTimeMillis();
        final String fileName = new File(path).getName();
        myDiagnostics.thenAccept(res -> {
          final long diagnosticsCalculationDuration = System.currentTimeMillis() - startTime;
          ClangUtils.infoClangd(LOG, "Calculation of diagnostics for " + fileName + " took " + diagnosticsCalculationDuration + " ms");
        });
        myHighlightings.thenAccept(res -> {
          final long highlightingsCalculationDuration = System.currentTimeMillis() - startTime;
          ClangUtils.infoClangd(LOG, "Calculation of highlightings for " + fileName + " took " + highlightingsCalculationDuration + " ms");
        });
        myOurTidyDiagnostics.thenAccept(res -> {
          final long calculationDuration = System.currentTimeMillis() - startTime;
          ClangUtils.infoClangd(LOG, "Calculation of our clang-tidy diagnostics for " + fileName + " took " + calculationDuration + " ms");
        });
        myTidyDiagnostics.thenAccept(res -> {
          final long tidyDiagnosticsCalculationDuration = System.currentTimeMillis() - startTime;
          ClangUtils.infoClangd(LOG, "Calculation of clang-tidy diagnostics for " + fileName + " took " + tidyDiagnosticsCalculationDuration + " ms");
        });
        myNamehints.thenAccept(res -> {
          final long namehintCalculationDuration = System.currentTimeMillis() - startTime;
          ClangUtils.infoClangd(LOG, "Calculation of clang namehints diagnostics for " + fileName + " took " + namehintCalculationDuration + " ms");
        });
      }
    }

    @Override
    public long getGlobalVersion() {
      return myGlobalVersion;
    }

    @Override
    @NotNull
    public String getUrl() {
      return myUrl;
    }

    @Override
    @NotNull
    public String getName() {
      final String url = getUrl();
      final int index = url.lastIndexOf('/');
      return index == -1 ? url : url.substring(index + 1);
    }

    @Nullable
    @Override
    public <T> T withVirtualFile(@NotNull Function<VirtualFile, T> consumer) {
      return withVirtualFile(consumer, null);
    }

    @Override
    @Nullable
    public <T> T withVirtualFile(@NotNull final Function<VirtualFile, T> consumer, @Nullable final BooleanSupplier expireCondition) {
      final Ref<T> computed = Ref.create(null);
      final Runnable r = () -> {
        // Yields null, without calling consumer, when there is no file, the file is invalid, or
        // its current url no longer equals the registered one.
        if (myFile == null) return;
        if (!myFile.isValid()) return;
        if (!myUrl.contentEquals(myFile.getUrl())) return;
        computed.set(consumer.apply(myFile));
      };
      // The check and the consumer run inside a Clang read action, since the VirtualFile must be
      // accessed under one; if r does not run, null is returned.
      ClangLanguageServiceUtils.runClangReadAction(r, expireCondition);
      return computed.get();
    }

    @Override
    public int getVersion() {
      // Hides the sign: internal -5 (closed) and 5 both report 5, so callers see versions rise by
      // one per nextVersion.
      return Math.abs(myVersion);
    }

    @Override
    public boolean isOpened() {
      // Opened versions are at least 2, because opening starts at 2 and only increases, while
      // closed versions are negative.
      return getInternalVersion() >= FILE_INITIAL_VERSION;
    }

    @NotNull
    @Override
    public Operation getOperation() {
      return myOperation;
    }

    @Override
    @NotNull
    public CompletableFuture<Boolean> getOperationState() {
      return myOperationState;
    }

    @Override
    @NotNull
    public CompletableFuture<Supplier<List<ClangDiagnostic>>> getDiagnostics() {
      return myDiagnostics;
    }

    @Override
    @NotNull
    public CompletableFuture<Supplier<List<ClangHighlighting>>> getHighlightings() {
      return myHighlightings;
    }

    @Override
    @NotNull
    public CompletableFuture<Supplier<List<ClangTidyDiagnostic>>> getOurTidyDiagnostics() {
      return myOurTidyDiagnostics;
    }

    @Override
    @NotNull
    public CompletableFuture<Supplier<List<ClangTidyDiagnostic>>> getTidyDiagnostics() {
      return myTidyDiagnostics;
    }

    @NotNull
    @Override
    public CompletableFuture<Supplier<List<ClangNamehintInfo>>> getNamehints() {
      return myNamehints;
    }

    @NotNull
    @Override
    public CompletableFuture<Supplier<List<ClangDiagnostic>>> getClazyDiagnostics() {
      return myClazyDiagnostics;
    }

    private int getInternalVersion() {
      return myVersion;
    }

    @Override
    public String toString() {
      // Goes through apply and so takes myLock. The shared data is looked up by url, and
      // getSharedData assert-fails if the url is not registered.
      return apply(modifier -> {
        final ClangFileSharedData data = modifier.getSharedData(this);
        return getUrl() + "([" + getOperation().name() + ", " + getVersion() + ", " + (isOpened() ? "Opened" : "Closed") + "] -> [" +
               ClangFileRemoteProperties.REMOTE_OPERATION.getValue(data) + ", " + ClangFileRemoteProperties.REMOTE_VERSION
                 .getValue(data) +
               ", " + (ClangFileRemoteProperties.REMOTE_IS_OPENED.getValue(data) ?
                       "Opened" : "Closed") + "])";
      });
    }
  }

  /**
   * Keeps a reference to the previous version, forming a backward chain reachable through
   * getPrevious.
   */
  private class TracingClangFileImpl extends ClangFileImpl {
    @Nullable
    private final TracingClangFileImpl myPrevious;

    TracingClangFileImpl(@Nullable TracingClangFileImpl previous, @NotNull String url, @NotNull String path, @Nullable VirtualFile file, int version, @NotNull Operation op,
                         long globalVersion) {
      super(url, path, file, version, op, globalVersion);
      myPrevious = previous;
    }

    @Nullable
    public TracingClangFileImpl getPrevious() {
      return myPrevious;
    }
  }

  @NotNull
  private ClangFileImpl putNextFile(@NotNull ClangFilesStorage files, @NotNull String url, @Nullable VirtualFile file, int nextVersion, @NotNull ClangFile.Operation op) {
    // Stamps the current global counter and then advances it. myConverter turns the url into a
    // path, which the constructor uses only for the file name in timing logs.
    final ClangFileImpl nextFile =
      new ClangFileImpl(url, myConverter.fromUri(url), file, nextVersion, op, myGlobalVersionCounter);
    myGlobalVersionCounter += 1;
    // The new file becomes the storage's latest and, if it expects diagnostics, joins the pending
    // queue.
    files.onClangFileCreated(nextFile);
    // Measured right after the add, so it captures the peak queue length.
    myMaxSizeOfPending = Math.max(myMaxSizeOfPending, files.sizeOfPending());
    return nextFile;
  }

  private void postCreate(@NotNull ClangFilesStorage files, @Nullable VirtualFile virtualFile, @NotNull ClangFile file, @NotNull ClangFile.Operation op) {
    // If the state future is already complete, the callback runs at once on this thread and
    // re-enters myLock, which this thread already holds.
    file.getOperationState().thenAccept(success -> {
      if (success) {
        modify(modifier -> {
          final ClangFileSharedData sharedData = modifier.getSharedData(file);
          // update remote properties only after the operation has succeeded
          final int prevVersion = ClangFileRemoteProperties.REMOTE_VERSION.getValue(sharedData);
          // getVersion is absolute, so the remote version rises regardless of open or closed
          // state.
          sharedData.put(ClangFileRemoteProperties.REMOTE_VERSION, file.getVersion());
          if (isOpeningOp(op)) {
            sharedData.put(ClangFileRemoteProperties.REMOTE_IS_OPENED, true);
          }
          else if (isClosingOp(op)) {
            sharedData.put(ClangFileRemoteProperties.REMOTE_IS_OPENED, false);
          }
          sharedData.put(ClangFileRemoteProperties.REMOTE_OPERATION, op);
          // Successes must be recorded in increasing version order; if an older version succeeds
          // after a newer one, this assert fails when assertions are enabled.
          assert prevVersion < file.getVersion() : "Wrong order of operations!";
        });
      }
    });
    // Operations without diagnostics never join the pending queue, and their answers are completed
    // here immediately.
    if (!op.getExpectDiagnostics()) {
      ClangFile.completeAnswers(file);
    }
    // a canceller completes all other cancellable pending requests
    if (files.sizeOfPending() > 0 && op.isCanceller()) {
      final List<ClangFile> toComplete = new ArrayList<>(files.sizeOfPending());
      files.forEachPending(candidate -> {
        if (candidate != file && candidate.getOperation().isCancellable()) {
          toComplete.add(candidate);
        }
        return true;
      });
      for (ClangFile cf : toComplete) {
        ClangFile.completeAnswers(cf);
      }
    }
    if (virtualFile != null) {
      // Stamp and count are taken when this version is created, not when its operation finishes.
      file.putUserData(ClangFile.MODIFICATION_STAMP, virtualFile.getModificationStamp());
      file.putUserData(ClangFile.MODIFICATION_COUNT, virtualFile.getModificationCount());
    }
    // Listeners are notified last, after the pending bookkeeping, while myLock is still held.
    fireOnCreated(file);
  }

  private void fireOnCreated(@NotNull ClangFile file) {
    for (ClangFilesRegistryListener listener : myListeners) {
      listener.onCreated(file);
    }
  }

  private static int firstVersion(@NotNull ClangFile.Operation op) {
    if (isOpeningOp(op)) {
      return FILE_INITIAL_VERSION;
    }
    else {
      return -FILE_INITIAL_VERSION;
    }
  }

  /**
   * The absolute value always grows by one, and the operation decides the sign. Opening makes it
   * positive (3 to 4, -4 to 5), closing makes it negative (3 to -4, -4 to -5), and other
   * operations keep the sign (3 to 4, -4 to -5).
   */
  private static int incVersion(int version, @NotNull ClangFile.Operation op) {
    assert version != REMOTE_FILE_INITIAL_VERSION;
    if (isOpeningOp(op)) {
      if (version > 0) {
        return version + 1;
      }
      else {
        return -version + 1;
      }
    }
    else if (isClosingOp(op)) {
      if (version > 0) {
        return -version - 1;
      }
      else {
        return version - 1;
      }
    }
    else {
      if (version > 0) {
        return version + 1;
      }
      else {
        return version - 1;
      }
    }
  }

  /**
   * The switch lists every known operation; a new constant throws AssertionError here and in
   * isClosingOp until it is added to both.
   */
  private static boolean isOpeningOp(@NotNull ClangFile.Operation op) {
    switch (op) {
      case Open:
        return true;
      case Close:
      case Delete:
      case Change:
      case Reparse:
      case StrongReparse:
      case CancelParse:
        return false;
      default:
        throw new AssertionError("Unexpected operation " + op);
    }
  }

  /**
   * Delete is treated like Close, so the next version after it is negative.
   */
  private static boolean isClosingOp(@NotNull ClangFile.Operation op) {
    switch (op) {
      case Open:
      case Change:
      case Reparse:
      case StrongReparse:
      case CancelParse:
        return false;
      case Close:
      case Delete:
        return true;
      default:
        throw new AssertionError("Unexpected operation " + op);
    }
  }

  /**
   * Stores pending {@link ClangFile} instances for a particular file along with the latest one.
   */
  private static class ClangFilesStorage {
    /**
     * FIFO of versions still awaiting answers, oldest first. It is guarded by this storage's
     * monitor rather than myLock, because removals run from future callbacks on whatever thread
     * completes them.
     */
    @NotNull
    private final ArrayDeque<ClangFileImpl> myPending;
    private final int myMaxSize;
    /**
     * The same shared-data object serves all versions of the url.
     */
    private final ClangFileSharedDataImpl myShared;

    /**
     * Read without synchronizing on the storage.
     */
    private volatile ClangFileImpl myLast;

    ClangFilesStorage(@NotNull ClangFileSharedDataImpl shared, int size) {
      myPending = new ArrayDeque<>(size);
      myMaxSize = size;
      myShared = shared;
    }

    public ClangFileImpl getLast() {
      return myLast;
    }

    public ClangFileSharedData getShared() {
      return myShared;
    }

    public synchronized void onClangFileCreated(final ClangFileImpl t) {
      // The latest file is replaced for every version, pending or not.
      myLast = t;
      if (isPendingRequest(t)) {
        if (myMaxSize == myPending.size()) {
          // Queue is overflown, complete the oldest pending request so nothing is left unhandled
          final ClangFileImpl toRemove = myPending.peekFirst();
          ClangFile.completeAnswersExceptionally(toRemove, new ClangResponseTimeoutException("Removing pending request, the answer hasn't come yet."));
          // The assert expects the exceptional completion to reach removeWhenDone synchronously on
          // this thread through the whenComplete below, which the reentrant monitor allows,
          // leaving one slot free.
          assert myPending.size() == myMaxSize - 1 : "Why pending request wasn't removed automatically?";
        }
        myPending.addLast(t);
        // Removal waits until all answers finish, normally or exceptionally. If they are already
        // complete, removeWhenDone runs at once and the file leaves the queue immediately.
        CompletableFuture.allOf(ClangFile.getAllAnswers(t)).whenComplete((data, ex) -> removeWhenDone(t));
      }
    }

    private synchronized void removeWhenDone(@NotNull ClangFile t) {
      assert isPendingRequest(t);
      // Fast path for the most recently added request, otherwise search from the beginning.
      if (myPending.peekLast() == t) {
        myPending.removeLast();
      }
      else {
        myPending.removeFirstOccurrence(t);
      }
    }

    public synchronized int sizeOfPending() {
      return myPending.size();
    }

    public synchronized void forEachPending(@NotNull Predicate<ClangFile> consumer) {
      // The predicate runs while this storage's monitor is held, and returning false stops the
      // loop early.
      for (ClangFile pending : myPending) {
        if (!consumer.test(pending)) {
          return;
        }
      }
    }

    private static boolean isPendingRequest(@NotNull ClangFile file) {
      // Pending means the operation expects diagnostics, the same test postCreate uses to decide
      // when to complete answers immediately.
      return file.getOperation().getExpectDiagnostics();
    }
  }
}
