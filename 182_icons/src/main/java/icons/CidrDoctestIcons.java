/*
 * Provides one SVG icon as a static constant, obtained at class initialization from the platform
 * IconManager using this class's class loader.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class CidrDoctestIcons {
	@NotNull
	@SuppressWarnings("SameParameterValue")
	private static Icon load(@NotNull String path, int cache, int flags) {
		// The cache and flag values pass unchanged to the icon manager.
		Icon icon = IconManager.getInstance().loadRasterizedIcon(path, CidrDoctestIcons.class.getClassLoader(), cache, flags);
		return icon;
	}

	@NotNull
	public static final Icon DoctestTest = load("icons/DoctestTest.svg", 1503651925, 2);
}
