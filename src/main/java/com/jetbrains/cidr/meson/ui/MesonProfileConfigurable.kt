/*
 * Provides a settings page for editing one Meson profile: its toolchain, Meson executable, setup
 * options, build directory, build options and compiler-info selection. Each value lives in a
 * PropertyGraph property that the UI components bind to directly. Delegated vars read those
 * properties through normalize transforms and write back through denormalize transforms. reset
 * loads the stored profile into the properties, isModified compares a snapshot of them with the
 * stored profile, and apply replaces the stored profile and records the executable in the cache
 * service.
 */
package com.jetbrains.cidr.meson.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.observable.util.transform
import com.intellij.openapi.options.DslConfigurableBase
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.bind
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.showingScope
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsComboBoxWithRenaming
import com.jetbrains.cidr.cpp.toolchains.toolchainComboBox
import com.jetbrains.cidr.meson.bundle.MesonBundle
import com.jetbrains.cidr.meson.settings.MesonProjectSettings
import com.jetbrains.cidr.meson.settings.MesonSettingsUtil
import com.jetbrains.cidr.meson.ui.executable.MesonCacheExecutableWithBrowseActionComboBox
import com.jetbrains.cidr.meson.ui.executable.MesonExecutableCacheService
import com.jetbrains.cidr.meson.ui.executable.MesonExternalToolConfigurable
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Implements Disposable so that the combo boxes built in createPanel can register with it and be
 * released along with it.
 */
internal class MesonProfileConfigurable(initialProfile: MesonProjectSettings.MesonProfile, val project: Project) : DslConfigurableBase(), Disposable {
    /**
     * Holds the last loaded or applied profile; only apply replaces it, and isModified and reset
     * both read it.
     */
    private var profile = initialProfile

    // Meson profile settings
    private val propertyGraph = PropertyGraph()
    private val toolchainNameProperty = propertyGraph.property<String?>(null)
    private val buildDirProperty = propertyGraph.property("")
    private val buildOptionsProperty = propertyGraph.property("")
    private val setupProperty = propertyGraph.property("")
    private val mesonExecutableProperty = propertyGraph.property("")
    private val compilerInfoSelectionProperty = propertyGraph.property(MesonProjectSettings.MesonProfile.CompilerInfoSelection.AUTOMATICALLY)

    /**
     * The read side normalizes the name, while the write side passes it through unchanged, so
     * setUiProfile stores toolchain names exactly as given.
     */
    private val normalizedToolchainNameProperty: ObservableMutableProperty<String?> = toolchainNameProperty.transform(
        { CPPToolchains.Toolchain.normalizeToolchainName(it) },
        { it }
    )
    /**
     * Kept as a named field because MesonExternalToolConfigurable receives this same normalized
     * view rather than the raw property.
     */
    private val normalizedMesonExecutableProperty = mesonExecutableProperty.transform(
        { normalizeMesonExecutable(it) },
        { denormalizeMesonExecutable(it) }
    )

    /**
     * Reads through these delegates return normalized values, so getUiProfile snapshots normalized
     * data, and writes store the denormalized form in the property that the UI shows.
     */
    private var toolchainName by normalizedToolchainNameProperty

    private var buildDir by buildDirProperty.transform({ normalizeBuildDir(it) }, { denormalizeBuildDir(it) })

    private var setupOptions by setupProperty.transform({ normalizeSetupOptions(it) }, { denormalizeSetupOptions(it) })
    private var buildOptions by buildOptionsProperty.transform({ normalizeBuildOptions(it) }, { denormalizeBuildOptions(it) })
    private var mesonExecutable by normalizedMesonExecutableProperty
    private var compilerInfoSelection by compilerInfoSelectionProperty

    /**
     * Lives outside the graph and is set only by the afterChange listener added in createPanel, so
     * it stays null until a panel exists and the toolchain name changes.
     */
    private val toolchainProperty: ObservableMutableProperty<CPPToolchains.Toolchain?> = AtomicProperty<CPPToolchains.Toolchain?>(null)

    private val mesonExternalToolConfigurable = MesonExternalToolConfigurable(
        project,
        MesonBundle.message("meson"),
        toolchainProperty,
        normalizedMesonExecutableProperty
    )

