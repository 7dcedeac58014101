/*
 * Answers AppCode-specific questions for the Objective-C annotator using Xcode project data. It
 * checks whether a symbol's minimum iOS or macOS version fits the deployment target, decides how
 * to report an ivar that a synthesized property declares implicitly, rewords unresolved
 * key-value-coding key paths, and reports the Clang version. Availability checks flow from
 * checkAvailability through isSymbolAvailable to isVersionAllowed and convertVersion.
 * convertVersion parses dotted, underscored or packed-digit version strings and records the
 * strings it cannot parse in a shared set.
 */
package com.jetbrains.cidr.lang.daemon;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.lang.annotation.Annotation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiReference;
import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.lang.inspections.OCInspection;
import com.jetbrains.cidr.lang.inspections.OCInspections;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;
import com.jetbrains.cidr.lang.psi.OCSynthesizeProperty;
import com.jetbrains.cidr.lang.quickfixes.OCCreateNewDefinitionIntentionAction;
import com.jetbrains.cidr.lang.resolve.references.kvc.KeyReference;
import com.jetbrains.cidr.lang.settings.OCCodeStyleSettings;
import com.jetbrains.cidr.lang.symbols.OCCompilationContext;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCPropertySymbol;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeaturesHelper;
import com.jetbrains.cidr.xcode.XcodeClang;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration;
import com.jetbrains.cidr.xcode.model.XCBuildSettings;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCAppCodeAnnotatorHelper implements OCAnnotatorHelper {
  /**
   * Returns null when the symbol is available or when the configuration has no Xcode build
   * settings or build configuration. Otherwise it returns a message naming the symbol, which also
   * names the deployment target and target when both are known.
   */
  @Override
  @InspectionMessage
  public String checkAvailability(@NotNull OCSymbol symbolToCheck, @NotNull OCResolveConfiguration configuration) {
    final XCBuildSettings xcBuildSettings = XcodeMetaData.getBuildSettings(configuration);
    final XCBuildConfiguration xcBuildConfiguration = XcodeMetaData.getBuildConfigurationFor(configuration);
    if (xcBuildConfiguration != null && xcBuildSettings != null) {
      if (!isSymbolAvailable(symbolToCheck, xcBuildSettings)) {
        final String symbolName = symbolToCheck
          .getNameWithKindUppercase(OCCompilationContext.create(symbolToCheck, configuration.getProject()));
        final String deploymentTarget = xcBuildSettings.getDeploymentTarget();
        final PBXTarget target = xcBuildConfiguration.getTarget();
        return deploymentTarget != null && target != null
                 ? AppCodeBundle.message("inspection.message.not.available.for.deployment.target.in", symbolName, deploymentTarget, target.getName())
                 : AppCodeBundle.message("inspection.message.not.available.for.deployment.target", symbolName);
      }
    }

    return null;
  }

  /**
   * Reads the minimum versions from the symbol's __min_ios_version and __min_macos_version
   * attribute parameters and checks the one that matches the base SDK's platform against the
   * deployment target. A symbol with neither value, a missing base SDK or any other platform
   * counts as available.
   */
  private static boolean isSymbolAvailable(@NotNull OCSymbol symbol, @NotNull XCBuildSettings buildSettings) {
    String iosMinVersion = symbol.getAttributeParameters("__min_ios_version");
    String macOSMinVersion = symbol.getAttributeParameters("__min_macos_version");

    final String name = symbol.getName();
    if ("objectAtIndexedSubscript:".equals(name) || "setObject:atIndexedSubscript:".equals(name) ||
        "objectForKeyedSubscript:".equals(name) || "setObject:forKeyedSubscript:".equals(name)) {
      // subscripting selectors get fixed minimum versions regardless of their attributes
      iosMinVersion = "40000";
      // Traced through convertVersion, "40000" above takes the five-digit iOS branch and becomes
      // 4.0.0, and "1060" takes the four-digit macOS branch and becomes 10.6.0.
      macOSMinVersion = "1060";
    }

    if (iosMinVersion == null && macOSMinVersion == null) {
      return true;
    }

    String deploymentTarget = buildSettings.getDeploymentTarget();
    AppleSdk sdk = buildSettings.getBaseSdk();
    if (sdk == null) {
      return true;
    }
    // Device and simulator iOS platforms both compare against the iOS minimum, and the same
    // deployment target string is used whatever the platform.
    switch (sdk.getPlatform().getType()) {
      case IOS:
      case IOS_SIMULATOR:
        return isVersionAllowed(deploymentTarget, iosMinVersion, false);
      case MACOS:
        return isVersionAllowed(deploymentTarget, macOSMinVersion, true);
      default:
        return true;
    }
  }

  /**
   * Severity depends on the runtime. When the build settings report a legacy-runtime architecture,
   * the implicit ivar is an error that names that architecture; otherwise it is a weak warning
   * under the implicit-ivar inspection. In both cases the same quick fix is attached.
   */
  @Override
  public void checkDynamicIVar(@NotNull OCAnnotatorSink sink,
                               @NotNull OCSynthesizeProperty property,
                               @NotNull OCPropertySymbol propertySymbol,
                               @NotNull OCReferenceElement ivarRef) {
    final XCBuildSettings buildSettings =
      XcodeMetaData.getBuildSettings(OCInclusionContextUtil.getActiveConfiguration(property.getContainingOCFile()));
    final ArchitectureValue legacyRuntimeArch = buildSettings != null ? buildSettings.findLegacyRuntime() : null;

    Annotation ann;
    String message;

    if (legacyRuntimeArch != null) {
      message = AppCodeBundle.message(
        "implicit.declaration.of.instance.variable.0.is.not.supported.in.legacy.runtime.for.architecture.1",
        ivarRef.getCanonicalText(), legacyRuntimeArch.getId());
      ann = sink.addErrorAnnotation(ivarRef, "CIDR", message);
    }
    else {
      message = AppCodeBundle.message("implicit.declaration.of.instance.variable.0", ivarRef.getCanonicalText());
      ann = sink.addWarningAnnotation(ivarRef,
                                      OCInspections.ImplicitDeclarationOfIvar.class,
                                      "CIDR",
                                      message,
                                      ProblemHighlightType.WEAK_WARNING);
    }

    Project project = property.getProject();
    // The new ivar goes into the class's main interface by default. It goes into the main
    // implementation only when ivars in implementations are supported and the code style setting
    // asks for them there.
    OCSymbol owner = propertySymbol.getParent().getMainInterface(project);
    if (OCCompilerFeaturesHelper.supportsIvarsInImplementation()) {
      OCCodeStyleSettings codeStyleSettings = CodeStyle.getCustomSettings(property.getContainingFile(), OCCodeStyleSettings.class);
      if (codeStyleSettings.PUT_IVARS_TO_IMPLEMENTATION) {
        owner = propertySymbol.getParent().getMainImplementation(project);
      }
    }
    // The fix creates an instance variable with the name written in the reference and the
    // property's resolved type.
    sink.registerQuickFix(ann,
                          new OCCreateNewDefinitionIntentionAction(OCSymbolKind.INSTANCE_VARIABLE, property, propertySymbol, owner,
                                                                   ivarRef.getCanonicalText(), propertySymbol.getResolvedType(
                                                                    OCResolveContext.forSymbol(propertySymbol, project)),
                                                                   false));
  }

  /**
   * Concurrent set of version strings that convertVersion treats as unknown: the placeholder
   * tokens added below, plus each string it failed to parse. A bad string is therefore logged, and
   * on later calls it returns null straight away.
   */
  private static final Set<@NonNls String> ourUnknownOSVersions = Collections.newSetFromMap(new ConcurrentHashMap<>());

  static {
    ourUnknownOSVersions.addAll(
      Arrays.asList("unknown", "_iosIntro", "__IPHONE_NA", "_macIntro", "__MAC_NA", "NA"));
  }

  /**
   * Matches a major part, a separator and a minor part, with an optional bugfix part. The
   * backreference forces the same separator throughout, so "10.9.5" and "8_0" match but "10.9_5"
   * does not.
   */
  static final Pattern separatedVersionPattern = Pattern.compile("^(?<major>\\d+)([._])(?<minor>\\d+)((\\2)(?<bugfix>\\d+))?$");
  /**
   * Packed all-digit form of four to six digits, which convertVersion splits by length and
   * platform.
   */
  static final Pattern literalVersionPattern = Pattern.compile("^\\d{4,6}$");

  /**
   * Blank or unparseable versions on either side count as allowed; otherwise the API is allowed
   * when the deployment target is at least its minimum. For example, target "8.0" (8.0.0) against
   * "40000" (4.0.0) passes, while on macOS target "10.5" against "1060" (10.6.0) fails.
   */
  public static boolean isVersionAllowed(@Nullable String deploymentTargetVersion, @Nullable String apiVersion, boolean isMac) {
    // treat unknown / unspecified version as compliant
    if (StringUtil.isEmptyOrSpaces(deploymentTargetVersion)) return true;
    if (StringUtil.isEmptyOrSpaces(apiVersion)) return true;

    Version deploymentTargetV = convertVersion(deploymentTargetVersion, isMac);
    Version apiV = convertVersion(apiVersion, isMac);
    if (deploymentTargetV == null || apiV == null) {
      return true;
    }
    return deploymentTargetV.compareTo(apiV) >= 0;
  }

  /**
   * Returns null for the placeholder tokens and for any string that fits no branch below; a
   * missing bugfix part becomes 0.
   */
  @Nullable
  public static Version convertVersion(@NotNull String version, boolean isMac) {
    if (ourUnknownOSVersions.contains(version)) {
      return null;
    }

    String major = null, minor = null, bugfix = null;

    final Matcher matcher = separatedVersionPattern.matcher(version);
    if (matcher.matches()) {
      major = matcher.group("major");
      minor = matcher.group("minor");
      bugfix = matcher.group("bugfix");
    }
    else if (literalVersionPattern.matcher(version).matches()) {
      // Six digits split two-two-two on either platform, so "101500" becomes 10.15.0.
      if (version.length() == 6) {
        // XXYYZZ "literal" format
        major = version.substring(0, 2);
        minor = version.substring(2, 4);
        bugfix = version.substring(4, 6);
      }
      else if (isMac) {
        if (version.length() == 4) {
          // old MacOS XXYZ format
          major = version.substring(0, 2);
          minor = version.substring(2, 3);
          bugfix = version.substring(3, 4);
        }
      }
      else {
        if (version.length() == 5) {
          // old iOS XYYZZ format
          major = version.substring(0, 1);
          minor = version.substring(1, 3);
          bugfix = version.substring(3, 5);
        }
      }
    }
    // Parsing can still throw for digit runs too long for an int, and those strings fall through
    // to the same unknown-version path.
    try {
      if (major != null) {
        return new Version(
          Integer.parseInt(major),
          Integer.parseInt(minor),
          bugfix != null ? Integer.parseInt(bugfix) : 0
        );
      }
    }
    catch (NumberFormatException ignored) {
    }

    // Reached for each string that was not parsed; recording it here makes later calls stop at the
    // contains check above.
    ourUnknownOSVersions.add(version);
    OCLog.LOG.error("Invalid " + (isMac ? "MacOS" : "iOS") + " version format: " + version);
    return null;
  }

  /**
   * Acts only on key-value-coding key references. For those it sets the inspection and message,
   * and when the key does not resolve it also sets the receiver class and key name, then returns
   * true. For any other reference it returns false and leaves every Ref untouched.
   */
  @Override
  public boolean customizeResolveErrorForReference(@NotNull PsiReference ref,
                                                   @NotNull Ref<Class<? extends OCInspection>> inspectionClass,
                                                   @NotNull Ref<IntentionAction> quickFix,
                                                   @NotNull Ref<@InspectionMessage String> message,
                                                   @NotNull Ref<OCClassSymbol> receiverClassRef,
                                                   @NotNull Ref<String> referencedName) {
    if (ref instanceof KeyReference) {
      inspectionClass.set(OCInspections.KeyValueCodingInspection.class);
      message.set(AppCodeBundle.message("inspection.message.possibly.undefined.keypath"));
      if (((KeyReference)ref).resolveToSymbol() == null) {
        receiverClassRef.set((OCClassSymbol)((KeyReference)ref).getReceiverClass().resolveToSymbol());
        referencedName.set(((KeyReference)ref).getKey());
      }
      return true;
    }

    return false;
  }

  @Override
  public int getClangVersion() {
    return XcodeClang.getClangVersion();
  }
}
