package com.jetbrains.cidr.xcode.model;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.SettingsSavingComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.ex.ProjectEx;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.pointers.VirtualFilePointer;
import com.intellij.openapi.vfs.pointers.VirtualFilePointerManager;
import com.intellij.psi.util.CachedValue;
import com.intellij.util.UriUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.FileCollectionFactory;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.cocoapods.CocoaPodsUtils;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;
import com.jetbrains.cidr.lang.workspace.headerRoots.AppleFramework;
import com.jetbrains.cidr.lang.workspace.headerRoots.ExplicitFrameworksRoot;
import com.jetbrains.cidr.lang.workspace.headerRoots.FrameworksRoot;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoot;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchRoots;
import com.jetbrains.cidr.lang.workspace.headerRoots.RealFramework;
import com.jetbrains.cidr.project.CidrRootConfiguration;
import com.jetbrains.cidr.project.XcodeProjectOpenProcessor;
import com.jetbrains.cidr.project.workspace.CidrWorkspace;
import com.jetbrains.cidr.project.workspace.OCRootsSynchronizer;
import com.jetbrains.cidr.swiftpm.project.XcodeEmbeddedSwiftPackagesProject;
import com.jetbrains.cidr.swiftpm.project.XcodeSwiftPackageTargetDependenciesTracker;
import com.jetbrains.cidr.xcode.XcodeBase;
import com.jetbrains.cidr.xcode.XcodeBuildService;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.LocalFramework;
import com.jetbrains.cidr.xcode.frameworks.ProjectHeadersRoot;
import com.jetbrains.cidr.xcode.frameworks.buildSystem.PathListEntry;
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace;

import gnu.trove.THashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.State(
        name = "XcodeMetaData",
        storages = {
                @Storage("xcode.xml")
        }
)
public class XcodeMetaData extends CidrWorkspace implements SettingsSavingComponent, PersistentStateComponent<Element>, ProjectComponent, CoreXcodeWorkspace {
    @NotNull
    private final OCWorkspace myWorkspace;

    @NotNull
    private final XcodeProjectTrackers myXcodeTrackers;

    @Nullable
    private volatile VirtualFilePointer myProjectOrWorkspaceFile;

    @NotNull
    private volatile WorkspaceState myWorkspaceState = WorkspaceState.empty();

    @NotNull
    private final SimpleModificationTracker myWorkspaceStateTracker = new SimpleModificationTracker();

    private final Map<VirtualFile, XCLoadable> myParsedProjectFiles = new HashMap<VirtualFile, XCLoadable>();

    private final CachedValue<Map<XCResolveConfiguration, List<RealFramework>>> myConfigurationFrameworksCache;

    private final CachedValue<Map<XCResolveConfiguration, HeadersSearchRoots>> myConfigurationRootsCache;

    private final CachedValue<Map<XCResolveConfiguration, List<HeadersSearchRoot>>> myProjectHeadersRootCache;

    private final CachedValue<Set<HeadersSearchRoot>> myOcConfigurationRootsCache;

    private volatile boolean myWorkspaceNotificationsTemporaryDisabled = false;

    private Boolean myCocoaPodsProjectExcluded;
    private Boolean myBuckOutExcluded;
    private final XcodeSwiftPackageTargetDependenciesTracker mySwiftPackageDependenciesTracker = new XcodeSwiftPackageTargetDependenciesTracker(myProject);

    @NotNull
    private Set<AppleFramework> collectReferencedFrameworks() {
        // The workspace frameworks come first, followed by each configuration's frameworks in the
        // order they are met. The linked set drops duplicates and keeps the first position of each
        // one.
        Set<AppleFramework> result = new LinkedHashSet<AppleFramework>(getWorkspaceFrameworks());
        for (List<RealFramework> each : myConfigurationFrameworksCache.getValue().values()) result.addAll(each);
        return Collections.unmodifiableSet(result);
    }

