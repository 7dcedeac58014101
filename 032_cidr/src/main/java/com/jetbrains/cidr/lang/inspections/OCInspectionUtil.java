/*
 * Looks up OC inspections in the current project inspection profile. Each inspection class is
 * instantiated to read its short name, which becomes a HighlightDisplayKey that is checked against
 * the profile for enablement or error level. The same short name locates the inspection's HTML
 * description resource. Other helpers restart highlighting in open projects, build a hyperlink
 * that opens a matching settings page, and pick the unused-code inspection for a file from its
 * language kind. In unit test mode both enablement checks return true, and getHighlightSeverity
 * still returns a severity for a disabled tool.
 */
package com.jetbrains.cidr.lang.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.ide.DataManager;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.options.ex.ConfigurableWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.util.ResourceUtil;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.psi.OCPsiFile;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OCInspectionUtil {
  /**
   * Holds only static members, so instances are never needed.
   */
  private OCInspectionUtil() {
  }

  /**
   * Returns the profile's severity for the inspection. It returns null when the short name can't
   * be read, or when the tool is disabled outside unit tests. It returns the caller's default for
   * the two catch-all classes, for a null element, or when no display key is registered for the
   * short name.
   */
  public static @Nullable HighlightSeverity getHighlightSeverity(@NotNull Class<? extends OCInspection> inspectionClass,
                                                                 @Nullable PsiElement startElement,
                                                                 @NotNull HighlightSeverity defaultHighlightSeverity) {
    // The OtherObjC and OtherCpp classes never consult the profile, so their severity is always
    // the default.
    if (inspectionClass == OCInspections.OtherObjC.class || inspectionClass == OCInspections.OtherCpp.class ||
        startElement == null) {
      return defaultHighlightSeverity;
    }
    final InspectionProjectProfileManager profileManager =
      InspectionProjectProfileManager.getInstance(startElement.getProject());
    final InspectionProfile inspectionProfile = profileManager.getCurrentProfile();
    final String inspectionShortName = getInspectionShortName(inspectionClass);
    if (inspectionShortName == null) return null;
    HighlightDisplayKey highlightDisplayKey = HighlightDisplayKey.find(inspectionShortName);
    // In unit test mode a disabled tool still falls through, so tests get a severity instead of
    // null.
    if (!inspectionProfile.isToolEnabled(highlightDisplayKey, startElement) &&
        !ApplicationManager.getApplication().isUnitTestMode()) {
      return null;
    }
    // With no registered key there is no level to ask the profile for, so the caller's default is
    // used.
    if (highlightDisplayKey == null) {
      return defaultHighlightSeverity;
    }
    final HighlightDisplayLevel highlightDisplayLevel = inspectionProfile.getErrorLevel(highlightDisplayKey, startElement);
    return highlightDisplayLevel.getSeverity();
  }

  /**
   * Each call builds a throwaway instance through the no-argument constructor. If that constructor
   * can't be used, a warning is logged and null is returned, which callers treat as an unknown
   * inspection.
   */
  public static @Nullable String getInspectionShortName(@NotNull Class<? extends OCInspection> inspectionClass) {
    try {
      final OCInspection inspection = inspectionClass.newInstance();
      return inspection.getShortName();
    }
    catch (IllegalAccessException | InstantiationException e) {
      LOG.warn("Cannot get inspection short name: " + e);
      return null;
    }
  }

  /**
   * Reads inspectionDescriptions/<shortName>.html through the instance's class loader. It yields
   * null when the resource is absent, and an empty string when the short name is unknown or
   * reading fails. The short name comes from getInspectionClass(), not from the instance's own
   * class.
   */
  public static @Nullable @Nls String getStaticDescription(@NotNull OCInspection inspection) {
    final String shortName = getInspectionShortName(inspection.getInspectionClass());
    if (shortName != null) {
      try {
        final InputStream stream = ResourceUtil.getResourceAsStream(inspection.getClass().getClassLoader(), "inspectionDescriptions", shortName + ".html");
        return stream != null ? ResourceUtil.loadText(stream) : null;
      }
      catch (IOException e) {
        return "";
      }
    }
    return "";
  }

  /**
   * Skipping projects that are not yet initialized or are already disposed keeps the analyzer from
   * being restarted in projects that can't run it.
   */
  public static void restartCodeAnalyzer() {
    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      if (!project.isInitialized() || project.isDisposed()) continue;
      DaemonCodeAnalyzerEx.getInstanceEx(project).restart();
    }
  }

  public static @NotNull HyperlinkLabel createLinkToConfigurable(@NotNull @NlsContexts.LinkLabel String text,
                                                                 @NotNull Class<? extends Configurable> targetConfigurable,
                                                                 @Nullable Predicate<? super Configurable> shouldShowPredicate,
                                                                 @Nullable Consumer<? super Configurable> additionalConsumer) {
    HyperlinkLabel hyperlinkLabel = new HyperlinkLabel(text);
    hyperlinkLabel.addHyperlinkListener(new HyperlinkListener() {
      @Override
      public void hyperlinkUpdate(HyperlinkEvent e) {
        // The project is resolved from the label's data context at click time. If no project is
        // found, the click does nothing.
        final DataContext context = DataManager.getInstance().getDataContext(hyperlinkLabel);
        final Project project = CommonDataKeys.PROJECT.getData(context);
        if (project != null) {
          // A configurable matches when ConfigurableWrapper.cast finds the target class in it and
          // the optional predicate, if given, accepts it. The optional consumer is handed to the
          // dialog unchanged.
          ShowSettingsUtil.getInstance().showSettingsDialog(project, c -> ConfigurableWrapper.cast(targetConfigurable, c) != null &&
                                                                          (shouldShowPredicate == null || shouldShowPredicate.test(c)),
                                                            additionalConsumer);
        }
      }
    });
    return hyperlinkLabel;
  }

  /**
   * Unlike getHighlightSeverity, this check has no catch-all exceptions. An unreadable short name
   * gives a null key, which is still passed to the profile.
   */
  public static boolean isInspectionEnabled(@NotNull PsiFile file, @NotNull Class<? extends OCInspection> inspectionClass) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return true;
    }

    final String inspectionShortName = getInspectionShortName(inspectionClass);
    final HighlightDisplayKey highlightDisplayKey =
      inspectionShortName != null ? HighlightDisplayKey.find(inspectionShortName) : null;
    final InspectionProjectProfileManager profileManager =
      InspectionProjectProfileManager.getInstance(file.getProject());
    final InspectionProfile inspectionProfile =
      profileManager.getCurrentProfile();
    return inspectionProfile.isToolEnabled(highlightDisplayKey, file);
  }

  /**
   * True when at least one provider class passes the filter and is enabled for the element in the
   * current profile. A class passes if it is a DataFlowAnalysis subclass other than
   * OCDFAInspection itself and reports that it works with clangd. Classes with an unreadable short
   * name or no registered key count as disabled.
   */
  public static boolean isClangdDFAEnabled(@NotNull PsiElement anyPsiElement) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return true;
    }

    final InspectionProjectProfileManager profileManager =
      InspectionProjectProfileManager.getInstance(anyPsiElement.getProject());
    final InspectionProfile inspectionProfile =
      profileManager.getCurrentProfile();
    return Arrays.stream(OCInspectionToolProvider.getInstance().getInspectionClasses())
      .filter(c -> OCInspections.DataFlowAnalysis.class.isAssignableFrom(c) && c != OCDFAInspection.class && isClangdInspection(c))
      .anyMatch(c -> {
        final String shortName = getInspectionShortName(c);
        final HighlightDisplayKey key = shortName != null ? HighlightDisplayKey.find(shortName) : null;
        return key != null && inspectionProfile.isToolEnabled(key, anyPsiElement);
      });
  }

  /**
   * Each check instantiates the class. A class that can't be constructed is treated as not working
   * with clangd.
   */
  private static boolean isClangdInspection(Class klass) {
    try {
      return ((OCInspection)klass.newInstance()).worksWithClangd();
    } catch (IllegalAccessException | InstantiationException e) {
      return false;
    }
  }

  /**
   * Any kind reporting isObjC gets the import-statement inspection. Every other kind, including
   * plain C and C++, gets the include-directive inspection.
   */
  @NotNull
  public static Class<? extends OCInspection> getUnusedInspectionClass(@NotNull OCPsiFile file) {
    OCLanguageKind kind;
    if (FileSymbolTablesCache.areSymbolsLoaded(file.getProject())) {
      kind = file.getKind();
    }
    else {
      // symbols aren't ready yet, so fall back to the quick language kind guess
      kind = OCLanguageKindCalculator.calculateLanguageKindFast(file);
    }

    return kind.isObjC() ? OCInspections.UnusedImportStatement.class : OCUnusedIncludeDirectiveInspection.class;
  }

  /**
   * Used only to log a failed instantiation in getInspectionShortName.
   */
  private static final Logger LOG = Logger.getInstance(OCInspectionUtil.class);
}
