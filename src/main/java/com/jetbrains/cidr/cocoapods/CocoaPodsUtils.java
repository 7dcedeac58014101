/*
 * Static helpers for CocoaPods support: they find the project's Podfile, run bundled Ruby scripts
 * through the configured gem SDK, parse the scripts' JSON output into pod descriptors and status
 * objects, and install or refresh the cocoapods gem. The pod list is fetched in the background.
 * updateAvailablePods returns the cached list at once and schedules a pooled-thread fetch, guarded
 * by PODS_LOCK and a loading flag; the fetched result replaces the cache and is published on
 * PODS_TOPIC. inspect runs cocoapods_status.rb and turns its JSON into an InspectionResult.
 * Initializer forwards gem-set changes from the Ruby gem manager to GEM_TOPIC.
 */
package com.jetbrains.cidr.cocoapods;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.Function;
import com.intellij.util.containers.Interner;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.Topic;
import com.intellij.util.text.VersionComparatorUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.OCPathManager;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.gem.GemDependency;
import org.jetbrains.plugins.ruby.gem.GemInfo;
import org.jetbrains.plugins.ruby.gem.GemInstallUtil;
import org.jetbrains.plugins.ruby.gem.GemManager;
import org.jetbrains.plugins.ruby.gem.ui.GemUiUtil;
import org.jetbrains.plugins.ruby.gem.util.GemSearchUtil;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RFile;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkPatcher;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkUtil;

public final class CocoaPodsUtils {

  private static final Logger LOG = Logger.getInstance(CocoaPodsUtils.class);

  /**
   * Topic on which background pod-list fetches report: listeners get either the new list or an
   * error message.
   */
  public static final Topic<PodsListener> PODS_TOPIC =
    Topic.create("pod list events", PodsListener.class);

  /**
   * Topic published synchronously by fireGemsChanged whenever the gem set or the SDK changes.
   */
  public static final Topic<GemListener> GEM_TOPIC =
    new Topic<>("CocoaPods SDK changes", GemListener.class);

  @NonNls public static final String POD_FILE_NAME = "Podfile";
  @NonNls public static final String POD_FILE_LOCK_NAME = "Podfile.lock";
  @NonNls public static final String MANIFEST_LOCK_NAME = "Manifest.lock";

  /**
   * Guards ourPods and ourIsLoadingPods together, so at most one background fetch is scheduled at
   * a time.
   */
  @NotNull private static final Object PODS_LOCK = new Object();

  /**
   * List that updateAvailablePods returns in unit test mode instead of starting a process; empty
   * until setTestPods is called.
   */
  @NotNull private static Collection<PodDescriptor> ourTestPods = Collections.emptyList();

  /**
   * Result of the last completed fetch; null before the first fetch finishes and after a fetch
   * that failed.
   */
  @Nullable private static Collection<PodDescriptor> ourPods;
  /**
   * Set when a fetch is scheduled and cleared when it completes, both under PODS_LOCK.
   */
  private static boolean ourIsLoadingPods;

  /**
   * True only for a Ruby PSI file of the CocoaPods file type that is the same instance findPodFile
   * resolves for its project, so another Podfile elsewhere in the project is rejected.
   */
  public static boolean isMainPodFile(@Nullable PsiFile file) {
    if (!(file instanceof RFile)) {
      return false;
    }
    final VirtualFile vFile = file.getVirtualFile();
    if (vFile == null || !FileTypeRegistry.getInstance().isFileOfType(vFile, CocoaPodsFileType.FILE_TYPE)) {
      return false;
    }
    // Compared by reference, so the argument must be the very PsiFile object that the PsiManager
    // lookup in findPodFileReadAction returns.
    final boolean isMainPodFile = file == findPodFile(file.getProject());
    if (!isMainPodFile) {
      return false;
    }
    return true;
  }

  /*
   * Accessible from any thread.
   */
  @Nullable
  public static PsiFile findPodFile(@NotNull final Project project) {
    // The read action makes PSI and index access legal when called off the event thread.
    return ReadAction.compute(() -> findPodFileReadAction(project));
  }

