// Stand-in for the host platform's CodeStyleSettings: holds the custom settings objects, one per class, created on first request.
package com.intellij.psi.codeStyle;

import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CodeStyleSettings {
  private final Map<Class<?>, CustomCodeStyleSettings> myCustomSettings = new ConcurrentHashMap<>();

  /**
   * The stub makes the settings by reflection, through a public constructor taking this container,
   * and keeps one per class; the platform fills them from registered providers instead. A class
   * without that constructor gives an IllegalStateException.
   */
  public <T extends CustomCodeStyleSettings> @NotNull T getCustomSettings(@NotNull Class<T> aClass) {
    return aClass.cast(myCustomSettings.computeIfAbsent(aClass, c -> {
      try {
        return aClass.getConstructor(CodeStyleSettings.class).newInstance(this);
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create " + aClass.getName(), e);
      }
    }));
  }

  private final CommonCodeStyleSettings.IndentOptions myIndentOptions = new CommonCodeStyleSettings.IndentOptions();
  public int RIGHT_MARGIN = 120;

  public @NotNull CommonCodeStyleSettings.IndentOptions getIndentOptions() {
    return myIndentOptions;
  }

  public int getDefaultRightMargin() {
    return RIGHT_MARGIN;
  }

  private final Map<com.intellij.lang.Language, CommonCodeStyleSettings> myCommonSettings = new ConcurrentHashMap<>();

  /** The language's common settings, made on first request. */
  public @NotNull CommonCodeStyleSettings getCommonSettings(@org.jetbrains.annotations.Nullable com.intellij.lang.Language language) {
    return myCommonSettings.computeIfAbsent(language != null ? language : com.intellij.lang.Language.ANY, l -> new CommonCodeStyleSettings());
  }

  public static final int DO_NOT_WRAP = 0x00;
  public static final int WRAP_AS_NEEDED = 0x01;
  public static final int DO_NOT_FORCE = 0;
  public static final int END_OF_LINE = CommonCodeStyleSettings.END_OF_LINE;
  public static final int NEXT_LINE_SHIFTED = CommonCodeStyleSettings.NEXT_LINE_SHIFTED;
  public static final int NEXT_LINE_SHIFTED2 = CommonCodeStyleSettings.NEXT_LINE_SHIFTED2;
}
