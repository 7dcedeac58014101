// Stand-in for the host platform's AnsiEscapeDecoder: takes the ANSI escape sequences out of process output; the text between them goes on with the output type it came with (no colour attributes here).
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;

import java.util.regex.Pattern;

public class AnsiEscapeDecoder {
  private static final Pattern ESCAPE_SEQUENCE = Pattern.compile("\u001B\\[[0-9;?]*[A-Za-z]");

  public void escapeText(@NotNull String text, @NotNull Key<?> outputType, @NotNull ColoredTextAcceptor textAcceptor) {
    String plain = ESCAPE_SEQUENCE.matcher(text).replaceAll("");
    if (!plain.isEmpty()) textAcceptor.coloredTextAvailable(plain, outputType);
  }

  @SuppressWarnings("rawtypes")
  public interface ColoredTextAcceptor {
    void coloredTextAvailable(@NotNull String text, @NotNull Key attributes);
  }
}
