/*
 * Prepares an Xcode-built app for launch and re-signs binaries. It gathers the main executable
 * together with every dynamic library binary it links, installs the bundle on a device or points
 * at the simulator bundle or plain executable, and then builds the launch command line. doInstall
 * runs in a fixed order: extensions change the bundle, the exe path is set for the destination,
 * extensions patch the command line, and a configurator fills in the rest under a read action. The
 * static helpers run external tools and sign a binary with the certificate fingerprint taken from
 * the main executable, falling back to the CODE_SIGN_IDENTITY build setting.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.util.ExecUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.FileCollectionFactory;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.execution.coverage.AppCodeCoverageDeviceExtension;
import com.jetbrains.cidr.execution.deviceSupport.AMDevice;
import com.jetbrains.cidr.execution.deviceSupport.AMDeviceUtil;
import com.jetbrains.cidr.xcode.model.PBXBuildFile;
import com.jetbrains.cidr.xcode.model.PBXBuildPhase;
import com.jetbrains.cidr.xcode.model.PBXNativeTarget;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXReference;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppCodeInstaller extends OCInstaller {
  public static final Logger LOG = Logger.getInstance("#" + AppCodeInstaller.class.getPackage().getName());

  /**
   * Matches an output line that ends in " Fingerprint=" followed by two or more colon-separated
   * hex byte pairs; MULTILINE lets ^ and $ match at each line of the tool's output, and group 1
   * captures the whole pair list, such as "AB:CD:EF".
   */
  private static final Pattern FINGERPRINT_PATTERN = Pattern.compile("^.* Fingerprint=(\\p{XDigit}{2}(:\\p{XDigit}{2})+)$", Pattern.MULTILINE);

  @NotNull
  protected final AppCodeRunConfiguration myRunConfiguration;
  @NotNull
  protected final BuildConfiguration myBuildConfiguration;
  @NotNull
  protected final CidrProgramParameters myAppParameters;
  /**
   * doInstall stores the device bundle id here for coverage, and the same context is passed to
   * extensions when they patch the command line.
   */
  @NotNull
  private final ConfigurationExtensionContext myContext;

  public AppCodeInstaller(@NotNull AppCodeRunConfiguration runConfiguration,
                          @NotNull ExecutionEnvironment environment,
                          @NotNull BuildConfiguration buildConfiguration,
                          @Nullable File bundleToInstall,
                          @NotNull File executable,
                          boolean runWithArch,
                          @NotNull CidrProgramParameters runParams,
                          @NotNull ConfigurationExtensionContext context) {
    super(environment, executable, bundleToInstall, runWithArch);
    myRunConfiguration = runConfiguration;
    myBuildConfiguration = buildConfiguration;
    myAppParameters = runParams;
    myContext = context;
  }

  @NotNull
  public Set<File> getBinaryFiles() {
    // A canonical file set counts a file reached through two different paths only once; the caller
    // gets a read-only view.
    final Set<File> files = FileCollectionFactory.createCanonicalFileSet();
    files.add(myExecutable);
    getDynamicLibraryBinaries(myBuildConfiguration, files, new HashSet<>());
    return Collections.unmodifiableSet(files);
  }

  /**
   * Walks the target's Frameworks build phase depth first: for each linked file, every project
   * with a target producing it adds that target's own linked binaries first, then its product.
   * processedFrameworks is shared through the recursion, so each build file is visited at most
   * once, which also ends cycles between targets.
   */
  protected void getDynamicLibraryBinaries(@NotNull BuildConfiguration buildConfiguration, Set<File> files, Set<PBXBuildFile> processedFrameworks) {

    for (final PBXBuildFile buildFile : buildConfiguration.getTarget().getBuildFiles(PBXBuildPhase.Type.FRAMEWORKS)) {
      if (!processedFrameworks.add(buildFile)) continue;

      final PBXReference fileRef = buildFile.getFileRef();
      if (fileRef == null) continue;

      // Projects, and below them the linked target's configuration, are looked up from the
      // installer's own configuration, not from the parameter; a file no project produces, or a
      // target with no configuration, is skipped.
      for (PBXProjectFile projectFile : XcodeMetaData.getInstance(myBuildConfiguration.getProjectFile().getProject()).getAllProjects()) {
        PBXNativeTarget linkedTarget = projectFile.findTargetForProduct(fileRef, buildConfiguration);
        if (linkedTarget == null) {
          continue;
        }

        BuildConfiguration configuration = myBuildConfiguration.getWithTarget(linkedTarget);
        if (configuration == null) {
          continue;
        }

        getDynamicLibraryBinaries(configuration, files, processedFrameworks);

        File file = configuration.getProductFile();
        if (file != null) {
          // a framework's binary lives inside its bundle under the bundle's base name
          if (configuration.getTarget().isFramework()) {
            file = new File(file, FileUtilRt.getNameWithoutExtension(file.getName()));
          }
          // For example, a product Foo.framework is added as Foo.framework/Foo, while a product
          // that is not a framework is added unchanged.
          files.add(file);
        }
      }
    }
  }

  @NotNull
  public BuildConfiguration getBuildConfiguration() {
    return myBuildConfiguration;
  }

  @Override
  @NotNull
  public AppCodeRunConfiguration getRunConfiguration() {
    return myRunConfiguration;
  }

  @Override
  public List<String> getSupportedExecutorIDs() {
    // The parent's list is copied, not changed in place, before Coverage is added.
    List<String> ids = new ArrayList<>(super.getSupportedExecutorIDs());
    ids.add("Coverage");
    return ids;
  }

  @Override
  @NotNull
  public GeneralCommandLine doInstall() throws ExecutionException {
    GeneralCommandLine cl = new GeneralCommandLine();
    final AppCodeRunConfigurationExtensionManager extensionManager = AppCodeRunConfigurationExtensionManager.Companion.getInstance();
    // Extensions act on the application bundle before any destination-specific install or launch
    // step.
    extensionManager.installIntoApplicationBundle(myRunConfiguration, myEnvironment, myBuildConfiguration, myExecutable);

    final BuildDestination destination = myBuildConfiguration.getDestination();
    if (destination.isDevice()) {
      AMDevice device = destination.getDeviceSafe();
      AMDeviceUtil.installApplicationInBackgroundAndAcquireDebugInfo(device,
                                                                     shouldStartDebugServerOnDevice(),
                                                                     myBundleToInstall, myBuildConfiguration.getProject(), cl);

      // On a device, the install helper has already set the exe path in cl; appending the
      // executable name makes the command line name the binary inside that bundle.
      cl.setExePath(cl.getExePath() + "/" + myExecutable.getName());
      // The bundle id is read from the executable's parent directory, the app bundle, and kept for
      // the coverage extension.
      myContext.putUserData(AppCodeCoverageDeviceExtension.BUNDLE_ID_KEY, getBundleId(myExecutable.getParentFile()));
    }
    else {
      // A simulator launches the .app bundle directory, while any other non-device destination
      // runs the executable file itself.
      File bundleOrExecutable = destination.isSimulator() ? myExecutable.getParentFile() : myExecutable;
      cl.setExePath(bundleOrExecutable.getAbsolutePath());
    }

    // Patching comes after the exe path is set, so extensions see the final path, and before the
    // configurator adds parameters.
    extensionManager.patchCommandLine(myRunConfiguration, myEnvironment, cl, myContext);

    // The cast to ThrowableComputable lets an ExecutionException from the configurator leave the
    // read action and reach the caller.
    return ApplicationManager.getApplication().runReadAction((ThrowableComputable<GeneralCommandLine, ExecutionException>)() -> {
      createCommandLineBuilder().configureCommandLine(cl);
      return cl;
    });
  }

  @NotNull
  protected CidrCommandLineConfigurator createCommandLineBuilder() {
    return new OCCommandLineConfigurator(getProject(), myAppParameters, myBuildConfiguration.getPlatform(),
                                         myBuildConfiguration.getRunArchitecture(),
                                         myBuildConfiguration.getConfigurationBuildPath(), isRunWithArch());
  }

  @NotNull
  static ProcessOutput runTool(String workingDir, @NlsContexts.DialogMessage String errorMessage, List<String> commands) throws ExecutionException {
    final ProcessOutput output;
    try {
      output = ExecUtil.execAndGetOutput(new GeneralCommandLine(commands).withWorkDirectory(workingDir));
    }
    catch (ExecutionException e) {
      LOG.warn("execution failed: " + StringUtil.join(commands, " ") + "\n", e);
      throw e;
    }

    if (output.getExitCode() != 0) {
      final @NlsSafe String stderr = output.getStderr();
      LOG.warn("execution failed: " + StringUtil.join(commands, " ") + "\n" + stderr);
      throw new ExecutionException(errorMessage + ":\n\n" + stderr);
    }

    return output;
  }

  @NotNull
  public static File codesignBinary(@NotNull BuildConfiguration buildConfiguration,
                                    @Nullable final File mainExecutable,
                                    @NotNull String binaryPath,
                                    @NotNull String binaryName) throws ExecutionException {
    // Without an explicit main executable, the signature is read from the build configuration's
    // product file.
    final String mainExecutablePath = mainExecutable == null ? buildConfiguration.getProductFilePath() : mainExecutable.getPath();

    File binary = new File(binaryPath, binaryName);

    String signature = null;
    try {
      // codesign --extract-certificates writes the certificates into files codesign0, codesign1
      // and so on in its working directory, so both tools run in this temporary directory and
      // openssl reads codesign0 by relative name.
      final File tmpDir = FileUtil.createTempDirectory(binaryName + "Codesign", null);
      try {
        LOG.info("Reading executable signature from " + mainExecutablePath);
        runTool(tmpDir.getPath(),
                AppCodeBundle.message("dialog.message.cannot.sign", binaryName),
                Arrays.asList("/usr/bin/codesign", "-d", "--extract-certificates", mainExecutablePath));

        LOG.info("Reading fingerprint from " + new File(tmpDir, "codesign0"));
        final String fingerprint = runTool(tmpDir.getPath(),
                                           AppCodeBundle.message("dialog.message.cannot.read.certificate.fingerprint.using.openssl"),
                                           Arrays.asList("/usr/bin/openssl", "x509", "-inform", "der", "-in", "codesign0", "-fingerprint", "-noout"))
          .getStdout();
        signature = readFingerprint(fingerprint);
      }
      finally {
        // The temporary directory is removed whether the tools succeed or throw; an
        // ExecutionException from runTool still propagates past the IOException handler.
        FileUtil.delete(tmpDir);
      }
    }
    catch (IOException e) {
      // ignore
    }

    // signature stays null when the temporary directory cannot be created or the openssl output
    // has no fingerprint line; then the build setting is used.
    if (signature == null) {
      // Build settings come from the project model, so they are read inside a read action.
      signature = ReadAction.compute(() -> buildConfiguration.getBuildSetting("CODE_SIGN_IDENTITY").getString());
      LOG.warn("Executable signature not found, using the default: " + signature);
    }

    LOG.info("Signing " + binary + " with " + signature);
    // -f replaces any existing signature on the binary, and -s names the identity, either the hex
    // fingerprint or the build setting's value.
    runTool(binary.getParent(),
            AppCodeBundle.message("dialog.message.cannot.sign", binaryName),
            Arrays.asList("/usr/bin/codesign", "-fs", signature, binary.getPath()));

    return binary;
  }

  @Nullable
  static String readFingerprint(@NotNull String fingerprint) {
    // Only the first matching line counts: "SHA1 Fingerprint=AB:CD:12" yields "ABCD12", and output
    // with no such line yields null.
    final Matcher m = FINGERPRINT_PATTERN.matcher(fingerprint);
    if (m.find()) {
      final String hex = m.group(1);
      return hex.replaceAll(":", "");
    }
    return null;
  }
}
