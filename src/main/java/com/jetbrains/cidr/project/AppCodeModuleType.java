/*
 * Defines a module type registered under the id CIDR_MODULE, with a fixed name, a description
 * built from the configured language's display name, and the generic project icon. Its builder
 * creates empty modules that report this same registered type. Every source root type except Java
 * test sources is accepted.
 */
package com.jetbrains.cidr.project;

import com.intellij.icons.AllIcons;
import com.intellij.ide.util.projectWizard.EmptyModuleBuilder;
import com.intellij.openapi.module.ModuleType;
import com.intellij.openapi.module.ModuleTypeManager;
import com.jetbrains.cidr.lang.OCLanguageUtils;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.model.java.JavaSourceRootType;
import org.jetbrains.jps.model.module.JpsModuleSourceRootType;

@SuppressWarnings("rawtypes")
public class AppCodeModuleType extends ModuleType<EmptyModuleBuilder> {
	@NonNls
	public static final String CIDR_MODULE = "CIDR_MODULE";

	public AppCodeModuleType() {
		super(CIDR_MODULE);
	}

	@NotNull
	public static ModuleType getInstance() {
		// Looks the type up by id in the module type manager instead of constructing one, so
		// callers get the registered instance.
		return ModuleTypeManager.getInstance().findByID(CIDR_MODULE);
	}

	@Override
	@NotNull
	public EmptyModuleBuilder createModuleBuilder() {
		return new EmptyModuleBuilder() {
			@Override
			public ModuleType getModuleType() {
				return ModuleTypeManager.getInstance().findByID(CIDR_MODULE);
			}
		};
	}

	@NotNull
	public String getName() {
		return "AppCode Module";
	}

	@NotNull
	public String getDescription() {
		return "Provides facilities to edit " + OCLanguageUtils.getConfigLanguage().getDisplayName() + " files";
	}

	@NotNull
	public Icon getNodeIcon(boolean isOpened) {
		return AllIcons.Nodes.IdeaProject;
	}

	@Override
	public boolean isSupportedRootType(final JpsModuleSourceRootType<?> rootType) {
		// Only test source roots are refused; any other root type, including plain source roots,
		// is accepted.
		return rootType != JavaSourceRootType.TEST_SOURCE;
	}
}
