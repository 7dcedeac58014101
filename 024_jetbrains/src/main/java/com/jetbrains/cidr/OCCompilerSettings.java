/*
 * Decides whether Objective-C code should be treated as compiled by clang 3 or later and with ARC,
 * and whether ARC ABI warnings apply. It combines the installed Xcode version, the active build
 * configuration's settings and per-file compiler flags from the Xcode project model.
 * isArcWarningsEnabled depends on isArcEnabled, which depends on isClang3OrHigher, so a false at
 * an earlier stage switches the later checks off. In unit test mode the first two return the
 * FORCE_CLANG project flag instead of inspecting the environment.
 */
package com.jetbrains.cidr;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.execution.BuildConfiguration;
import com.jetbrains.cidr.execution.BuildConfigurationManager;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.model.PBXBuildFile;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXReference;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;
import com.jetbrains.objc.psi.OCFile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OCCompilerSettings {
  /**
   * Project user-data flag read only in unit test mode, where TRUE gives true and anything else,
   * including absent, gives false.
   */
  public final static Key<Boolean> FORCE_CLANG = Key.create("FORCE_CLANG");

  private OCCompilerSettings() {
  }

  private static final Ref<Integer> CLANG_VERSION = new Ref<>();

  /**
   * Runs Xcode's usr/bin/clang --version with a one-second timeout and keeps only the first stdout
   * line; a timeout, any stderr text, an empty line or a non-matching line is logged and yields
   * -1.
   */
  private static Integer discoverClangVersion() {
    final GeneralCommandLine cl = new GeneralCommandLine();
    cl.setExePath(Xcode.getSubFilePath("usr/bin/clang"));
    cl.addParameter("--version");

    final Pattern pattern = Pattern.compile("Apple clang version ([0-9])\\.([0-9]).*");
    try {
      final CapturingProcessHandler handler = new CapturingProcessHandler(cl.createProcess());
      final ProcessOutput result = handler.runProcess(1000);

      if (result.isTimeout()) {
        throw new ExecutionException("process timed out");
      }

      final String err = result.getStderr().trim();
      if (!StringUtil.isEmpty(err)) {
        throw new ExecutionException(err);
      }

      String version = result.getStdout().trim();
      final int newlinePos = version.indexOf("\n");
      if (newlinePos != -1) {
        version = version.substring(0, newlinePos);
      }

      if (StringUtil.isEmptyOrSpaces(version)) {
        throw new ExecutionException("clang returned empty version");
      }

      final Matcher matcher = pattern.matcher(version);
      if (!matcher.matches()) {
        throw new ExecutionException("bad format of clang version: " + version );
      }

      // Two single digits become one number: "Apple clang version 4.2 (tags/...)" gives 4 * 10 + 2
      // = 42.
      final int versionNumber = Integer.parseInt(matcher.group(1)) * 10 + Integer.parseInt(matcher.group(2));
      OCLog.LOG.info("Clang version is " + versionNumber);
      return versionNumber;
    }
    catch (ExecutionException e) {
      OCLog.LOG.info("Cannot determine clang version", e);
      return -1;
    }
  }

  public static boolean isClang3OrHigher(Project project) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return project.getUserData(FORCE_CLANG) == Boolean.TRUE;
    }

    Xcode.Version xCodeVersion = Xcode.getVersion();
    // An unknown Xcode version does not rule clang out; a known 4.1.x compares as -1 on the minor
    // part and returns false, while 4.2.x compares equal because the bugfix part is ignored.
    if (!xCodeVersion.isUnknown() && xCodeVersion.compareTo(4, 2) < 0) return false;

    final BuildConfiguration activeConfiguration = BuildConfigurationManager.getInstance(project).getActiveConfiguration();
    // With no active configuration clang is assumed.
    if (activeConfiguration == null) return true;

    final String version = activeConfiguration.getBuildSetting("GCC_VERSION").getString();
    // An unset or empty GCC_VERSION counts as the default clang compiler; any other value must
    // name a clang compiler identifier.
    return version == null || version.isEmpty() || version.startsWith("com.apple.compilers.llvm.clang");
  }

  public static boolean isArcWarningsEnabled(PsiFile file) {
    if (!isArcEnabled(file)) return false;
    final BuildConfiguration config =
      BuildConfigurationManager.getInstance(file.getProject()).getActiveConfiguration();

    // Once ARC is on, warnings stay on unless CLANG_WARN_OBJCPP_ARC_ABI is exactly "NO"; a missing
    // configuration or setting counts as enabled.
    if (config == null) return true;

    final String enabled = config.getBuildSetting("CLANG_WARN_OBJCPP_ARC_ABI").getString();
    return enabled == null || !enabled.equals("NO");
  }

  public static boolean isArcEnabled(PsiFile file) {
    final Project project = file.getProject();

    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return project.getUserData(FORCE_CLANG) == Boolean.TRUE;
    }

    if (!OCCompilerSettings.isClang3OrHigher(project)) return false;

    // Only Objective-C OC files qualify, and NSObject.h is excluded by name.
    if (!(file instanceof OCFile) || !((OCFile)file).getKind().isObjC() || file.getName().equals("NSObject.h"))
      return false;

    final VirtualFile virtualFile = file.getVirtualFile();
    // Files outside any Xcode project, or without a build file entry, skip the per-file flag check
    // and fall through to the configuration setting.
    final PBXProjectFile pbxProject = XcodeMetaData.getInstance(file.getProject()).findContainingProject(virtualFile);
    if (pbxProject != null) {
      final PBXReference reference = pbxProject.findReference(virtualFile);
      final PBXBuildFile pbxBuildFile = pbxProject.findBuildFile(reference);
      if (pbxBuildFile != null) {
        // a per-file compiler flag can switch ARC off for this file only
        final Dictionary settings = pbxBuildFile.getDictionary("settings", Dictionary.EMPTY_DICTIONARY);
        final Object compilerFlags = settings.get("COMPILER_FLAGS");
        if (compilerFlags != null && compilerFlags.toString().contains("-fno-objc-arc")) {
          return false;
        }
      }
    }

    final BuildConfiguration config = BuildConfigurationManager.getInstance(project).getActiveConfiguration();

    // No active configuration means ARC on, yet with a configuration the setting must be exactly
    // "YES", so an unset value means off.
    if (config == null) return true;

    final String arcMode = config.getBuildSetting("CLANG_ENABLE_OBJC_ARC").getString();
    return arcMode != null && arcMode.equals("YES");
  }
}
