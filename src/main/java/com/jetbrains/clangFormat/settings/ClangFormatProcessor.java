/*
 * Runs formatting and indentation through clang-format in place of the IDE formatter.
 * activeForFile needs both the ENABLED flag in the file's code style and an active clang-format
 * provider. format and indent each look the provider up again, save clang-format documents, read
 * the YAML configuration for the file and hand the work to the provider.
 */
package com.jetbrains.clangFormat.settings;

import com.intellij.application.options.CodeStyle;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.ExternalFormatProcessor;
import com.jetbrains.cidr.lang.daemon.clang.format.ClangFormatChangeSettingsProvider;
import com.jetbrains.cidr.lang.daemon.clang.format.ClangFormatFileUtils;
import com.jetbrains.clangFormat.ClangFormatUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangFormatProcessor implements ExternalFormatProcessor {
    @Override
    public boolean activeForFile(@NotNull PsiFile source) {
        final ClangFormatSettings settings = CodeStyle.getCustomSettings(source, ClangFormatSettings.class);
        // Checked first, so no provider lookup happens when clang-format is off in this file's
        // settings.
        if (!settings.ENABLED) {
            return false;
        }

        final ClangFormatChangeSettingsProvider provider = ClangFormatUtils.findActiveClangFormatProvider(source);
        return provider != null;
    }

    @Nullable
    @Override
    public TextRange format(@NotNull PsiFile source,
                            @NotNull TextRange range,
                            boolean canChangeWhiteSpacesOnly) {
        final ClangFormatChangeSettingsProvider provider = ClangFormatUtils.findActiveClangFormatProvider(source);
        // Without an active provider nothing is formatted and null is returned.
        if (provider == null) {
            return null;
        }

        // Saving comes before reading the configuration, so it is read after open clang-format
        // documents are written.
        ClangFormatFileUtils.saveAllClangFormatDocuments();
        final String configurationContentAsYaml = ClangFormatUtils.getClangFormatConfigurationContentAsYamlIfCan(source);
        return provider.format(source, range, configurationContentAsYaml, canChangeWhiteSpacesOnly);
    }

    @Nullable
    @Override
    public String indent(@NotNull PsiFile source, int lineStartOffset) {
        final ClangFormatChangeSettingsProvider provider = ClangFormatUtils.findActiveClangFormatProvider(source);
        // Same lookup and save order as format; returns null when no provider is active.
        if (provider == null) {
            return null;
        }

        ClangFormatFileUtils.saveAllClangFormatDocuments();
        final String configurationContentAsYaml = ClangFormatUtils.getClangFormatConfigurationContentAsYamlIfCan(source);
        return provider.indent(source, lineStartOffset, configurationContentAsYaml);
    }

    @NotNull
    @Override
    public String getId() {
        return "ClangFormat";
    }
}
