package com.jetbrains.cidr.lang.settings;

import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * The code samples the code style and colour pages preview, kept as resources under codeStyleSamples/.
 */
public final class CidrCodeStylePreview {
  private CidrCodeStylePreview() {
  }

  /** The sample file of a settings type: each kind of tab previews its own sample. */
  public static @NotNull String getCodeSampleFileName(@NotNull LanguageCodeStyleSettingsProvider.SettingsType settingsType) {
    switch (settingsType) {
      case SPACING_SETTINGS: return "Spaces";
      case BLANK_LINES_SETTINGS: return "BlankLines";
      case WRAPPING_AND_BRACES_SETTINGS: return "Wrapping";
      default: return "Indents";
    }
  }

  /** The text of sample fileName.extension; an unknown sample is an error of the caller. */
  public static @NotNull String getCodeSample(@NotNull String fileName, @NotNull String extension) {
    String path = "/codeStyleSamples/" + fileName + "." + extension;
    try (InputStream stream = CidrCodeStylePreview.class.getResourceAsStream(path)) {
      if (stream == null) throw new IllegalArgumentException("No code sample " + path);
      return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