  @Nullable
  private static PsiFile findPodFileReadAction(@NotNull final Project project) {
    // Prefers the Podfile next to the Xcode project or workspace file; if there is none, it takes
    // the first Podfile the filename index returns across all scopes, which is arbitrary when
    // several exist.
    final XcodeMetaData metaData = XcodeMetaData.getInstance(project);
    final VirtualFile projectOrWorkspaceFile = metaData.getProjectOrWorkspaceFile();
    if (projectOrWorkspaceFile != null) {
      final VirtualFile podFile = projectOrWorkspaceFile.getParent().findChild(POD_FILE_NAME);
      if (podFile != null) {
        return PsiManager.getInstance(project).findFile(podFile);
      }
    }
    final PsiFile[] podFiles = FilenameIndex.getFilesByName(project, POD_FILE_NAME, GlobalSearchScope.allScope(project));
    // getFirstElement yields null for an empty array, so a project without any Podfile gives null.
    return ArrayUtil.getFirstElement(podFiles);
  }

  @Nullable
  public static Collection<PodDescriptor> updateAvailablePods() {
    // In unit tests the fixed test list is returned synchronously and no script is run.
    return ApplicationManager.getApplication().isUnitTestMode() ? getTestPods() : innerUpdateAvailablePods();
  }


  @Nullable
  private static Collection<PodDescriptor> innerUpdateAvailablePods() {
    // The caller always gets the previous snapshot (null on the very first call); the fresh list
    // arrives later through PODS_TOPIC.
    Collection<PodDescriptor> currentPods;

    synchronized (PODS_LOCK) {
      currentPods = ourPods;
      // A fetch is already in flight, so no second one is scheduled; its result will reach
      // listeners anyway.
      if (ourIsLoadingPods) {
        return currentPods;
      }

      ourIsLoadingPods = true;
    }

    ApplicationManager.getApplication().executeOnPooledThread(() -> updatePodListSync());

    return currentPods;
  }

  /**
   * Runs on a pooled thread. The script runs outside the lock so callers of updateAvailablePods
   * are not blocked while the process executes.
   */
  private static void updatePodListSync() {
    final Ref<String> errorMessageRef = new Ref<>();
    final Collection<PodDescriptor> pods = fetchAvailablePods(getCurrentSdk(), errorMessageRef, false);

    synchronized (PODS_LOCK) {
      // Clearing the flag and replacing the cache under one lock keeps a concurrent
      // updateAvailablePods from seeing the flag cleared while the old list is still cached.
      ourIsLoadingPods = false;
      final PodsListener listener = ApplicationManager.getApplication().getMessageBus().syncPublisher(PODS_TOPIC);

      // A failed fetch stores null, discarding the previous list. Listeners are notified while
      // PODS_LOCK is still held.
      ourPods = pods;
      if (pods != null) {
        listener.onUpdate(pods);
      } else {
        final String message = errorMessageRef.get();
        // Fallback for failures where fetchAvailablePods recorded no reason.
        listener.onUpdateError(message != null ? message : "Error occurred while fetching pod list");
      }
    }
  }

  /**
   * Runs cocoapods_list.rb with a timeout argument of -1. It returns null and fills errorMessage
   * when the launch fails or the exit code is nonzero; otherwise it returns an unmodifiable list.
   * The catch of Exception also covers the RuntimeException that getCIDRScriptPath throws for a
   * missing script. isFull selects full descriptors.
   */
  @Nullable
  public static Collection<PodDescriptor> fetchAvailablePods(@Nullable Sdk sdk, @NotNull Ref<@NlsContexts.PopupContent String> errorMessage, boolean isFull) {
    final String scriptName = "cocoapods_list.rb";
    ProcessOutput output;
    try {
      output = execRuby(sdk, -1, getCIDRScriptPath(scriptName));
    } catch (Exception e) {
      errorMessage.set(e.getLocalizedMessage());
      return null;
    }

    final int exitCode = output.getExitCode();
    if (exitCode != 0) {
      errorMessage.set(AppCodeBundle.message("popup.content.returned.with.exit.code.stderr", scriptName, exitCode, output.getStderr()));
      LOG.warn(scriptName + " returned with exit code " + exitCode + ", stderr:\n" + output.getStderr());
      return null;
    }

    final String jsonString = output.getStdout();

    // Stdout that is not valid JSON is logged by parseJson and gives an empty collection here, not
    // null.
    return Collections.unmodifiableCollection(readPodSpecs(jsonString, isFull));
  }

