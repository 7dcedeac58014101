/*
 * Represents one resolve configuration of an Xcode build configuration, optionally pinned to a
 * single SDK and architecture. The constructor picks where build settings come from: an inner
 * subclass fixed to that SDK and architecture when both are given, otherwise the raw settings of
 * the build configuration. The variant, precompiled headers and language kinds are all derived
 * from those settings. The variant and headers are cached on the instance itself and refreshed
 * when the build-settings tracker changes. Identity is per instance: equality is reference
 * equality and the hash is a process-wide counter.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculator;
import com.jetbrains.cidr.lang.workspace.OCVariant;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.frameworks.DestinationPair;
import com.jetbrains.cidr.xcode.pbxproj.PbxId;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XCResolveConfiguration extends UserDataHolderBase implements Comparable<XCResolveConfiguration> {
  /**
   * Shared counter that hands each new instance a distinct id, which is used as its hash code.
   */
  private static final AtomicInteger ourUIDs = new AtomicInteger();

  @NotNull private final XCBuildSettings myBuildSettings;

  @NotNull private final XCBuildConfiguration myBuildConfiguration;
  @Nullable private final AppleSdk mySdk;
  @Nullable private final ArchitectureValue myArchitecture;

  private final int myUID = ourUIDs.getAndIncrement();

  XCResolveConfiguration(@NotNull XCBuildConfiguration buildConfig,
                         @Nullable AppleSdk sdk,
                         @Nullable ArchitectureValue architecture) {
    // The target must already be set, because getName passes it straight to
    // XcodeMetaData.getTargetName.
    assert buildConfig.getTarget() != null;
    myBuildConfiguration = buildConfig;
    mySdk = sdk;
    myArchitecture = architecture;

    // Pinned settings need both the SDK and the architecture; if either is null, the raw settings
    // are used, and getDestinationPair returns null for the same case.
    myBuildSettings = sdk != null && architecture != null ? new MyBuildSettings() : XCBuildSettings.getRawBuildSettings(buildConfig);
  }

  @NotNull
  public XCBuildConfiguration getBuildConfiguration() {
    return myBuildConfiguration;
  }

  @Nls
  @NotNull
  public String getName() {
    return XcodeMetaData.getTargetName(myBuildConfiguration.getTarget());
  }

  @Nullable
  public OCVariant getVariant() {
    // When pinned, the variant depends only on final fields, so it never goes stale. Otherwise the
    // base SDK is read from the settings inside a read action, and the variant is rebuilt when the
    // build-settings tracker changes.
    return CachedValuesManager.getManager(getProject()).getCachedValue(this, () -> {
      if (mySdk != null && myArchitecture != null) {
        return CachedValueProvider.Result.create(
          XcodeMetaData.createVariant(myBuildConfiguration, mySdk, myArchitecture),
          ModificationTracker.NEVER_CHANGED
        );
      }
      else {
        return CachedValueProvider.Result.create(
          XcodeMetaData.createVariant(
            myBuildConfiguration,
            ReadAction.compute(() -> getBuildSettings().getBaseSdk()),
            null
          ),
          XcodeProjectTrackers.getInstance(getProject()).getBuildSettingsTracker()
        );
      }
    });
  }

  @NotNull
  public Collection<VirtualFile> getSources() {
    return getMetaData().getSourceFilesByBuildConfiguration(myBuildConfiguration);
  }

  /**
   * User-data key under which each instance stores its own cached precompiled-header list.
   */
  private static final Key<CachedValue<List<VirtualFile>>> PCH_FILE_KEY = Key.create("PCH_FILE_KEY");

  @NotNull
  public Project getProject() {
    final Project project = myBuildConfiguration.getFile().getProject();
    return project;
  }

  @NotNull
  private XcodeMetaData getMetaData() {
    return XcodeMetaData.getInstance(getProject());
  }

  @NonNls
  @NotNull
  public String getUniqueId() {
    PBXProjectFile pbxFile = myBuildConfiguration.getFile();
    // Joins the file name, the hash of the xcodeproj file, the build configuration id, the SDK id
    // and the architecture with dashes. A missing SDK or architecture appears as the text "null".
    return pbxFile.getName() + "-" +
           pbxFile.getXcodeProjFile().hashCode() + "-" +
           myBuildConfiguration.getId().asString() + "-" +
           (mySdk != null ? mySdk.getUniqueID() : null) + "-" +
           myArchitecture;
  }

  @NotNull
  public Collection<OCLanguageKind> getSupportedLanguageKinds() {
    // The set keeps insertion order and drops duplicates: every C language kind comes first, then
    // the declared kind, then the minimal kind for each source file's extension.
    LinkedHashSet<OCLanguageKind> result = new LinkedHashSet<>();
    ContainerUtil.addAll(result, CLanguageKind.values());
    ContainerUtil.addAllNotNull(result, getBuildSettings().detectDeclaredLanguageKind());
    getSources().forEach(file -> ContainerUtil.addAllNotNull(result, OCLanguageKindCalculator.calculateMinimalKindByExtension(
      getProject(),
      file.getName()
    )));

    return result;
  }

  @Nullable
  public OCLanguageKind getDeclaredLanguageKind(@Nullable VirtualFile sourceFile) {
    // A file listed as a Swift bridging header is treated as Objective-C, whatever kind the
    // settings declare.
    if (getBuildSettings().getSwiftBridgingHeaders().contains(sourceFile)) {
      return CLanguageKind.OBJ_C;
    }

    return getBuildSettings().detectDeclaredLanguageKind();
  }

  @NotNull
  public XcodeCompilerSettings getCompilerSettings(@NotNull OCLanguageKind languageKind, @Nullable VirtualFile file) {
    return new XcodeCompilerSettings(this, languageKind, file);
  }

  @NotNull
  public List<VirtualFile> getPrecompiledHeaders() {
    CachedValue<List<VirtualFile>> value = getUserData(PCH_FILE_KEY);
    // The cached value is created lazily. putUserDataIfAbsent makes racing callers share whichever
    // value was stored first, and any other newly created value is dropped.
    if (value == null) {
      Project project = getProject();

      CachedValueProvider<List<VirtualFile>> provider = () ->
        CachedValueProvider.Result.create(
          getBuildSettings().getPrecompiledHeadersInternal(),
          XcodeProjectTrackers.getInstance(project).getBuildSettingsTracker(),
          VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS
        );

      CachedValue<List<VirtualFile>> newValue = CachedValuesManager.getManager(project).createCachedValue(provider, false);
      value = putUserDataIfAbsent(PCH_FILE_KEY, newValue);
    }

    // A fresh value is returned without locking. When it is stale, synchronizing on the shared
    // value lets only one thread recompute at a time.
    if (value.hasUpToDateValue()) {
      return value.getValue();
    }

    synchronized (value) {
      return value.getValue();
    }
  }

  @Override
  public int compareTo(@NotNull XCResolveConfiguration o) {
    // Orders by build configuration id using PbxId.COMPARATOR. The other side's configuration is
    // looked up through XcodeMetaData, not read from its field.
    XCBuildConfiguration buildConfiguration = XcodeMetaData.getBuildConfigurationFor(o);
    return PbxId.COMPARATOR.compare(myBuildConfiguration.getId(), buildConfiguration.getId());
  }

  @NotNull
  public XCBuildSettings getBuildSettings() {
    return myBuildSettings;
  }

  @Nullable
  public DestinationPair getDestinationPair() {
    return mySdk != null && myArchitecture != null ? new DestinationPair(mySdk, myArchitecture) : null;
  }

  @Override
  public int hashCode() {
    // Matches the identity-based equals, so two instances are never equal even if they wrap the
    // same build configuration.
    return myUID;
  }

  @Override
  public boolean equals(Object obj) {
    return this == obj;
  }

  // Build settings bound to the fixed SDK and architecture of this configuration.
  private final class MyBuildSettings extends XCBuildSettings {
    private MyBuildSettings() {
      super(XCResolveConfiguration.this.getProject());
    }

    @NotNull
    @Override
    protected UserDataHolder getDataHolder() {
      // Data cached by these settings is stored on the owning configuration.
      return XCResolveConfiguration.this;
    }

    @NotNull
    @Override
    protected XCBuildConfiguration getBuildConfiguration() {
      return XCResolveConfiguration.this.myBuildConfiguration;
    }

    @NotNull
    @Override
    protected AppleSdk getSdk() {
      // This subclass is only built when both the SDK and the architecture are non-null, so this
      // assertion and the one below hold.
      assert XCResolveConfiguration.this.mySdk != null : "mySdk is null";
      return XCResolveConfiguration.this.mySdk;
    }

    @NotNull
    @Override
    protected List<ArchitectureValue> getArchitectures() {
      assert XCResolveConfiguration.this.myArchitecture != null : "myArchitecture is null";
      return Collections.singletonList(XCResolveConfiguration.this.myArchitecture);
    }

    @Override
    protected boolean areSdkAndArchitectureOverridden() {
      // Always true, since this subclass exists only for a fixed SDK and architecture.
      return true;
    }
  }
}
