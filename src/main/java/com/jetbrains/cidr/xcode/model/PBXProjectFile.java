/*
 * Loads a project.pbxproj into an id-keyed object map, answers lookups over its targets,
 * references, build files and groups, tracks edits, and writes the model back as text. load reads
 * the text and parses it into a fresh map, then swaps it in and resets the caches. finishLoading
 * then resolves the base directory and drops build files that have no file reference. Read queries
 * build lazy indexes inside one ReferencesCache instance under myCacheLock. addObject,
 * removeObjects and updateBuildFile patch those indexes in place when they are already built, and
 * resetReferencesCache discards them all. Every shared collection is bound to one RWAChecker,
 * which lock, isModified and save consult.
 */
package com.jetbrains.cidr.xcode.model;

import com.google.common.collect.ImmutableList;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.fileEditor.impl.LoadTextUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.util.UserDataHolderEx;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.StandardFileSystems;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.intellij.util.Function;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MostlySingularMultiMap;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.InvalidSpecException;
import com.jetbrains.cidr.xcode.RWAList;
import com.jetbrains.cidr.xcode.RWAMap;
import com.jetbrains.cidr.xcode.RWASet;
import com.jetbrains.cidr.xcode.RWASupport;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingsProvider;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.CachingBuildSettingsResolver;
import com.jetbrains.cidr.xcode.pbxproj.ObjectReference;
import com.jetbrains.cidr.xcode.pbxproj.PbxId;
import com.jetbrains.cidr.xcode.pbxproj.PbxReader;
import com.jetbrains.cidr.xcode.pbxproj.PbxWriter;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public class PBXProjectFile implements XCContainer, XCLoadable, UserDataHolderEx {
  public final static String PROJECT_FILE = "project.pbxproj";

  /**
   * Orders project files by name ignoring case, since the third argument to StringUtil.compare is
   * ignoreCase; for example "alpha" sorts before "Beta".
   */
  public final static Comparator<PBXProjectFile> COMPARATOR =  (o1, o2) -> StringUtil.compare(o1.getName(), o2.getName(), true);

  @NotNull private final Project myProject;
  @NotNull private final VirtualFile myProjectRoot;
  @NotNull private final VirtualFile myPBXProjFile;

  /**
   * Format versions are read from the archiveVersion and objectVersion attributes on each parse.
   * The initial values pass checkCompatibility until a file has been loaded.
   */
  private volatile int myArchiveVersion = 1;
  private volatile int myObjectVersion = 45;
  /**
   * Set by finishLoading from projectDirPath, so it is only meaningful after the first load or
   * parseInTests completes.
   */
  @NotNull private VirtualFile myBaseDir;

  /**
   * Root project object. It is null until the first parse, which is how load tells a first load
   * from a reload.
   */
  private volatile PBXProject myProjectObject;
  /**
   * Every object keyed by id, backed by the LinkedHashMap from createObjectsMap so iteration keeps
   * insertion order.
   */
  private final RWAMap<PbxId, PBXObject> myObjects;

  private final PBXUserFile myUserFile;
  /**
   * Shared by the objects map and by every cache collection, so one lock and one modified state
   * cover the whole model.
   */
  @NotNull private final RWAChecker myRWAChecker = new RWAChecker();

  @NotNull private final BuildSettingsProvider myBuildSettingsProvider;

  /**
   * Remembers the file and path a reference resolved to when it entered the file caches, so
   * removeRefFromCaches undoes exactly those entries even if the reference would resolve
   * differently now.
   */
  private static class ReferenceCacheEntry {
    @Nullable VirtualFile file;
    @Nullable String path;

    ReferenceCacheEntry(@Nullable VirtualFile file, @Nullable String path) {
      this.file = file;
      this.path = path;
    }
  }

  /**
   * Holds every lazily built index. resetReferencesCache replaces the whole instance, so all
   * fields start null or false and are rebuilt on next access. Fields are written under
   * myCacheLock; volatile lets the fast paths read them without the lock.
   */
  private final static class ReferencesCache {
    @Nullable
    private volatile RWAMap<PBXReference, PBXGroup> myReferenceToParentGroupMap = null;

    /**
     * Set last by initFileMaps, after all the file maps below are published, so a reader that sees
     * true also sees the maps.
     */
    private volatile boolean myFileCachesBuilt;
    @Nullable
    private volatile RWASet<PBXReference> myReferences = null;
    @Nullable
    private volatile RWASet<PBXFileReference> myFileReferences = null;
    @Nullable
    private volatile List<PBXTarget> myTargets = null;
    @Nullable
    private volatile MostlySingularMultiMap<XCBuildConfiguration, PBXTarget> myConfigToTargetMap;

    @Nullable
    private volatile RWAMap<PBXReference, ReferenceCacheEntry> myReferenceToCacheEntryMap = null;
    @Nullable
    private volatile RWAMap<VirtualFile, List<PBXReference>> myFileToReferencesMap = null;
    @Nullable
    private volatile RWAMap<String, List<VirtualFile>> myFileNameToFileMap = null;
    /**
     * Counting set: each file maps to how many references or associated roots contributed it, so
     * removing one contributor keeps the file while others remain.
     */
    @Nullable
    private volatile RWAMap<VirtualFile, Integer> myAllProjectFiles = null;
    /**
     * For each root file for which isAssociatedFileRoot holds, the descendant files that its walk
     * added to myAllProjectFiles.
     */
    @Nullable
    private volatile RWAMap<VirtualFile, Collection<VirtualFile>> myFileToAssociatedFilesMap;
    /**
     * Root file to the references that point at it as an associated root. The directory walk runs
     * only when the first such reference arrives.
     */
    @Nullable
    private volatile RWAMap<VirtualFile, List<PBXReference>> myFileToAssociatedRootMap;
    @Nullable
    private volatile FileRefTree myFileRefTree;

    /**
     * Set last by initBuildFilesMap, after the three build-file maps below are published.
     */
    private volatile boolean myBuildFileCacheBuilt;
    @Nullable
    private volatile RWAMap<PbxId, List<PBXBuildFile>> myReferenceIdToBuildFilesMap;
    /**
     * Reference id to the targets whose build phases contain a build file for it, paired with
     * those targets' build configurations.
     */
    @Nullable
    private volatile RWAMap<PbxId, Pair<List<PBXTarget>, List<XCBuildConfiguration>>> myReferenceIdToTargetsAndConfigsMap;
    @Nullable
    private volatile RWAMap<PBXBuildFile, Pair<PBXTarget, PBXBuildPhase>> myBuildFileToTargetAndPhase;

    /**
     * Cleared when a linked-project reference is added or removed. It is not volatile, so it is
     * read and written only under myCacheLock.
     */
    @Nullable
    private List<PBXProjectFile> myDirectlyLinkedProjects = null;
  }


  /**
   * Guards building, patching and replacing myCache.
   */
  @NotNull private final Object myCacheLock = new Object();
  @NotNull private volatile ReferencesCache myCache = new ReferencesCache();

  /**
   * When set, and only in unit-test mode, generateNextId hands out successive ids from it instead
   * of random ones.
   */
  @Nullable private volatile PbxId myCurrentIdInTests;

  @Nullable private final String myPredefinedProjectNameInTests;

  /**
   * Reused by getBuildFilesFor(VirtualFile) to turn each reference into its build files inside
   * flatMap.
   */
  @NotNull
  private final Function<PBXReference, List<PBXBuildFile>> myBuildFilesFunction = reference -> PBXProjectFile.this.getBuildFilesFor(reference);
  /**
   * User data is delegated to this separate holder.
   */
  @NotNull private final UserDataHolderEx myDataHolder = new UserDataHolderBase();

  public PBXProjectFile(@NotNull final Project project,
                        @NotNull final VirtualFile projectRoot,
                        @NotNull final VirtualFile pbxprojFile) {
    // Production path: random ids, and a name taken from the bundle directory.
    this(project, projectRoot, pbxprojFile, null, null);
  }

  public PBXProjectFile(@NotNull final Project project,
                        @NotNull final VirtualFile projectRoot,
                        @NotNull final VirtualFile pbxProjFile,
                        @Nullable final PbxId initialIdInTests,
                        @Nullable final String projectNameInTests) {
    myProject = project;
    myProjectRoot = projectRoot;
    myPBXProjFile = pbxProjFile;
    myObjects = createRWAObjectsMap();

    myUserFile = new PBXUserFile(this);
    // Resolves settings at project scope only: it returns this file and null for target,
    // configuration, SDK and architectures, and returns true from areSdkAndArchitectureOverridden.
    myBuildSettingsProvider = new CachingBuildSettingsResolver(project) {
      @NotNull
      @Override
      protected PBXProjectFile getProjectFile() {
        return PBXProjectFile.this;
      }

      @Nullable
      @Override
      protected PBXTarget getTarget() {
        return null;
      }

      @Nullable
      @Override
      protected XCBuildConfiguration getBuildConfiguration() {
        return null;
      }

      @Nullable
      @Override
      protected AppleSdk getSdk() {
        return null;
      }

      @Nullable
      @Override
      protected List<ArchitectureValue> getArchitectures() {
        return null;
      }

      @Override
      protected boolean areSdkAndArchitectureOverridden() {
        return true;
      }
    };

    myCurrentIdInTests = initialIdInTests;
    myPredefinedProjectNameInTests = projectNameInTests;
  }

  @NotNull
  RWAMap<PbxId, PBXObject> createRWAObjectsMap() {
    // Pairs a fresh LinkedHashMap with this file's checker, the same checker every cache
    // collection is given.
    return new RWAMap<>(createObjectsMap(), myRWAChecker);
  }

  @NotNull
  public static LinkedHashMap<PbxId, PBXObject> createObjectsMap() {
    return new LinkedHashMap<>();
  }

  @NotNull
  RWASupport.Checker getRWAChecker() {
    return myRWAChecker;
  }

  @NonNls
  public String getXCodeURL() {
    // Prefixes the absolute path of the pbxproj file with a fixed URL scheme.
    return "x-xcodeproj:" + myPBXProjFile.getPath();
  }

  @Override
  public void load(@NotNull ProjectFilesChanges changes) throws IOException {
    // The root object is null only before the first parse. A reload replaces live objects, so it
    // must run with write access.
    boolean firstLoad = myProjectObject == null;
    if (!firstLoad) {
      ApplicationManager.getApplication().assertWriteAccessAllowed();
    }

    CharSequence text = loadFile(myPBXProjFile);

    // Settings are snapshotted and compared only on a reload whose changes do not already report a
    // build-settings change; in any other case the comparison could add nothing.
    List<Object> buildSettingsBefore = Collections.emptyList();
    boolean shouldComputeBuildSettings = !firstLoad && !changes.areBuildSettingsChanged();
    if (shouldComputeBuildSettings) {
      buildSettingsBefore = collectBuildSettingsValues();
    }
    // Order matters: project objects are parsed first, then the user file loads against them, then
    // finishLoading resolves the base dir and clears the modified state.
    parsePbxProjectContext(text);
    myUserFile.load();
    finishLoading();
    if (shouldComputeBuildSettings) {
      // Compared with List.equals, so any difference in the project user settings or in any
      // configuration's declared or xcconfig settings counts as a change; editing one value in one
      // configuration makes sameSettings false.
      final boolean sameSettings = buildSettingsBefore.equals(collectBuildSettingsValues());
      changes.addBuildSettingsChange(!sameSettings);
    }
  }

  @NotNull
  public static CharSequence loadFile(VirtualFile file) throws IOException {
    // Missing, invalid or directory files and zero-length text both surface as IOException, so
    // callers handle one failure type.
    if (!file.isValid() || file.isDirectory()) {
      throw new IOException("File not found: " + file);
    }
    // Decodes the raw bytes as text according to the file's own encoding through LoadTextUtil.
    final CharSequence text = LoadTextUtil.getTextByBinaryPresentation(file.contentsToByteArray(), file);
    if (text.length() == 0) {
      throw new IOException("Project file is empty: " + file);
    }
    return text;
  }

  @Override
  public void checkCompatibility() throws IncompatibleVersionException {
    // compatibilityVersion is used only in the message; "unknown" fills in when it is absent.
    final String compatibility = getProjectObject().getString("compatibilityVersion", "unknown");
    // Accepted only when archiveVersion is exactly 1 and objectVersion is at least 45; for example
    // objectVersion 44 is rejected and 46 passes.
    if (myArchiveVersion != 1 || myObjectVersion < 45) {
      throw new IncompatibleVersionException(
        "Unsupported project format: '" + compatibility +
        "' (archiveVersion = " + myArchiveVersion + ", objectVersion = " + myObjectVersion + ").\n" +
        "Only 'Xcode 3.2' or newer format is supported. Please convert it with Xcode."
      );
    }
  }

  @NotNull
  private List<Object> collectBuildSettingsValues() {
    final Collection<XCBuildConfiguration> configurations = getObjects(XCBuildConfiguration.class);
    // Keyed by PbxId rather than by configuration object, because the before and after snapshots
    // are taken on different object instances created by separate parses and can only be matched
    // by id.
    final Map<PbxId, List<Dictionary>> configurationsSettings = new HashMap<>(configurations.size());
    for (XCBuildConfiguration each : configurations) {
      configurationsSettings.put(each.getId(), Arrays.asList(
        each.getDeclaredBuildSettingValues(),
        each.getXCConfigBuildSettingValuesProvider().getDeclaredBuildSettingValues()
      ));
    }
    return Arrays.asList(
      getProjectObject().getUserBuildSettings(),
      configurationsSettings
    );
  }

  @TestOnly
  public void parseInTests(@NotNull CharSequence text) throws IOException {
    // Skips reading from disk and loading the user file; the caller supplies the text.
    parsePbxProjectContext(text);
    finishLoading();
  }

  private void parsePbxProjectContext(@NotNull CharSequence text) throws IOException {
    // Parses into a local map first. myObjects is replaced only after both versions parse, so a
    // read or number failure leaves the current model intact.
    final LinkedHashMap<PbxId, PBXObject> objects = createObjectsMap();
    final PBXDictionary fileObject = PbxReader.readFile(false, text, this, objects);
    try {
      // A non-numeric version such as "abc" raises NumberFormatException, which is rethrown as
      // InvalidSpecException.
      setArchiveVersion(Integer.valueOf(fileObject.getAttribute("archiveVersion", String.class)));
      setObjectVersion(Integer.valueOf(fileObject.getAttribute("objectVersion", String.class)));
    } catch (NumberFormatException e) {
      throw new InvalidSpecException(e);
    }
    // clear and putAll keep the same RWAMap instance, so its checker binding stays in place.
    myObjects.clear();
    myObjects.putAll(objects);
    // The caches refer to the old objects, so they are dropped before the new root object is set.
    resetReferencesCache();
    setProjectObject(fileObject.resolveNotNullAttribute("rootObject", PBXProject.class));
  }

  void finishLoading() {
    // Reads myProjectObject, so it must run after parsing.
    myBaseDir = resolveBaseDir();
    // Removing build files is a write; resetModified runs afterwards so this cleanup during
    // loading is not reported by isModified.
    removeBrokenBuildFiles();
    myRWAChecker.resetModified();
    myUserFile.finishLoading();
  }

  private void removeBrokenBuildFiles() {
    final List<PBXBuildFile> toRemove = new ArrayList<>();
    for (PBXBuildFile each : getObjects(PBXBuildFile.class)) {
      // A build file with no file reference id is treated as broken. It is removed, and other
      // objects' references to it are nulled.
      if (each.getFileRefId() == null) {
        toRemove.add(each);
      }
    }
    removeObjects(toRemove);
  }

  @Override
  public void lock() {
    myRWAChecker.lock();
    myUserFile.lock();
  }

  @NotNull
  private VirtualFile resolveBaseDir() {
    // projectDirPath may be relative to myProjectRoot; for example root /w/App and "src" give
    // /w/App/src. Blank, missing or unresolvable paths fall back to myProjectRoot.
    String path = myProjectObject.getString("projectDirPath");
    if (path != null && !StringUtil.isEmptyOrSpaces(path)) {
      if (!FileUtil.isAbsolute(path)) {
        path = new File(myProjectRoot.getPath(), path).getPath();
      }
      // Refreshes the local file system first, so a directory created since the last scan can be
      // found.
      final VirtualFile result = StandardFileSystems.local().refreshAndFindFileByPath(path);
      if (result != null) return result;
    }
    return myProjectRoot;
  }

  @NotNull
  public PBXProjectFileManipulator getManipulator() {
    return getManipulator(true);
  }

  @NotNull
  public PBXProjectFileManipulator getManipulator(boolean fireNotificationsAutomatically) {
    // Each call returns a new manipulator. The flag is passed through to decide whether it fires
    // notifications itself.
    return new PBXProjectFileManipulator(this, fireNotificationsAutomatically);
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  @NotNull
  public BuildSettingsProvider getBuildSettingsProvider() {
    return myBuildSettingsProvider;
  }

  void setProjectObject(@NotNull PBXProject object) {
    myProjectObject = object;
  }

  @NotNull
  public PBXProject getProjectObject() {
    return myProjectObject;
  }

  public int getArchiveVersion() {
    return myArchiveVersion;
  }

  void setArchiveVersion(final int version) {
    myArchiveVersion = version;
  }

  public int getObjectVersion() {
    return myObjectVersion;
  }

  void setObjectVersion(final int version) {
    myObjectVersion = version;
  }

  @NotNull
  @NlsSafe
  public String getName() {
    // The test name wins when given. Otherwise the bundle directory name is used without its
    // extension, for example "App" for App.xcodeproj.
    return myPredefinedProjectNameInTests != null
           ? myPredefinedProjectNameInTests
           : getXcodeProjFile().getNameWithoutExtension();
  }

  @NotNull
  @Override
  public VirtualFile getLoadableRootFile() {
    return getXcodeProjFile();
  }

  @NotNull
  @Override
  public VirtualFile getLoadableDataFile() {
    return getPBXProjFile();
  }

  @NotNull
  public VirtualFile getPBXProjFile() {
    return myPBXProjFile;
  }

  @NotNull
  public VirtualFile getXcodeProjFile() {
    // The parent of the pbxproj file, which is the project bundle directory.
    return myPBXProjFile.getParent();
  }

  @NotNull
  public VirtualFile getBaseDir() {
    return myBaseDir;
  }

  @NotNull
  public String getXcodeProjFileName() {
    return getXcodeProjFile().getName();
  }

  @NotNull
  @Override
  public File getContainerBaseDir() {
    return new File(getBaseDir().getPath());
  }

  @NotNull
  @Override
  public File getUserDataDir() {
    return XCContainer.Helper.getUserDataDir(getXcodeProjFile());
  }

  @NotNull
  @Override
  public File getSharedDataDir() {
    return XCContainer.Helper.getSharedDataDir(getXcodeProjFile());
  }

  @NotNull
  public PBXUserFile getUserFile() {
    return myUserFile;
  }

  @NotNull
  public PbxId generateNextId() {
    // Both conditions are needed: a seeded id outside unit-test mode is ignored, and random ids
    // are used.
    if (myCurrentIdInTests != null && ApplicationManager.getApplication().isUnitTestMode()) {
      // Stores the advanced id so the next call continues the sequence after it.
      myCurrentIdInTests = myCurrentIdInTests.nextUniqueId();
      return myCurrentIdInTests;
    }
    else {
      return PbxId.newUniqueId();
    }
  }

  @TestOnly
  public void setCurrentIdInTests(@Nullable PbxId currentIdInTests) {
    myCurrentIdInTests = currentIdInTests;
  }

  @NotNull
  public Collection<PBXObject> getObjects() {
    return getObjects(null);
  }

  @NotNull
  public <T extends PBXObject> Collection<T> getObjects(@Nullable Class<T> clazz) {
    if (clazz == null) {
      // Unchecked cast: with no class given, every object is returned typed as T.
      return Collections.unmodifiableCollection((Collection<T>)myObjects.values());
    }
    else {
      // With a class, the result is a filtered list built now, in map order.
      final List<T> answer = new SmartList<>();
      for (PBXObject each : myObjects.values()) {
        if (clazz.isInstance(each)) {
          //noinspection unchecked,ConstantConditions
          answer.add((T)each);
        }
      }
      return Collections.unmodifiableCollection(answer);
    }
  }

  @NotNull
  public <T extends PBXObject> Collection<T> getObjectsReferencing(@Nullable final PbxId id, @Nullable Class<T> clazz) {
    // A null id matches nothing.
    if (id == null) {
      return Collections.emptyList();
    }
    else {
      final List<T> answer = new SmartList<>();
      for (T each : getObjects(clazz)) {
        // Only the object's direct values are checked, and only ObjectReference values whose id
        // equals the given id.
        for (Object eachValue : each.values()) {
          if (eachValue instanceof ObjectReference && id.equals(((ObjectReference)eachValue).getId())) {
            answer.add(each);
          }
        }
      }
      return Collections.unmodifiableCollection(answer);
    }
  }

  @Nullable
  public PBXObject findById(@Nullable PbxId id) {
    return id == null ? null : myObjects.get(id);
  }

  public void regenerateIds(@Nullable PbxId startId) {
    // Ids are renumbered in PbxId.COMPARATOR order, so the new numbering depends on how the old
    // ids sort, not on map order.
    final TreeSet<PbxId> sortedIds = new TreeSet<>(PbxId.COMPARATOR);
    final Map<PbxId, PbxId> oldToNewMap = new HashMap<>();

    sortedIds.addAll(myObjects.keySet());
    // With no start id, the sequence starts from a random id. The first assigned id is the
    // successor of the start, not the start itself.
    PbxId newId = startId == null ? PbxId.newUniqueId() : startId;
    for (PbxId oldId : sortedIds) {
      newId = newId.nextUniqueId();
      // Each object is removed and re-put under its new id, so map keys and object ids stay equal.
      final PBXObject object = myObjects.remove(oldId);
      object.setId(newId);
      myObjects.put(newId, object);
      oldToNewMap.put(oldId, newId);
    }
    // The second pass rewrites every reference in every object from old id to new id. It must
    // follow the first pass so that every mapping is known.
    for (PBXObject eachObject : myObjects.values()) {
      eachObject.convertReferences(oldToNewMap.keySet(), arg -> oldToNewMap.get(arg));
    }
    // The caches refer to objects and ids that have just changed, so they are dropped wholesale.
    resetReferencesCache();
  }

  void addObject(@NotNull PBXObject object, @Nullable PBXGroup group) {
    myRWAChecker.checkWrite();
    // Only objects still at PbxId.NONE can be added; an object that already has an id is rejected.
    if (object.getId() != PbxId.NONE) {
      throw new RuntimeException("Cannot add already added object:\n" + object.getDebugString());
    }
    PbxId id;
    // Loops until the generated id is unused, which also covers seeded test ids that collide with
    // loaded ones.
    do {
      id = generateNextId();
    } while (myObjects.containsKey(id));
    object.setId(id);
    myObjects.put(id, object);

    // Caches are patched in place rather than reset, and only the ones already built are touched;
    // an unbuilt cache picks up the object when it is built.
    synchronized (myCacheLock) {
      if (object instanceof PBXReference) {
        final PBXReference ref = ((PBXReference)object);
        if (group != null) {
          // A reference to the new object, made by createReference, is appended to the group's
          // children.
          group.appendChild(ref.createReference());
        }
        if (ref.isLinkedProject()) {
          myCache.myDirectlyLinkedProjects = null;
        }
        if (myCache.myReferenceToParentGroupMap != null && group != null) {
          myCache.myReferenceToParentGroupMap.put(ref, group);
        }

        // The file lookup runs only when the file caches exist, since its only use is feeding
        // them.
        VirtualFile foundFile = null;
        if (myCache.myFileCachesBuilt) {
          foundFile = ref.refreshAndFindFile();
        }
        if (myCache.myFileCachesBuilt) {
          addRefToCaches(ref, foundFile,
                         myCache.myReferences,myCache.myFileReferences, myCache.myAllProjectFiles,
                         myCache.myReferenceToCacheEntryMap, myCache.myFileToReferencesMap, myCache.myFileNameToFileMap,
                         myCache.myFileToAssociatedFilesMap, myCache.myFileToAssociatedRootMap, myCache.myFileRefTree);
        }
      }
      // Target lists and the config-to-target map are dropped rather than patched.
      resetTargetConfigCachesOnChange(object);
    }
  }

  private void resetTargetConfigCachesOnChange(@NotNull PBXObject object) {
    // A target affects both the target list and the config map; a configuration affects only the
    // config map.
    if (object instanceof PBXTarget) {
      myCache.myTargets = null;
      myCache.myConfigToTargetMap = null;
    }
    else if (object instanceof XCBuildConfiguration) {
      myCache.myConfigToTargetMap = null;
    }
  }

  void updateBuildFile(@NotNull PBXReference ref, @NotNull PBXBuildFile buildFile, @NotNull PBXTarget target, @NotNull PBXBuildPhase phase) {
    synchronized (myCacheLock) {
      // Each map is patched only if it is built; an unbuilt cache will see the build file when
      // initBuildFilesMap runs.
      final RWAMap<PbxId, List<PBXBuildFile>> referenceToBuildFileMap = myCache.myReferenceIdToBuildFilesMap;
      if (referenceToBuildFileMap != null) {
        List<PBXBuildFile> buildFiles = referenceToBuildFileMap.get(ref.getId());
        if (buildFiles == null) {
          // New lists are wrapped with the checker at creation, matching the lists built by
          // initBuildFilesMap.
          referenceToBuildFileMap.put(ref.getId(), buildFiles = new RWAList<>(new SmartList<>(), myRWAChecker));
        }
        buildFiles.add(buildFile);
      }
      final RWAMap<PbxId, Pair<List<PBXTarget>, List<XCBuildConfiguration>>> referenceToTargetMap =
        myCache.myReferenceIdToTargetsAndConfigsMap;
      if (referenceToTargetMap != null) {
        // For an existing entry, the entry is removed and rebuilt by walking all targets in
        // getTargets order, re-adding each target already listed plus the new one. This keeps
        // targets in project order and collects configurations afresh; the plain lists are wrapped
        // afterwards by convertToRWA.
        final Pair<List<PBXTarget>, List<XCBuildConfiguration>> current = referenceToTargetMap.remove(ref.getId());
        if (current != null) {
          final Set<PBXTarget> existingTargetsSet = new HashSet<>(current.first);
          for (PBXTarget each : getTargets(null)) {
            if (each == target || existingTargetsSet.contains(each)) {
              addRefTarget(ref, each, each.getBuildConfigurations(), referenceToTargetMap, false);
            }
          }
          referenceToTargetMap.put(ref.getId(), convertToRWA(referenceToTargetMap.get(ref.getId())));
        }
        else {
          // No entry yet: a single-target entry is created directly with checker-bound lists.
          addRefTarget(ref, target, target.getBuildConfigurations(), referenceToTargetMap, true);
        }
      }
      final RWAMap<PBXBuildFile, Pair<PBXTarget, PBXBuildPhase>> buildFileToTargetAndPhase = myCache.myBuildFileToTargetAndPhase;
      if (buildFileToTargetAndPhase != null) {
        // Overwrites any target and phase previously recorded for this build file.
        buildFileToTargetAndPhase.put(buildFile, Pair.create(target, phase));
      }
    }
  }

  void removeObjects(@NotNull final Collection<? extends PBXObject> objects) {
    // Collects the ids of removed objects, including build files removed because their reference
    // went away.
    final THashSet<PbxId> removed = new THashSet<>();
    doRemoveObjects(objects, removed);

    // Mapping every removed id to null drops references to them from all remaining objects. This
    // runs after removal, so the removed objects are no longer visited.
    final Function<PbxId, PbxId> remover = o -> null;
    for (PBXObject object : myObjects.values()) {
      object.convertReferences(removed, remover);
    }
  }

  private void doRemoveObjects(final Collection<? extends PBXObject> objects, final THashSet<PbxId> removed) {
    myRWAChecker.checkWrite();
    // Ids of removed references; their build files are removed in one step afterwards.
    final THashSet<PbxId> removedRefIds = new THashSet<>();
    for (PBXObject each : objects) {
      doRemoveObject(each.getId(), removed, removedRefIds);
    }
    doRemoveBuildFilesForReferences(removedRefIds, removed);
  }

  private void doRemoveObject(@NotNull PbxId id, @NotNull Set<PbxId> removed, @NotNull Set<PbxId> removedRefIds) {
    final PBXObject object = doRemoveObjectInternal(id, removed);
    // An id that is not in the map is still recorded as removed, but no cache is touched.
    if (object == null) return;

    synchronized (myCacheLock) {
      if (object instanceof PBXReference) {
        // Build files of this reference are removed later, by doRemoveBuildFilesForReferences.
        removedRefIds.add(id);
        final PBXReference ref = (PBXReference)object;

        if (ref.isLinkedProject()) {
          myCache.myDirectlyLinkedProjects = null;
        }

        removeRefFromCaches(ref);
      }
      else if (object instanceof PBXBuildFile && myCache.myBuildFileCacheBuilt) {
        final PBXBuildFile buildFile = ((PBXBuildFile)object);
        final RWAMap<PbxId, List<PBXBuildFile>> referenceIdToBuildFilesMap = myCache.myReferenceIdToBuildFilesMap;
        final RWAMap<PbxId, Pair<List<PBXTarget>, List<XCBuildConfiguration>>> refIdToTargetsAndConfigs =
          myCache.myReferenceIdToTargetsAndConfigsMap;
        PBXTarget cachedTarget = null;
        // The cached target tells which target entry of the file's reference to adjust.
        final Pair<PBXTarget, PBXBuildPhase> targetAndPhase = myCache.myBuildFileToTargetAndPhase.remove(buildFile);
        if (targetAndPhase != null) {
          cachedTarget = targetAndPhase.first;
        }
        final PbxId refId = buildFile.getFileRefId();
        final List<PBXBuildFile> bfs = referenceIdToBuildFilesMap.get(refId);
        if (bfs != null) {
          bfs.remove(buildFile);
          // Empty lists are dropped, so getBuildFilesFor falls back to an empty result.
          if (bfs.isEmpty()) {
            referenceIdToBuildFilesMap.remove(refId);
          }
        }
        // One occurrence of the target is removed. If targets remain, that target's configurations
        // are removed from the config list; if none remain, the whole entry goes.
        if (cachedTarget != null) {
          final Pair<List<PBXTarget>, List<XCBuildConfiguration>> targetAndConfigs = refIdToTargetsAndConfigs.get(refId);
          targetAndConfigs.first.remove(cachedTarget);
          if (targetAndConfigs.first.isEmpty()) {
            refIdToTargetsAndConfigs.remove(refId);
          }
          else {
            targetAndConfigs.second.removeAll(cachedTarget.getBuildConfigurations());
          }
        }
      }
      resetTargetConfigCachesOnChange(object);
    }
  }

  private PBXObject doRemoveObjectInternal(final PbxId id, final Set<PbxId> removed) {
    // The id is recorded as removed even when no object had it.
    removed.add(id);
    return myObjects.remove(id);
  }

  private void doRemoveBuildFilesForReferences(@NotNull Set<PbxId> removedRefIds, @NotNull Set<PbxId> removedObjectIds) {
    // Nothing to do when no references were removed.
    if (removedRefIds.isEmpty()) return;
    synchronized (myCacheLock) {
      final RWAMap<PbxId, List<PBXBuildFile>> refIdToBuildFilesMap = myCache.myReferenceIdToBuildFilesMap;
      // With the build-file cache built, each removed reference's build files come straight from
      // the map, and all three maps drop their entries.
      if (refIdToBuildFilesMap != null) {
        final RWAMap<PbxId, Pair<List<PBXTarget>, List<XCBuildConfiguration>>> refIdToTargetsAndConfigs =
          myCache.myReferenceIdToTargetsAndConfigsMap;
        final RWAMap<PBXBuildFile, Pair<PBXTarget, PBXBuildPhase>> buildFileToTargetAndPhase = myCache.myBuildFileToTargetAndPhase;
        for (PbxId refId : removedRefIds) {
          refIdToTargetsAndConfigs.remove(refId);
          final List<PBXBuildFile> buildFiles = refIdToBuildFilesMap.remove(refId);
          if (buildFiles != null) {
            for (PBXBuildFile buildFile : buildFiles) {
              buildFileToTargetAndPhase.remove(buildFile);
              doRemoveObjectInternal(buildFile.getId(), removedObjectIds);
            }
          }
        }
      }
      else {
        // Without the cache, every build file is scanned for a removed file reference id.
        for (PBXBuildFile buildFile : getObjects(PBXBuildFile.class)) {
          if (removedRefIds.contains(buildFile.getFileRefId())) {
            doRemoveObjectInternal(buildFile.getId(), removedObjectIds);
          }
        }
      }
    }
  }

  public Collection<VirtualFile> getFiles() {
    // Each file query builds the file caches on first use.
    initFileMaps();
    return Collections.unmodifiableCollection(myCache.myAllProjectFiles.keySet());
  }

  public Collection<PBXReference> getAllReferences() {
    initFileMaps();
    return Collections.unmodifiableCollection(myCache.myReferences);
  }

  public Collection<PBXFileReference> getFileReferences() {
    initFileMaps();
    return Collections.unmodifiableCollection(myCache.myFileReferences);
  }

  public Collection<VirtualFile> getAssociatedFileRoots() {
    initFileMaps();
    return Collections.unmodifiableCollection(myCache.myFileToAssociatedRootMap.keySet());
  }

  public FileRefTree getFileRefTree() {
    initFileMaps();
    return myCache.myFileRefTree;
  }

  public boolean containsFile(@Nullable VirtualFile file) {
    // Null is never contained.
    return file != null && getFiles().contains(file);
  }

  @NotNull
  public List<VirtualFile> findFilesByName(@Nullable String fileName) {
    // Null or unknown names give an empty list; a found list is returned as an unmodifiable view.
    final List<VirtualFile> files = fileName == null ? null : getFileNameToFilesMap().get(fileName);
    return files == null ? Collections.emptyList() : Collections.unmodifiableList(files);
  }

  @NotNull
  public List<PBXReference> findReferences(@Nullable final VirtualFile file) {
    final List<PBXReference> references = file == null ? null : getFileToReferencesMap().get(file);
    return references == null ? Collections.emptyList() : Collections.unmodifiableList(references);
  }

  @NotNull
  public <T extends PBXTarget> List<T> getTargets(@Nullable Class<T> targetClass) {
    // Double-checked lazy init: the volatile read skips the lock once the list is built, and the
    // lock keeps two threads from building it at once.
    List<PBXTarget> targets = myCache.myTargets;
    if (targets == null) {
      synchronized (myCacheLock) {
        if (myCache.myTargets == null) {
          myCache.myTargets = Collections.unmodifiableList(getProjectObject().getTargets());
        }
        targets = myCache.myTargets;
      }
    }
    return selectTargets(targets, targetClass);
  }

  @NotNull
  public <T extends PBXTarget> List<T> getTargetsFor(@Nullable VirtualFile file, @Nullable final Class<T> targetClass, boolean effectiveValues) {
    // With effectiveValues, each reference is first mapped through
    // PBXReference.effectiveTargetMember before its targets are looked up. Results for all
    // references of the file are concatenated.
    return ContainerUtil.flatMap(
      findReferences(file),
      reference -> getTargetsFor(effectiveValues ? PBXReference.effectiveTargetMember(reference) : reference, targetClass)
    );
  }

  @NotNull
  public <T extends PBXTarget> List<T> getTargetsFor(@Nullable PBXReference ref, @Nullable final Class<T> targetClass) {
    final Pair<List<PBXTarget>, List<XCBuildConfiguration>> result =
      ref == null ? null : getRefIdToTargetsAndConfigsMap().get(ref.getId());
    if (result == null) {
      return Collections.emptyList();
    }
    return selectTargets(result.first, targetClass);
  }

  @NotNull
  static <T extends PBXTarget> List<T> selectTargets(@NotNull List<PBXTarget> all, @Nullable final Class<T> clazz) {
    if (clazz == null) {
      //noinspection unchecked
      return (List<T>)all;
    }
    else {
      final List<T> result = new SmartList<>();
      for (PBXTarget each : all) {
        if (clazz.isInstance(each)) {
          //noinspection unchecked
          result.add((T)each);
        }
      }
      return Collections.unmodifiableList(result);
    }
  }

  @Nullable
  public <T extends PBXTarget> T findTarget(@Nullable String name, @Nullable Class<T> clazz) {
    if (name == null) {
      return null;
    }
    // Linear search; the first target whose name is exactly equal wins.
    for (T each : getTargets(clazz)) {
      if (name.equals(each.getName())) {
        return each;
      }
    }
    return null;
  }

  @NotNull
  public List<PBXTarget> findTargetsFor(@Nullable XCBuildConfiguration config) {
    // Built lazily with the same double-checked pattern as getTargets. A configuration shared by
    // several targets maps to all of them.
    MostlySingularMultiMap<XCBuildConfiguration, PBXTarget> map = myCache.myConfigToTargetMap;
    if (map == null) {
      synchronized (myCacheLock) {
        map = myCache.myConfigToTargetMap;
        if (map == null) {
          map = new MostlySingularMultiMap<>();
          for (PBXTarget eachTarget : getTargets(null)) {
            for (XCBuildConfiguration eachConfig : eachTarget.getBuildConfigurations()) {
              map.add(eachConfig, eachTarget);
            }
          }
          myCache.myConfigToTargetMap = map;
        }
      }
    }
    final List<PBXTarget> list = (List<PBXTarget>)map.get(config);
    return list;
  }

  @Nullable
  public PBXNativeTarget findTargetForProduct(@NotNull final PBXReference productFileRef,
                                              @Nullable final BuildSettingsProvider settingsProvider) {
    // A target matches when its product reference is the same reference, or when both resolve
    // through settingsProvider to the same file. Targets with no product reference never match,
    // and the first match in target order is returned.
    return ContainerUtil.find(getTargets(PBXNativeTarget.class), target -> {
      final PBXFileReference productReference = target.getProductReference();
      if (productReference == null) return false;
      if (productFileRef.equals(productReference)) return true;
      final VirtualFile foundFile = productFileRef.findFile(settingsProvider);
      return foundFile != null && foundFile.equals(productReference.findFile(settingsProvider));
    });
  }

  /**
   * The targets of the kind; the same as {@link #getTargets(Class)}.
   */
  @NotNull
  public <T extends PBXTarget> List<T> findTargets(@Nullable Class<T> targetClass) {
    return getTargets(targetClass);
  }

  /**
   * The targets that build the file; the same as {@link #getTargetsFor(VirtualFile, Class, boolean)}.
   */
  @NotNull
  public <T extends PBXTarget> List<T> findTargetsByFile(@Nullable VirtualFile file, @Nullable Class<T> targetClass, boolean effectiveValues) {
    return getTargetsFor(file, targetClass, effectiveValues);
  }

  /**
   * The build files of the file; the same as {@link #getBuildFilesFor(VirtualFile)}.
   */
  @NotNull
  public List<PBXBuildFile> findBuildFiles(@Nullable VirtualFile file) {
    return getBuildFilesFor(file);
  }

  @NotNull
  public List<PBXBuildFile> getBuildFilesFor(@Nullable VirtualFile file) {
    // Concatenates the build files of every reference to the file, using myBuildFilesFunction.
    return ContainerUtil.flatMap(findReferences(file), myBuildFilesFunction);
  }

  @NotNull
  public List<PBXBuildFile> getBuildFilesFor(@Nullable PBXReference ref) {
    // A null reference, or one with no build files, gives an empty list.
    List<PBXBuildFile> files = ref == null ? null : getBuildFilesMap().get(ref.getId());
    return files == null ? Collections.emptyList() : Collections.unmodifiableList(files);
  }

  @Nullable
  public Pair<PBXTarget, PBXBuildPhase> getTargetAndPhase(@Nullable PBXBuildFile buildFile) {
    return buildFile == null ? null : getBuildFileToTargetMap().get(buildFile);
  }

  // ====== File Caches ======

  @NotNull
  private RWAMap<VirtualFile, List<PBXReference>> getFileToReferencesMap() {
    initFileMaps();
    final RWAMap<VirtualFile, List<PBXReference>> myFileToReferencesMap = myCache.myFileToReferencesMap;
    return myFileToReferencesMap;
  }

  @NotNull
  private RWAMap<String, List<VirtualFile>> getFileNameToFilesMap() {
    initFileMaps();
    final RWAMap<String, List<VirtualFile>> myFileNameToFileMap = myCache.myFileNameToFileMap;
    return myFileNameToFileMap;
  }

  private void initFileMaps() {
    // The read is checked before the cache is consulted, even on the cached path.
    myRWAChecker.checkRead();
    if (!myCache.myFileCachesBuilt) {
      synchronized (myCacheLock) {
        if (!myCache.myFileCachesBuilt) {
          // Built into plain local collections, then each is wrapped with the checker and
          // published, and the built flag is set last.
          final Set<PBXReference> refs = new THashSet<>();
          final Set<PBXFileReference> fileRefs = new THashSet<>();
          final Map<PBXReference, ReferenceCacheEntry> refToCacheEntry = new THashMap<>();
          final Map<VirtualFile, List<PBXReference>> fileToRef = new THashMap<>();
          final Map<String, List<VirtualFile>> nameToFile = new THashMap<>();
          // LinkedHashMap keeps files in the order references first contributed them.
          final Map<VirtualFile, Integer> allFiles = new LinkedHashMap<>();
          final Map<VirtualFile, Collection<VirtualFile>> assocFilesMap = new THashMap<>();
          final Map<VirtualFile, List<PBXReference>> assocFileRoots = new THashMap<>();
          final FileRefTree fileRefTree = new FileRefTree();

          for (PBXReference ref : getObjects(PBXReference.class)) {
            // A reference whose file does not resolve still enters the reference sets and, if it
            // has a path, the tree.
            final VirtualFile file = ref.findFile();
            addRefToCaches(ref, file, refs, fileRefs, allFiles, refToCacheEntry, fileToRef, nameToFile, assocFilesMap, assocFileRoots, fileRefTree);
          }
          myCache.myAllProjectFiles = new RWAMap<>(allFiles, myRWAChecker);
          myCache.myReferences = new RWASet<>(refs, myRWAChecker);
          myCache.myReferenceToCacheEntryMap = new RWAMap<>(refToCacheEntry, myRWAChecker);
          myCache.myFileReferences = new RWASet<>(fileRefs, myRWAChecker);
          myCache.myFileToReferencesMap = new RWAMap<>(fileToRef, myRWAChecker);
          myCache.myFileNameToFileMap = new RWAMap<>(nameToFile, myRWAChecker);
          myCache.myFileToAssociatedFilesMap = new RWAMap<>(assocFilesMap, myRWAChecker);
          myCache.myFileToAssociatedRootMap = new RWAMap<>(assocFileRoots, myRWAChecker);
          myCache.myFileRefTree = fileRefTree;
          myCache.myFileCachesBuilt = true;
        }
      }
    }
  }

  private static void addRefToCaches(@NotNull PBXReference ref,
                                     @Nullable VirtualFile file,
                                     @NotNull Set<PBXReference> allRefsCache,
                                     @NotNull Set<PBXFileReference> allFileRefsCache,
                                     @NotNull Map<VirtualFile, Integer> allFiles,
                                     @NotNull Map<PBXReference, ReferenceCacheEntry> refToCacheEntryCache,
                                     @NotNull Map<VirtualFile, List<PBXReference>> fileToRefsCache,
                                     @NotNull Map<String, List<VirtualFile>> nameToFileCache,
                                     @NotNull Map<VirtualFile, Collection<VirtualFile>> assocFilesMapCache,
                                     @NotNull Map<VirtualFile, List<PBXReference>> assocFileRootsCache,
                                     @NotNull FileRefTree fileRefTree) {
    // Every reference is recorded, resolved or not; PBXFileReference ones also go into their own
    // set.
    allRefsCache.add(ref);
    if (ref instanceof PBXFileReference) allFileRefsCache.add((PBXFileReference)ref);
    if (file != null) {
      addToNameToFileMap(nameToFileCache, file);
      addToFileToRefMap(fileToRefsCache, allFiles, ref, file);
      handleAssociatedRootAddition(ref, file, allFiles, assocFileRootsCache, assocFilesMapCache, fileRefTree);
    }
    // An unresolved reference takes its tree position from ref.resolvePath(), so the tree can hold
    // paths with no file.
    String path = file == null ? ref.resolvePath() : file.getPath();
    if (path != null) {
      fileRefTree.addReference(path, ref);
    }
    // The entry stores the file and path used above, so removal reverses the same keys.
    refToCacheEntryCache.put(ref, new ReferenceCacheEntry(file, path));
  }

  private void removeRefFromCaches(@NotNull PBXReference ref) {
    // File caches are patched only when built. The parent-group map is handled separately below
    // because it is built independently.
    if (myCache.myFileCachesBuilt) {
      @NotNull final RWAMap<String, List<VirtualFile>> fileNameToFile = myCache.myFileNameToFileMap;
      @NotNull final RWAMap<VirtualFile, Integer> allFiles = myCache.myAllProjectFiles;
      @NotNull final RWAMap<VirtualFile, Collection<VirtualFile>> rootToAssociatedFilesMap = myCache.myFileToAssociatedFilesMap;
      @NotNull final RWAMap<PBXReference, ReferenceCacheEntry> refToCacheEntryMap = myCache.myReferenceToCacheEntryMap;
      @NotNull final FileRefTree fileRefTree = myCache.myFileRefTree;

      // A reference with no entry was never cached, so nothing is removed from the file-keyed
      // maps.
      final ReferenceCacheEntry cacheEntry = refToCacheEntryMap.get(ref);
      String path = cacheEntry == null ? null : cacheEntry.path;
      VirtualFile file = cacheEntry == null ? null : cacheEntry.file;

      if (ref instanceof PBXFileReference) {
        myCache.myFileReferences.remove(ref);
      }
      myCache.myReferences.remove(ref);
      if (file != null) {
        removeFromListMap(myCache.myFileToReferencesMap, file, ref);
        // Decrements the file's contributor count instead of removing it, so other references to
        // the same file keep it listed.
        removeFromCountingSet(allFiles, file);
        removeFromNameToFileMap(fileNameToFile, file);
        handleAssociatedRootRemoval(ref, file, allFiles, myCache.myFileToAssociatedRootMap, rootToAssociatedFilesMap, fileRefTree);
      }
      if (path != null) {
        fileRefTree.removeReference(path, ref);
      }
      refToCacheEntryMap.remove(ref);
    }
    if (myCache.myReferenceToParentGroupMap != null) {
      myCache.myReferenceToParentGroupMap.remove(ref);
    }
  }

  private static void handleAssociatedRootAddition(@NotNull PBXReference ref,
                                                   @NotNull VirtualFile file,
                                                   @NotNull final Map<VirtualFile, Integer> allFiles,
                                                   @NotNull Map<VirtualFile, List<PBXReference>> associatedRootMap,
                                                   @NotNull Map<VirtualFile, Collection<VirtualFile>> rootToAssociatedFilesMap,
                                                   @NotNull final FileRefTree fileRefTree) {
    // Only references for which isAssociatedFileRoot holds contribute descendant files.
    if (!isAssociatedFileRoot(ref, file)) {
      return;
    }

    final List<PBXReference> roots = associatedRootMap.get(file);
    final boolean noPreviousRoots = roots == null || roots.isEmpty();
    addToListMap(associatedRootMap, file, ref);

    // Only the first root reference for a file walks the tree; later ones just join the list, so
    // descendants are counted once per root file, not once per reference.
    if (noPreviousRoots) {
      final ArrayList<VirtualFile> assocFiles = new ArrayList<>();
      VfsUtilCore.visitChildrenRecursively(file, new VirtualFileVisitor() {
        @NotNull
        @Override
        public Result visitFileEx(@NotNull VirtualFile f) {
          // The root itself and files already in allFiles are skipped, so a file already
          // referenced directly is neither added to this root's list nor counted again.
          if (!file.equals(f) && !allFiles.containsKey(f)) {
            String path = f.getPath();
            fileRefTree.incAssociatedFiles(path);
            addToCountingSet(allFiles, f);
            assocFiles.add(f);
          }
          return CONTINUE;
        }
      });
      // The list is kept for the cache's lifetime, so spare capacity is trimmed.
      assocFiles.trimToSize();
      rootToAssociatedFilesMap.put(file, assocFiles);
    }
  }

  private static void handleAssociatedRootRemoval(@NotNull PBXReference ref,
                                                  @NotNull VirtualFile file,
                                                  @NotNull Map<VirtualFile, Integer> allFiles,
                                                  @NotNull Map<VirtualFile, List<PBXReference>> associatedRootMap,
                                                  @NotNull Map<VirtualFile, Collection<VirtualFile>> rootToAssociatedFilesMap,
                                                  @NotNull FileRefTree fileRefTree) {
    // Returns the references still left for this root. At zero, the root's descendants are
    // uncounted; a descendant that was referenced directly after the walk keeps a count above zero
    // and stays listed.
    final int count = removeFromListMap(associatedRootMap, file, ref);
    if (count == 0) {
      final Collection<VirtualFile> associatedFiles = rootToAssociatedFilesMap.get(file);
      if (associatedFiles != null) {
        for (VirtualFile associatedFile : associatedFiles) {
          removeFromCountingSet(allFiles, associatedFile);
          String path = associatedFile.getPath();
          fileRefTree.decAssociatedFiles(path);
        }
      }
      rootToAssociatedFilesMap.remove(file);
    }
  }

  private static void addToNameToFileMap(@NotNull Map<String, List<VirtualFile>> nameToFile, @NotNull VirtualFile file) {
    addToListMap(nameToFile, file.getName(), file);
  }

  private static void removeFromNameToFileMap(@NotNull Map<String, List<VirtualFile>> nameToFile, @NotNull VirtualFile file) {
    removeFromListMap(nameToFile, file.getName(), file);
  }

  private static <T> void addToCountingSet(@NotNull Map<T, Integer> map, @NotNull T key) {
    final Integer count = map.get(key);
    // An absent key becomes 1; a key at 2 becomes 3.
    map.put(key, (count == null ? 0 : count) + 1);
  }

  private static <T> void removeFromCountingSet(@NotNull Map<T, Integer> map, @NotNull T key) {
    final Integer count = map.get(key);
    if (count == null) {
      return;
    }

    // A count of 1 removes the key, a count of 3 becomes 2, and an absent key is ignored.
    if (count <= 1) {
      map.remove(key);
    } else {
      map.put(key, count - 1);
    }
  }

  private static <K,V> void addToListMap(@NotNull Map<K, List<V>> map, @NotNull K key, @NotNull V value) {
    List<V> list = map.get(key);
    if (list == null) {
      list = new SmartList<>();
      map.put(key, list);
    }
    list.add(value);
  }

  /**
   * Returns how many values remain under the key. It returns 0 both when the key is absent and
   * when its last value was removed, and emptied keys are dropped.
   */
  private static <K,V> int removeFromListMap(@NotNull Map<K, List<V>> map, @NotNull K key, @NotNull V value) {
    final List<V> list = map.get(key);
    if (list == null) return 0;

    list.remove(value);
    if (list.isEmpty()) {
      map.remove(key);
      return 0;
    }

    return list.size();
  }

  private static void addToFileToRefMap(@NotNull Map<VirtualFile, List<PBXReference>> fileToRefs,
                                        @NotNull Map<VirtualFile, Integer> allFiles,
                                        @NotNull PBXReference ref,
                                        @NotNull VirtualFile file) {
    addToListMap(fileToRefs, file, ref);
    addToCountingSet(allFiles, file);
  }

  private static boolean isAssociatedFileRoot(@NotNull PBXReference ref, @NotNull VirtualFile file) {
    return isCoreDataModelPackage(ref, file) || ref.isDirectoryRef() || ref.isAssetCatalog();
  }

  private static boolean isCoreDataModelPackage(@NotNull PBXReference ref, @NotNull VirtualFile file) {
    // A directory with extension xcdatamodel, referenced by a PBXFileReference.
    return ref instanceof PBXFileReference &&
           file.isDirectory() &&
           "xcdatamodel".equals(file.getExtension());
  }

  // ====== Build File Caches ======

  @NotNull
  private RWAMap<PbxId, Pair<List<PBXTarget>, List<XCBuildConfiguration>>> getRefIdToTargetsAndConfigsMap() {
    // Every build-file getter builds the cache on first use.
    initBuildFilesMap();
    final RWAMap<PbxId, Pair<List<PBXTarget>, List<XCBuildConfiguration>>> myReferenceIdToTargetsAndConfigsMap =
      myCache.myReferenceIdToTargetsAndConfigsMap;
    return myReferenceIdToTargetsAndConfigsMap;
  }

  @NotNull
  private Map<PbxId, List<PBXBuildFile>> getBuildFilesMap() {
    initBuildFilesMap();
    final Map<PbxId, List<PBXBuildFile>> myReferenceIdToBuildFilesMap = myCache.myReferenceIdToBuildFilesMap;
    return myReferenceIdToBuildFilesMap;
  }

  @NotNull
  private RWAMap<PBXBuildFile, Pair<PBXTarget, PBXBuildPhase>> getBuildFileToTargetMap() {
    initBuildFilesMap();
    final RWAMap<PBXBuildFile, Pair<PBXTarget, PBXBuildPhase>> myBuildFileToTargetAndPhase = myCache.myBuildFileToTargetAndPhase;
    return myBuildFileToTargetAndPhase;
  }

  private void initBuildFilesMap() {
    myRWAChecker.checkRead();
    if (!myCache.myBuildFileCacheBuilt) {
      synchronized (myCacheLock) {
        if (!myCache.myBuildFileCacheBuilt) {
          // Groups build files by their resolved reference; build files whose reference does not
          // resolve are left out of this map.
          final MultiMap<PBXReference, PBXBuildFile> buildFiles = new MultiMap<>();
          for (PBXBuildFile buildFile : getObjects(PBXBuildFile.class)) {
            final PBXReference ref = buildFile.getFileRef();
            if (ref != null) {
              buildFiles.putValue(ref, buildFile);
            }
          }

          final Map<PbxId, List<PBXBuildFile>> refToBuildFiles = new THashMap<>();
          final Map<PbxId, Pair<List<PBXTarget>, List<XCBuildConfiguration>>> refIdToTargetsAndConfigs = new THashMap<>();
          for (PBXReference reference : buildFiles.keySet()) {
            // Each reference id gets its own mutable copy bound to the checker, so later patches
            // by updateBuildFile and by removals never touch the MultiMap.
            refToBuildFiles.put(reference.getId(), new RWAList<>(new ArrayList<>(buildFiles.get(reference)), myRWAChecker));
          }

          final Map<PBXBuildFile, Pair<PBXTarget, PBXBuildPhase>> fileToTarget = new THashMap<>();
          // Walks targets, their phases and the phases' files. Only build files reachable from a
          // target phase get a target entry and a target/phase pair.
          for (PBXTarget target : getTargets(null)) {
            final List<XCBuildConfiguration> configurations = target.getBuildConfigurations();
            for (PBXBuildPhase phase : target.getBuildPhases()) {
              for (PBXBuildFile eachFile : phase.getFiles()) {
                final PBXReference ref = eachFile.getFileRef();
                if (ref != null) {
                  // With rwa false, the lists stay plain while building and are wrapped in one
                  // pass below.
                  addRefTarget(ref, target, configurations, refIdToTargetsAndConfigs, false);
                }
                fileToTarget.put(eachFile, Pair.create(target, phase));
              }
            }
          }

          // Wraps each entry's lists in place through setValue before publishing.
          for (Map.Entry<PbxId, Pair<List<PBXTarget>, List<XCBuildConfiguration>>> each : refIdToTargetsAndConfigs.entrySet()) {
            each.setValue(convertToRWA(each.getValue()));
          }

          myCache.myReferenceIdToBuildFilesMap = new RWAMap<>(refToBuildFiles, myRWAChecker);
          myCache.myReferenceIdToTargetsAndConfigsMap = new RWAMap<>(refIdToTargetsAndConfigs, myRWAChecker);
          myCache.myBuildFileToTargetAndPhase = new RWAMap<>(fileToTarget, myRWAChecker);
          // The flag is set last, so unlocked readers see all three maps once it is true.
          myCache.myBuildFileCacheBuilt = true;
        }
      }
    }
  }

  private void addRefTarget(@NotNull PBXReference ref,
                            @NotNull PBXTarget target,
                            @NotNull List<XCBuildConfiguration> configurations,
                            @NotNull Map<PbxId, Pair<List<PBXTarget>, List<XCBuildConfiguration>>> cache,
                            boolean rwa) {
    // Example: a reference used in targets T1 and T2, each with configurations [A, B], ends with
    // targets [T1, T2] and the configurations [A, B, A, B].
    Pair<List<PBXTarget>, List<XCBuildConfiguration>> pair = cache.get(ref.getId());
    if (pair == null) {
      List<PBXTarget> targets = new SmartList<>();
      List<XCBuildConfiguration> allConfigurations = new ArrayList<>(configurations.size());
      if (rwa) {
        targets = new RWAList<>(targets, myRWAChecker);
        allConfigurations = new RWAList<>(allConfigurations, myRWAChecker);
      }
      cache.put(ref.getId(), pair = Pair.create(targets, allConfigurations));
    }
    pair.first.add(target);
    pair.second.addAll(configurations);
  }

  private Pair<List<PBXTarget>, List<XCBuildConfiguration>> convertToRWA(Pair<List<PBXTarget>, List<XCBuildConfiguration>> from) {
    // Rebinds both lists of the pair, with their contents, as RWA lists on this file's checker.
    return new Pair<>(new RWAList<>(from.first, myRWAChecker), new RWAList<>(from.second, myRWAChecker));
  }

  @Deprecated
  @NotNull
  public List<PBXProjectFile> getDirectlyLinkedProjects() {
    List<PBXProjectFile> result;
    // The result is cached under myCacheLock as an immutable copy. addObject and doRemoveObject
    // clear it when a linked-project reference changes.
    myRWAChecker.checkRead();
    synchronized (myCacheLock) {
      final List<PBXProjectFile> directlyLinkedProjects = myCache.myDirectlyLinkedProjects;
      if (directlyLinkedProjects != null) {
        result = directlyLinkedProjects;
      }
      else {
        myCache.myDirectlyLinkedProjects = result = ImmutableList.copyOf(collectDirectlyLinkedProjects());
      }
    }
    return result;
  }

  @NotNull
  private Set<PBXProjectFile> collectDirectlyLinkedProjects() {
    final CoreXcodeWorkspace workspace = CoreXcodeWorkspace.getInstance(getProject());
    // Without a workspace no project can be looked up, so the result is empty.
    if (workspace == null) return Collections.emptySet();

    final Set<PBXProjectFile> directlyLinkedProjects = new LinkedHashSet<>();
    for (Pair<VirtualFile, String> each : getDirectlyLinkedProjectFilesWithPaths()) {
      // Files the workspace does not know are skipped; the LinkedHashSet drops duplicates while
      // keeping order.
      ContainerUtil.addIfNotNull(directlyLinkedProjects, workspace.findProject(each.first));
    }
    return directlyLinkedProjects;
  }

  @NotNull
  public List<Pair<VirtualFile, String>> getDirectlyLinkedProjectFilesWithPaths() {
    final Set<Pair<VirtualFile, String>> result = new LinkedHashSet<>();
    for (PBXReference ref : getObjects(PBXFileReference.class)) {
      if (ref.isLinkedProject()) {
        final VirtualFile file = ref.findFile(getBuildSettingsProvider());
        // An unresolved linked project still appears, with a null file and its resolved path.
        // References that have neither are skipped.
        final String path = file != null ? file.getPath() : ref.resolvePath(getBuildSettingsProvider());
        if (path != null) {
          ContainerUtil.addIfNotNull(result, Pair.create(file, path));
        }
      }
    }
    return Collections.unmodifiableList(new SmartList<>(result));
  }

  @Nullable
  public PBXGroup findGroupByName(@Nullable @NonNls String name) {
    // Depth-first search from the main group that checks parents before children; the first group
    // whose display name equals the name is returned.
    return findGroupByName(name, getProjectObject().getMainGroup());
  }

  @Nullable
  private static PBXGroup findGroupByName(@Nullable String name, @Nullable PBXGroup from) {
    if (name == null || from == null) {
      return null;
    }
    if (name.equals(from.getDisplayName())) {
      return from;
    }
    for (PBXReference each : from.getChildren()) {
      if (each instanceof PBXGroup) {
        final PBXGroup group = findGroupByName(name, (PBXGroup)each);
        if (group != null) {
          return group;
        }
      }
    }
    return null;
  }

  @Nullable
  public PBXGroup findGroupByPath(@Nullable String path) {
    if (path == null) {
      return null;
    }
    // Tries the path, then each ancestor while that ancestor is strictly inside the base dir.
    // Example: base /p and path /p/a/b try /p/a/b, then /p/a, and stop before /p.
    File file = new File(path);
    final File baseDir = new File(getBaseDir().getPath());
    do {
      final PBXGroup result = doFindGroupByPath(file.getPath(), getProjectObject().getMainGroup());
      if (result != null) {
        return result;
      }
      file = file.getParentFile();
    }
    while (VfsUtilCore.isAncestor(baseDir, file, true));
    return null;
  }

  @Nullable
  private static PBXGroup doFindGroupByPath(@Nullable String path, @Nullable PBXGroup from) {
    if (path == null || from == null) {
      return null;
    }
    // Only physical groups are compared by path, but the search still descends into the children
    // of non-physical groups.
    if (from.isPhysical()) {
      final String groupPath = from.resolvePath();
      if (groupPath != null && FileUtil.pathsEqual(groupPath, path)) {
        return from;
      }
    }
    for (PBXReference each : from.getChildren()) {
      if (each instanceof PBXGroup) {
        final PBXGroup result = doFindGroupByPath(path, (PBXGroup)each);
        if (result != null) {
          return result;
        }
      }
    }
    return null;
  }

  @Nullable
  PBXGroup resolveParentObject(@Nullable PBXReference object) {
    // A null object has no parent.
    return object == null ? null : getParentsMap().get(object);
  }

  @NotNull
  private Map<PBXReference, PBXGroup> getParentsMap() {
    myRWAChecker.checkRead();
    if (myCache.myReferenceToParentGroupMap == null) {
      synchronized (myCacheLock) {
        if (myCache.myReferenceToParentGroupMap == null) {
          final Map<PBXReference, PBXGroup> parentsMap = new THashMap<>();
          for (PBXGroup group : getObjects(PBXGroup.class)) {
            for (PBXReference child : group.getChildren()) {
              // If a reference is a child of several groups, the last group visited wins.
              parentsMap.put(child, group);
            }
          }
          myCache.myReferenceToParentGroupMap = new RWAMap<>(parentsMap, myRWAChecker);
        }
      }
    }
    return myCache.myReferenceToParentGroupMap;
  }

  public void resetReferencesCache() {
    synchronized (myCacheLock) {
      // Swaps in an empty cache. Threads holding the old instance keep reading it, and all indexes
      // rebuild lazily on next access.
      myCache = new ReferencesCache();
    }
  }

  public boolean isModified() {
    myRWAChecker.checkRead();
    // Unsaved changes in either the project or its user file count.
    return myRWAChecker.isModified() || myUserFile.isModified();
  }

  public void save() throws IOException {
    save(false);
  }

  public void save(boolean alsoSaveIfNotModified) throws IOException {
    myRWAChecker.checkRead();
    // Saving requires the model to have been locked first through lock().
    myRWAChecker.assertLocked();
    // An unmodified project is written only when forced.
    if (alsoSaveIfNotModified || myRWAChecker.isModified()) {
      final CoreXcodeWorkspace workspace = CoreXcodeWorkspace.getInstance(myProject);
      // Writability is checked through the workspace when one exists, otherwise through the file's
      // own flag. A read-only file aborts with IOException before any serializing.
      boolean projectWritable = workspace != null
                                ? workspace.ensureFilesWritable(myPBXProjFile)
                                : myPBXProjFile.isWritable();
      if (!projectWritable) throw new IOException("File is read-only");

      final String text = buildFileText();
      final long lastModified = VfsUtilCore.virtualToIoFile(myPBXProjFile).lastModified();
      // If the file was last modified at 10000 ms and the time is now 10400, the gap is under 1000
      // ms, so the new timestamp is set to 11000; otherwise -1 is passed. A save within a second
      // of the last change therefore still moves the timestamp forward by a full second.
      WriteAction.runAndWait(() -> myPBXProjFile
        .setBinaryContent(text.getBytes(myPBXProjFile.getCharset().name()), -1, System.currentTimeMillis() - lastModified < 1000 ? lastModified + 1000 : -1));
      // Cleared only after the write finishes, so a failed write keeps the modified state.
      myRWAChecker.resetModified();
    }
  }

  public String buildFileText() {
    // Serializes the whole in-memory model; the file on disk is not read.
    PbxWriter writer = new PbxWriter();
    writer.write(this);
    return writer.getResult();
  }

  @Override
  public String toString() {
    return getName();
  }

  // User data

  @Override
  public <T> T getUserData(@NotNull Key<T> key) {
    return myDataHolder.getUserData(key);
  }

  @Override
  public <T> void putUserData(@NotNull Key<T> key, @Nullable T value) {
    myDataHolder.putUserData(key, value);
  }

  @Override
  public <T> boolean replace(@NotNull Key<T> key, @Nullable T oldValue, @Nullable T newValue) {
    return myDataHolder.replace(key, oldValue, newValue);
  }

  @Override
  @NotNull
  public <T> T putUserDataIfAbsent(@NotNull final Key<T> key, @NotNull final T value) {
    T t = myDataHolder.putUserDataIfAbsent(key, value);
    return t;
  }
}
