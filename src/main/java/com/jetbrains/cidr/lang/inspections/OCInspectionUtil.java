/*
 * Static helpers around the project's current inspection profile. Most of them turn an inspection
 * class into its short name by instantiating it, look that name up as a highlight key, and then
 * ask the profile whether the tool is enabled, and at what severity, for a given element or file.
 * Other helpers switch tools on or off in the profile, including disabling every data-flow
 * inspection that reports clangd support and returning the classes it switched off. The rest map
 * smart pointers onto copied files, restart highlighting in open projects and build a link that
 * opens a settings page. Unit-test mode short-circuits several checks.
 */
package com.jetbrains.cidr.lang.inspections;

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.options.ex.ConfigurableWrapper;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.ui.HyperlinkLabel;
import java.util.function.Consumer;
import java.util.function.Predicate;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ResourceUtil;
import com.jetbrains.cidr.lang.psi.OCFile;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no state beyond the logger, and the private constructor prevents instances.
 */
public final class OCInspectionUtil {
  private static final Logger LOG = Logger.getInstance(OCInspectionUtil.class);

  private OCInspectionUtil() {
  }

  @Nullable
  public static HighlightSeverity getHighlightSeverity(@NotNull Class<? extends LocalInspectionTool> inspectionClass,
                                                       @Nullable PsiElement element,
                                                       @Nullable HighlightSeverity defaultHighlightSeverity) {
    // Without an element there is no project to read a profile from, so the caller's default comes
    // back unchanged.
    if (element != null) {
      return getHighlightSeverity(inspectionClass, element, element.getProject(), defaultHighlightSeverity);
    }
    else {
      return defaultHighlightSeverity;
    }
  }

  @Nullable
  public static HighlightSeverity getHighlightSeverity(@NotNull Class<? extends LocalInspectionTool> inspectionClass,
                                                       @Nullable PsiElement element,
                                                       @NotNull Project project,
                                                       @Nullable HighlightSeverity defaultHighlightSeverity) {
    // Classes carrying either "other language" marker skip the profile entirely and always get the
    // caller's default severity.
    if (OCInspectionBase.OtherObjCMarker.class.isAssignableFrom(inspectionClass)
        || OCInspectionBase.OtherCppMarker.class.isAssignableFrom(inspectionClass)) {
      return defaultHighlightSeverity;
    }

    String inspectionName = getInspectionShortName(inspectionClass);
    // A class whose short name cannot be resolved yields null rather than the default.
    return inspectionName != null
           ? getHighlightSeverity(inspectionName, element, project, defaultHighlightSeverity)
           : null;
  }

  @Nullable
  public static HighlightSeverity getHighlightSeverity(@NotNull String inspectionName,
                                                       @Nullable PsiElement element,
                                                       @NotNull Project project,
                                                       @Nullable HighlightSeverity defaultHighlightSeverity) {
    InspectionProjectProfileManager profileManager = InspectionProjectProfileManager.getInstance(project);
    InspectionProfile inspectionProfile = profileManager.getCurrentProfile();

    // An unregistered name gives a null key, which is still passed to isToolEnabled below.
    HighlightDisplayKey highlightDisplayKey = HighlightDisplayKey.find(inspectionName);
    // In unit-test mode a disabled tool does not return null but falls through, so tests still get
    // a severity.
    if (!inspectionProfile.isToolEnabled(highlightDisplayKey, element)
        && !ApplicationManager.getApplication().isUnitTestMode()) return null;

    // This default is reached only when the name has no key and the tool counted as enabled or
    // tests are running.
    if (highlightDisplayKey == null) return defaultHighlightSeverity;

    // The level is resolved against the element, so a scope-specific setting in the profile can
    // change the result per element.
    HighlightDisplayLevel highlightDisplayLevel = inspectionProfile.getErrorLevel(highlightDisplayKey, element);

    return highlightDisplayLevel.getSeverity();
  }

  /**
   * As above, where the profile's scopes are matched against the element, or against the file when
   * no element is given.
   */
  @Nullable
  public static HighlightSeverity getHighlightSeverity(@NotNull String inspectionName,
                                                       @Nullable PsiElement element,
                                                       @Nullable PsiFile file,
                                                       @NotNull Project project,
                                                       @Nullable HighlightSeverity defaultHighlightSeverity) {
    return getHighlightSeverity(inspectionName, element != null ? element : file, project, defaultHighlightSeverity);
  }

  @Nullable
  public static String getInspectionShortName(@NotNull Class<? extends LocalInspectionTool> inspectionClass) {
    try {
      // Builds a fresh instance only to read its short name, which needs an accessible no-argument
      // constructor. Access or instantiation failures are logged and give null.
      return inspectionClass.newInstance().getShortName();
    }
    catch (IllegalAccessException | InstantiationException e) {
      LOG.warn("Cannot get inspection short name: " + e);
      return null;
    }
  }

