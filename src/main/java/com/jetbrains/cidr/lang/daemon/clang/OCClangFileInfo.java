/*
 * Holds the inputs for one clang run over a source or header file: names, parent directory, text,
 * language kind, resolve and build configurations, project, an include-path switch and the run
 * mode. Mode links the COMPILE and ANALYZE runs to the clang compiler and analyzer inspections.
 * Its isEnabled method lets the project's current inspection profile decide whether that kind of
 * run should happen.
 */
package com.jetbrains.cidr.lang.daemon.clang;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.inspections.OCClangAnalyzerInspection;
import com.jetbrains.cidr.lang.inspections.OCClangCompilerInspection;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCClangFileInfo {
  private final String myFileName;
  private final String myHeaderFileName;
  private final String myParentDir;
  private final String myContent;
  private final String myHeaderContent;
  private final boolean myIsHeader;
  @NotNull
  private final OCLanguageKind myKind;
  @NotNull
  private final OCResolveConfiguration myConfiguration;
  @NotNull
  private final XCBuildConfiguration myBuildConfiguration;
  private final boolean myUseIncludePaths;
  @NotNull
  private final Project myProject;

  private final Mode myClangMode;

  /**
   * Each constant keeps the short name of its matching inspection, so that isEnabled can look up
   * that inspection's switch in the profile.
   */
  public enum Mode {
    /**
     * The short name is read from a new inspection instance once, when the enum is initialised, so
     * it cannot drift from the inspection's own name.
     */
    COMPILE(new OCClangCompilerInspection().getShortName()),
    ANALYZE(new OCClangAnalyzerInspection().getShortName());

    private final String myInspectionShortName;

    Mode(String inspectionShortName) {
      myInspectionShortName = inspectionShortName;
    }

    /**
     * In unit test mode this returns true without reading any profile. Otherwise the stored short
     * name must resolve to a HighlightDisplayKey. An unknown name gives null and false, and a
     * known name returns whatever the current profile says about that tool.
     */
    public boolean isEnabled(Project project) {
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        return true;
      }
      final InspectionProjectProfileManager inspectionProjectProfileManager = InspectionProjectProfileManager.getInstance(project);
      final InspectionProfile mainProfile = inspectionProjectProfileManager.getCurrentProfile();
      final HighlightDisplayKey key = HighlightDisplayKey.find(myInspectionShortName);
      return key != null && mainProfile.isToolEnabled(key);
    }
  }

  /**
   * The constructor is package-private, so instances are built within this package. The values are
   * stored as given, with no null checks, and headerFileName may be null.
   */
  OCClangFileInfo(String fileName,
                  @Nullable String headerFileName,
                  String parentDir,
                  String content,
                  String headerContent,
                  boolean isHeader,
                  @NotNull OCLanguageKind kind,
                  @NotNull OCResolveConfiguration configuration,
                  @NotNull XCBuildConfiguration buildConfiguration,
                  @NotNull Project project,
                  boolean useIncludePaths,
                  Mode clangMode) {
    myFileName = fileName;
    myHeaderFileName = headerFileName;
    myParentDir = parentDir;
    myContent = content;
    myHeaderContent = headerContent;
    myIsHeader = isHeader;
    myKind = kind;
    myConfiguration = configuration;
    myBuildConfiguration = buildConfiguration;
    myProject = project;
    myUseIncludePaths = useIncludePaths;
    myClangMode = clangMode;
  }

  public String getFileName() {
    return myFileName;
  }

  /**
   * This is null when the constructor was given no header file name.
   */
  @Nullable
  public String getHeaderFileName() {
    return myHeaderFileName;
  }

  public String getParentDir() {
    return myParentDir;
  }

  public String getContent() {
    return myContent;
  }

  @Nullable
  public String getHeaderContent() {
    return myHeaderContent;
  }

  /**
   * This is the isHeader flag as passed in; it is stored and never derived from the file name.
   */
  public boolean isHeader() {
    return myIsHeader;
  }

  @NotNull
  public OCLanguageKind getKind() {
    return myKind;
  }

  @NotNull
  public OCResolveConfiguration getConfiguration() {
    return myConfiguration;
  }

  @NotNull
  public XCBuildConfiguration getBuildConfiguration() {
    return myBuildConfiguration;
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  /**
   * This is the constructor's useIncludePaths flag as passed in.
   */
  public boolean useIncludePaths() {
    return myUseIncludePaths;
  }

  /**
   * The value tells consumers whether this run is a compile or an analysis. It is paired with
   * Mode.isEnabled to check the matching inspection.
   */
  public Mode getClangMode() {
    return myClangMode;
  }
}