    @NotNull
    public List<HeadersSearchRoot> getProjectHeaderSearchRoots(final OCResolveConfiguration configuration) {
        // A configuration that is not an XC one, or has no cached entry, yields an empty list
        // rather than null.
        XCResolveConfiguration xcResolveConfiguration = asXCResolveConfiguration(configuration);
        List<HeadersSearchRoot> roots = xcResolveConfiguration != null ?
                myProjectHeadersRootCache.getValue().get(xcResolveConfiguration) : null;
        //noinspection ConstantConditions
        return roots != null ? roots : ContainerUtil.<HeadersSearchRoot>emptyList();
    }

    @NotNull
    private Map<XCResolveConfiguration, HeadersSearchRoots> collectConfigurationRoots() {
        Collection<XCResolveConfiguration> configurations = getXCResolveConfigurations();
        Collection<LocalFramework> projectsFrameworks = getWorkspaceFrameworks();
        // The explicit frameworks root is only created when the workspace has frameworks. With no
        // frameworks, configurations get no framework root at all rather than an empty one.
        List<FrameworksRoot> projectsFrameworksRoots = projectsFrameworks.isEmpty()
                ? ContainerUtil.<FrameworksRoot>emptyList()
                : Collections.<FrameworksRoot>singletonList(new ExplicitFrameworksRoot(myProject, projectsFrameworks));

        Map<XCResolveConfiguration, HeadersSearchRoots> result = new THashMap<XCResolveConfiguration, HeadersSearchRoots>(configurations.size());
        // All roots built in this pass share one disposable parent, and that parent is registered
        // under the project. Their lifetime therefore ends no later than the project's.
        final Disposable newLibraryRootsParent = Disposer.newDisposable();
        Disposer.register(myProject, newLibraryRootsParent);
        for (XCResolveConfiguration eachConfig : configurations) {
            // The project header roots only go in front of the workspace framework roots when the
            // configuration uses a header map. Otherwise the only roots added are the explicit
            // framework roots, which may be none at all.
            List<HeadersSearchRoot> projectRoots = eachConfig.getBuildSettings().useHeaderMap()
                    ? ContainerUtil.notNullize(myProjectHeadersRootCache.getValue().get(eachConfig))
                    : ContainerUtil.<HeadersSearchRoot>emptyList();
            result.put(eachConfig, HeadersSearchRoots.create(ContainerUtil.concat(projectRoots, projectsFrameworksRoots)));
        }
        return Collections.unmodifiableMap(result);
    }

    @NotNull
    public static List<HeadersSearchPath> getConfigurationFrameworkSearchPaths(@NotNull OCResolveConfiguration eachConfig) {
        return getConfigurationFrameworkSearchPaths(asXCResolveConfiguration(eachConfig));
    }

    @NotNull
    static List<HeadersSearchPath> getConfigurationFrameworkSearchPaths(@Nullable XCResolveConfiguration eachConfig) {
        // A null configuration gives no search paths. Otherwise the result is
        // FRAMEWORK_SEARCH_PATHS followed by SYSTEM_FRAMEWORK_SEARCH_PATHS, kept in that order.
        if (eachConfig == null) {
            return ContainerUtil.emptyList();
        }
        List<PathListEntry> paths = ContainerUtil.concat(eachConfig.getBuildSettings().getBuildSetting("FRAMEWORK_SEARCH_PATHS").getPathList(),
                eachConfig.getBuildSettings().getBuildSetting("SYSTEM_FRAMEWORK_SEARCH_PATHS").getPathList());
        List<HeadersSearchPath> result = ContainerUtil.map(paths, (entry) -> _lambda$getConfigurationFrameworkSearchPaths$19(entry));
        return result;
    }

    @SuppressWarnings("ConstantConditions")
    @NotNull
    static List<HeadersSearchPath> getSdkFrameworkSearchPaths(@NotNull XCResolveConfiguration eachConfig) {
        AppleSdk mySdk = eachConfig.getBuildSettings().getBaseSdk();
        // A configuration without a base SDK contributes no SDK framework paths.
        List<HeadersSearchPath> frameworkSearchPaths = mySdk == null
                ? Collections.<HeadersSearchPath>emptyList()
                : ContainerUtil.map(mySdk.getAllFrameworkSearchPaths(), frameworkPath -> HeadersSearchPath.frameworks(frameworkPath));
        return frameworkSearchPaths;
    }

