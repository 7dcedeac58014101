/*
 * Defines the "Profile" executor, identified as "Instruments", whose runs appear in the Run tool
 * window with description and action texts taken from OCBundle. Its main icon is loaded lazily
 * from the Instruments application bundle that InstrumentsManager locates, with a bundled profile
 * image offered as the default.
 */
package com.jetbrains.cidr.execution.instruments;

import com.intellij.execution.Executor;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.wm.ToolWindowId;
import com.jetbrains.cidr.LazyXCodeIcon;
import com.jetbrains.cidr.lang.OCBundle;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class InstrumentsExecutor extends Executor {
  /**
   * Shared lazily loaded icon; getIcon asks it for its value on each call rather than holding its
   * own copy.
   */
  public static final LazyXCodeIcon ICON = new LazyXCodeIcon() {

    @Override
    @NotNull
    protected Collection<String> getIconPaths() {
      // Resolves the icns file inside the Instruments bundle, so the path follows wherever
      // InstrumentsManager finds the application.
      return Arrays.asList(new File(InstrumentsManager.getPathToInstruments(), "Contents/Resources/Instruments.icns").getPath());
    }

    @Override
    protected Icon getDefaultIcon() {
      // Bundled profile image supplied as the default icon of the lazy holder.
      return IconLoader.getIcon("/res/icons/profile.png");
    }
  };

  private static final Icon TOOLWINDOW_ICON = IconLoader.getIcon("/general/toolWindowRun.png");

  @Override
  @NotNull
  public String getStartActionText() {
    return "Profile";
  }

  @Override
  public String getToolWindowId() {
    return ToolWindowId.RUN;
  }

  @Override
  public Icon getToolWindowIcon() {
    return TOOLWINDOW_ICON;
  }

  @Override
  @NotNull
  public Icon getIcon() {
    return ICON.getValue();
  }

  @Override
  public Icon getDisabledIcon() {
    // No separate disabled icon is supplied.
    return null;
  }

  @Override
  public String getDescription() {
    return OCBundle.message("run.profile.selected.configuration");
  }

  @Override
  @NotNull
  public String getActionName() {
    return OCBundle.message("run.profile");
  }

  @Override
  @NotNull
  public String getId() {
    // Identifier of this executor; the context action id reuses the same name with a ".Context"
    // suffix.
    return "Instruments";
  }

  @Override
  public String getContextActionId() {
    return "Instruments.Context";
  }

  @Override
  public String getHelpId() {
    return "ideaInterface.run";
  }
}