  @NotNull
  private static Collection<PodDescriptor> readPodSpecs(@NotNull final String jsonString, final boolean isFull) {
    final List<PodDescriptor> result = new ArrayList<>();
    final JSONObject root = parseJson(jsonString);
    final Iterator<?> keys = root == null ? null : root.keys();
    final Interner<String> interner = Interner.createStringInterner();
    while (keys != null && keys.hasNext()) {
      final String podName = keys.next().toString();
      JSONObject info = root.optJSONObject(podName);
      if (info != null) {
        result.add(isFull ? readFullPodDescriptor(podName, info, interner) : readPodDescriptor(podName, info, interner));
      }
    }
    return result;
  }

  @NotNull
  static PodDescriptor readPodDescriptor(@NotNull String podName,
                                                @NotNull JSONObject info,
                                                @Nullable Interner<String> interner) {
    // A missing or non-array "versions" property gives an empty version list.
    final List<String> versions = getListOfStringPropertyValue(info, "versions", interner);
    return new PodDescriptor(podName, versions);
  }

  @NotNull
  static PodFullDescriptor readFullPodDescriptor(@NotNull String podName,
                                                        @NotNull JSONObject info,
                                                        @Nullable Interner<String> interner) {
    final List<String> authors = getListOfStringPropertyValue(info, "authors", interner);
    final String homepage = getStringPropertyValue(info, "homepage");
    final String summary = getStringPropertyValue(info, "summary");
    final String description = getStringPropertyValue(info, "description");
    final List<String> platforms = getListOfStringPropertyValue(info, "platforms", interner);
    final List<String> versions = getListOfStringPropertyValue(info, "versions", interner);

    // A missing summary becomes an empty string, while a missing homepage or description stays
    // null.
    return new PodFullDescriptor(
      podName, authors, homepage, summary != null ? summary : "", description, platforms, versions);
  }

  @NotNull
  static Collection<PodDescriptor> getTestPods() {
    return ourTestPods;
  }

  public static void setTestPods(@NotNull Collection<PodDescriptor> testPods) {
    // Wrapped in an unmodifiable view, so callers of getTestPods cannot change the list through
    // it.
    ourTestPods = Collections.unmodifiableCollection(testPods);
  }

  @Nullable
  public static String getGemVersion() {
    return getGemVersion(getCurrentSdk());
  }

  /**
   * Resolves a script shipped in the bin directory. If the file is absent it logs and throws an
   * unchecked exception, which propagates to callers such as podExecutable and inspect.
   */
  @NotNull
  private static String getCIDRScriptPath(@NonNls @NotNull String scriptName) {
    final File script = OCPathManager.getBinFile(scriptName);
    if (!script.exists()) {
      final String error = "can't find bundled script: " + scriptName;
      LOG.warn(error);
      throw new RuntimeException(new FileNotFoundException(error));
    }
    return script.getAbsolutePath();
  }

  /**
   * Runs with the current settings SDK. On ExecutionException it logs and returns null, so callers
   * only see a missing result.
   */
  @Nullable
  private static ProcessOutput execRubySilent(@NonNls @NotNull String exe, int timeoutSec, @NonNls String... args) {
    try {
      return execRuby(getCurrentSdk(), timeoutSec, exe, args);
    }
    catch (ExecutionException e) {
      LOG.warn(exe + " execution error", e);
      return null;
    }
  }