    @SuppressWarnings("unchecked")
    @NotNull
    private Map<XCResolveConfiguration, List<HeadersSearchRoot>> collectProjectHeadersRoots() {
        Map<PBXProjectFile, NotNullLazyValue<List<HeadersSearchRoot>>[]> interner
                = new THashMap<PBXProjectFile, NotNullLazyValue<List<HeadersSearchRoot>>[]>();
        Map<XCResolveConfiguration, List<HeadersSearchRoot>> result
                = new THashMap<XCResolveConfiguration, List<HeadersSearchRoot>>();
        for (XCResolveConfiguration eachConfig : getXCResolveConfigurations()) {
            boolean userHeadersAsLibraryHeaders = eachConfig.getBuildSettings().getBuildSetting("ALWAYS_SEARCH_USER_PATHS").getBoolean();
            PBXProjectFile projectFile = eachConfig.getBuildConfiguration().getFile();
            // one pair of lazy root lists per project file: [0] plain, [1] with user headers as library headers
            NotNullLazyValue<List<HeadersSearchRoot>>[] lazyRoots = interner.computeIfAbsent(projectFile,
                    (file) -> {
                        final ProjectHeadersRoot root = new ProjectHeadersRoot(file);
                        return ContainerUtil.ar(
                                NotNullLazyValue.createValue(() -> {
                                    return Collections.singletonList(root);
                                }),
                                NotNullLazyValue.createValue(() -> {
                                    return ContainerUtil.<HeadersSearchRoot>immutableList(
                                            root,
                                            new ProjectHeadersRoot(root, true));
                                })
                        );
                    });
            // ALWAYS_SEARCH_USER_PATHS picks the slot in the pair. True takes index 1, which is
            // the plain root plus the same root wrapped with the library-headers flag. False takes
            // index 0, which holds the plain root only.
            result.put(eachConfig, lazyRoots[userHeadersAsLibraryHeaders ? 1 : 0].getValue());
        }
        return Collections.unmodifiableMap(result);
    }

    @NotNull
    private Set<HeadersSearchRoot> collectOcConfigurationRoots() {
        Set<HeadersSearchRoot> result = new LinkedHashSet<HeadersSearchRoot>();
        for (OCResolveConfiguration configuration : myWorkspace.getConfigurations("XcodeMetaData")) {
            List<HeadersSearchRoot> allConfigurationRoots = configuration.getAllCompilerSettings()
                    .flatMap(settings -> settings.getHeadersSearchRoots().getAllRoots().stream())
                    .collect(Collectors.toList());
            result.addAll(allConfigurationRoots);
        }
        return result;
    }

    @NotNull
    private Set<HeadersSearchRoot> collectAllRoots() {
        // The Xcode configuration roots go in before the roots collected from the OC workspace
        // configurations. Any root found in both places keeps its first position.
        Set<HeadersSearchRoot> result = new LinkedHashSet<HeadersSearchRoot>();
        for (HeadersSearchRoots eachRoots : myConfigurationRootsCache.getValue().values()) {
            result.addAll(eachRoots.getAllRoots());
        }
        result.addAll(myOcConfigurationRootsCache.getValue());
        return Collections.unmodifiableSet(result);
    }

    private Set<AppleSdk> collectSdks() {
        Set<AppleSdk> result = new LinkedHashSet<AppleSdk>();
        for (XCResolveConfiguration xcResolveConfiguration : this.getXCResolveConfigurations()) {
            // A configuration without a base SDK adds null to this set.
            result.add(xcResolveConfiguration.getBuildSettings().getBaseSdk());
        }
        return Collections.unmodifiableSet(result);
    }

