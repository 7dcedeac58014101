/*
 * Wraps the JDOM tree of an Xcode scheme file and copies settings between it and AppCode run
 * configurations in both directions. applyTo reads the build and run targets, build configuration,
 * language, region, working directory, arguments, environment, location settings and, for test
 * configurations, the test scope out of the BuildAction, LaunchAction and TestAction elements.
 * fillFrom writes the same settings back, and the getOrCreate helpers add missing elements only on
 * that write path, while the read helpers turn a missing element into null or an empty list. The
 * document is the only mutable state; save, getDocumentText and isChanged all serialize it through
 * MyWriter, and ElementsUpdater merges argument and environment lists into existing elements.
 */
package com.jetbrains.cidr.execution;

import com.google.common.collect.Lists;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.JDOMUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.JdomKt;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.SystemProperties;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Predicate;
import com.intellij.util.execution.ParametersListUtil;
import com.jetbrains.cidr.execution.localization.AppCodeApplicationLanguageController;
import com.jetbrains.cidr.execution.localization.ApplicationLanguage;
import com.jetbrains.cidr.execution.localization.ApplicationRegion;
import com.jetbrains.cidr.execution.simulator.location.LocationScenarioReference;
import com.jetbrains.cidr.execution.testing.CidrTestRunConfigurationData;
import com.jetbrains.cidr.execution.testing.CidrTestScope;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.OCTestUtil;
import com.jetbrains.cidr.execution.testing.unit.AppCodeOCUnitCommandLineState;
import com.jetbrains.cidr.execution.testing.unit.AppCodeOCUnitRunConfiguration;
import com.jetbrains.cidr.execution.testing.unit.XCTestFramework;
import com.jetbrains.cidr.execution.testing.xctest.OCUnitTestScopeElement;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.xcode.Xcode;
import com.jetbrains.cidr.xcode.model.AppCodeBuildTarget;
import com.jetbrains.cidr.xcode.model.PBXNativeTarget;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration;
import com.jetbrains.cidr.xcode.model.XCBuildSettings;
import com.jetbrains.cidr.xcode.model.XCContainer;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Parent;
import org.jdom.Text;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public final class XcodeScheme {
  @NonNls private static final String ELEMENT_SCHEME = "Scheme";
  @NonNls private static final String YES = "YES";
  @NonNls private static final String NO = "NO";
  @NonNls private static final String BUILD_ACTION_ENTRY = "BuildActionEntry";
  @NonNls private static final String BUILD_ACTION_ENTRIES = "BuildActionEntries";
  @NonNls private static final String BUILD_FOR_RUNNING = "buildForRunning";
  @NonNls private static final String BUILD_FOR_TESTING = "buildForTesting";

  /**
   * These two attributes, on the root and on LaunchAction, together mark a scheme as set up for
   * extension debugging; both are read by isConfiguredForExtensionsDebugging and written by
   * setIsConfiguredForExtensionsDebugging.
   */
  @NonNls private static final String CREATED_FOR_APP_EXTENSION = "wasCreatedForAppExtension";
  @NonNls private static final String LAUNCH_AUTOMATICALLY_SUBSTYLE = "launchAutomaticallySubstyle";
  @NonNls private static final String ASK_ON_LAUNCH_SUBSTYLE = "2";

  /**
   * Child element names under the first TestableReference; a scheme holds at most one of them
   * after fillTestScopeFrom, which removes both before writing one.
   */
  @NonNls private static final String SELECTED_TESTS = "SelectedTests";
  @NonNls private static final String SKIPPED_TESTS = "SkippedTests";

  @NonNls private static final String LANGUAGE = "language";
  @NonNls private static final String REGION = "region";

  /**
   * readTargetData strips this prefix from ReferencedContainer and setTarget prepends it, so
   * values such as "container:MyApp.xcodeproj" round-trip.
   */
  @NonNls private static final String CONTAINER_PREFIX = "container:";

  /**
   * Builds a scheme in memory with a bare Scheme root; nothing touches the disk until save or
   * saveTo is called.
   */
  @NotNull
  public static XcodeScheme create(@NotNull File file) {
    return new XcodeScheme(file, createDocument());
  }

  @NotNull
  public static XcodeScheme load(@NotNull File file) throws IOException {
    return new XcodeScheme(file, loadDocument(file));
  }

  @NotNull
  public static XcodeScheme create(@NotNull File file, @NotNull Document document) {
    return new XcodeScheme(file, document);
  }

  @NotNull private final Document myDocument;
  /**
   * Derived once from the file name, e.g. "MyApp.xcscheme" gives "MyApp"; toString returns it as
   * well.
   */
  @NotNull private final String myName;
  @NotNull private final File myFile;

  private XcodeScheme(@NotNull File file, @NotNull Document document) {
    myFile = file;
    myName = FileUtilRt.getNameWithoutExtension(file.getName());
    myDocument = document;
  }

  @NotNull
  private static Document createDocument() {
    // Only the root and its version attribute are created; LaunchAction, TestAction and
    // BuildAction appear later through the getOrCreate helpers as settings are written.
    final Element root = new Element(ELEMENT_SCHEME);
    root.setAttribute("version", "1.3");
    return new Document(root);
  }

  @NotNull
  private static Document loadDocument(@NotNull File file) throws IOException {
    final Document document;
    try {
      // The file is parsed twice: this first pass only checks the root name, and the second pass
      // below builds the document that is kept, with boundary whitespace preserved so text nodes
      // between elements survive.
      final Element scheme = JDOMUtil.load(file);
      if (!ELEMENT_SCHEME.equals(scheme.getName())) {
        throw new IOException("Unknown scheme format");
      }

      document = JdomKt.loadDocumentAndKeepBoundaryWhitespace(new FileInputStream(file));
    }
    catch (JDOMException e) {
      // JDOM parse errors are rewrapped so callers handle a single IOException type.
      throw new IOException(e);
    }

    return document;
  }

  @NotNull
  public File getFile() {
    return myFile;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public String getFileName() {
    return myFile.getName();
  }

  @NotNull
  public Document getDocument() {
    return myDocument;
  }

  public void save() throws IOException {
    saveTo(myFile);
  }

  public void saveTo(@NotNull File file) throws IOException {
    // The target is resolved to a virtual file through XcodeSchemesManager with this scheme as
    // requestor, so the write goes through the IDE's virtual file system; output is UTF-8 and the
    // writer is closed by try-with-resources.
    final VirtualFile vfsFile = XcodeSchemesManager.findOrCreateFileWithIntermediateDirs(this, file);
    try (Writer writer = new OutputStreamWriter(vfsFile.getOutputStream(this), StandardCharsets.UTF_8)) {
      writeDocumentTo(writer);
    }
  }

  private void writeDocumentTo(@NotNull Writer writer) throws IOException {
    // Every serialization path (saveTo, saveToAsExternalChange, getDocumentText) uses the same
    // writer, which is what lets isChanged compare disk text with in-memory text.
    new MyWriter(writer).write(myDocument);
  }

  @TestOnly
  public void saveToAsExternalChange(@NotNull File file) throws IOException {
    if (!FileUtil.createParentDirs(file)) {
      throw new IOException("Cannot create directory " + file.getParentFile());
    }
    try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
      writeDocumentTo(writer);
    }
  }

  public boolean isChanged() {
    try {
      // A missing file counts as changed; otherwise the file text and the serialized document are
      // compared after trimming, so only leading or trailing whitespace differences are ignored. A
      // read error is logged and also reported as changed.
      return !getFile().exists() || !FileUtil.loadFile(getFile(), StandardCharsets.UTF_8).trim().equals(getDocumentText().trim());
    }
    catch (IOException e) {
      OCLog.LOG.error(e);
      return true;
    }
  }

  @NotNull
  public String getDocumentText() {
    final StringWriter writer = new StringWriter();
    try {
      // A write failure is logged and yields an empty string instead of an exception, so callers
      // such as isChanged get text in every case.
      try {
        writeDocumentTo(writer);
        return writer.toString();
      }
      finally {
        writer.close();
      }
    }
    catch (IOException e) {
      OCLog.LOG.error(e);
      return "";
    }
  }

  public void deleteFile() {
    // Must be called inside a write action; the assertion fails otherwise.
    ApplicationManager.getApplication().assertWriteAccessAllowed();

    // The refresh flag lets the lookup find a file created outside the IDE. A missing virtual file
    // or a failed delete is only logged, never thrown.
    final VirtualFile file = VfsUtil.findFileByIoFile(myFile, true);
    if (file == null) {
      OCLog.LOG.warn("Failed to delete file. Virtual file for " + myFile.getAbsolutePath() + " not found");
      return;
    }

    try {
      file.delete(this);
    }
    catch (IOException e) {
      OCLog.LOG.warn(e);
    }
  }

  @TestOnly
  public void deleteFileExternally() {
    FileUtil.delete(myFile);
  }

  @NotNull
  AppCodeRunConfigurationType getRunConfigurationType(@NotNull Project project, @Nullable ConfigurationType actualConfigurationType) {
    if (isConfiguredForExtensionsDebugging()) {
      return AppCodeAppExtensionRunConfigurationType.Companion.getInstance();
    }

    // Passing null for the test flag lets both fallbacks in doGetBuildTargetAndExecutableData
    // apply: the runnable target and then the first TestableReference.
    final Pair<BuildTargetData, ExecutableData> pair = doGetBuildTargetAndExecutableData(null, getFirstBuildActionEntry());

    final List<AppCodeBuildTarget> targets = Lists.transform(
      XcodeMetaData.getInstance(project).getTargets(null),
      t -> AppCodeBuildTarget.adapt(t)
    );

    AppCodeBuildTarget target = AppCodeBuildConfigurationHelper.doFindTarget(pair.first, targets);
    if (target == null) target = AppCodeBuildConfigurationHelper.doFindTarget(pair.second == null ? null : pair.second.target, targets);
    if (target != null) {
      // Checking the caller's type first keeps an existing configuration on its type when several
      // registered types accept the same target.
      if (actualConfigurationType instanceof AppCodeRunConfigurationType &&
          ((AppCodeRunConfigurationType)actualConfigurationType).isCompatibleWith(target.getTarget())) {
        return (AppCodeRunConfigurationType)actualConfigurationType;
      }

      for (AppCodeRunConfigurationType each : AppCodeRunConfigurationType.getConfigurationTypes()) {
        if (each.isCompatibleWith(target.getTarget())) {
          return each;
        }
      }
    }

    return AppCodeAppRunConfigurationType.getInstance();
  }

  @NotNull
  public Pair<BuildTargetData, ExecutableData> getBuildTargetAndExecutableData(@NotNull Project project, boolean forTests) {
    Element buildEntry;
    if (isConfiguredForExtensionsDebugging()) {
      buildEntry = findMatchingBuildEntryOrCreate(project, target -> target.isApplication(), false);
      if (buildEntry == null) {
        return Pair.create(null, null);
      }
    }
    else {
      buildEntry = getFirstBuildActionEntry();
    }
    return doGetBuildTargetAndExecutableData(forTests, buildEntry);
  }

  @Nullable
  private Element findMatchingBuildActionEntry(@NotNull Project project, @NotNull Predicate<PBXTarget> matcher) {
    final List<Element> buildEntries = getBuildActionEntries();
    final List<PBXTarget> allProjectTargets = XcodeMetaData.getInstance(project).getTargets(null);
    return ContainerUtil.find(buildEntries, it -> {
      final BuildTargetData targetData = readTargetData(it);
      final AppCodeBuildTarget target = AppCodeBuildConfigurationHelper.doFindTarget(
        targetData,
        Lists.transform(allProjectTargets, t -> AppCodeBuildTarget.adapt(t))
      );
      return target != null && matcher.apply(target.getTarget());
    });
  }

  @Contract("_, _, true -> !null")
  @Nullable
  private Element findMatchingBuildEntryOrCreate(@NotNull Project project, @NotNull Predicate<PBXTarget> matcher, boolean createIfAbsent) {
    final Element buildEntry = findMatchingBuildActionEntry(project, matcher);
    return buildEntry == null && createIfAbsent ? createChild(getOrCreateBuildActionEntries(), BUILD_ACTION_ENTRY) : buildEntry;
  }

  @Nullable
  BuildTargetData getExtensionBuildTargetData(@NotNull AppCodeRunConfiguration runConfiguration) {
    final Element extensionBuildEntry = findMainExtensionBuildActionEntry(runConfiguration.getProject(), false);
    return readTargetData(extensionBuildEntry);
  }

  @Contract("_, true -> !null")
  @Nullable
  private Element findMainExtensionBuildActionEntry(@NotNull Project project, boolean createIfAbsent) {
    return findMatchingBuildEntryOrCreate(project, target -> target.isApplicationExtension(), createIfAbsent);
  }

  @NotNull
  private Pair<BuildTargetData, ExecutableData> doGetBuildTargetAndExecutableData(@Nullable Boolean forTestsOrNullForAll,
                                                                                  @Nullable Element buildActionEntry) {
    BuildTargetData buildTarget = readTargetData(buildActionEntry);
    ExecutableData executableData = null;
    final BuildTargetData runTarget = readTargetData(getChild(getLaunchAction(), "BuildableProductRunnable"));
    if (runTarget != null) {
      executableData = new ExecutableData(runTarget);
    }
    else {
      final String path = getAttribute(getChild(getLaunchAction(), "PathRunnable"), "FilePath");
      if (path != null) {
        executableData = new ExecutableData(path);
      }
    }

    // The identity comparisons with Boolean.TRUE and Boolean.FALSE hold for autoboxed arguments,
    // since boxing a boolean yields these canonical instances.
    if (buildTarget == null && (forTestsOrNullForAll == null || forTestsOrNullForAll == Boolean.FALSE)) {
      buildTarget = runTarget;
    }

    if (buildTarget == null && (forTestsOrNullForAll == null || forTestsOrNullForAll == Boolean.TRUE)) {
      buildTarget = readTargetData(getChild(getChild(getTestAction(), "Testables"), "TestableReference"));
    }

    if (forTestsOrNullForAll == Boolean.TRUE) return Pair.create(buildTarget, null);
    return Pair.create(buildTarget, executableData);
  }

  @Nullable
  private BuildTargetData readTargetData(@Nullable Element buildableContainer) {
    final Element buildableEntry = getChild(buildableContainer, "BuildableReference");
    final String targetName = getAttribute(buildableEntry, "BlueprintName");
    final String containerRef = getAttribute(buildableEntry, "ReferencedContainer");

    if (targetName != null && containerRef != null) {
      final String containerPath = containerRef.startsWith(CONTAINER_PREFIX) ? containerRef.substring(CONTAINER_PREFIX.length()) : null;
      final String projectFileName = containerPath == null ? null : FileUtilRt.getNameWithoutExtension(PathUtil.getFileName(containerPath));
      return projectFileName == null ? null : new BuildTargetData(projectFileName, targetName);
    }

    return null;
  }

  public void setBuildAndRunTargets(@NotNull AppCodeRunConfiguration config) {
    final XCContainer container = XcodeSchemesManager.getInstance(config.getProject()).getContainer(this);
    // A scheme with no container known to XcodeSchemesManager is left untouched.
    if (container == null) return;


    final BuildTargetAndConfigurationData configData = config.getTargetAndConfigurationData();
    final BuildTargetData buildTargetData = configData == null ? null : configData.target;
    final PBXTarget buildTarget = config.getTarget();

    XCBuildConfiguration buildTargetConfiguration = config.getConfiguration();
    // Without an explicit configuration the target's first build configuration is used, which
    // drives the run target's configuration and the product name fallback in setTarget.
    if (buildTargetConfiguration == null && buildTarget != null) {
      buildTargetConfiguration = ContainerUtil.getFirstItem(buildTarget.getBuildConfigurations());
    }

    final boolean isExtensionRunConfiguration = config instanceof AppCodeAppRunConfiguration && ((AppCodeAppRunConfiguration)config).isConfiguredForExtensionsDebugging();
    if (isExtensionRunConfiguration) {
      setAppExtensionBuildTargets((AppCodeAppRunConfiguration)config, container, buildTargetData, buildTarget, buildTargetConfiguration);
    }
    else {
      // Only the first BuildActionEntry is rewritten; further entries stay as they are. The
      // buildForTesting and buildForRunning flags below are only ever set to YES here, never
      // cleared.
      final Element buildEntry = getOrCreateChild(getOrCreateBuildActionEntries(), BUILD_ACTION_ENTRY);
      setTarget(buildEntry, container, buildTargetData, buildTarget, buildTargetConfiguration);

      if (isTestScheme(config)) {
        setAttribute(buildEntry, BUILD_FOR_TESTING, YES);

        // Test schemes write the target into the TestableReference matching its identifier instead
        // of touching LaunchAction runnables.
        final Element testableBuildEntry = getOrCreateTestableReference(buildTarget);
        setTarget(testableBuildEntry, container, buildTargetData, buildTarget, buildTargetConfiguration);
      }
      else {
        setAttribute(buildEntry, BUILD_FOR_RUNNING, YES);

        setRunTarget(config, buildTargetConfiguration, container);
      }
    }
  }

  private void setAppExtensionBuildTargets(@NotNull AppCodeAppRunConfiguration appRunConfiguration,
                                           @NotNull XCContainer container,
                                           @Nullable BuildTargetData containerAppBuildTargetData,
                                           @Nullable PBXTarget containerAppBuildTarget,
                                           @Nullable XCBuildConfiguration containerAppBuildTargetConfiguration) {
    final Project project = appRunConfiguration.getProject();

    final Element extensionBuildEntry = findMainExtensionBuildActionEntry(project, true);
    setAttribute(extensionBuildEntry, BUILD_FOR_RUNNING, YES);
    setTarget(extensionBuildEntry, container,
              appRunConfiguration.getAppExtensionBuildTargetData(),
              appRunConfiguration.getAppExtensionTarget(),
              appRunConfiguration.getAppExtensionXCBuildConfiguration());

    final Element containerAppBuildEntry = findMatchingBuildEntryOrCreate(project, target -> target.isApplication(), true);
    setAttribute(containerAppBuildEntry, BUILD_FOR_RUNNING, YES);
    setTarget(containerAppBuildEntry, container,
              containerAppBuildTargetData,
              containerAppBuildTarget,
              containerAppBuildTargetConfiguration);
  }

  private void setRunTarget(@NotNull AppCodeRunConfiguration config,
                            @Nullable XCBuildConfiguration buildTargetConfiguration,
                            @NotNull XCContainer container) {
    final AppCodeBuildConfigurationHelper configHelper = config.getHelper();

    final Element existingBuildableRunnable = getChild(getLaunchAction(), "BuildableProductRunnable");
    final Element existingPathRunnable = getChild(getLaunchAction(), "PathRunnable");

    ExecutableData executableData = null;
    if (config instanceof AppCodeAppRunConfiguration) {
      executableData = ((AppCodeAppRunConfiguration)config).getExecutableData();
    }

    if (executableData == null) {
      if (existingBuildableRunnable != null) existingBuildableRunnable.detach();
      if (existingPathRunnable != null) existingPathRunnable.detach();
    }
    else if (executableData.path != null) {
      if (existingBuildableRunnable != null) existingBuildableRunnable.detach();

      // Index 0 only applies when the element is created, placing it first in LaunchAction; an
      // existing runnable keeps its position.
      final Element pathRunnable = getOrCreateChild(getOrCreateLaunchAction(), "PathRunnable", 0);
      pathRunnable.setAttribute("FilePath", executableData.path);
    }
    else {
      if (existingPathRunnable != null) existingPathRunnable.detach();

      final BuildTargetData targetData = executableData.target;

      final AppCodeBuildTarget<PBXNativeTarget> runTarget = configHelper.findRunTarget(targetData);
      // The run target's configuration is chosen to resemble the build configuration; it stays
      // null when the run target is not found in the project.
      final XCBuildConfiguration runTargetConfiguration =
        runTarget == null ? null : runTarget.getTarget().findSimilarOfPreferredConfiguration(buildTargetConfiguration);

      setTarget(
        getOrCreateChild(getOrCreateLaunchAction(), "BuildableProductRunnable", 0),
        container,
        targetData,
        runTarget != null ? runTarget.getTarget() : null,
        runTargetConfiguration
      );
    }
  }

  @NotNull
  private Element getOrCreateTestableReference(@Nullable PBXTarget target) {
    Element result = null;
    final Element testables = getOrCreateChild(getOrCreateTestAction(), "Testables");
    if (target != null) {
      for (Element testableReference : JDOMUtil.getChildren(testables, "TestableReference")) {
        final Element buildableReference = testableReference.getChild("BuildableReference");
        if (buildableReference != null) {
          final Attribute identifier = buildableReference.getAttribute("BlueprintIdentifier");
          if (identifier != null && target.getId().asString().equals(identifier.getValue())) {
            result = testableReference;
            break;
          }
        }
      }
    }
    return result != null ? result : getOrCreateChild(testables, "TestableReference");
  }

  private void setTarget(@NotNull Element buildableEntry,
                         @NotNull XCContainer container,
                         @Nullable BuildTargetData targetData,
                         @Nullable PBXTarget target,
                         @Nullable XCBuildConfiguration buildConfiguration) {
    if (targetData == null) {
      final Parent parent = buildableEntry.getParent();
      buildableEntry.detach();
      if (parent.getContentSize() == 0 && parent instanceof Element) {
        ((Element)parent).detach();
      }
      return;
    }

    final Element buildableReference = getOrCreateChild(buildableEntry, "BuildableReference");
    if (target != null) {
      final File xcodeProjFile = new File(target.getFile().getXcodeProjFile().getPath());
      // The container path is made relative to the container base directory, falling back to the
      // absolute project path when no relative path exists.
      String containerPath = FileUtil.getRelativePath(
        container.getContainerBaseDir(),
        xcodeProjFile
      );
      if (containerPath == null) containerPath = xcodeProjFile.getPath();

      final String targetId = target.getId().asString();
      final String targetName = target.getName();

      final XCBuildConfiguration defaultConfiguration = target.getBuildConfigurationList().getDefaultConfiguration();
      // BuildableName prefers the default configuration's product file name, then the given
      // configuration's, then the target name.
      String buildableName = defaultConfiguration == null ? null : XCBuildSettings.getRawBuildSettings(defaultConfiguration).getProductFileName();
      if (StringUtil.isEmptyOrSpaces(buildableName) && buildConfiguration != null) {
        buildableName = XCBuildSettings.getRawBuildSettings(buildConfiguration).getProductFileName();
      }

      if (StringUtil.isEmptyOrSpaces(buildableName)) buildableName = target.getName();

      setAttribute(buildableReference, "BuildableIdentifier", "primary");
      setAttribute(buildableReference, "BlueprintIdentifier", targetId);
      setAttribute(buildableReference, "BuildableName", buildableName);
      setAttribute(buildableReference, "BlueprintName", targetName);
      // The case-insensitive variant leaves the stored value alone when the new one differs only
      // by letter case.
      setAttribute(buildableReference, "ReferencedContainer", CONTAINER_PREFIX + containerPath, false);
    }
    else {
      setAttributeIfNone(buildableReference, "BuildableIdentifier", "primary");
      // Example: data ("MyApp", "MyAppTests") gives BuildableName and BlueprintName "MyAppTests"
      // and ReferencedContainer "container:MyApp.xcodeproj", each only where absent.
      setAttributeIfNone(buildableReference, "BuildableName", targetData.targetName);
      setAttributeIfNone(buildableReference, "BlueprintName", targetData.targetName);
      setAttributeIfNone(
        buildableReference,
        "ReferencedContainer",
        CONTAINER_PREFIX + targetData.projectName + ".xcodeproj",
        false
      );
    }
  }

  public void configureSchemeForBuilding(@NotNull AppCodeRunConfiguration config) {
    setBuildAndRunTargets(config);
  }

  @Nullable
  public String getConfigurationName(boolean forTests) {
    return getAttribute(forTests ? getTestAction() : getLaunchAction(), "buildConfiguration");
  }

  public void setConfigurationName(@NotNull AppCodeRunConfiguration config) {
    final boolean isTests = isTestScheme(config);

    final BuildTargetAndConfigurationData configData = config.getTargetAndConfigurationData();
    // A null configuration name removes the attribute. The action is created here, which
    // setApplicationLanguage and setApplicationRegion rely on later in fillFrom.
    setAttribute(isTests ? getOrCreateTestAction() : getOrCreateLaunchAction(), "buildConfiguration", configData == null ? null : configData.configurationName);
  }

  private void setLocationSimulationAllowed(@NotNull AppCodeRunConfiguration config) {
    final boolean isLocationSimulationAllowed = config.getIsLocationSimulationAllowed();
    // Always writes an explicit YES or NO, creating LaunchAction if needed.
    setAttribute(getOrCreateLaunchAction(), "allowLocationSimulation", isLocationSimulationAllowed ? YES : NO);
  }

  private void setLocationScenarioReference(@NotNull AppCodeRunConfiguration config) {
    final LocationScenarioReference locationScenarioReference = config.getLocationScenarioReference();
    // Only a non-null reference is written; a null one leaves any existing element in place.
    if (locationScenarioReference != null) {
      final Element locationScenarioReferenceElement = getOrCreateChild(getOrCreateLaunchAction(), "LocationScenarioReference");
      setAttribute(locationScenarioReferenceElement, "identifier", locationScenarioReference.getIdentifier());
      setAttribute(locationScenarioReferenceElement, "referenceType", locationScenarioReference.getReferenceType().getValue());
    }
  }

  @Nullable
  public String getWorkingDirectory() {
    // A missing useCustomWorkingDirectory counts as enabled, since yes treats anything other than
    // NO as true; a blank directory then still yields null.
    if (!yes(getAttribute(getLaunchAction(), "useCustomWorkingDirectory"))) return null;
    final String result = getAttribute(getLaunchAction(), "customWorkingDirectory");
    return StringUtil.isEmptyOrSpaces(result) ? null : result;
  }

  public void setWorkingDirectory(@Nullable String value) {
    // A blank value only sets the flag to NO and leaves any stored customWorkingDirectory
    // attribute untouched.
    final boolean yes = !StringUtil.isEmptyOrSpaces(value);
    setAttribute(getOrCreateLaunchAction(), "useCustomWorkingDirectory", yes ? YES : NO);
    if (yes) {
      setAttribute(getOrCreateLaunchAction(), "customWorkingDirectory", value);
    }
  }

  @Nullable
  public String getProgramParameters() {
    final StringBuilder builder = new StringBuilder();
    for (Element each : JDOMUtil.getChildren(getChild(getLaunchAction(), "CommandLineArguments"), "CommandLineArgument")) {
      if (yes(getAttribute(each, "isEnabled"))) {
        final String arg = getAttribute(each, "argument");
        if (!StringUtil.isEmptyOrSpaces(arg)) {
          builder.append(arg).append(" ");
        }
      }
    }
    final String result = builder.toString().trim();
    return StringUtil.isEmptyOrSpaces(result) ? null : result;
  }

  public void setProgramParameters(@Nullable String value) {
    // Parses the value into tokens and lets ElementsUpdater merge them with existing
    // CommandLineArgument elements, each of which may hold several tokens in one argument string.
    new ElementsUpdater() {
      final List<String> newParameters = ParametersListUtil.parse(StringUtil.notNullize(value));

      @NotNull
      @Override
      protected String getContainerName() {
        return "CommandLineArguments";
      }

      @NotNull
      @Override
      protected String getElementName() {
        return "CommandLineArgument";
      }

      @NotNull
      @Override
      protected String getKey(Element element) {
        return element.getAttributeValue("argument", "").trim();
      }

      @Override
      protected int parametersSize() {
        return newParameters.size();
      }

      @Override
      protected int findMatch(String arg, int from) {
        // Searches the new tokens from index from onward for a contiguous run equal to the parsed
        // tokens of an existing argument and returns its absolute start, or -1. Example: tokens
        // ["-a", "-b", "c"], argument "-b c", from 0: the run starts at i = 1, so 1 is returned.
        // An argument that parses to no tokens matches at from.
        final List<String> in = newParameters.subList(from, newParameters.size());
        final List<String> what = ParametersListUtil.parse(arg);
        final int inSize = in.size();
        final int whatSize = what.size();
        if (whatSize == 0) return from;
        for (int i = 0; i + (whatSize - 1) < inSize; i++) {
          for (int j = 0; j < whatSize; j++) {
            if (!in.get(i + j).equals(what.get(j))) break;
            if (j == whatSize - 1) return from + i;
          }
        }
        return -1;
      }

      @Override
      protected int getKeyLength(String arg) {
        // Equals the token count, so prevEnd skips every token one multi-token element consumes.
        return ParametersListUtil.parse(arg).size();
      }

      @Override
      protected boolean shouldEnableDisabled(String arg, Element element) {
        // A disabled argument that matches the new text is re-enabled in every case.
        return true;
      }

      // Nothing to update: a match means the argument's tokens already equal the new ones.
      @Override
      protected void updateExisting(String arg, Element element) {}

      @Override
      protected void addNewElements(int from, int to) {
        for (String eachNewArg : newParameters.subList(from, to)) {
          if (StringUtil.containsWhitespaces(eachNewArg)) {
            eachNewArg = '"' + StringUtil.escapeQuotes(eachNewArg) + '"';
          }
          final Element arg = new Element(getElementName());
          setAttribute(arg, "argument", eachNewArg);
          setAttribute(arg, "isEnabled", YES);

          insertNewElement(arg);
        }
      }
    }.run();
  }

  @NotNull
  public Map<String, String> getEnvironmentVariables() {
    final Map<String, String> result = new LinkedHashMap<String, String>();
    for (Element each : JDOMUtil.getChildren(getChild(getLaunchAction(), "EnvironmentVariables"), "EnvironmentVariable")) {
      if (yes(getAttribute(each, "isEnabled"))) {
        final String key = getAttribute(each, "key");
        final String value = getAttribute(each, "value");
        result.put(StringUtil.notNullize(key), StringUtil.notNullize(value));
      }
    }
    return result;
  }

  public void setEnvironmentVariables(@Nullable Map<String, String> value) {
    new ElementsUpdater() {
      // Null is treated as an empty map, so every enabled variable is removed while disabled ones
      // stay.
      final Map<String, String> newEnvironment = value == null ? Collections.<String, String>emptyMap() : value;

      @NotNull
      @Override
      protected String getContainerName() {
        return "EnvironmentVariables";
      }

      @NotNull
      @Override
      protected String getElementName() {
        return "EnvironmentVariable";
      }

      @NotNull
      @Override
      protected String getKey(Element element) {
        return element.getAttributeValue("key", "");
      }

      @Override
      protected int parametersSize() {
        return newEnvironment.size();
      }

      @Override
      protected int findMatch(String key, int from) {
        // Returns the key's index in the map's iteration order, looking only at or after from; a
        // key that appears before the previous match counts as unmatched. The key list is copied
        // on every call.
        final List<String> keySet = new ArrayList<String>(newEnvironment.keySet());
        for (; from < keySet.size(); from++) {
          if (keySet.get(from).equals(key)) return from;
        }
        return -1;
      }

      @Override
      protected int getKeyLength(String key) {
        return 1;
      }

      @Override
      protected boolean shouldEnableDisabled(String key, Element element) {
        // A disabled variable is re-enabled only when its stored value equals the new one;
        // otherwise run reverts prevEnd so the key is added again as a new enabled element after
        // the disabled one.
        return newEnvironment.get(key).equals(element.getAttributeValue("value", ""));
      }

      @Override
      protected void updateExisting(String key, Element element) {
        // Enabled matches just get the new value written over the old one.
        element.setAttribute("value", newEnvironment.get(key));
      }

      @Override
      protected void addNewElements(int from, int to) {
        // New variables are inserted in the map's iteration order.
        final List<String> list = new ArrayList<String>(newEnvironment.keySet()).subList(from, to);
        for (String eachNewKey : list) {
          final String eachNewValue = newEnvironment.get(eachNewKey);

          final Element arg = new Element(getElementName());
          setAttribute(arg, "key", eachNewKey);
          setAttribute(arg, "value", eachNewValue);
          setAttribute(arg, "isEnabled", YES);

          insertNewElement(arg);
        }
      }
    }.run();
  }

  public boolean readIsLocationSimulationAllowed() {
    // A missing attribute reads as allowed, since yes treats anything other than NO as true.
    final String allowLocationSimulation = getAttribute(getLaunchAction(), "allowLocationSimulation");
    return yes(allowLocationSimulation);
  }

  @SuppressWarnings("ConstantConditions")
  @Nullable
  public LocationScenarioReference readLocationScenarioReference() {
    // Identifier and type may be null when the element or attributes are absent; they are passed
    // to LocationScenarioReference.create as they are.
    final Element locationScenarioReference = getChild(getLaunchAction(), "LocationScenarioReference");
    final String identifier = getAttribute(locationScenarioReference, "identifier");
    final String referenceType = getAttribute(locationScenarioReference, "referenceType");
    return LocationScenarioReference.create(identifier, referenceType);
  }

  /**
   * Copies the scheme's test list into the configuration's test data. The inverted form (a list of
   * skipped tests) is used for Xcode before 10 or when SelectedTests is absent, and then needs the
   * XCTest index; false is returned only when that index is missing. Nothing changes when the
   * stored hash equals the hash of the current list.
   */
  private boolean applyTestScopeTo(@NotNull AppCodeOCUnitRunConfiguration config) {
    if (config.getTarget() == null) {
      return true;
    }

    final Set<String> selectedTestsSet = getTests(SELECTED_TESTS);

    final boolean usesInvertedScope = Xcode.getVersion().lessThan(10) || selectedTestsSet == null;
    if (usesInvertedScope && !XCTestFramework.isIndexed(config.getProject())) return false;

    // An absent tests element gives an empty set, so a scheme without any list still goes through
    // the comparison.
    final Set<String> testSetToStore = ObjectUtils.notNull(usesInvertedScope ? getTests(SKIPPED_TESTS) : selectedTestsSet, Collections.emptySet());
    if (config.getXcodeTestsHashCode() == null ||
        config.getXcodeTestsHashCode() !=
        XcodeScheme.calcXcodeTestsHashCode(testSetToStore, usesInvertedScope)) {
      final CidrTestScope scopeToStore = AppCodeOCUnitCommandLineState.EMPTY_TEST_SCOPE_PRODUCER.get();
      for (String each : testSetToStore) {
        scopeToStore.addScopeElement(OCUnitTestScopeElement.createFromPath(each));
      }
      // In inverted form the skipped identifiers are turned into the scope to run via
      // OCTestUtil.collectTestScope over the target; selected identifiers are used directly.
      final List<CidrTestScopeElement> filteredScope = usesInvertedScope
                                                       ? OCTestUtil
                                                         .collectTestScope(config.getProject(), config.getTarget(), scopeToStore)
                                                         .getElements()
                                                       : scopeToStore.getElements();

      CidrTestRunConfigurationData delegate = config.getTestData();
      // One element maps to suite and test mode; otherwise a comma-joined pattern is stored, with
      // "None" for an empty scope.
      if (filteredScope.size() == 1) {
        final CidrTestScopeElement scope = filteredScope.iterator().next();
        delegate.setTestMode(CidrTestRunConfigurationData.Mode.SUITE_TEST);
        delegate.setTestSuite(scope.getSuiteName());
        delegate.setTestName(scope.getTestName());
        delegate.setTestPattern(null);
      }
      else {
        delegate.setTestMode(CidrTestRunConfigurationData.Mode.PATTERN);
        delegate.setTestSuite(null);
        delegate.setTestName(null);
        delegate.setTestPattern(filteredScope.isEmpty() ? "None" : StringUtil.join(filteredScope, ","));
      }

      // The hash stays null when the scheme listed no tests, so the next apply recomputes the test
      // data.
      config.setXcodeTestsHashCode(scopeToStore.getElements().isEmpty()
                                   ? null
                                   : XcodeScheme.calcXcodeTestsHashCode(testSetToStore, usesInvertedScope));
    }
    return true;
  }

  @Nullable
  private Set<String> getTests(@NotNull String testsElementName) {
    final Element testsElement = getChild(getChild(getChild(getTestAction(), "Testables"), "TestableReference"), testsElementName);
    return testsElement == null ?
           null :
           ContainerUtil.map2Set(JDOMUtil.getChildren(testsElement, "Test"),
                                 test -> test.getAttributeValue("Identifier"));
  }

  private boolean fillTestScopeFrom(@NotNull AppCodeOCUnitRunConfiguration config) {
    if (config.getTarget() == null) {
      return true;
    }

    // Inverted form is used for Xcode before 10 or when the scheme already holds SkippedTests but
    // no SelectedTests; as in applyTestScopeTo it needs the XCTest index, else false is returned.
    final boolean usesInvertedScope = Xcode.getVersion().lessThan(10) || (getTests(SELECTED_TESTS) == null && getTests(SKIPPED_TESTS) != null);
    if (usesInvertedScope && !XCTestFramework.isIndexed(config.getProject())) return false;

    final CidrTestScope filteredScope = AppCodeOCUnitCommandLineState.EMPTY_TEST_SCOPE_PRODUCER.get();
    final CidrTestRunConfigurationData delegate = config.getTestData();
    final String testPattern = delegate.getTestPattern();
    // Suite mode adds one suite/test element; pattern mode splits on commas, while "All", "Self"
    // and "None" add nothing.
    if (delegate.getTestMode() == CidrTestRunConfigurationData.Mode.SUITE_TEST &&
        delegate.getTestSuite() != null) {
      filteredScope.addScopeElement(new OCUnitTestScopeElement(delegate.getTestSuite(), delegate.getTestName()));
    }
    else if (delegate.getTestMode() == CidrTestRunConfigurationData.Mode.PATTERN &&
             testPattern != null &&
             !testPattern.equals("All") &&
             !testPattern.equals("Self") &&
             !testPattern.equals("None")) {
      for (String identifier : testPattern.split(",")) {
        filteredScope.addScopeElement(OCUnitTestScopeElement.createFromPath(identifier));
      }
    }

    final String testsElementName = usesInvertedScope ? SKIPPED_TESTS : SELECTED_TESTS;

    final Element testableReference = getOrCreateChild(getOrCreateChild(getOrCreateTestAction(), "Testables"), "TestableReference");
    // Both lists are dropped before the chosen one is recreated, so the scheme never keeps a stale
    // list of the other kind.
    testableReference.removeChild(SKIPPED_TESTS);
    testableReference.removeChild(SELECTED_TESTS);

    final Element testsElement = createChild(testableReference, testsElementName);
    // An empty scope removes the new element again and clears the hash, except for the pattern
    // "None", whose element is kept and filled from scopeToStore.
    if (filteredScope.getElements().isEmpty() && !"None".equals(testPattern)) {
      testableReference.removeChild(testsElementName);
      config.setXcodeTestsHashCode(null);
    }
    else {
      // In inverted form the list written is computed by OCTestUtil.collectTestScope with its last
      // argument true; otherwise the selected scope is written as is.
      CidrTestScope scopeToStore = usesInvertedScope ?
                                   OCTestUtil.collectTestScope(config.getProject(), config.getTarget(), filteredScope, true) :
                                   filteredScope;
      for (CidrTestScopeElement scopeElement : scopeToStore.getElements()) {
        final Element test = new Element("Test");
        test.setAttribute("Identifier", scopeElement.getPattern());
        testsElement.addContent(test);
      }

      // Storing this hash lets applyTestScopeTo leave the configuration alone when it reads back
      // the list written here.
      config.setXcodeTestsHashCode(XcodeScheme.calcXcodeTestsHashCode(new HashSet<>(scopeToStore.getElements()), usesInvertedScope));
    }

    return true;
  }

  /**
   * Adds 31 for the selected form so the same set hashes differently in the two forms. Example: a
   * set with hash 100 gives 100 inverted and 131 selected.
   */
  static int calcXcodeTestsHashCode(@NotNull Set<?> skippedTestsSet, boolean usesInvertedScope) {
    return skippedTestsSet.hashCode() + (usesInvertedScope ? 0 : 31);
  }

  /**
   * True for null and for any value except NO in any letter case, so a missing attribute reads as
   * enabled. Example: "no" gives false; "YES", "1" and null give true.
   */
  private boolean yes(@Nullable String value) {
    return !NO.equalsIgnoreCase(value);
  }

  @Nullable
  private Element getLaunchAction() {
    return doGetAction("LaunchAction", false);
  }

  @Nullable
  private Element getTestAction() {
    return doGetAction("TestAction", false);
  }

  @Nullable
  private Element getBuildAction() {
    return doGetAction("BuildAction", false);
  }

  @NotNull
  private Element getOrCreateLaunchAction() {
    return doGetAction("LaunchAction", true);
  }

  @NotNull
  private Element getOrCreateTestAction() {
    return doGetAction("TestAction", true);
  }

  @NotNull
  private Element getOrCreateBuildAction() {
    return doGetAction("BuildAction", true);
  }

  @NotNull
  private Element getOrCreateBuildActionEntries() {
    return getOrCreateChild(getOrCreateBuildAction(), "BuildActionEntries");
  }

  @Nullable
  private Element getFirstBuildActionEntry() {
    return ContainerUtil.getFirstItem(getBuildActionEntries());
  }

  @NotNull
  private List<Element> getBuildActionEntries() {
    // Each level is null-tolerant, so a missing BuildAction or container gives an empty list.
    return getChildren(getChild(getBuildAction(), BUILD_ACTION_ENTRIES), BUILD_ACTION_ENTRY);
  }

  /**
   * Actions are looked up only as direct children of the Scheme root.
   */
  private Element doGetAction(@NonNls @NotNull String action, boolean create) {
    return create ? getOrCreateChild(myDocument.getRootElement(), action) : getChild(myDocument.getRootElement(), action);
  }

  @Nullable
  private Element getChild(@Nullable Element parent, @NonNls @NotNull String name) {
    return parent == null ? null : parent.getChild(name);
  }

  @NotNull
  private List<Element> getChildren(@Nullable Element parent, @NonNls @NotNull String name) {
    return parent != null ? parent.getChildren(name) : Collections.<Element>emptyList();
  }

  @NotNull
  private Element getOrCreateChild(@NotNull Element parent, @NonNls @NotNull String name) {
    final Element result = parent.getChild(name);
    // A new child is appended at the end of the parent's content.
    return result == null ? createChild(parent, name) : result;
  }

  @NotNull
  private Element createChild(@NotNull Element parent, @NonNls @NotNull String name) {
    final Element child = new Element(name);
    parent.addContent(child);
    return child;
  }

  @NotNull
  private Element getOrCreateChild(@NotNull Element parent, @NonNls @NotNull String name, int index) {
    Element result = parent.getChild(name);
    if (result == null) {
      result = new Element(name);
      parent.addContent(index, result);
    }
    return result;
  }

  @NotNull
  private Element getRootElement() {
    return myDocument.getRootElement();
  }

  @Nullable
  private String getAttribute(@Nullable Element element, @NonNls @NotNull String attributeName) {
    // Null element or missing attribute both give null.
    if (element == null) return null;
    final Attribute attr = element.getAttribute(attributeName);
    return attr == null ? null : attr.getValue();
  }

  private void setAttribute(@NotNull Element element,
                            @NonNls @NotNull String attributeName,
                            @NonNls @Nullable String value) {
    setAttribute(element, attributeName, value, true);
  }

  private void setAttribute(@NotNull Element element,
                            @NonNls @NotNull String attributeName,
                            @NonNls @Nullable String value,
                            boolean caseSensitive) {
    // A null value removes the attribute. With caseSensitive false an existing value equal
    // ignoring case is kept, e.g. stored "container:MyApp.xcodeproj" is not replaced by
    // "container:myapp.xcodeproj".
    if (value == null) {
      element.removeAttribute(attributeName);
    }
    else if (caseSensitive || !Comparing.equal(value, element.getAttributeValue(attributeName), false)) {
      element.setAttribute(attributeName, value);
    }
  }

  private void setAttributeIfNone(@NotNull Element element,
                                  @NonNls @NotNull String attributeName,
                                  @NonNls @Nullable String value) {
    setAttributeIfNone(element, attributeName, value, true);
  }

  private void setAttributeIfNone(@NotNull Element element,
                                  @NonNls @NotNull String attributeName,
                                  @NonNls @Nullable String value,
                                  boolean caseSensitive) {
    // An attribute already present is kept even when it differs from the value.
    if (element.getAttributeValue(attributeName) == null) setAttribute(element, attributeName, value, caseSensitive);
  }

  /**
   * Copies the scheme into the configuration. A null configuration is a no-op returning true;
   * false comes only from applyTestScopeTo when the XCTest index is missing. A temporary
   * configuration skips reading the test scope.
   */
  public boolean applyTo(@Nullable AppCodeRunConfiguration config, boolean temporary) {
    if (config == null) {
      return true;
    }

    final Project project = config.getProject();
    final boolean isTests = isTestScheme(config);

    final Pair<BuildTargetData, ExecutableData> pair = getBuildTargetAndExecutableData(project, isTests);
    final String configurationName = getConfigurationName(isTests);

    final BuildTargetData target = pair.first;
    config.setTargetAndConfigurationData(new BuildTargetAndConfigurationData(target, configurationName));
    // Test configurations read language and region from TestAction, others from LaunchAction.
    config.setApplicationLanguage(getApplicationLanguage(isTests));
    config.setApplicationRegion(getApplicationRegion(isTests));

    final boolean isExtensionRunConfiguration = isConfiguredForExtensionsDebugging();

    if (config instanceof AppCodeAppRunConfiguration) {
      final AppCodeAppRunConfiguration appRunConfiguration = ((AppCodeAppRunConfiguration)config);
      appRunConfiguration.setIsConfiguredForExtensionsDebugging(isExtensionRunConfiguration);

      // Extension schemes take the extension target from the application-extension entry with the
      // same configuration name and let the helper fill the extension info; other schemes clear
      // all extension data, and only non-test ones receive the executable.
      if (isExtensionRunConfiguration) {
        final BuildTargetAndConfigurationData extensionBuildTargetAndConfigurationData
          = new BuildTargetAndConfigurationData(getExtensionBuildTargetData(config), configurationName);


        final AppCodeBuildConfigurationHelper buildConfigurationHelper = appRunConfiguration.getHelper();
        appRunConfiguration.setAppExtensionBuildTargetAndConfigurationData(extensionBuildTargetAndConfigurationData);
        buildConfigurationHelper.setupAppRunConfigurationExtensionInfo(appRunConfiguration);
      }
      else {
        if (!isTests) {
          appRunConfiguration.setExecutableData(pair.second);
        }
        appRunConfiguration.setAppExtensionBuildTargetAndConfigurationData(null);
        appRunConfiguration.setEmbeddedAppExtensionInfoList(Collections.emptyList());
        appRunConfiguration.setAppExtensionInfo(null);
      }
    }

    config.setWorkingDirectory(getWorkingDirectory());
    config.setProgramParameters(getProgramParameters());
    config.setEnvs(getEnvironmentVariables());

    config.setIsLocationSimulationAllowed(readIsLocationSimulationAllowed());
    config.setLocationScenarioReference(readLocationScenarioReference());

    if (isTests && !temporary) {
      // The cast holds because isTestScheme means the configuration is an
      // AppCodeOCUnitRunConfiguration.
      return applyTestScopeTo((AppCodeOCUnitRunConfiguration)config);
    }

    return true;
  }

  @NotNull
  public ApplicationLanguage getApplicationLanguage(boolean forTestScheme) {
    final Element actionElement = getRunAction(forTestScheme);
    return AppCodeApplicationLanguageController.parseLanguageOption(getAttribute(actionElement, LANGUAGE));
  }

  @NotNull
  public ApplicationRegion getApplicationRegion(boolean forTestScheme) {
    final Element actionElement = getRunAction(forTestScheme);
    return AppCodeApplicationLanguageController.parseRegion(getAttribute(actionElement, REGION));
  }

  /**
   * The substyle must be exactly "2", while a missing wasCreatedForAppExtension still counts as
   * yes, so only an explicit NO on the root overrides the substyle.
   */
  private boolean isConfiguredForExtensionsDebugging() {
    final boolean wasCreatedForExtensionsDebugging = yes(getAttribute(getRootElement(), CREATED_FOR_APP_EXTENSION));
    final String launchAutomaticallySubstyle = getAttribute(getLaunchAction(), LAUNCH_AUTOMATICALLY_SUBSTYLE);
    return ASK_ON_LAUNCH_SUBSTYLE.equals(launchAutomaticallySubstyle) && wasCreatedForExtensionsDebugging;
  }

  private void setIsConfiguredForExtensionsDebugging(boolean isConfigured) {
    // Clearing removes both attributes, though LaunchAction itself is still created if absent.
    setAttribute(getOrCreateLaunchAction(), LAUNCH_AUTOMATICALLY_SUBSTYLE, isConfigured ? ASK_ON_LAUNCH_SUBSTYLE : null);
    setAttribute(getRootElement(), CREATED_FOR_APP_EXTENSION, isConfigured ? YES : null);
  }

  /**
   * Writes the configuration into the scheme; targets go first, and setConfigurationName runs
   * before language and region so the action they need already exists. skipTests leaves the test
   * lists alone; false comes only from fillTestScopeFrom.
   */
  public boolean fillFrom(@Nullable AppCodeRunConfiguration config, boolean skipTests) {
    if (config == null) {
      return true;
    }

    setBuildAndRunTargets(config);
    setWorkingDirectory(config.getWorkingDirectory());
    setConfigurationName(config);
    setProgramParameters(config.getProgramParameters());
    setEnvironmentVariables(config.getEnvs());

    setLocationSimulationAllowed(config);
    setLocationScenarioReference(config);

    setApplicationLanguage(config.getApplicationLanguage(), isTestScheme(config));
    setApplicationRegion(config.getApplicationRegion(), isTestScheme(config));

    setIsConfiguredForExtensionsDebugging(config instanceof AppCodeAppRunConfiguration &&
                                          ((AppCodeAppRunConfiguration)config).isConfiguredForExtensionsDebugging());

    if (isTestScheme(config) && !skipTests) {
      return fillTestScopeFrom((AppCodeOCUnitRunConfiguration)config);
    }

    return true;
  }

  public void setApplicationLanguage(@NotNull ApplicationLanguage language, boolean forTests) {
    // Does nothing when the action is absent; the default language removes the attribute instead
    // of storing its id.
    final Element actionElement = getRunAction(forTests);
    if (actionElement == null) return;

    final boolean isDefaultLanguage = language.equals(ApplicationLanguage.getDefault());
    setAttribute(actionElement, LANGUAGE, isDefaultLanguage ? null : language.getLanguageId());
  }

  public void setApplicationRegion(@NotNull ApplicationRegion region, boolean forTests) {
    final Element actionElement = getRunAction(forTests);
    if (actionElement == null) return;

    // As with language, a default region removes the attribute and a missing action makes this a
    // no-op.
    setAttribute(actionElement, REGION, ApplicationRegion.isDefault(region) ? null : region.getId());
  }

  @Nullable
  private Element getRunAction(boolean forTests) {
    return forTests ? getTestAction() : getLaunchAction();
  }

  /**
   * Test schemes are recognized only by the configuration class, not by anything in the document.
   */
  private boolean isTestScheme(@Nullable AppCodeRunConfiguration config) {
    return config instanceof AppCodeOCUnitRunConfiguration;
  }

  @Override
  public String toString() {
    return myName;
  }

  /**
   * Serializes with a fixed layout: every element and every attribute on its own line, indented
   * three spaces per nesting level, attributes as name = "value", and an explicit closing tag even
   * for empty elements. Example: createDocument's root becomes the header, then "<Scheme", an
   * indented version = "1.3" line, ">", and "</Scheme>" on separate lines.
   */
  private static final class MyWriter {
    /**
     * The platform line separator is used, so the output differs between operating systems.
     */
    private static final String N = SystemProperties.getLineSeparator();
    private final Writer myWriter;
    private int indent = 0;

    private MyWriter(Writer writer) {
      myWriter = writer;
    }

    public void write(Document document) throws IOException {
      // The header is written before any newline, so the root element starts on the second line.
      write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      write(document.getRootElement());
      newLine();
    }

    private void write(Element element) throws IOException {
      if (element == null) return;
      newLine();
      write("<");
      write(element.getName());
      // Indent is raised before the attributes, so they sit one level deeper than the element's
      // name and at the same depth as its children.
      indent++;
      for (Object each : element.getAttributes()) {
        write((Attribute)each);
      }
      write(">");
      // Content other than elements and text, such as comments, is not written.
      for (Object each : element.getContent()) {
        if (each instanceof Element) {
          write((Element)each);
        }
        else if (each instanceof Text) {
          write((Text)each);
        }
      }
      indent--;
      newLine();
      write("</");
      write(element.getName());
      write(">");
    }

    private void write(Text each) throws IOException {
      if (each == null) return;
      // Normalized text is trimmed with inner whitespace collapsed, and whitespace-only text, such
      // as the boundary whitespace kept by loadDocument, is dropped.
      final String text = each.getTextNormalize();
      if (StringUtil.isEmptyOrSpaces(text)) return;
      write(escapeText(text));
    }

    private void write(Attribute each) throws IOException {
      if (each == null) return;
      newLine();
      write(each.getName());
      write(" = \"");
      write(escapeText(each.getValue()));
      write("\"");
    }

    /**
     * After XML escaping, every character above 127 is written as a decimal character reference.
     * For example, 'é' becomes "&#233;". The buffer is only allocated once such a character is
     * found.
     */
    private String escapeText(String text) {
      final String string = JDOMUtil.escapeText(text, true, false, true);
      StringBuilder converted = null;
      for (int i = 0; i < string.length(); ++i) {
        final char c = string.charAt(i);
        if (c > 127) {
          if (converted == null) {
            // The copy starts with everything before the first such character and then receives
            // every later character.
            converted = new StringBuilder(string.length() + 4);
            converted.append(string, 0, i);
          }
          converted.append("&#").append(Integer.valueOf(c)).append(";");
        }
        else if (converted != null) {
          converted.append(c);
        }
      }
      return converted != null ? converted.toString() : string;
    }

    private void newLine() throws IOException {
      write(N);
      indent();
    }

    private void indent() throws IOException {
      // Three spaces per level, e.g. depth 2 gives six spaces.
      write(StringUtil.repeat(" ", indent * 3));
    }

    private void write(@NonNls String s) throws IOException {
      if (s == null) return;
      myWriter.write(s);
    }
  }

  /**
   * Merges a new parameter list into the existing child elements of one LaunchAction container
   * while keeping kept elements in place. run walks existing elements in document order, with
   * prevEnd counting parameters already consumed; unmatched enabled elements are removed,
   * unmatched disabled ones stay, and parameters between matches are inserted right after the
   * previous kept element. Example: existing "-x" enabled and "-y" disabled, new "-y -z": "-x"
   * goes, "-y" is re-enabled and "-z" follows it.
   */
  private abstract class ElementsUpdater {
    private Element container;
    /**
     * Content index where the next new element goes; it starts at 0, so parameters before the
     * first kept element go to the front of the container.
     */
    private int nextInsertIndex;

    @NotNull
    protected abstract String getContainerName();

    @NotNull
    protected abstract String getElementName();

    @NotNull
    protected abstract String getKey(Element element);

    public void run() {
      container = getOrCreateChild(getOrCreateLaunchAction(), getContainerName());
      int prevEnd = 0;
      final List<Element> argument = new ArrayList<Element>(container.getChildren(getElementName()));
      for (Element each : argument) {
        final String eachKey = getKey(each);
        // Only the exact string NO marks an element disabled here.
        final boolean isDisabled = NO.equals(each.getAttributeValue("isEnabled"));
        final int match = findMatch(eachKey, prevEnd);
        if (match == -1) {
          if (isDisabled) {
            // An unmatched disabled element is kept and becomes the insertion anchor.
            nextInsertIndex = nextElement(each);
          }
          else {
            container.removeContent(each);
          }
          continue;
        }

        addNewElements(prevEnd, match);
        int addedLength = getKeyLength(eachKey);
        prevEnd = match + addedLength;

        // A disabled element with an empty key goes through updateExisting like an enabled one.
        if (isDisabled && !eachKey.isEmpty()) {
          if (shouldEnableDisabled(eachKey, each)) {
            setAttribute(each, "isEnabled", YES);
          }
          else {
            // Rewinding prevEnd makes the matched parameters get added again as new elements,
            // since this disabled element was not re-enabled.
            prevEnd -= addedLength;
          }
        }
        else {
          updateExisting(eachKey, each);
        }
        nextInsertIndex = nextElement(each);
      }
      // Any parameters left after the last match are appended after the last kept element.
      addNewElements(prevEnd, parametersSize());

      // A container left with no elements is removed, though the LaunchAction created above
      // remains.
      if (container.getChildren(getElementName()).isEmpty()) {
        container.detach();
      }
    }

    protected abstract int parametersSize();

    protected abstract int findMatch(String arg, int from);

    protected abstract int getKeyLength(String arg);

    protected abstract boolean shouldEnableDisabled(String arg, Element element);

    protected abstract void updateExisting(String arg, Element element);

    protected abstract void addNewElements(int from, int to);

    protected void insertNewElement(Element arg) {
      container.addContent(nextInsertIndex, arg);
      // Moving the index past the inserted element keeps several inserts in parameter order.
      nextInsertIndex = nextElement(arg);
    }

    int nextElement(Element e) {
      // The index counts every content node, including text nodes between elements, so insertion
      // lands right after e in the raw content list.
      return container.getContent().indexOf(e) + 1;
    }
  }
}
