// Stand-in for the host platform's AllIcons: the platform's icons, as plain icons that remember their path.
package com.intellij.icons;

import com.intellij.ui.IconManager;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

/**
 * Unlike the platform's AllIcons, which declares hundreds of icons, this stub declares only the
 * few listed here; code naming any other icon does not compile against it.
 */
public final class AllIcons {
  private static @NotNull Icon load(@NotNull String path) {
    return IconManager.getInstance().getIcon(path, AllIcons.class);
  }

  public static final @NotNull Icon Empty = load("empty.svg");

  /**
   * Only five debugger icons are declared here, far fewer than the platform's Debugger group.
   */
  public static final class Debugger {
    public static final @NotNull Icon Frame = load("debugger/frame.svg");
    public static final @NotNull Icon Value = load("debugger/value.svg");
    public static final @NotNull Icon Db_exception_breakpoint = load("debugger/db_exception_breakpoint.svg");
    public static final @NotNull Icon Watch = load("debugger/watch.svg");
    public static final @NotNull Icon MuteBreakpoints = load("debugger/muteBreakpoints.svg");
  }

  /**
   * Only fourteen node icons are declared here, a small part of the platform's Nodes group.
   */
  public static final class Nodes {
    public static final @NotNull Icon Project = load("nodes/project.svg");
    public static final @NotNull Icon Module = load("nodes/Module.svg");
    public static final @NotNull Icon PpLib = load("nodes/ppLib.svg");
    public static final @NotNull Icon EmptyNode = load("nodes/emptyNode.svg");
    public static final @NotNull Icon Console = load("nodes/console.svg");
    public static final @NotNull Icon IdeaProject = load("nodes/ideaProject.svg");
    public static final @NotNull Icon DataTables = load("nodes/DataTables.svg");
    public static final @NotNull Icon ProcessMark = load("nodes/processMark.svg");
    public static final @NotNull Icon ErrorMark = load("nodes/errorMark.svg");
    public static final @NotNull Icon WarningMark = load("nodes/warningMark.svg");
    public static final @NotNull Icon DoneMark = load("nodes/doneMark.svg");
    public static final @NotNull Icon CompiledClassesFolder = load("nodes/compiledClassesFolder.svg");
    public static final @NotNull Icon Related = load("nodes/related.svg");
    public static final @NotNull Icon PpLibFolder = load("nodes/ppLibFolder.svg");
  }

  public static final class FileTypes {
    public static final @NotNull Icon Text = load("fileTypes/text.svg");
    public static final @NotNull Icon Properties = load("fileTypes/properties.svg");
    public static final @NotNull Icon Config = load("fileTypes/config.svg");
    public static final @NotNull Icon Xml = load("fileTypes/xml.svg");
    public static final @NotNull Icon JavaClass = load("fileTypes/javaClass.svg");
    public static final @NotNull Icon UiForm = load("fileTypes/uiForm.svg");
    public static final @NotNull Icon Any_type = load("fileTypes/any_type.svg");
  }

  /**
   * The platform's Actions group holds many more icons than these thirty-nine.
   */
  public static final class Actions {
    public static final @NotNull Icon MenuOpen = load("actions/menu-open.svg");
    public static final @NotNull Icon Cancel = load("actions/cancel.svg");
    public static final @NotNull Icon StartMemoryProfile = load("actions/startMemoryProfile.svg");
    public static final @NotNull Icon RunAnything = load("actions/runAnything.svg");
    public static final @NotNull Icon BuildLoadChanges = load("actions/buildLoadChanges.svg");
    public static final @NotNull Icon CheckOut = load("actions/checkOut.svg");
    public static final @NotNull Icon Close = load("actions/close.svg");
    public static final @NotNull Icon CloseHovered = load("actions/closeHovered.svg");
    public static final @NotNull Icon DependencyAnalyzer = load("actions/dependencyAnalyzer.svg");
    public static final @NotNull Icon Download = load("actions/download.svg");
    public static final @NotNull Icon Edit = load("actions/edit.svg");
    public static final @NotNull Icon ForceRefresh = load("actions/forceRefresh.svg");
    public static final @NotNull Icon GC = load("actions/gc.svg");
    public static final @NotNull Icon More = load("actions/more.svg");
    public static final @NotNull Icon PrettyPrint = load("actions/prettyPrint.svg");
    public static final @NotNull Icon Refresh = load("actions/refresh.svg");
    public static final @NotNull Icon SetDefault = load("actions/setDefault.svg");
    public static final @NotNull Icon Compile = load("actions/compile.svg");
    public static final @NotNull Icon Suspend = load("actions/suspend.svg");
    public static final @NotNull Icon Copy = load("actions/copy.svg");
    public static final @NotNull Icon Annotate = load("actions/annotate.svg");
    public static final @NotNull Icon Properties = load("actions/properties.svg");
    public static final @NotNull Icon ProfileCPU = load("actions/profileCPU.svg");
    public static final @NotNull Icon Install = load("actions/install.svg");
    public static final @NotNull Icon Checked = load("actions/checked.svg");
    public static final @NotNull Icon StartDebugger = load("actions/startDebugger.svg");
    public static final @NotNull Icon Show = load("actions/show.svg");
    public static final @NotNull Icon StopRefresh = load("actions/stopRefresh.svg");
    public static final @NotNull Icon Expandall = load("actions/expandall.svg");
    public static final @NotNull Icon Collapseall = load("actions/collapseall.svg");
    public static final @NotNull Icon Selectall = load("actions/selectall.svg");
    public static final @NotNull Icon Unselectall = load("actions/unselectall.svg");
    public static final @NotNull Icon Colors = load("actions/colors.svg");
    public static final @NotNull Icon Execute = load("actions/execute.svg");
    public static final @NotNull Icon Profile = load("actions/profile.svg");
    public static final @NotNull Icon TraceInto = load("actions/traceInto.svg");
    public static final @NotNull Icon TraceOver = load("actions/traceOver.svg");
    public static final @NotNull Icon RestartDebugger = load("actions/restartDebugger.svg");
    public static final @NotNull Icon Resume = load("actions/resume.svg");
  }

