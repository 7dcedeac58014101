// Stand-in for the host platform's ConsoleViewContentType: the kind of a piece of console text.
package com.intellij.execution.ui;

import org.jetbrains.annotations.NotNull;

/**
 * Kinds of console text known only by name; unlike the platform's, these kinds carry no text
 * attributes, so they pick no colors.
 */
public class ConsoleViewContentType {
  public static final ConsoleViewContentType NORMAL_OUTPUT = new ConsoleViewContentType("NORMAL_OUTPUT");
  public static final ConsoleViewContentType ERROR_OUTPUT = new ConsoleViewContentType("ERROR_OUTPUT");
  public static final ConsoleViewContentType SYSTEM_OUTPUT = new ConsoleViewContentType("SYSTEM_OUTPUT");
  public static final ConsoleViewContentType USER_INPUT = new ConsoleViewContentType("USER_INPUT");

  private final String name;

  public ConsoleViewContentType(@NotNull String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }

  public static final com.intellij.openapi.editor.colors.TextAttributesKey NORMAL_OUTPUT_KEY =
    com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey("CONSOLE_NORMAL_OUTPUT");
  public static final com.intellij.openapi.editor.colors.TextAttributesKey USER_INPUT_KEY =
    com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey("CONSOLE_USER_INPUT");
  public static final com.intellij.openapi.editor.colors.ColorKey CONSOLE_BACKGROUND_KEY =
    com.intellij.openapi.editor.colors.ColorKey.createColorKey("CONSOLE_BACKGROUND_KEY");
}