  @NotNull
  public static ProcessOutput execRuby(@Nullable Sdk sdk, int timeoutSec, @NonNls @NotNull String scriptPath, @NonNls String... args) throws ExecutionException {
    final List<@NonNls String> rubyArgs = new ArrayList<>();
    rubyArgs.add("-rrubygems");
    rubyArgs.add(scriptPath);
    Collections.addAll(rubyArgs, args);

    return CocoaPodsShellRunner.runRubyInPath(sdk, timeoutSec, new CocoaPodsShellRunner.HandlerFactory() {
      @Override
      public ProcessHandler createProcessHandler(@NotNull GeneralCommandLine commandLine,
                                                 @Nullable String runnerId, boolean allocatePty) throws ExecutionException {
        return new CapturingProcessHandler(commandLine);
      }
    }, null, rubyArgs);
  }

  @Nullable
  public static Sdk getCurrentSdk() {
    // May be null when no gem SDK is configured; the gem lookups below then return null.
    return CocoaPodsSettings.getInstance().getGemSdk();
  }

  @Nullable
  public static PsiFile getLockFile(@NotNull PsiFile podFile) {
    PsiDirectory podDir = podFile.getParent();
    if (podDir == null) return null;
    return podDir.findFile(POD_FILE_LOCK_NAME);
  }

  @NotNull
  public static String podExecutable() {
    return getCIDRScriptPath("pod");
  }

  public static boolean isPodFile(@Nullable VirtualFile file) {
    // File-type check only: unlike isMainPodFile, it accepts any Podfile, not just the project's
    // main one.
    return file != null && FileTypeRegistry.getInstance().isFileOfType(file, CocoaPodsFileType.FILE_TYPE);
  }

  /**
   * Returns null when the current SDK has no cocoapods gem, when the script cannot run, or when it
   * exits nonzero within its 60-second timeout. Example: a Podfile path plus lock path L gives the
   * arguments [podfile, "-l", L], with "-m" added only when a manifest path is given.
   */
  @Nullable
  public static InspectionResult inspect(@NotNull String podFilePath,
                                                @Nullable String lockFilePath,
                                                @Nullable String manifestPath) {

    if (getGemVersion() == null) {
      return null;
    }

    final List<@NonNls String> options = new ArrayList<>();
    options.add(podFilePath);
    if (lockFilePath != null) {
      Collections.addAll(options, "-l", lockFilePath);
    }
    if (manifestPath != null) {
      Collections.addAll(options, "-m", manifestPath);
    }
    final ProcessOutput out = execRubySilent(getCIDRScriptPath("cocoapods_status.rb"), 60, ArrayUtilRt.toStringArray(options));
    // If stdout is not JSON, root is null and every getter below tolerates that, giving a status
    // with no lock file, an empty manifest, no unavailable pods and differ false.
    if (out != null && out.getExitCode() == 0) {
      final JSONObject root = parseJson(out.getStdout());
      @NlsSafe final String error = getStringPropertyValue(root, "error");
      // A reported "error" short-circuits: the result carries the message and its source type and
      // value instead of a status.
      if (error != null) {
        return new InspectionResult(error,
                                    getStringPropertyValue(root, "error_source_type"),
                                    getStringPropertyValue(root, "error_source_value"));
      }

      final boolean lockFileExists = getBooleanPropertyValue(getObjectPropertyValue(root, "lockfile"), "exists");

      final ManifestStatus ms = readManifestStatus(getObjectPropertyValue(root, "manifest"));
      final Map<String, PodsStatus.DependencyProperty> unavailable = readUnknownPods(getObjectPropertyValue(root, "unavailable"));
      final boolean mlDiffer = getBooleanPropertyValue(root, "differ");

      final PodsStatus status = new PodsStatus(lockFileExists, ms, unavailable, mlDiffer);

      return new InspectionResult(status);
    }
    return null;
  }

  @NotNull
  private static Map<String, PodsStatus.DependencyProperty> readUnknownPods(@Nullable final JSONObject unknown) {
    if (unknown == null) return Collections.emptyMap();
    final HashMap<String, PodsStatus.DependencyProperty> result = new HashMap<>();
    final Iterator<?>  keys = unknown.keys();
    while (keys.hasNext()) {
      final String podName = keys.next().toString();
      final String propertyName = unknown.optString(podName);
      final PodsStatus.DependencyProperty property = PodsStatus.DependencyProperty.findByName(propertyName);
      if (property != null) {
        result.put(podName, property);
      }
    }
    return result;
  }