    @NotNull
    protected OCRootsSynchronizer.RootsInfo collectRootsInfo(@Nullable File contentRoot) {
        Application application = ApplicationManager.getApplication();
        // The caller must hold read access. This is asserted before the workspace configurations
        // are read.
        application.assertReadAccessAllowed();

        List<OCResolveConfiguration> configurations = myWorkspace.getConfigurations("XcodeMetaData");
        OCRootsSynchronizer.RootsInfo info = createRootsInfo(configurations, ContainerUtil.createMaybeSingletonList(contentRoot),
                ContainerUtil.emptyList(), ContainerUtil.emptyList());
        XcodeRootsCollector.fillRoots(this, info);
        return info;
    }

    @NotNull
    public List<File> collectExcludeRoots(@Nullable File contentRoot, boolean includePotentialNotYetExistingExcludes) {
        Application application = ApplicationManager.getApplication();
        application.assertReadAccessAllowed();

        // The build dirs are computed under a recursion guard keyed on this object. If the guard
        // finds a nested call it returns null. That case is logged with a stack trace and yields
        // no exclude roots, so the caller never receives null.
        Collection<File> files = RecursionManager.doPreventingRecursion(this, false, this::getProjectBuildDirs);
        if (files == null) {
            OCLog.LOG.error("Recursion while collecting exclude roots. Please review the stacktrace for suspicious calls.",
                    new Throwable());
            return ContainerUtil.emptyList();
        }
        return new ArrayList<File>(files);
    }

    protected boolean outsideFilesExist(@NotNull OCRootsSynchronizer.RootsInfo rootsInfo) {
        File projectRoot = myContentRoot != null ? myContentRoot : getProjectPath().toFile();
        // Source files under the project root, derived data, the Xcode base, /usr or /opt count as
        // known. Only a file outside all of these makes this method return true.
        List<File> knownRoots = Arrays.asList(projectRoot, getDerivedDataDir(), XcodeBase.getBaseFile(),
                new File("/usr"), new File("/opt"));
        return !OCRootsSynchronizer.isUnder(knownRoots, rootsInfo.sourceFiles);
    }

    @Override
    protected void afterUpdateContentRoots(@NotNull OCRootsSynchronizer.RootsInfo rootsInfo) {
        super.afterUpdateContentRoots(rootsInfo);
        reportFilesOutsideContentRoot(AppCodeBundle.message("xcode.filesOutsideProject"), null);
    }

    @Nullable
    public VirtualFile getProjectOrWorkspaceFile() {
        // The volatile field is read once into a local. A concurrent setter therefore cannot turn
        // the null check and the dereference into reads of two different pointers.
        VirtualFilePointer pointer = myProjectOrWorkspaceFile;
        return pointer == null ? null : pointer.getFile();
    }

    @Nullable
    public String getProjectOrWorkspaceFilePath() {
        VirtualFilePointer pointer = myProjectOrWorkspaceFile;
        // This is the part of the pointer URL after the scheme. It works even when the file does
        // not exist, whereas getFile would return null in that case.
        return pointer == null ? null : UriUtil.splitScheme(pointer.getUrl()).second;
    }

    public void reopenWithProjectOrWorkspaceFile(@NotNull VirtualFile file) {
        // The container change is worked out before the pointer is replaced. Projects are always
        // reloaded, but the trackers are told about a switch only when the file really differs
        // from the current one.
        boolean projectOrWorkspaceWasChanged = !file.equals(getProjectOrWorkspaceFile());
        setProjectOrWorkspaceFile(file);
        forceReloadProjects();

        if (projectOrWorkspaceWasChanged) {
            myXcodeTrackers.switchedOpenContainer();
        }
    }

    private void setProjectOrWorkspaceFile(@NotNull String path) {
        String url = VirtualFileManager.constructUrl("file", path);
        myProjectOrWorkspaceFile = VirtualFilePointerManager.getInstance().create(url, myProject, null);
    }

    private void setProjectOrWorkspaceFile(@NotNull VirtualFile file) {
        myProjectOrWorkspaceFile = VirtualFilePointerManager.getInstance().create(file, myProject, null);
    }

