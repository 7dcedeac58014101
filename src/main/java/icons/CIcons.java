package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Icons of the C/C++ new-file actions.
 */
public final class CIcons {
  public static final @NotNull Icon UiForm = IconLoader.getIcon("/icons/uiForm.svg", CIcons.class);
}