  @Nullable
  @Nls
  public static String getStaticDescription(@NotNull OCInspectionBase inspection) {
    String shortName = getInspectionShortName(inspection.getInspectionClass());
    if (shortName != null) {
      InputStream resourceAsStream = null;
      try {
        // The description is read from inspectionDescriptions/<shortName>.html through the
        // inspection's own class loader. A missing resource gives null, a read error gives an
        // empty string, and an unresolved short name also gives an empty string.
        resourceAsStream = ResourceUtil.getResourceAsStream(inspection.getClass().getClassLoader(), "inspectionDescriptions", shortName + ".html");
        return resourceAsStream == null ? null : ResourceUtil.loadText(resourceAsStream);
      }
      catch (IOException e) {
        return "";
      }
    }

    return "";
  }

  public static boolean isInspectionEnabled(@NotNull Project project,
                                            @Nullable Class<? extends OCInspectionBase> inspectionClass) {
    // In tests every inspection counts as enabled, even when no class is given.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return true;
    }
    else if (inspectionClass == null) {
      return false;
    }
    else {
      final String shortName = getInspectionShortName(inspectionClass);
      final HighlightDisplayKey key = (shortName != null) ? HighlightDisplayKey.find(shortName) : null;

      final InspectionProjectProfileManager projectProfileManager = InspectionProjectProfileManager.getInstance(project);
      final InspectionProfile inspectionProfile = projectProfileManager.getCurrentProfile();

      // The key may be null when the name did not resolve. The null element means the check is not
      // tied to any particular element.
      return inspectionProfile.isToolEnabled(key, null);
    }
  }

  public static void setInspectionEnabled(@NotNull Project project,
                                          @Nullable Class<? extends OCInspectionBase> inspectionClass,
                                          boolean enabled) {
    // Nothing changes when the class is null or its short name cannot be resolved.
    if (inspectionClass == null) return;

    final String shortName = getInspectionShortName(inspectionClass);
    if (shortName != null) {
      final InspectionProfileImpl inspectionProfile =
        (InspectionProjectProfileManager.getInstance(project)).getCurrentProfile();
      // Modifies the current project profile in place, so the change applies to the whole project.
      inspectionProfile.setToolEnabled(shortName, enabled, project);
    }
  }

  public static boolean isClangdDFAEnabled(@NotNull PsiElement element) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return true;
    }

    InspectionProjectProfileManager projectProfileManager = InspectionProjectProfileManager.getInstance(element.getProject());
    InspectionProfile inspectionProfile = projectProfileManager.getCurrentProfile();

    // True as soon as any clangd-capable data-flow inspection is enabled for this element. Each
    // candidate class is instantiated once by the filter and once more for its short name.
    return Arrays.stream(CidrInspectionToolProvider.getInstance().getInspectionClasses())
      .filter(OCInspectionUtil::isClangdDFAInspection)
      .anyMatch(klass -> {
        String shortName = getInspectionShortName(klass);
        HighlightDisplayKey key = (shortName != null) ? HighlightDisplayKey.find(shortName) : null;

        return key != null && inspectionProfile.isToolEnabled(key, element);
      });
  }

  /**
   * True if at least one inspection of the group (a subclass of groupClass) is enabled for this
   * file; in tests, defaultValue.
   */
  public static boolean isInspectionGroupEnabled(@NotNull PsiFile file, @NotNull Class<?> groupClass, boolean defaultValue) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return defaultValue;
    }

    InspectionProfile inspectionProfile = InspectionProjectProfileManager.getInstance(file.getProject()).getCurrentProfile();

    // Group membership is tested with isAssignableFrom, so a registered class equal to groupClass
    // also counts. Classes without a resolvable key are treated as disabled.
    return Arrays.stream(CidrInspectionToolProvider.getInstance().getInspectionClasses())
      .filter(groupClass::isAssignableFrom)
      .anyMatch(klass -> {
        String shortName = getInspectionShortName(klass);
        HighlightDisplayKey key = (shortName != null) ? HighlightDisplayKey.find(shortName) : null;

        return key != null && inspectionProfile.isToolEnabled(key, file);
      });
  }

  @NotNull
  public static List<Class<? extends OCInspectionBase>> setClangdDFADisabled(@NotNull Project project) {
    InspectionProfileImpl inspectionProfile = InspectionProjectProfileManager.getInstance(project).getCurrentProfile();
    List<Class<? extends OCInspectionBase>> disabledList = new ArrayList<>();

    // Walks every registered inspection class and keeps only the clangd-capable data-flow ones.
    for (Class<? extends LocalInspectionTool> klass : CidrInspectionToolProvider.getInstance().getInspectionClasses()) {
      if (isClangdDFAInspection(klass)) {
        String shortName = getInspectionShortName(klass);
        HighlightDisplayKey key = (shortName != null) ? HighlightDisplayKey.find(shortName) : null;

        // Only tools currently enabled in the profile, checked without an element, are switched
        // off and recorded. For example, if three such tools exist and two are enabled, the
        // returned list holds those two; if none are enabled, it is empty.
        if (key != null && inspectionProfile.isToolEnabled(key)) {
          //noinspection unchecked
          disabledList.add((Class<? extends OCInspectionBase>)klass);
          inspectionProfile.setToolEnabled(shortName, false, project);
        }
      }
    }

    return disabledList;
  }

  @Nullable
  public static PsiElement findSameElementInCopy(@NotNull SmartPsiElementPointer<? extends PsiElement> elementPointer, @NotNull PsiFile copy) {
    // Gives null when the pointer's element is gone or no longer valid.
    PsiElement element = elementPointer.getElement();
    if (element == null || !element.isValid()) return null;

    // An element inside a code fragment is returned as a standalone copy instead of being searched
    // for in the copied file.
    if (element.getContainingFile() instanceof PsiCodeFragment) {
      return element.copy();
    }
    else {
      return PsiTreeUtil.findSameElementInCopy(element, copy);
    }
  }

  @Nullable
  public static List<PsiElement> findSameElementsInCopy(@NotNull List<SmartPsiElementPointer> elementPointers, @NotNull PsiFile copyFile) {
    // Results keep the order of the pointers. One dead or invalid pointer makes the whole result
    // null, and elements found before it are discarded.
    List<PsiElement> copyElements = new ArrayList<>(elementPointers.size());
    for (SmartPsiElementPointer pointer : elementPointers) {
      PsiElement copy = pointer.getElement();
      if (copy == null || !copy.isValid()) return null;

      if (copy.getContainingFile() instanceof PsiCodeFragment) {
        copyElements.add(copy.copy());
      }
      else {
        copyElements.add(PsiTreeUtil.findSameElementInCopy(copy, copyFile));
      }
    }
    return copyElements;
  }

  /**
   * An inspection qualifies only if it implements the data-flow marker, has a usable no-argument
   * constructor, has a main tool id and reports clangd support. Any reflection failure counts as
   * not qualifying.
   */
  private static boolean isClangdDFAInspection(Class<?> klass) {
    if (!OCInspectionBase.DataFlowAnalysisMarker.class.isAssignableFrom(klass)) return false;

    try {
      final OCInspectionBase inspection = (OCInspectionBase) klass.getDeclaredConstructor().newInstance();
      return inspection.getMainToolId() != null && inspection.worksWithClangd();
    }
    catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) {
      return false;
    }

  }

  /**
   * Unlike the class-based overload above, the key comes from the simple class name, with a
   * fallback to the short name derived from it. This check has no unit-test shortcut.
   */
  public static boolean isInspectionEnabled(@NotNull PsiFile file, @NotNull Class<? extends OCInspectionBase> inspectionClass) {
    //noinspection deprecation
    HighlightDisplayKey key = HighlightDisplayKey.find(inspectionClass.getSimpleName());
    //noinspection deprecation
    if(key == null) {
      key = HighlightDisplayKey.find(InspectionProfileEntry.getShortName(inspectionClass.getSimpleName()));
    }
    //noinspection ConstantConditions
    InspectionProfile inspectionProfile = InspectionProjectProfileManager.getInstance(file.getProject()).getCurrentProfile();
    // If neither lookup found a key, the null key is passed on to the profile as is.
    return inspectionProfile.isToolEnabled(key, file);
  }

  @NotNull
  public static Class<? extends OCInspection> getUnusedInspectionClass(@NotNull OCFile file) {
    // Objective-C files map to the unused-import inspection, and all other kinds map to the
    // unused-include-directive inspection.
    return file.getKind().isObjC() ? OCInspections.UnusedImportStatement.class : OCUnusedIncludeDirectiveInspection.class;
  }

  public static void restartCodeAnalyzer() {
    Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
    for(Project project : openProjects) {
      // Projects that are not yet initialized or are already disposed are skipped. Restarting the
      // analyzer re-runs highlighting so that profile changes show up.
      if(project.isInitialized() && !project.isDisposed()) {
        DaemonCodeAnalyzerEx.getInstanceEx(project).restart();
      }
    }
  }

  @NotNull
  public static HyperlinkLabel createLinkToConfigurable(@NotNull String hyperlinkText,
                                                        @NotNull Class<? extends Configurable> targetConfigurable,
                                                        @Nullable Predicate<? super Configurable> predicate,
                                                        @Nullable Consumer<? super Configurable> additionalConsumer) {
    HyperlinkLabel hyperlinkLabel = new HyperlinkLabel(hyperlinkText);
    hyperlinkLabel.addHyperlinkListener(new HyperlinkListener() {
      @Override
      public void hyperlinkUpdate(HyperlinkEvent e) {
        // The project is taken from the label's data context when the link fires, and a click is
        // ignored when no project is available.
        DataContext dataContext = DataManager.getInstance().getDataContext(hyperlinkLabel);
        Project project = CommonDataKeys.PROJECT.getData(dataContext);
        if(project != null) {
          ShowSettingsUtil.getInstance().showSettingsDialog(project, c -> {
            // Matches configurables that wrap targetConfigurable and also pass the optional
            // predicate. additionalConsumer is handed to the dialog together with this filter.
            return ConfigurableWrapper.cast(targetConfigurable, c) != null && (predicate == null || predicate.test(c));
          }, additionalConsumer);
        }
      }
    });
    return hyperlinkLabel;
  }
}