  @NotNull
  private static ManifestStatus readManifestStatus(@Nullable JSONObject manifest) {
    final boolean lockFileExists = getBooleanPropertyValue(manifest, "exists");

    final List<String> addedPodNames = getListOfStringPropertyValue(manifest, "added", null);
    final List<String> removedPodNames = getListOfStringPropertyValue(manifest, "removed", null);

    final JSONObject outdatedProperties = getObjectPropertyValue(manifest,"outdated");
    final HashMap<String, Couple<String>> outdatedPods = new HashMap<>();
    final Iterator<?> outdatedPodNames = outdatedProperties == null ? null : outdatedProperties.keys();
    while (outdatedPodNames != null && outdatedPodNames.hasNext()) {
      final String podName = outdatedPodNames.next().toString();
      final JSONObject info = outdatedProperties.optJSONObject(podName);
      String currentVersion = getStringPropertyValue(info, "current");
      String newVersion = getStringPropertyValue(info, "new");
      if (currentVersion != null && newVersion != null) {
        outdatedPods.put(podName, Couple.of(currentVersion, newVersion));
      }
    }

    final HashMap<String, Couple<String>> incompatibleVersions = new HashMap<>();
    final JSONObject incompatibleProperties = getObjectPropertyValue(manifest,"incompatible");
    final Iterator<?> incompatiblePodNames = incompatibleProperties == null ? null : incompatibleProperties.keys();
    while (incompatiblePodNames != null && incompatiblePodNames.hasNext()) {
      final String podName = incompatiblePodNames.next().toString();
      final JSONObject info = incompatibleProperties.optJSONObject(podName);
      String minVer = getStringPropertyValue(info, "requirement");
      String realVer = getStringPropertyValue(info, "current");
      if (realVer != null && minVer != null) {
        incompatibleVersions.put(podName, Couple.of(realVer, minVer));
      }
    }

    return new ManifestStatus(lockFileExists, addedPodNames, removedPodNames, outdatedPods, incompatibleVersions);
  }

  @NotNull
  private static List<String> getListOfStringPropertyValue(@Nullable JSONObject root, @NonNls @NotNull String propertyName, @Nullable final Interner<String> interner) {
    final List<String> result = new ArrayList<>();
    final JSONArray array = getArrayPropertyValue(root, propertyName);
    if (array != null) {
      for (int i = 0; i < array.length(); i++) {
        String s = array.optString(i);
        if (s != null) {
          result.add(interner != null ? interner.intern(s) : s);
        }
      }
    }
    return result;
  }

  private static boolean getBooleanPropertyValue(@Nullable JSONObject root, @NonNls @NotNull String propertyName) {
    // False when the object is null or the property is missing.
    return root != null && root.optBoolean(propertyName, false);
  }

  @Nullable
  private static JSONObject getObjectPropertyValue(@Nullable JSONObject root, @NonNls @NotNull String propertyName) {
    // isNull covers both a missing key and an explicit JSON null; optJSONObject gives null for
    // values that are not objects.
    return root != null && !root.isNull(propertyName) ? root.optJSONObject(propertyName) : null;
  }

  @Nullable
  private static String getStringPropertyValue(@Nullable JSONObject root, @NonNls @NotNull String propertyName) {
    return root != null && !root.isNull(propertyName) ? root.optString(propertyName, null) : null;
  }

  @Nullable
  private static JSONArray getArrayPropertyValue(@Nullable JSONObject root, @NonNls @NotNull String propertyName) {
    // getJSONArray throws when the value is not an array; that case is mapped to null like a
    // missing property.
    try {
      return root != null && !root.isNull(propertyName) ? root.getJSONArray(propertyName) : null;
    }
    catch (JSONException e) {
      return null;
    }
  }

  @Nullable
  private static JSONObject parseJson(@NotNull final String text) {
    try {
      return new JSONObject(text);
    }
    catch (JSONException e) {
      LOG.error("Can't parse pods information (original length = " + text.length() + "): " + StringUtil.shortenTextWithEllipsis(text, 512, 256, true));
      return null;
    }
  }