    private void checkForWorkspacesInProject() {
        // Notifications are skipped while temporarily disabled or when they are turned off. Every
        // supported sibling of the opened file is offered to createWorkspaceNotificationIfNeeded.
        if (myWorkspaceNotificationsTemporaryDisabled || !shouldShowWorkspaceNotifications()) return;
        final VirtualFile projectOrWorkspaceFile = getProjectOrWorkspaceFile();
        if (projectOrWorkspaceFile != null) {
            for (VirtualFile child : projectOrWorkspaceFile.getParent().getChildren()) {
                if (XcodeProjectOpenProcessor.getHelper().isSupportedFile(child)) {
                    createWorkspaceNotificationIfNeeded(child);
                }
            }
        }
    }

    private void loadWorkspaceAndProjects(boolean updateRoots, boolean shouldCheckValidity) {
        loadWorkspaceAndProjects(Collections.<XCLoadable>emptyList(), new ProjectFilesChanges(), updateRoots, shouldCheckValidity);
    }

    private void loadWorkspaceAndProjects(@NotNull List<XCLoadable> toReload,
                                          @NotNull ProjectFilesChanges changes,
                                          boolean updateRoots,
                                          boolean shouldCheckValidity) {
        // The new state is published first, and the tracker is bumped right after it. Caches that
        // depend on the tracker then see a new count only once the new state can be read.
        myWorkspaceState = doLoadWorkspaceAndProjects(toReload, changes);
        myWorkspaceStateTracker.incModificationCount();

        // The lock on myParsedProjectFiles guards the walk over the parsed files. Each
        // PBXProjectFile drops its references cache so that lookups are rebuilt against the state
        // just loaded.
        synchronized (myParsedProjectFiles) {
            for (XCLoadable each : myParsedProjectFiles.values()) {
                if (each instanceof PBXProjectFile) {
                    ((PBXProjectFile)each).resetReferencesCache();
                }
            }
        }
        final VirtualFile projectFile = getProjectOrWorkspaceFile();
        if (projectFile != null) {
            ((ProjectEx)myProject).setProjectName(projectFile.getNameWithoutExtension());
        }
        if (updateRoots) {
            // The Pods library root, the Buck roots, the content roots and the Swift package link
            // are all changed inside one merge. This lets the root configuration apply them
            // together.
            CidrRootConfiguration.getInstance(myProject).mergeConfigurationChangesDuring(() -> {
                updatePodsLibraryRoot();

                // A Buck root that differs from the project path replaces the content root. In
                // that case changeContentRoot is used in place of updateContentRoots.
                VirtualFile newContentRoot = updateBuckRoot();
                if (newContentRoot != null) {
                    changeContentRoot(newContentRoot);
                } else {
                    updateContentRoots();
                }

                linkSwiftPackageManagerProjectIfNeeded();
            });
        }

        if (shouldCheckValidity) {
            checkTargetsValidity();
        }
    }

    private void linkSwiftPackageManagerProjectIfNeeded() {
        File derivedDataDir = getWorkspaceDerivedDataDir();
        if (derivedDataDir == null) {
            OCLog.LOG.warn("Derived data folder not set, can not initialise Swift Packages workspace");
            return;
        }

        List<PBXProjectFile> pbxProjects = getAllProjects();
        XcodeEmbeddedSwiftPackagesProject swiftPackageProject =
                XcodeEmbeddedSwiftPackagesProject.create(getProject(), getProjectPath().toFile(), derivedDataDir, getWorkspaceFile(), pbxProjects);

        // If a Swift package project exists but the Xcode version is below 11, the user is
        // notified and the dependency tracker and workspace update are skipped.
        if (swiftPackageProject != null && XcodeBase.getVersion().lessThan(11)) {
            showNotificationSwiftPackageManagerNotSupported();
            return;
        }

        mySwiftPackageDependenciesTracker.update(pbxProjects);

        // A workspace reopen is deferred before the Swift package update starts. If
        // updateSwiftPackageProject returns false, the deferred update is cleared again, so no
        // reopen stays pending.
        XcodeBuildService.deferWorkspaceReopenAfterSwiftPackageUpdate(getProject());
        if (!SwiftPackageManagerWorkspace.getInstance(getProject()).updateSwiftPackageProject(swiftPackageProject)) {
            XcodeBuildService.clearDeferredWorkspaceUpdate(getProject(), false);
        }
    }

