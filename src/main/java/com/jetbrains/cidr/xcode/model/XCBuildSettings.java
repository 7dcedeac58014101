/*
 * Turns an Xcode build configuration's settings into what the code model needs: product identity,
 * architectures, header search paths, Swift bridging headers, derived source files, and compiler
 * switches per language and per source file. Subclasses supply the configuration, SDK,
 * architectures and a user-data holder, and every query reads values through getBuildSetting.
 * Language switches and per-file switches are built lazily into concurrent maps. Those maps sit in
 * cached values that are dropped when the projects or build-settings tracker changes.
 * buildCompilerSwitchesFor joins the language switches with the file's COMPILER_FLAGS; this file
 * defines two implementations, one for raw per-configuration settings and one that fixes the SDK.
 */
package com.jetbrains.cidr.xcode.model;

import com.google.common.collect.ImmutableList;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.NotNullLazyKey;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.containers.ConcurrentFactoryMap;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.lang.AppCodeLanguageKindCalculatorHelper;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.lang.modulemap.ModuleMapUtil;
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches;
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder;
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerBase;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPathTree;
import com.jetbrains.cidr.xcode.XcodeClang;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager;
import com.jetbrains.cidr.xcode.frameworks.LocalFramework;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.AppleBuildSystem;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSetting;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.PathListEntry;
import com.jetbrains.swift.languageKind.SwiftLanguageKind;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XCBuildSettings extends XCCoreBuildSettings {
  /**
   * Key into the project's user data holding a header path; getSwiftBridgingHeaders reads it only
   * when the target itself yields no bridging header.
   */
  @NotNull public static final Key<String> FORCED_BRIDGING_HEADER_KEY = Key.create("bridging_header");
  /**
   * Subdirectory names under DERIVED_FILES_DIR that hold generated sources; they are scanned for
   * source files and added as recursive user header search paths.
   */
  @NotNull public static final List<String> DERIVED_SOURCES_DIRS = ContainerUtil.immutableList(
    "CoreDataGenerated",
    "IntentDefinitionGenerated"
  );
  /**
   * Per-language switch cache; the map is recreated whenever either project tracker changes, and
   * entries are computed on first lookup.
   */
  @NotNull private final CachedValue<Map<OCLanguageKind, CidrCompilerSwitches>> myLang2Settings;
  /**
   * Per-source-file switch cache holding the file's own COMPILER_FLAGS, invalidated together with
   * the language cache.
   */
  @NotNull private final CachedValue<Map<VirtualFile, CidrCompilerSwitches>> myPath2Settings;

  protected XCBuildSettings(@NotNull final Project project) {
    super(project);
    CachedValuesManager cacheManager = CachedValuesManager.getManager(project);
    // ConcurrentFactoryMap computes getLanguageSwitches once per key on first get and reuses the
    // result until the cached value is invalidated.
    myLang2Settings = cacheManager.createCachedValue(() -> {
      final Map<OCLanguageKind, CidrCompilerSwitches> map =
        ConcurrentFactoryMap.createMap(lang -> getLanguageSwitches(lang));
      return createdCachedResult(map);
    }, false);
    myPath2Settings = cacheManager.createCachedValue(() -> {
      Map<VirtualFile, CidrCompilerSwitches> map = ConcurrentFactoryMap.createMap(vFile -> getFileSettings(vFile));
      return createdCachedResult(map);
    }, false);
  }

  @NotNull
  private <T> CachedValueProvider.Result<T> createdCachedResult(final T value) {
    // Both trackers are dependencies, so a change to either the projects or the build settings
    // discards the whole map at once.
    final XcodeProjectTrackers trackers = XcodeProjectTrackers.getInstance(getProject());
    return new CachedValueProvider.Result<>(value,
                                            trackers.getProjectsTracker(),
                                            trackers.getBuildSettingsTracker());
  }

  @NotNull
  protected abstract UserDataHolder getDataHolder();

  @NotNull
  public BuildSetting getBaseSdkBuildSetting() {
    return getBuildSetting("SDKROOT");
  }

  @Nullable
  public File getInfoPlistFile() {
    // Build settings must be read under a read action; this asserts it instead of acquiring one.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    return getBuildSetting("INFOPLIST_FILE").getAbsoluteFile();
  }

  @Nullable
  public String getProductBundleIdentifier() {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // nullize maps an empty setting to null, so callers only have to check for null.
    return StringUtil.nullize(getBuildSetting("PRODUCT_BUNDLE_IDENTIFIER").getString());
  }

  @NotNull
  public List<ArchitectureValue> getProductArchitectures() {
    // The ARCHS list is copied before retainAll so the setting's own list is never modified. The
    // result keeps ARCHS order, limited to VALID_ARCHS: ARCHS [arm64, x86_64] with VALID_ARCHS
    // [arm64] gives [arm64]. If VALID_ARCHS is empty, the result is empty.
    final List<ArchitectureValue> archs = new ArrayList<>(getArchitectureBuildSetting().getArchitectures());
    archs.retainAll(getValidArchitectureBuildSetting().getArchitectures());
    return archs;
  }

  @NotNull
  public BuildSetting getArchitectureBuildSetting() {
    return getBuildSetting("ARCHS");
  }

  @NotNull
  public BuildSetting getValidArchitectureBuildSetting() {
    return getBuildSetting("VALID_ARCHS");
  }

  public boolean isMacCatalystSupported() {
    return getBuildSetting("SUPPORTS_MACCATALYST").getBoolean();
  }

  /**
   * Returns the first product architecture that is i386 while the base SDK is a macOS one; with no
   * base SDK the result is always null.
   */
  @Nullable
  public ArchitectureValue findLegacyRuntime() {
    final AppleSdk sdk = getBaseSdk();
    for (ArchitectureValue each : getProductArchitectures()) {
      if (isLegacyRuntime(each, sdk)) {
        return each;
      }
    }
    return null;
  }

  private static boolean isLegacyRuntime(@NotNull final ArchitectureValue architectureValue, @Nullable final AppleSdk sdk) {
    return sdk != null
           && sdk.getPlatform().isMacOS()
           && architectureValue.getType() == ArchitectureType.I386;
  }

  @Nullable
  public String getProductName() {
    return StringUtil.nullize(getBuildSetting("PRODUCT_NAME").getString());
  }

  @Nullable
  public String getProductModuleName() {
    return StringUtil.nullize(getBuildSetting("PRODUCT_MODULE_NAME").getString());
  }

  @Nullable
  public String getProductFileName() {
    return StringUtil.nullize(getBuildSetting("FULL_PRODUCT_NAME").getString());
  }

  @NotNull
  public List<VirtualFile> getPrecompiledHeadersInternal() {
    // A set GCC_PREFIX_HEADER that names no file known to the local file system still yields an
    // empty list, through createMaybeSingletonList.
    final String pchPath = getBuildSetting("GCC_PREFIX_HEADER").getAbsolutePath();
    if (pchPath != null) {
      final VirtualFile file = LocalFileSystem.getInstance().findFileByPath(pchPath);
      return ContainerUtil.createMaybeSingletonList(file);
    }
    return Collections.emptyList();
  }

  @NotNull
  public List<String> getOtherFlags() {
    final List<String> result = new ArrayList<>();
    // C flags come first and C++ flags second, with no deduplication, so a flag present in both
    // settings appears twice.
    result.addAll(getBuildSetting("OTHER_CFLAGS").getStringList());
    result.addAll(getBuildSetting("OTHER_CPLUSPLUSFLAGS").getStringList());
    return Collections.unmodifiableList(result);
  }

  @Nullable
  public AppleBuildSystem getBuildSystem() {
    // A target with a base SDK asks that SDK's platform for the target's build system, which can
    // be null. Without a target or SDK it falls back to the native build system from the SDK
    // manager.
    final PBXTarget target = getTarget();
    if (target != null) {
      final AppleSdk baseSdk = getBaseSdk();
      if (baseSdk != null) {
        return baseSdk.getPlatform().findBuildSystem(target.getBuildSystem());
      }
    }
    return AppleSdkManager.getInstance().findBuildSystem(AppleBuildSystem.Type.NATIVE);
  }

  @NotNull
  public List<VirtualFile> getSwiftBridgingHeaders() {
    // The result is cached on getDataHolder and depends on the build-settings and build-files
    // trackers. Settings made by withOverriddenSdk throw UnsupportedOperationException from
    // getDataHolder, so this method cannot be used on them.
    List<VirtualFile> headers = CachedValuesManager.getManager(getProject()).getCachedValue(getDataHolder(), () -> {
      final XcodeProjectTrackers trackers = XcodeProjectTrackers.getInstance(getProject());
      final ModificationTracker buildSettingsTracker = trackers.getBuildSettingsTracker();
      final ModificationTracker buildFilesTracker = trackers.getBuildFilesTracker();
      return CachedValueProvider.Result.create(collectSwiftBridgingHeaders(), buildSettingsTracker, buildFilesTracker);
    });
    // The project-wide forced header is consulted only when the target gives nothing, so a
    // target's own header always takes precedence.
    if (headers.isEmpty()) {
      final String headerPath = getProject().getUserData(FORCED_BRIDGING_HEADER_KEY);
      if (headerPath != null) {
        headers = ContainerUtil.createMaybeSingletonList(LocalFileSystem.getInstance().findFileByPath(headerPath));
      }
    }
    return headers;
  }

  @NotNull
  private List<VirtualFile> collectSwiftBridgingHeaders() {
    final PBXTarget target = getTarget();
    if (target == null) {
      return Collections.emptyList();
    }

    final List<VirtualFile> headers = new ArrayList<>();
    // Framework targets use the public headers from the module map of the workspace framework
    // whose name matches PRODUCT_NAME. Other targets use SWIFT_OBJC_BRIDGING_HEADER, kept only if
    // the file exists in the local file system.
    if (target.isFramework()) {
      final LocalFramework framework = XcodeMetaData.getInstance(getProject()).findWorkspaceFramework(getProductName());
      if (framework != null) {
        headers.addAll(ModuleMapUtil.getPublicHeadersToInclude(framework));
      }
    }
    else {
      final String headerPath = getBuildSetting("SWIFT_OBJC_BRIDGING_HEADER").getAbsolutePath();
      if (headerPath != null) {
        ContainerUtil.addIfNotNull(headers, LocalFileSystem.getInstance().findFileByPath(headerPath));
      }
    }
    // The shared empty list is returned instead of the empty mutable one when nothing was found.
    return headers.isEmpty() ? Collections.emptyList() : headers;
  }

  @NotNull
  public List<HeadersSearchPath> collectHeaderSearchPaths() {
    final boolean userHeadersAsLibraryHeaders = getBuildSetting("ALWAYS_SEARCH_USER_PATHS").getBoolean();
    // With ALWAYS_SEARCH_USER_PATHS set, every user path that is not a frameworks path is also
    // added again as a SYSTEM path of the same recursiveness.
    final HeadersSearchPathTree pathsTree = new HeadersSearchPathTree() {
      @Override
      public void addSearchPathCompacting(@NotNull HeadersSearchPath path) {
        super.addSearchPathCompacting(path);
        // With ALWAYS_SEARCH_USER_PATHS, user header paths are searched as system paths too
        if (userHeadersAsLibraryHeaders && path.getKind().isUser() && !path.isFrameworksSearchPath()) {
          super.addSearchPathCompacting(new HeadersSearchPath(path.getPath(), path.isRecursive(), HeadersSearchPath.Kind.SYSTEM));
        }
      }
    };

    // Paths are added in this order: derived source dirs (recursive, user),
    // BUILT_PRODUCTS_DIR/include (non-recursive, system), then USER_HEADER_SEARCH_PATHS,
    // HEADER_SEARCH_PATHS and SYSTEM_HEADER_SEARCH_PATHS, then DERIVED_FILES_DIR (recursive,
    // system).
    for (File dir : getDerivedSourcesDirs()) {
      pathsTree.addSearchPathCompacting(new HeadersSearchPath(dir, true, HeadersSearchPath.Kind.USER));
    }

    final File productsSources = getBuildSetting("BUILT_PRODUCTS_DIR").getAbsoluteFile();
    if (productsSources != null) {
      pathsTree.addSearchPathCompacting(new HeadersSearchPath(new File(productsSources, "include"), false, HeadersSearchPath.Kind.SYSTEM));
    }

    addHeaderPathsToTree(pathsTree, "USER_HEADER_SEARCH_PATHS", HeadersSearchPath.Kind.USER);
    addHeaderPathsToTree(pathsTree, "HEADER_SEARCH_PATHS", HeadersSearchPath.Kind.SYSTEM);
    addHeaderPathsToTree(pathsTree, "SYSTEM_HEADER_SEARCH_PATHS", HeadersSearchPath.Kind.SYSTEM);

    final File derivedFiles = getDerivedFilesDir();
    if (derivedFiles != null) {
      pathsTree.addSearchPathCompacting(new HeadersSearchPath(derivedFiles, true, HeadersSearchPath.Kind.SYSTEM));
    }

    return pathsTree.getCompactedPaths();
  }

  private void addHeaderPathsToTree(@NotNull HeadersSearchPathTree pathsTree,
                                    @NotNull String buildSettingName,
                                    @NotNull HeadersSearchPath.Kind kind) {
    // Entries whose path is exactly "/" are dropped, so the file-system root is never added as a
    // search path. Each other entry keeps its own recursive flag and takes the given kind.
    getBuildSetting(buildSettingName).getPathList().stream()
      .filter(entry -> !entry.getPath().equals("/"))
      .map(entry -> createSearchPath(entry, kind))
      .forEach(path -> pathsTree.addSearchPathCompacting(path));
  }

  @Nullable
  public File getDerivedFilesDir() {
    return getBuildSetting("DERIVED_FILES_DIR").getAbsoluteFile();
  }

  @NotNull
  public List<File> getDerivedSourcesDirs() {
    final File derivedSources = getDerivedFilesDir();
    // With DERIVED_FILES_DIR set to /d this gives [/d/CoreDataGenerated,
    // /d/IntentDefinitionGenerated]; when the setting is unset, the list is empty.
    return derivedSources == null ? Collections.emptyList() : ContainerUtil.map(DERIVED_SOURCES_DIRS, dir -> new File(derivedSources, dir));
  }

  @NotNull
  public List<VirtualFile> getSourceAndDerivedFiles(@NotNull PBXTarget target, @Nullable FileType fileType) {
    // A null fileType keeps every target source file; otherwise only files of that type are kept.
    // The list is a fresh ArrayList, so derived files can be appended to it below.
    final List<VirtualFile> sourceFiles = CollectionsKt.filterTo(target.getSourceFiles(this),
                                                                 new ArrayList<>(),
                                                                 sourceFile -> fileType == null ||
                                                                               FileTypeRegistry.getInstance().isFileOfType(sourceFile,
                                                                                                                           fileType));

    for (File dir : getDerivedSourcesDirs()) {
      collectFilesRecursively(dir, fileType, sourceFiles);
    }
    return sourceFiles;
  }

  @NotNull
  public <T extends Collection<File>> T collectDerivedFiles(@Nullable final String extension, @NotNull final T files) {
    for (File dir : getDerivedSourcesDirs()) {
      FileUtil.processFilesRecursively(dir, file -> {
        if (!file.isDirectory() && (extension == null || FileUtilRt.extensionEquals(file.getName(), extension))) {
          files.add(file);
        }
        return true;
      });
    }
    return files;
  }

  private static void collectFilesRecursively(@NotNull File ioDirectory, @Nullable final FileType fileType,
                                              @NotNull final Collection<VirtualFile> files) {
    // The directory is looked up in the VFS; if the VFS does not know it, nothing is added and no
    // error is raised.
    final VirtualFile directory = LocalFileSystem.getInstance().findFileByIoFile(ioDirectory);
    if (directory == null) {
      return;
    }
    VfsUtilCore.processFilesRecursively(directory, file -> {
      if (!file.isDirectory() && (fileType == null || FileTypeRegistry.getInstance().isFileOfType(file, fileType))) {
        files.add(file);
      }
      return true;
    });
  }

  @Nullable
  public OCLanguageKind detectDeclaredLanguageKind() {
    // An explicit -x in OTHER_CFLAGS/OTHER_CPLUSPLUSFLAGS wins over GCC_INPUT_FILETYPE; null means
    // neither declares a language.
    OCLanguageKind result = tryMinusXFlag();
    if (result != null) return result;
    result = tryGCCInputFileType();
    if (result != null) return result;
    return null;
  }

  @Nullable
  private OCLanguageKind tryMinusXFlag() {
    return OCCompilerBase.resolveLanguage(ClangCompilerKind.INSTANCE, getOtherFlags());
  }

  @Nullable
  private OCLanguageKind tryGCCInputFileType() {
    final String appleFileTypeId = getBuildSetting("GCC_INPUT_FILETYPE").getString();
    return AppCodeLanguageKindCalculatorHelper.fromAppleFileTypeId(appleFileTypeId);
  }

  @NotNull
  static private HeadersSearchPath createSearchPath(@NotNull PathListEntry entry, @NotNull HeadersSearchPath.Kind kind) {
    return new HeadersSearchPath(entry.getFile(), entry.isRecursive(), kind);
  }

  @Nullable
  public String getLLVMTargetTripleVendor() {
    return getBuildSetting("LLVM_TARGET_TRIPLE_VENDOR").getString();
  }

  @Nullable
  public String getLLVMTargetTripleOsVersion() {
    return getBuildSetting("LLVM_TARGET_TRIPLE_OS_VERSION").getString();
  }

  @Nullable
  public String getLLVMTargetTripleSuffix() {
    return getBuildSetting("LLVM_TARGET_TRIPLE_SUFFIX").getString();
  }

  public boolean useHeaderMap() {
    return getBuildSetting("USE_HEADERMAP").getBoolean();
  }

  @Nullable
  public File getModuleMapFile() {
    return getModuleMapInner("MODULEMAP_FILE");
  }

  @Nullable
  public File getPrivateModuleMap() {
    return getModuleMapInner("MODULEMAP_PRIVATE_FILE");
  }

  @Nullable
  private File getModuleMapInner(String moduleMapSettingName) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // A module map is reported only when DEFINES_MODULE is true; otherwise the named setting is
    // not even read.
    return getBuildSetting("DEFINES_MODULE").getBoolean()
           ? getBuildSetting(moduleMapSettingName).getAbsoluteFile()
           : null;
  }

  @NotNull
  private CidrCompilerSwitches getLanguageSwitches(@Nullable OCLanguageKind lang) {
    CidrSwitchBuilder switches = new CidrSwitchBuilder();

    // Swift gets OTHER_SWIFT_FLAGS followed by each preprocessor definition forwarded to Clang.
    // For example, GCC_PREPROCESSOR_DEFINITIONS "DEBUG=1" adds "-Xcc -DDEBUG=1".
    if (lang == SwiftLanguageKind.INSTANCE) {
      switches.addAllRaw(getCompilerFlagsList(getBuildSetting("OTHER_SWIFT_FLAGS")));
      for (String each : getPreprocessorDefinitions()) {
        switches.addSingleRaw("-Xcc").addSingleRaw(each);
      }
      return switches.build();
    }

    String languageStandard = null;
    String stdlib = null;
    boolean langSwitch = false;
    boolean archSwitch = false;

    final String otherKey;
    // Only C++ kinds read the C++ settings; a null kind and every other kind use OTHER_CFLAGS and
    // GCC_C_LANGUAGE_STANDARD.
    if (lang != null && lang.isCpp()) {
      otherKey = "OTHER_CPLUSPLUSFLAGS";
      languageStandard = getCxxLanguageStandard();
      stdlib = getBuildSetting("CLANG_CXX_LIBRARY").getString();
      if (getBuildSetting("GCC_ENABLE_CPP_EXCEPTIONS").getBoolean()) {
        switches.addSingleRaw("-fcxx-exceptions");
      }
    }
    else {
      otherKey = "OTHER_CFLAGS";
      languageStandard = getBuildSetting("GCC_C_LANGUAGE_STANDARD").getString();
    }

    final List<@NonNls String> otherFlags = getCompilerFlagsList(getBuildSetting(otherKey));
    // The other-flags are scanned first, so an -arch already present in the user's flags stops a
    // second one from being generated below.
    for (@NonNls String flag : otherFlags) {
      langSwitch |= flag.startsWith("-x");
      archSwitch |= flag.startsWith("-arch");
    }

    // Only the first ARCHS entry is used: ARCHS "arm64 x86_64" adds "-arch arm64". An empty ARCHS
    // only logs at debug level.
    if (!archSwitch) {
      List<String> architectures = getArchitectureBuildSetting().getStringList();
      if (architectures.isEmpty()) {
        OCLog.LOG.debug("InclusionContext: Architectures are empty");
      }
      else {
        // TODO minor: Handle all multiple architectures
        switches.addSingleRaw("-arch").addSingleRaw(architectures.get(0));
      }
    }

    // The value "compiler-default" means no explicit -std or -stdlib, so the compiler chooses.
    if (languageStandard != null && !"compiler-default".equals(languageStandard)) {
      switches.addSingleRaw("-std=" + languageStandard);
    }
    if (stdlib != null && !"compiler-default".equals(stdlib)) {
      switches.addSingleRaw("-stdlib=" + stdlib);
    }

    if (lang != null && lang.isObjC()) {
      // Objective-C always gets exactly one of the ARC switches; only the literal string YES
      // enables ARC, and any other value or an unset setting disables it.
      switches.addSingleRaw("YES".equals(getBuildSetting("CLANG_ENABLE_OBJC_ARC").getString()) ? "-fobjc-arc" : "-fno-objc-arc");
    }

    if ("YES".equals(getBuildSetting("CLANG_ENABLE_MODULES").getString())) {
      switches.addSingleRaw("-fmodules");
    }

    final AppleSdk sdk = getBaseSdk();
    if (sdk != null) {
      // The deployment target falls back to the SDK's version. For example, an iOS SDK with
      // deployment target 15.0 adds -miphoneos-version-min=15.0. Platform types not listed add no
      // minimum-version flag but still get -isysroot.
      String version = getDeploymentTarget();
      if (version == null) {
        version = sdk.getVersionString();
      }
      switch (sdk.getPlatform().getType()) {
        case MACOS:
          switches.addSingleRaw("-mmacosx-version-min=" + version);
          break;
        case IOS:
          switches.addSingleRaw("-miphoneos-version-min=" + version);
          break;
        case IOS_SIMULATOR:
          switches.addSingleRaw("-mios-simulator-version-min=" + version);
          break;
        case TVOS:
          switches.addSingleRaw("-mtvos-version-min=" + version);
          break;
        case TVOS_SIMULATOR:
          switches.addSingleRaw("-mtvos-simulator-version-min=" + version);
          break;
        case WATCH:
          switches.addSingleRaw("-mwatchos-version-min=" + version);
          break;
        case WATCH_SIMULATOR:
          switches.addSingleRaw("-mwatchos-simulator-version-min=" + version);
          break;
      }
      switches.addSingleRaw("-isysroot").addSingleRaw(sdk.getHomePath());
    }

    // Definitions are added after the SDK switches, and the -Werror=return-type switch only for
    // the exact value YES_ERROR.
    switches.addAllRaw(getPreprocessorDefinitions());

    @NonNls final String setting = getBuildSetting("GCC_WARN_ABOUT_RETURN_TYPE").getString();
    if ("YES_ERROR".equals(setting)) switches.addSingleRaw("-Werror=return-type");

    // The user's other-flags are appended last, after every generated switch.
    switches.addAllRaw(otherFlags);

    return switches.build();
  }

  public boolean sourceFileHasCustomCompilerSwitches(@NotNull VirtualFile source) {
    // Reads the per-file cache, so true means this target's Sources-phase build file for the
    // source has COMPILER_FLAGS that parse to at least one switch.
    return !myPath2Settings.getValue()
      .get(source)
      .getList(CidrCompilerSwitches.Format.RAW)
      .isEmpty();
  }

  public boolean isWorkingDirectoryInsensitive(@NotNull OCLanguageKind lang, @Nullable VirtualFile source) {
    // Any per-file flags make the answer false. For Swift, the answer is true only when
    // OTHER_SWIFT_FLAGS is empty. The lang.isCpp call requires a non-null lang.
    if (source != null && sourceFileHasCustomCompilerSwitches(source)) return false;
    if (lang == SwiftLanguageKind.INSTANCE) {
      return getCompilerFlagsList(getBuildSetting("OTHER_SWIFT_FLAGS")).isEmpty();
    }
    final String otherKey;
    if (lang.isCpp()) {
      otherKey = "OTHER_CPLUSPLUSFLAGS";
    }
    else {
      otherKey = "OTHER_CFLAGS";
    }

    final CidrCompilerSwitches switches = new CidrCompilerSwitches(getCompilerFlagsList(getBuildSetting(otherKey)));

    // True only when the filter built from the -W/-D prefix test leaves no raw options from the
    // language's other-flags.
    return switches.filterOptions((param, next) -> !param.startsWith("-W") && !param.startsWith("-D"))
      .getList(CidrCompilerSwitches.Format.RAW).isEmpty();
  }

  @Nullable
  @NonNls
  private String getCxxLanguageStandard() {
    // The value is lower-cased before matching, so "C++17" becomes "c++17". When
    // XcodeClang.getClangVersion() is below 91 this is rewritten to "c++1z"; "gnu++0x" and "c++0x"
    // become their 11 spellings. Other values pass through unchanged.
    @NonNls String standard = StringUtil.toLowerCase(getBuildSetting("CLANG_CXX_LANGUAGE_STANDARD").getString());
    if (standard == null) {
      return null;
    }

    switch (standard) {
      case "gnu++17":
        if (XcodeClang.getClangVersion() < 91) {
          standard = "gnu++1z";
        }
        break;
      case "c++17":
        if (XcodeClang.getClangVersion() < 91) {
          standard = "c++1z";
        }
        break;
      case "gnu++0x":
        standard = "gnu++11";
        break;
      case "c++0x":
        standard = "c++11";
        break;
      default:
        break;
    }
    return standard;
  }

  @NonNls
  private List<@NonNls String> getPreprocessorDefinitions() {
    // The setting is parsed in response-file syntax, so quoted values stay whole: "DEBUG=1 FOO"
    // becomes ["-DDEBUG=1", "-DFOO"].
    return ContainerUtil.map(getCompilerFlagsList(getBuildSetting("GCC_PREPROCESSOR_DEFINITIONS")),
                             definition -> "-D" + definition);
  }

  @NotNull
  private CidrCompilerSwitches getFileSettings(@Nullable VirtualFile file) {
    final CidrSwitchBuilder switches = new CidrSwitchBuilder();

    // A null file or a settings object without a target gives empty switches.
    if (file != null) {
      final PBXTarget target = getTarget();
      if (target != null) {
        final List<PBXBuildFile> buildFiles = XcodeMetaData.getInstance(getProject()).findAllBuildFiles(file);
        for (PBXBuildFile buildFile : buildFiles) {
          // Only a build file that belongs to this target and sits in a Sources phase counts. The
          // loop stops at the first match even when that match has no COMPILER_FLAGS.
          if (target.equals(buildFile.getTarget()) && buildFile.getPhaseType() == PBXBuildPhase.Type.SOURCES) {
            String flags = buildFile.getStringSetting("COMPILER_FLAGS");
            if (flags != null) {
              // The flags string goes through resolveText before parsing in response-file format.
              switches.parseAndAdd(resolveText(flags), CidrCompilerSwitches.Format.GCC_RESPONSE_FILE);
            }
            break;
          }
        }
      }
    }
    return switches.build();
  }

  @NotNull
  public CidrCompilerSwitches buildCompilerSwitchesFor(@Nullable OCLanguageKind languageKind, @Nullable VirtualFile source) {
    final CidrSwitchBuilder switches = new CidrSwitchBuilder();
    // The language switches come first and the per-file switches follow, so per-file flags appear
    // after the target-wide ones.
    switches.addAll(myLang2Settings.getValue().get(languageKind));
    if (source != null) switches.addAll(myPath2Settings.getValue().get(source));
    return switches.build();
  }

  @NotNull
  public static XCBuildSettings withOverriddenSdk(@NotNull final XCBuildConfiguration config, @NotNull final AppleSdk sdk) {
    return new XCBuildSettings(config.getProject()) {
      @NotNull
      @Override
      protected UserDataHolder getDataHolder() {
        throw new UnsupportedOperationException();
      }

      @NotNull
      @Override
      protected XCBuildConfiguration getBuildConfiguration() {
        return config;
      }

      @NotNull
      @Override
      protected AppleSdk getSdk() {
        return sdk;
      }

      @Nullable
      @Override
      protected List<ArchitectureValue> getArchitectures() {
        return getRawBuildSettings(config).getArchitectures();
      }

      @Override
      protected boolean areSdkAndArchitectureOverridden() {
        return true;
      }

      @Override
      protected boolean areArchitecturesOverridden() {
        return false;
      }
    };
  }

  @NotNull
  private static List<String> getCompilerFlagsList(BuildSetting buildSetting) {
    // An unset setting gives an empty list; otherwise the value is split with response-file
    // quoting rules and wrapped as unmodifiable.
    final String value = buildSetting.getString();
    if (value == null) {
      return Collections.emptyList();
    }
    return Collections.unmodifiableList(
      CidrSwitchBuilder.parseArgs(value, CidrCompilerSwitches.Format.GCC_RESPONSE_FILE));
  }

  @NotNull
  public static XCBuildSettings getRawBuildSettings(@NotNull XCBuildConfiguration config) {
    // The key creates the raw settings lazily and stores them in the configuration's user data, so
    // repeated calls for one configuration return the same instance.
    return XCRawBuildSettings.KEY.getValue(config);
  }

  /**
   * Raw settings read the SDK and architectures straight from SDKROOT and ARCHS, with no override.
   */
  private static final class XCRawBuildSettings extends XCBuildSettings {
    private static final NotNullLazyKey<XCBuildSettings, XCBuildConfiguration> KEY =
      NotNullLazyKey.create("RAW_BUILD_SETTINGS", XCRawBuildSettings::new);

    /**
     * Each instance has its own holder, so the bridging-header cache is kept separately for each
     * configuration.
     */
    @NotNull private final UserDataHolderBase myDataHolder = new UserDataHolderBase();
    @NotNull private final XCBuildConfiguration myConfig;

    private XCRawBuildSettings(@NotNull final XCBuildConfiguration config) {
      super(config.getProject());
      myConfig = config;
    }

    @NotNull
    @Override
    protected UserDataHolder getDataHolder() {
      return myDataHolder;
    }

    @NotNull
    @Override
    protected XCBuildConfiguration getBuildConfiguration() {
      return myConfig;
    }

    @Override
    protected AppleSdk getSdk() {
      // This override is not marked not-null, so the SDK may be null when SDKROOT does not resolve
      // to one.
      return getBuildSetting("SDKROOT").getSdk();
    }

    @NotNull
    @Override
    protected List<ArchitectureValue> getArchitectures() {
      return getBuildSetting("ARCHS").getArchitectures().asList();
    }

    @Override
    protected boolean areSdkAndArchitectureOverridden() {
      return false;
    }
  }

  @Nullable
  public String getEffectivePlatformName() {
    return getBuildSetting("EFFECTIVE_PLATFORM_NAME").getString();
  }
}
