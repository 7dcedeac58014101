/*
 * Static helpers that link OC inspections to the current project's inspection profile. An
 * inspection class is turned into a display key by its simple name, and the profile is then asked
 * whether that key is enabled and at what level. Other helpers restart highlighting in every open
 * project, build a link that opens the settings dialog, and pick the unused-import inspection for
 * a file's language. No state is kept, so each call reads the profile afresh.
 */
package com.jetbrains.cidr.lang.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.ide.DataManager;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.options.ex.ConfigurableWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiElement;
import com.intellij.ui.HyperlinkLabel;
import com.jetbrains.cidr.lang.psi.OCFile;

import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCInspectionUtil {
  private OCInspectionUtil() { }

  /**
   * A null result means the inspection is turned off, so callers must skip the report rather than
   * fall back to a default. The two catch-all classes, OtherObjC and OtherCpp, and a null element
   * bypass the profile and get defaultHighlightSeverity.
   */
  @Nullable
  public static HighlightSeverity getHighlightSeverity(@NotNull Class<? extends OCInspection> inspectionClass,
                                                       @Nullable PsiElement element,
                                                       @NotNull HighlightSeverity defaultHighlightSeverity) {
    if (inspectionClass != OCInspections.OtherObjC.class && inspectionClass != OCInspections.OtherCpp.class && element != null) {
      InspectionProjectProfileManager profileManager = InspectionProjectProfileManager.getInstance(element.getProject());
      InspectionProfile inspectionProfile = profileManager.getCurrentProfile();
      HighlightDisplayKey highlightDisplayKey = HighlightDisplayKey.find(inspectionClass.getSimpleName());

      // A class whose simple name has no registered key still reports, at the default severity,
      // instead of being suppressed.
      if(highlightDisplayKey == null) {
        return defaultHighlightSeverity;
      }

      // In unit-test mode a disabled tool is not silenced and still reports at its profile level.
      if(!inspectionProfile.isToolEnabled(highlightDisplayKey, element) && !ApplicationManager.getApplication().isUnitTestMode()) {
        return null;
      }

      HighlightDisplayLevel highlightDisplayLevel = inspectionProfile.getErrorLevel(highlightDisplayKey, element);
      return highlightDisplayLevel.getSeverity();
    }
    return defaultHighlightSeverity;
  }

  /**
   * Projects that are not yet initialized or are already disposed are skipped, so only live
   * projects have their highlighting redone.
   */
  public static void restartCodeAnalyzer() {
    Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
    for(Project project : openProjects) {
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
        // The project is looked up from the label's own data context at click time, so a click
        // where no project can be resolved does nothing.
        DataContext dataContext = DataManager.getInstance().getDataContext(hyperlinkLabel);
        Project project = CommonDataKeys.PROJECT.getData(dataContext);
        if(project != null) {
          ShowSettingsUtil.getInstance().showSettingsDialog(project, c -> {
            // A configurable matches only if it unwraps to targetConfigurable and, when predicate
            // is given, also passes it. additionalConsumer is handed to the dialog unchanged.
            return ConfigurableWrapper.cast(targetConfigurable, c) != null && (predicate == null || predicate.test(c));
          }, additionalConsumer);
        }
      }
    });
    return hyperlinkLabel;
  }

  public static boolean isInspectionEnabled(@NotNull OCFile file, @NotNull Class<? extends OCInspection> inspectionClass) {
    //noinspection deprecation
    HighlightDisplayKey key = HighlightDisplayKey.find(inspectionClass.getSimpleName());
    //noinspection deprecation
    if(key == null) {
      // This retries with the short name derived from the class name. For example,
      // OCUnusedIncludeDirectiveInspection becomes OCUnusedIncludeDirective.
      key = HighlightDisplayKey.find(InspectionProfileEntry.getShortName(inspectionClass.getSimpleName()));
    }
    //noinspection ConstantConditions
    InspectionProfile inspectionProfile = InspectionProjectProfileManager.getInstance(file.getProject()).getCurrentProfile();
    return inspectionProfile.isToolEnabled(key, file);
  }

  @NotNull
  public static Class<? extends OCInspection> getUnusedInspectionClass(@NotNull OCFile file) {
    // Objective-C files use the unused-import inspection, and all other kinds use the
    // unused-include-directive inspection.
    return file.getKind().isObjC() ? OCInspections.UnusedImportStatement.class : OCUnusedIncludeDirectiveInspection.class;
  }
}