    @Nullable
    private VirtualFile updateBuckRoot() {
        VirtualFile newContentRoot = null;
        // Once myBuckOutExcluded is TRUE, this method never searches again and returns null. A
        // null or false value allows a search.
        if (myBuckOutExcluded != Boolean.TRUE) {
            Iterator<File> roots = findBuckRoots().iterator();
            if (roots.hasNext()) {
                myBuckOutExcluded = true;
                File root = roots.next();
                // The content root only moves when exactly one Buck root is found and it is not
                // the project path itself. With two or more roots, newContentRoot stays null.
                // Every root still gets its buck-out folder excluded.
                if (!roots.hasNext() && !FileUtil.filesEqual(getProjectPath().toFile(), root)) {
                    newContentRoot = VfsUtil.findFileByIoFile(root, true);
                }
                CidrRootConfiguration rootConfiguration = CidrRootConfiguration.getInstance(this.myProject);

                // The first root has already been taken from the iterator. This loop adds an
                // exclude for it and then for each remaining root, and returns once the iterator
                // runs out.
                do {
                    rootConfiguration.addExcludeRoot(new File(root, "buck-out"));
                    if (!roots.hasNext()) {
                        return newContentRoot;
                    }

                    root = roots.next();
                } while (true);
            }
        }
        return newContentRoot;
    }

    @NotNull
    private Set<@NotNull File> findBuckRoots() {
        // Both sets compare canonical files. Two paths that lead to the same directory count as
        // one root and as one visited directory.
        Set<@NotNull File> results = FileCollectionFactory.createCanonicalFileSet();
        Set<File> processedFiles = FileCollectionFactory.createCanonicalFileSet();
        for (PBXProjectFile projectFile : this.getAllProjects()) {
            File curRoot = projectFile.getContainerBaseDir();
            // Only a project directory that holds a BUCK file starts the upward walk. From there
            // the walk climbs parent directories until it meets one that holds .buckconfig.
            if ((new File(curRoot, "BUCK")).exists()) {
                // Directories already visited by an earlier project stop the walk. Because of
                // this, nested projects do not climb the same parents again. The walk also ends at
                // the file system root, where the parent is null.
                while (curRoot != null && processedFiles.add(curRoot)) {
                    if ((new File(curRoot, ".buckconfig")).exists()) {
                        results.add(curRoot);
                        break;
                    }

                    curRoot = curRoot.getParentFile();
                }
            }
        }

        return results;
    }


    private void updatePodsLibraryRoot() {
        boolean podFileExists = CocoaPodsUtils.findPodFile(myProject) != null;
        // While a Podfile exists, the base directory of the first project named "Pods" is added as
        // a library root once. The flag then blocks any later additions.
        if (podFileExists) {
            if (myCocoaPodsProjectExcluded != Boolean.TRUE) {
                PBXProjectFile pods = ContainerUtil.getFirstItem(getProjectsByName("Pods"));
                if (pods != null) {
                    myCocoaPodsProjectExcluded = true;
                    CidrRootConfiguration.getInstance(myProject).addLibraryRoot(pods.getBaseDir());
                }
            }
        }
        else if (myCocoaPodsProjectExcluded == Boolean.TRUE) {
            CidrRootConfiguration rootConfiguration = CidrRootConfiguration.getInstance(myProject);
            for (File root : rootConfiguration.getLibraryRoots()) {
                if ("Pods".equals(root.getName()) && !root.exists()) {
                    rootConfiguration.removeRoot(root);
                    myCocoaPodsProjectExcluded = false;
                    break;
                }
            }
        }
    }

}