    override fun createPanel(): DialogPanel {
        val dialogPanel = panel {
            row(MesonBundle.message("settings.profile.tab.toolchain.name")) {
                val toolchainComboBox = CPPToolchainsComboBoxWithRenaming().also {
                    // Ties the combo box's lifetime to this configurable, which dispose then
                    // releases.
                    Disposer.register(this@MesonProfileConfigurable, it)
                }
                toolchainComboBox(
                    this,
                    toolchainNameProperty,
                    toolchainComboBox
                ).align(AlignX.FILL)
                // Resolves every new name to a Toolchain object, which the executable combo box
                // and the external-tool configurable both observe through toolchainProperty.
                toolchainNameProperty.afterChange {
                    toolchainProperty.set(toolchainComboBox.getToolchainByNameOrDefault(it))
                }
            }
            row (MesonBundle.message("settings.profile.tab.meson.executable")) {
                val comboBox = MesonCacheExecutableWithBrowseActionComboBox(
                    disposable = this@MesonProfileConfigurable,
                    project = project,
                    toolchainProperty = toolchainProperty,
                    mesonExternalToolConfigurable.getEmptyText()
                )
                // Binds the raw executable property, while the external-tool configurable watches
                // the normalized view of the same value.
                cell(comboBox).bindItem(mesonExecutableProperty).align(AlignX.FILL)
            }
            // commentCreator yields a builder that is invoked on this panel, so its rows appear
            // between the executable row and the setup-options row.
            mesonExternalToolConfigurable.commentCreator().invoke(this)
            row(MesonBundle.message("settings.profile.tab.meson.setup.options")) {
                expandableTextField()
                    .bindTextWithDefault(setupProperty, MesonSettingsUtil.joinSetupOptions(MesonSettingsUtil.DEFAULT_SETUP_OPTIONS))
                    .align(AlignX.FILL)
            }
            row(MesonBundle.message("settings.profile.tab.buildDir")) {
                textField()
                    .bindTextWithDefault(buildDirProperty, "buildDir")
                    .align(AlignX.FILL)
            }
            row(MesonBundle.message("settings.profile.tab.compile.options")) {
                expandableTextField()
                    .bindTextWithDefault(buildOptionsProperty, MesonSettingsUtil.joinBuildOptions(MesonSettingsUtil.DEFAULT_BUILD_OPTIONS))
                    .align(AlignX.FILL)
            }
            buttonsGroup {
                row(MesonBundle.message("settings.profile.tab.compiler.info")) {
                    // Builds one radio button per enum entry, each with its own guard flag.
                    for (i in MesonProjectSettings.MesonProfile.CompilerInfoSelection.entries) {
                        val button = radioButton(i.displayName, i)
                        // keeps the button and the property from updating each other in a loop
                        val guard = AtomicBoolean()
                        button.onChanged {
                            if (it.isSelected) {
                                // Selecting a button writes the property, and then every button's
                                // afterChange fires; only this button's guard is set, so the
                                // others run and deselect themselves. For example, with entries A
                                // and B, clicking B sets the property to B, B's listener is
                                // skipped, and A's listener sets A to unselected.
                                if (guard.compareAndSet(false, true)) {
                                    try {
                                        compilerInfoSelection = i
                                    } finally {
                                        guard.set(false)
                                    }
                                }
                            }
                        }
                        compilerInfoSelectionProperty.afterChange {
                            if (guard.compareAndSet(false, true)) {
                                try {
                                    // When the property changes from outside, as in setUiProfile,
                                    // setting isSelected to true fires onChanged, but the guard is
                                    // already held, so the value is not written back.
                                    button.component.isSelected = it == i
                                } finally {
                                    guard.set(false)
                                }
                            }
                        }
                    }
                }.layout(RowLayout.PARENT_GRID)
            }.bind(::compilerInfoSelection)
            row {
                // The empty cell fills the label column of the parent grid, so the hint lines up
                // under the radio buttons.
                cell()
                comment(MesonBundle.message("settings.profile.tab.compiler.info.hint"))
            }.layout(RowLayout.PARENT_GRID)
        }
        // Runs serve only while the panel is showing, under the given scope name.
        dialogPanel.showingScope("Meson configurable") {
            mesonExternalToolConfigurable.serve()
        }

        return dialogPanel
    }

    private fun getUiProfile(): MesonProjectSettings.MesonProfile {
        // copy keeps any profile fields this page does not edit and replaces only the six edited
        // ones.
        return profile.copy(
            toolchainName = toolchainName,
            buildDir = buildDir,
            setupOptions = setupOptions,
            buildOptions = buildOptions,
            mesonExecutable = mesonExecutable,
            compilerInfoSelection = compilerInfoSelection
        )
    }

    /**
     * Returns the stored profile, not the current UI state, which stays unsaved until apply runs.
     */
    fun getProfile(): MesonProjectSettings.MesonProfile {
        return profile
    }

    private fun setUiProfile(uiProfile: MesonProjectSettings.MesonProfile) {
        toolchainName = uiProfile.toolchainName
        buildDir = uiProfile.buildDir
        setupOptions = uiProfile.setupOptions
        buildOptions = uiProfile.buildOptions
        mesonExecutable = uiProfile.mesonExecutable
        compilerInfoSelection = uiProfile.compilerInfoSelection
    }

    override fun isModified(): Boolean {
        // copy implies a data class, so this is a structural, field-by-field comparison of the
        // snapshot with the stored profile.
        return getUiProfile() != profile
    }

    override fun apply() {
        // super.apply first pushes the component values into the bound properties, so the snapshot
        // taken next sees the latest edits.
        super.apply()
        profile = getUiProfile()
        // Records this executable together with its toolchain name in the shared cache.
        MesonExecutableCacheService
            .getInstance()
            .addExecutable(
                MesonExecutableCacheService.MesonExecutable(
                    mesonExecutable,
                    toolchainName
                )
            )
    }

    override fun reset() {
        super.reset()
        // Runs after super.reset, so the stored profile overrides whatever the bindings restored.
        setUiProfile(profile)
    }

    override fun dispose() {
        // Also reached through the Disposer when the parent is disposed, which releases the UI
        // created in createPanel.
        disposeUIResources()
    }
}
