/*
 * Lets clang-format configuration override the IDE code style for a file: when an applicable
 * clang-format provider is found for the file, its YAML configuration is applied onto the
 * transient settings. Whether this modifier may run at all follows the project's
 * ClangFormatSettings.ENABLED flag, and the disabling function clears that same flag.
 */
package com.jetbrains.clangFormat.settings;

import com.intellij.application.options.CodeStyle;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.modifier.CodeStyleSettingsModifier;
import com.intellij.psi.codeStyle.modifier.CodeStyleStatusBarUIContributor;
import com.intellij.psi.codeStyle.modifier.TransientCodeStyleSettings;
import com.jetbrains.cidr.lang.daemon.clang.format.ClangFormatChangeSettingsProvider;
import com.jetbrains.clangFormat.ClangFormatUtils;
import com.jetbrains.clangFormat.components.ClangFormatModificationTracker;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangFormatCodeStyleSettingsModifier implements CodeStyleSettingsModifier {
    @Override
    public boolean modifySettings(@NotNull final TransientCodeStyleSettings settings, @NotNull final PsiFile ignore) {
        // Works from the file the transient settings were built for; the second parameter is never
        // read.
        final PsiFile source = settings.getPsiFile();
        final ClangFormatChangeSettingsProvider formatProvider = ClangFormatUtils.findApplicableClangFormatProvider(source);

        // Without a provider nothing is applied and false is returned, leaving the settings as the
        // platform passed them in.
        if (formatProvider != null) {
            // Ties these computed settings to the tracker so they are recomputed when it reports a
            // change instead of staying cached.
            settings.addDependency(ClangFormatModificationTracker.getInstance());
            final String clangFormatConfigurationContentAsYaml = ClangFormatUtils.getContent(source);
            ClangFormatUtils.applySettings(formatProvider, settings, clangFormatConfigurationContentAsYaml, source.getName());
            return true;
        }

        return false;
    }

    @Nullable
    @Override
    public CodeStyleStatusBarUIContributor getStatusBarUiContributor(@NotNull final TransientCodeStyleSettings transientSettings) {
        return new ClangFormatStatusUIContributor(transientSettings);
    }

    @Override
    public String getName() {
        return "ClangFormat";
    }

    @Override
    public boolean mayOverrideSettingsOf(@NotNull final Project project) {
        // Reads the flag from the project's own code style settings, so the per-project choice
        // decides whether this modifier may take part.
        return CodeStyle.getSettings(project).getCustomSettings(ClangFormatSettings.class).ENABLED;
    }

    @Nullable
    @Override
    public Consumer<CodeStyleSettings> getDisablingFunction() {
        // Switches the override off by clearing ENABLED in whatever settings object the lambda is
        // given.
        return settings -> {
            final ClangFormatSettings clangFormatSettings = settings.getCustomSettings(ClangFormatSettings.class);
            clangFormatSettings.ENABLED = false;
        };
    }
}