  @Contract("null -> null")
  @Nullable
  public static String getGemVersion(@Nullable Sdk sdk) {
    final GemInfo currentGem = getLatestLocalGem(sdk);
    return currentGem != null ? currentGem.getVersion() : null;
  }

  @Contract("null -> null")
  @Nullable
  private static GemInfo getLatestLocalGem(@Nullable Sdk sdk) {
    return getLatestLocalGem("cocoapods", sdk);
  }

  @Contract("_, null -> null")
  @Nullable
  private static GemInfo getLatestLocalGem(@NonNls @NotNull String gem, @Nullable Sdk sdk) {
    return sdk != null
           ? GemSearchUtil.findGem(GemManager.getInstance().getAllGems(sdk, gem), ANY)
           : null;
  }

  /**
   * Predicate that accepts every gem.
   */
  public static final Function<GemInfo, Boolean> ANY = info -> true;

  @NlsContexts.PopupContent
  @Nullable
  public static String installOrUpdateGem(@NotNull Sdk sdk) {
    CocoaPodsUsageTrigger.trigger("installGem");

    final boolean update = getLatestLocalGem(sdk) != null;
    final Runnable callback = update ? null : () -> execRubySilent(podExecutable(), 3*60, "setup");

    final Map<GemDependency, String> errors = new HashMap<>();
    GemInstallUtil.installGemsRequirements(
      sdk, null, Collections.singletonList(GemDependency.any("cocoapods")),
      true, true, false, false, false, false,
      callback,
      errors);

    configureRootsAndRefresh(sdk, null);

    return GemUiUtil.buildInstallErrorsText(errors);
  }

  /**
   * In every branch afterRefresh refreshes the gem manager first and then runs the callback. A
   * non-Ruby SDK refreshes at once on the calling thread. A Ruby SDK prepares its gem roots first,
   * on a pooled thread only when a callback was given.
   */
  public static void configureRootsAndRefresh(@Nullable Sdk sdk, @Nullable Runnable callback) {
    Runnable afterRefresh = () -> {
      GemManager.getInstance().refresh(sdk);
      if (callback != null) {
        callback.run();
      }
    };
    if (!RubySdkUtil.isRubySDK(sdk)) {
      afterRefresh.run();
    }
    else if (callback == null) {
      RubySdkPatcher.prepareGemRootsAndRefresh(sdk, afterRefresh);
    }
    else {
      RubySdkPatcher.prepareGemRootsAndRefreshOnPooledThread(sdk, afterRefresh);
    }
  }

  public static void fireSDKChanged() {
    // Same effect as fireGemsChanged: one synchronous GEM_TOPIC notification.
    fireGemsChanged();
  }

  public static void fireGemsChanged() {
    ApplicationManager.getApplication().getMessageBus().syncPublisher(GEM_TOPIC).onGemChange();
  }

  @NonNls
  @NotNull
  public static String noColorOption(@Nullable Sdk sdk) {
    final GemInfo claide = getLatestLocalGem("claide", sdk);
    if (claide != null) {
      final String version = claide.getVersion();
      if (VersionComparatorUtil.compare(version, "0.5.0") >= 0) {
        return "--no-ansi";
      }
    }
    return "--no-color";
  }

  /**
   * Both methods are called on the pooled fetch thread while PODS_LOCK is held, so implementations
   * should return quickly and not call back into updateAvailablePods synchronously.
   */
  public interface PodsListener {
    void onUpdate(@NotNull Collection<PodDescriptor> pods);
    void onUpdateError(@NonNls @NotNull String error);
  }

  public interface GemListener {
    void onGemChange();
  }

  /**
   * On construction, subscribes to the gem manager's gem-set changes and forwards each one as a
   * GEM_TOPIC event.
   */
  public static class Initializer {
    public Initializer(@NotNull MessageBus messageBus) {
      messageBus.connect().subscribe(GemManager.GEMSET_CHANGED_TOPIC, (GemManager.GemSetListener)() -> fireGemsChanged());
    }
  }
}
