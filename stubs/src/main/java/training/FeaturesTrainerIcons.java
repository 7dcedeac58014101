// Stand-in for the host platform's FeaturesTrainerIcons: the icons of the features-trainer plugin.
package training;

import com.intellij.ui.IconManager;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public final class FeaturesTrainerIcons {
  public static final @NotNull Icon PluginIcon = IconManager.getInstance().getIcon("img/pluginIcon.svg", FeaturesTrainerIcons.class);
}