  /**
   * Only twenty-two general icons are declared here, a small part of the platform's General group.
   */
  public static final class General {
    public static final @NotNull Icon Add = load("general/add.svg");
    public static final @NotNull Icon RunWithCoverage = load("general/runWithCoverage.svg");
    public static final @NotNull Icon History = load("general/history.svg");
    public static final @NotNull Icon Remove = load("general/remove.svg");
    public static final @NotNull Icon BalloonWarning = load("general/balloonWarning.svg");
    public static final @NotNull Icon GearPlain = load("general/gearPlain.svg");
    public static final @NotNull Icon Gear = load("general/gear.svg");
    public static final @NotNull Icon GearHover = load("general/gearHover.svg");
    public static final @NotNull Icon InlineRefresh = load("general/inlineRefresh.svg");
    public static final @NotNull Icon Warning = load("general/warning.svg");
    public static final @NotNull Icon InspectionsOK = load("general/inspectionsOK.svg");
    public static final @NotNull Icon InspectionsEye = load("general/inspectionsEye.svg");
    public static final @NotNull Icon Error = load("general/error.svg");
    public static final @NotNull Icon Settings = load("general/settings.svg");
    public static final @NotNull Icon OpenDisk = load("general/openDisk.svg");
    public static final @NotNull Icon Information = load("general/information.svg");
    public static final @NotNull Icon Filter = load("general/filter.svg");
    public static final @NotNull Icon ContextHelp = load("general/contextHelp.svg");
    public static final @NotNull Icon BalloonError = load("general/balloonError.svg");
    public static final @NotNull Icon ArrowRight = load("general/arrowRight.svg");
    public static final @NotNull Icon ArrowDown = load("general/arrowDown.svg");
    public static final @NotNull Icon InspectionsMixed = load("general/inspectionsMixed.svg");
  }

  public static final class RunConfigurations {
    public static final @NotNull Icon Wsl = load("runConfigurations/wsl.svg");
    public static final @NotNull Icon Application = load("runConfigurations/application.svg");
    public static final @NotNull Icon Junit = load("runConfigurations/junit.svg");
    public static final @NotNull Icon InvalidConfigurationLayer = load("runConfigurations/invalidConfigurationLayer.svg");

    public static final class TestState {
      public static final @NotNull Icon Run = load("runConfigurations/testState/run.svg");
      public static final @NotNull Icon Green2 = load("runConfigurations/testState/green2.svg");
      public static final @NotNull Icon Red2 = load("runConfigurations/testState/red2.svg");
      public static final @NotNull Icon Yellow2 = load("runConfigurations/testState/yellow2.svg");
    }
  }

  public static final class ToolbarDecorator {
    public static final @NotNull Icon Export = load("toolbarDecorator/export.svg");
    public static final @NotNull Icon Import = load("toolbarDecorator/import.svg");
  }

  public static final class Modules {
    public static final @NotNull Icon SourceRootFileLayer = load("modules/sourceRootFileLayer.svg");
    public static final @NotNull Icon ExcludeRoot = load("modules/excludeRoot.svg");
    public static final @NotNull Icon EditFolder = load("modules/editFolder.svg");
  }

  public static final class Welcome {
    public static final @NotNull Icon Open = load("welcome/open.svg");
    public static final @NotNull Icon OpenSelected = load("welcome/openSelected.svg");
  }

  public static final class Toolwindows {
    public static final @NotNull Icon ToolWindowBuild = load("toolwindows/toolWindowBuild.svg");
  }

  public static final class Diff {
    public static final @NotNull Icon MagicResolve = load("diff/magicResolve.svg");
  }

  public static final class Javaee {
    public static final @NotNull Icon PersistenceEntity = load("javaee/persistenceEntity.svg");
  }

  public static final class Hierarchy {
    public static final @NotNull Icon Subtypes = load("hierarchy/subtypes.svg");
    public static final @NotNull Icon Supertypes = load("hierarchy/supertypes.svg");
  }

  public static final class Ide {
    public static final class Notification {
      public static final @NotNull Icon PluginUpdate = load("ide/notification/pluginUpdate.svg");
    }
  }

  public static final class Vcs {
    public static final @NotNull Icon Remove = load("vcs/remove.svg");
  }

  public static final class Scope {
    public static final @NotNull Icon Tests = load("scope/tests.svg");
  }
}
