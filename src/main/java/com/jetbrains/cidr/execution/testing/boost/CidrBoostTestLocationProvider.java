package com.jetbrains.cidr.execution.testing.boost;

import com.intellij.execution.Location;
import com.intellij.execution.testframework.sm.runner.SMTestLocator;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.search.GlobalSearchScope;
import com.jetbrains.cidr.execution.testing.CidrTestBaseUtil;
import com.jetbrains.cidr.execution.testing.CidrTestLanguageSupport;
import com.jetbrains.cidr.execution.testing.CidrTestLocation;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CidrBoostTestLocationProvider implements SMTestLocator, DumbAware {
  @NonNls
  public static final String PROTOCOL = "boost"; //$NON-NLS-1$
  @NonNls
  public static final String PROTOCOL_PREFIX = PROTOCOL + "://";  //$NON-NLS-1$
  /**
   * Marks a last path segment as a data test case; it triggers the retry in getLocationsSync.
   */
  @NonNls
  public static final String DATA_TEST_CASE_PREFIX = "_";  //$NON-NLS-1$
  @NonNls
  public static final String TYPED_TEXT_SUFFIX = "<>";  //$NON-NLS-1$

  /**
   * The class has no instance fields, so this single instance can be shared.
   */
  public static final CidrBoostTestLocationProvider INSTANCE = new CidrBoostTestLocationProvider();

  @NotNull
  static List<Location> getLocationsSync(@NotNull @NonNls String locationPath,
                                              @Nullable @NonNls String metainfo,
                                              @NotNull Project project,
                                              @NotNull GlobalSearchScope scope) {
    CidrTestScopeElement scopeElement = null;

    // The last segment is the configuration name to look up. The path must split into at least one
    // part, because an empty list would make lastIndex -1.
    List<String> parts = CidrTestScopeElementImpl.splitPath(locationPath);
    int lastIndex = parts.size() - 1;
    String configurationName = parts.get(lastIndex);

    CidrTestLanguageSupport tls = BoostTestLanguageSupport.getInstance();
    // When index navigation is off, scopeElement stays null and only the language-free lookup
    // below runs.
    if (tls.usesTestIndexForNavigation()) {
      scopeElement = tls.getTopTestScopeElement(CidrTestBaseUtil.replaceTemplateParamTo(locationPath, TYPED_TEXT_SUFFIX), configurationName,
                                                metainfo, project, scope, CidrBoostTestElements.getGenerator());
      // The retry runs only when the first lookup failed, a parent segment exists, and the last
      // segment starts with the underscore. For example, parts Suite, Case, _0 become the name
      // Case(_0), looked up under the path built from Suite and Case.
      if (scopeElement == null &&
          parts.size() > 1 &&
          configurationName.startsWith(DATA_TEST_CASE_PREFIX)) {
        // data test case: retry with the parent name and the case name in parentheses
        configurationName = parts.get(lastIndex - 1) + "(" + configurationName + ")";
        parts.remove(lastIndex);
        scopeElement = tls.getTopTestScopeElement(CidrTestScopeElementImpl.createPathFromParts(parts), configurationName,
                                                  metainfo, project, scope, CidrBoostTestElements.getGenerator());
      }

      // If the match sits at a different path than the one requested, a virtual element is built
      // at the requested path. Its element supplier returns the match's PSI, so the location keeps
      // the run's path while navigation goes to the match.
      if (scopeElement != null && !locationPath.equals(scopeElement.getTestPath())) {
        CidrTestScopeElement finalScopeElement = scopeElement;
        scopeElement = CidrTestScopeElementImpl.createTestScopeElementForVirtualTestPath(locationPath,
                                                                                         configurationName,
                                                                                         finalScopeElement::getElement,
                                                                                         CidrBoostTestElements.getGenerator());
      }
    }

    // Reached when index navigation is off or found nothing. It uses the raw path, plus the
    // configuration name as rewritten by the data-case retry if that retry ran.
    if (scopeElement == null) {
      scopeElement =
        BoostTestLanguageSupport.ourLanguageFreeService
          .getTopTestScopeElement(locationPath, configurationName, metainfo, project, scope, CidrBoostTestElements.getGenerator());
    }

    return scopeElement == null
           ? Collections.emptyList()
           : Collections.singletonList(new CidrTestLocation(project, scopeElement, PROTOCOL_PREFIX));
  }

  @NotNull
  @Override
  public List<Location> getLocation(@NotNull String protocol, @NotNull String path, @NotNull Project project, @NotNull GlobalSearchScope scope) {
    // Delegates with no metainfo.
    return getLocation(protocol, path, null, project, scope);
  }

  @NotNull
  @Override
  public List<Location> getLocation(@NotNull String protocol,
                             @NotNull String locationPath,
                             @Nullable String metainfo,
                             @NotNull Project project,
                             @NotNull GlobalSearchScope scope) {
    // protVal = 'boost' means 'any location provider for boost'
    if (!PROTOCOL.equals(protocol)) return Collections.emptyList();
    // The lookup is passed as a supplier rather than run here, so getLocationSafe controls its
    // execution.
    return BoostTestLanguageSupport.getInstance().getLocationSafe(project, () -> getLocationsSync(locationPath, metainfo, project, scope));
  }

  @NotNull
  @Override
  public ModificationTracker getLocationCacheModificationTracker(@NotNull Project project) {
    return BoostTestLanguageSupport.getInstance().getLocationCacheModificationTracker(project);
  }
}
