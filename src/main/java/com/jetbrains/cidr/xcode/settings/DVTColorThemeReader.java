/*
 * Converts an Xcode color theme property list into an editor color scheme, starting from a copy of
 * the "Default" scheme. The constructor reads the file and names the copy, and readScheme fills it
 * in order: fonts, then common editor colors, then syntax and console attributes, then a luma pass
 * over the remaining default keys when the background is dark. Colors are parsed from
 * space-separated float components and reshaped through the nested YIQ type, which splits a color
 * into luma and chroma. EXPLICIT_KEYS holds every key that setupTextAttributes or assignAttributes
 * writes, so the dark-background pass leaves those keys alone.
 */
package com.jetbrains.cidr.xcode.settings;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.HighlighterColors;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.FontPreferences;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.colors.impl.FontPreferencesImpl;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.options.colors.AttributesDescriptor;
import com.intellij.openapi.options.colors.ColorSettingsPage;
import com.intellij.openapi.options.colors.pages.ANSIColoredConsoleColorsPage;
import com.intellij.openapi.options.colors.pages.CustomColorsPage;
import com.intellij.openapi.options.colors.pages.DefaultLanguageColorsPage;
import com.intellij.openapi.options.colors.pages.GeneralColorsPage;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xdebugger.impl.ui.DebuggerColorsPage;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.lang.editor.colors.OCHighlightingKeys;
import com.jetbrains.cidr.xcode.Dictionary;
import com.jetbrains.cidr.xcode.XCLog;
import com.jetbrains.cidr.xcode.XcodeBase;
import com.jetbrains.cidr.xcode.plist.Plist;
import com.jetbrains.cidr.xcode.plist.PlistDriver;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.intellij.lang.annotations.JdkConstants;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DVTColorThemeReader {

  /**
   * Every key this reader sets from the theme, either directly or by copying from another key.
   * setupTextAttributes asserts membership, and adjustDefaultColors skips these keys so imported
   * colors are not inverted a second time.
   */
  private static final Set<TextAttributesKey> EXPLICIT_KEYS = Set.of(
    HighlighterColors.TEXT,
    ConsoleViewContentType.USER_INPUT_KEY,
    ConsoleViewContentType.NORMAL_OUTPUT_KEY,
    DefaultLanguageHighlighterColors.LINE_COMMENT,
    DefaultLanguageHighlighterColors.BLOCK_COMMENT,
    DefaultLanguageHighlighterColors.DOC_COMMENT,
    DefaultLanguageHighlighterColors.DOC_COMMENT_TAG,
    DefaultLanguageHighlighterColors.STRING,
    DefaultLanguageHighlighterColors.NUMBER,
    DefaultLanguageHighlighterColors.KEYWORD,
    CodeInsightColors.HYPERLINK_ATTRIBUTES,
    CodeInsightColors.FOLLOWED_HYPERLINK_ATTRIBUTES,

    OCHighlightingKeys.OC_DIRECTIVE,
    OCHighlightingKeys.CLASS_REFERENCE,
    OCHighlightingKeys.FUNCTION_CALL,
    OCHighlightingKeys.FUNCTION_DECLARATION,
    OCHighlightingKeys.ENUM_CONST,
    OCHighlightingKeys.TYPEDEF,
    OCHighlightingKeys.INSTANCE_VARIABLE,
    OCHighlightingKeys.MACRONAME,
    OCHighlightingKeys.LOCAL_VARIABLE,
    OCHighlightingKeys.GLOBAL_VARIABLE,
    OCHighlightingKeys.LABEL,
    OCHighlightingKeys.PROTOCOL_REFERENCE,
    OCHighlightingKeys.METHOD_CALL,
    OCHighlightingKeys.METHOD_DECLARATION,
    OCHighlightingKeys.STRUCT_FIELD,
    OCHighlightingKeys.STRUCT_LIKE,
    OCHighlightingKeys.NAMESPACE_LIKE,
    OCHighlightingKeys.CONDITIONALLY_NOT_COMPILED,
    OCHighlightingKeys.MACRO_PARAMETER);
  /**
   * All keys shown on the general, default-language, ANSI console, custom and debugger settings
   * pages. They are the candidates for luma inversion on dark themes.
   */
  private static final Set<TextAttributesKey> DEFAULT_KEYS = new HashSet<>();

  static {
    // The extra tag-to-key map of the general page is added alongside its descriptor keys. A null
    // map is skipped.
    Map<String, TextAttributesKey> generalColors = new GeneralColorsPage().getAdditionalHighlightingTagToDescriptorMap();
    if (generalColors != null)
      DEFAULT_KEYS.addAll(generalColors.values());

    List<? extends ColorSettingsPage> pages = Arrays.asList(new GeneralColorsPage(),
                                                            new DefaultLanguageColorsPage(),
                                                            new ANSIColoredConsoleColorsPage(),
                                                            new CustomColorsPage(),
                                                            new DebuggerColorsPage());
    for (ColorSettingsPage page : pages) {
      DEFAULT_KEYS.addAll(ContainerUtil.map(page.getAttributeDescriptors(), AttributesDescriptor::getKey));
    }
  }

  /**
   * The theme file extension, chosen by the Xcode version check. The constructor also strips it
   * from the file name to build the scheme name.
   */
  @NonNls
  public static final String DVTCOLORTHEME = XcodeBase.getVersion().isOrGreaterThan(8) ? "xccolortheme" : "dvtcolortheme";

  /**
   * Last fallback for the selection background, so the selection color is never null. It also
   * feeds the derived caret-row color.
   */
  private static final Color DEFAULT_SELECTION_COLOR = new Color(0xBBC5D2);

  private Plist myXcodeScheme;
  private EditorColorsScheme myColorsScheme;
  private File myThemeFile;

  public DVTColorThemeReader(final File themeFile) {
    myThemeFile = themeFile;
    // Working on a clone leaves the shared default scheme untouched. Any key the theme does not
    // set keeps its default attributes.
    myColorsScheme = (EditorColorsScheme)EditorColorsManager.getInstance().getScheme("Default").clone();
    // The extension is removed from the file name before it is put into the localized name, e.g.
    // "Dusk.xccolortheme" becomes "Dusk".
    myColorsScheme.setName(AppCodeBundle.message("colorscheme.xcode.prefix", myThemeFile.getName().replace("." + DVTCOLORTHEME, "")));
    // If this yields null, readScheme returns null without touching the scheme.
    myXcodeScheme = PlistDriver.readAnyFormatSafe(myThemeFile);
  }

  @Nullable
  public EditorColorsScheme readScheme() {
    if (myXcodeScheme == null) return null;

    // Order matters: importFonts must run before its console fallback reads the editor font
    // preferences, and adjustDefaultColors must run last because it reads the imported TEXT
    // background.
    importFonts();
    importCommonColors();
    importAttributes();
    adjustDefaultColors();

    return myColorsScheme;
  }

  private void importAttributes() {
    // Either dictionary may be absent. A missing font dictionary only means every attribute keeps
    // its base font style.
    final Dictionary syntaxColors = myXcodeScheme.getDictionary("DVTSourceTextSyntaxColors", null);
    final Dictionary fonts = myXcodeScheme.getDictionary("DVTSourceTextSyntaxFonts", null);

    // Console colors from scheme
    setupTextAttributes(myXcodeScheme, myXcodeScheme, ConsoleViewContentType.USER_INPUT_KEY,
                        "DVTConsoleExectuableInputTextColor", "DVTConsoleExectuableInputTextFont", null, Font.PLAIN);
    // Console attributes read both colors and fonts from the top level of the theme, not from the
    // syntax dictionaries, and get no background. Output starts from bold, input from plain.
    setupTextAttributes(myXcodeScheme, myXcodeScheme, ConsoleViewContentType.NORMAL_OUTPUT_KEY,
                        "DVTConsoleExectuableOutputTextColor", "DVTConsoleExectuableOutputTextFont", null, Font.BOLD);

    if (syntaxColors != null) {

      // General syntax attributes
      setupTextAttributes(syntaxColors, fonts, HighlighterColors.TEXT,
                          "xcode.syntax.plain", "xcode.syntax.plain",
                          getColor(myXcodeScheme, "DVTSourceTextBackgroundColor",
                                   getColor(myXcodeScheme, "DVTSourceTextBackground")),
                          Font.PLAIN);
      setupTextAttributes(syntaxColors, fonts, DefaultLanguageHighlighterColors.LINE_COMMENT, "xcode.syntax.comment");
      setupTextAttributes(syntaxColors, fonts, DefaultLanguageHighlighterColors.DOC_COMMENT, "xcode.syntax.comment.doc");
      setupTextAttributes(syntaxColors, fonts, DefaultLanguageHighlighterColors.DOC_COMMENT_TAG, "xcode.syntax.comment.doc.keyword");
      setupTextAttributes(syntaxColors, fonts, DefaultLanguageHighlighterColors.STRING, "xcode.syntax.string");
      setupTextAttributes(syntaxColors, fonts, DefaultLanguageHighlighterColors.NUMBER, "xcode.syntax.number");
      setupTextAttributes(syntaxColors, fonts, DefaultLanguageHighlighterColors.KEYWORD, "xcode.syntax.keyword");
      setupTextAttributes(syntaxColors, fonts, CodeInsightColors.HYPERLINK_ATTRIBUTES, "xcode.syntax.url");

      // C/C++/ObjC syntax attributes
      setupTextAttributes(syntaxColors, fonts, OCHighlightingKeys.OC_DIRECTIVE, "xcode.syntax.preprocessor");
      setupTextAttributes(syntaxColors, fonts, OCHighlightingKeys.CLASS_REFERENCE, "xcode.syntax.identifier.class");
      // Function declarations take the plain text color rather than a dedicated Xcode entry.
      setupTextAttributes(syntaxColors, fonts, OCHighlightingKeys.FUNCTION_DECLARATION, "xcode.syntax.plain");
      setupTextAttributes(syntaxColors, fonts, OCHighlightingKeys.FUNCTION_CALL, "xcode.syntax.identifier.function");
      setupTextAttributes(syntaxColors, fonts, OCHighlightingKeys.ENUM_CONST, "xcode.syntax.identifier.constant.system");
      setupTextAttributes(syntaxColors, fonts, OCHighlightingKeys.TYPEDEF, "xcode.syntax.identifier.type");
      setupTextAttributes(syntaxColors, fonts, OCHighlightingKeys.INSTANCE_VARIABLE, "xcode.syntax.identifier.variable");
      setupTextAttributes(syntaxColors, fonts, OCHighlightingKeys.MACRONAME, "xcode.syntax.identifier.macro.system");
    } else XCLog.LOG.info("Scheme file does not seem to contain the syntax colors section: " + myThemeFile);

    // Link remaining attributes to the imported ones
    assignAttributes(DefaultLanguageHighlighterColors.BLOCK_COMMENT, DefaultLanguageHighlighterColors.LINE_COMMENT);
    assignAttributes(CodeInsightColors.FOLLOWED_HYPERLINK_ATTRIBUTES, CodeInsightColors.HYPERLINK_ATTRIBUTES);
    assignAttributes(OCHighlightingKeys.LOCAL_VARIABLE, OCHighlightingKeys.INSTANCE_VARIABLE);
    assignAttributes(OCHighlightingKeys.GLOBAL_VARIABLE, OCHighlightingKeys.INSTANCE_VARIABLE);
    assignAttributes(OCHighlightingKeys.LABEL, DefaultLanguageHighlighterColors.KEYWORD);
    assignAttributes(OCHighlightingKeys.PROTOCOL_REFERENCE, OCHighlightingKeys.CLASS_REFERENCE);
    assignAttributes(OCHighlightingKeys.METHOD_CALL, OCHighlightingKeys.FUNCTION_CALL);
    assignAttributes(OCHighlightingKeys.METHOD_DECLARATION, OCHighlightingKeys.FUNCTION_DECLARATION);
    assignAttributes(OCHighlightingKeys.STRUCT_FIELD, OCHighlightingKeys.INSTANCE_VARIABLE);
    assignAttributes(OCHighlightingKeys.STRUCT_LIKE, OCHighlightingKeys.CLASS_REFERENCE);
    assignAttributes(OCHighlightingKeys.NAMESPACE_LIKE, OCHighlightingKeys.TYPEDEF);
    assignAttributes(OCHighlightingKeys.CONDITIONALLY_NOT_COMPILED, DefaultLanguageHighlighterColors.BLOCK_COMMENT);
    assignAttributes(OCHighlightingKeys.MACRO_PARAMETER, HighlighterColors.TEXT);
  }


  /**
   * This hack makes all pre-defined colors (e.g. STRING, KEYWORD, etc) similar to original schemas color
   * when it is dark.
   */
  private void adjustDefaultColors() {
    // Darkness is judged by the luma of the plain-text background. For example, 0x1E1E1E gives y =
    // 30/255 ≈ 0.118 < 0.5, so the pass runs; light backgrounds return at once.
    final boolean darkBackground = new YIQ(myColorsScheme.getAttributes(HighlighterColors.TEXT).getBackgroundColor()).y < 0.5;
    if (!darkBackground) return;

    // A snapshot taken before any change. Comparisons with fallback keys therefore see the
    // original colors, whatever order the set is iterated in.
    final EditorColorsScheme schemeClone = (EditorColorsScheme)myColorsScheme.clone();

    for (TextAttributesKey key : DEFAULT_KEYS) {
      if (EXPLICIT_KEYS.contains(key)) continue;

      TextAttributes attributes = schemeClone.getAttributes(key);
      if (attributes != null) {
        // The snapshot's object is cloned before it is mutated. The one clone carries both the
        // foreground and the background change.
        attributes = attributes.clone();
        final Color foregroundColor = attributes.getForegroundColor();
        // The foreground is inverted only when the key has no fallback or differs from its
        // fallback's color. Matching colors are left as they are.
        if (foregroundColor != null &&
            (key.getFallbackAttributeKey() == null ||
             !foregroundColor.equals(schemeClone.getAttributes(key.getFallbackAttributeKey()).getForegroundColor()))) {
          // Inversion flips luma to 1 − y and keeps the chroma. For example, gray 0x333333 has y =
          // 0.2 and becomes 0.8, which is 0xCCCCCC.
          attributes.setForegroundColor(new YIQ(foregroundColor).getInvertedColor());
          myColorsScheme.setAttributes(key, attributes);
        }
        final Color backgroundColor = attributes.getBackgroundColor();
        if (backgroundColor != null &&
            (key.getFallbackAttributeKey() == null ||
             !backgroundColor.equals(schemeClone.getAttributes(key.getFallbackAttributeKey()).getBackgroundColor()))) {
          // With no foreground to contrast against, a dark inverted background gains extra luma.
          // For example, a light y = 0.9 would invert to 0.1 but is raised to 0.25.
          final boolean addLuma = foregroundColor == null;
          attributes.setBackgroundColor(new YIQ(backgroundColor).getInvertedColor(addLuma));
          myColorsScheme.setAttributes(key, attributes);
        }
      }
    }
  }

  /**
   * The background is dropped on a clone, so the source key's own attributes stay intact. When
   * there is no background, the object obtained for from is stored unchanged under to.
   */
  private void assignAttributes(@NotNull final TextAttributesKey to, @NotNull final TextAttributesKey from) {
    TextAttributes attributes = myColorsScheme.getAttributes(from);
    if (attributes.getBackgroundColor() != null) {
      attributes = attributes.clone();
      attributes.setBackgroundColor(null);
    }
    myColorsScheme.setAttributes(to, attributes);
  }

  private void importCommonColors() {
    // Tries the newer key, then the older one, then DEFAULT_SELECTION_COLOR, so the result is
    // never null.
    final Color selectionBackgroundColor = getColor(myXcodeScheme, "DVTSourceTextSelectionColor",
                                                    getColor(myXcodeScheme, "DVTSourceTextSelection",
                                                             DEFAULT_SELECTION_COLOR));

    // The caret color may end up null when neither insertion-point key is present.
    myColorsScheme.setColor(EditorColors.CARET_COLOR,
                            getColor(myXcodeScheme, "DVTSourceTextInsertionPointColor",
                                     getColor(myXcodeScheme, "DVTSourceTextInsertionPoint")));

    myColorsScheme.setColor(EditorColors.SELECTION_BACKGROUND_COLOR, selectionBackgroundColor);

    // With no explicit highlight color, the caret row is derived from the selection color by
    // calcCaretRowColor.
    myColorsScheme.setColor(EditorColors.CARET_ROW_COLOR,
                             getColor(myXcodeScheme, "DVTSourceTextCurrentLineHighlightColor",
                                      calcCaretRowColor(selectionBackgroundColor)));

    // The console background falls back only to the older source background key.
    myColorsScheme.setColor(ConsoleViewContentType.CONSOLE_BACKGROUND_KEY,
                            getColor(myXcodeScheme, "DVTConsoleTextBackgroundColor",
                                     getColor(myXcodeScheme, "DVTSourceTextBackground")));

    myColorsScheme.setColor(EditorColors.GUTTER_BACKGROUND,
                            getColor(myXcodeScheme, "DVTSourceTextBackgroundColor",
                                     getColor(myXcodeScheme, "DVTSourceTextBackground")));

    // One invisibles color serves both whitespace markers and indent guides.
    myColorsScheme.setColor(EditorColors.WHITESPACES_COLOR,
                            getColor(myXcodeScheme, "DVTSourceTextInvisiblesColor"));
    myColorsScheme.setColor(EditorColors.INDENT_GUIDE_COLOR,
                            getColor(myXcodeScheme, "DVTSourceTextInvisiblesColor"));
  }

  private void importFonts() {
    // The plain syntax font drives the editor font. The line spacing is changed only when this
    // dictionary exists.
    final Dictionary fonts = myXcodeScheme.getDictionary("DVTSourceTextSyntaxFonts", null);
    if (fonts != null) {
      final FontPreferences preferences = getFontPreferences(fonts.getString("xcode.syntax.plain"));
      myColorsScheme.setFontPreferences(preferences);
      // adjust for Xcode's line spacing
      myColorsScheme.setLineSpacing(1.1f);
    }
    final String fontString = myXcodeScheme.getString("DVTConsoleExectuableOutputTextFont");
    // Without a console output font, the console reuses the editor font preferences, which were
    // just replaced above when the theme had fonts.
    final FontPreferences preferences = fontString != null ? getFontPreferences(fontString) : myColorsScheme.getFontPreferences();
    myColorsScheme.setConsoleFontPreferences(preferences);
    myColorsScheme.setConsoleLineSpacing(0.99f); // adjust for Xcode's console line spacing
  }

  /**
   * Splits strings such as "SF Mono Bold - 12.0": the lazy group 1 takes "SF Mono", the optional
   * group 2 the trailing " Bold", group 4 "12" and group 6 "0". The fraction is ignored.
   */
  private static final Pattern FONT_PATTERN = Pattern.compile("(.*?)((-| )\\w+)? - (\\d*)(\\.(\\d+))?");

  @NotNull
  private static FontPreferences getFontPreferences(@Nullable final String font) {
    String family = "Menlo";
    // Used when the string is null or does not match. An empty size group also leaves the size at
    // 11, through parseInt's default.
    int size = 11;
    if (font != null) {
      final Matcher m = FONT_PATTERN.matcher(font);
      if (m.matches()) {
        family = m.group(1);
        size = StringUtil.parseInt(m.group(4), size);
      }
    }
    final FontPreferencesImpl preferences = new FontPreferencesImpl();
    //noinspection deprecation
    preferences.register(family, size);
    // The effective families are set to the real families resolved for the registered one.
    preferences.setEffectiveFontFamilies(preferences.getRealFontFamilies());
    return preferences;
  }

  /**
   * Dark colors get half their luma and light ones gain 0.2, with channels clamped in getColor.
   * For example, the default 0xBBC5D2 (y ≈ 0.767) becomes about (238, 248, 255), with blue clamped
   * from about 1.02.
   */
  @Contract(pure = true, value = "null -> null")
  private static Color calcCaretRowColor(@Nullable Color color) {
    if (color == null) {
      return null;
    }

    final YIQ yiq = new YIQ(color);
    if (yiq.y < 0.5) {
      yiq.y /= 2;
    } else {
      yiq.y += 0.2;
    }
    return yiq.getColor(); 
  }

  /**
   * Shorthand that uses the same key for color and font, no background and a plain base style.
   */
  private void setupTextAttributes(@NotNull final Dictionary colors,
                                   @Nullable final Dictionary fonts,
                                   @NotNull final TextAttributesKey textAttributesKey,
                                   @NotNull final String key) {
    setupTextAttributes(colors, fonts, textAttributesKey, key, key, null, Font.PLAIN);
  }

  private void setupTextAttributes(@NotNull final Dictionary colors,
                                   @Nullable final Dictionary fonts,
                                   @NotNull final TextAttributesKey textAttributesKey,
                                   @NotNull @NonNls String colorKey,
                                   @NotNull @NonNls String fontKey,
                                   @Nullable final Color backgroundColor,
                                   @JdkConstants.FontStyle int fontType) {
    // Every key written here must be in EXPLICIT_KEYS. Otherwise adjustDefaultColors would later
    // invert it as well.
    OCLog.LOG.assertTrue(EXPLICIT_KEYS.contains(textAttributesKey), textAttributesKey + " is going to be processed twice!");
    final TextAttributes attributes = myColorsScheme.getAttributes(textAttributesKey).clone();
    // A missing or malformed color entry leaves the foreground null.
    attributes.setForegroundColor(getColor(colors, colorKey));
    attributes.setBackgroundColor(backgroundColor);
    @NonNls final String font = fonts == null ? null : fonts.getString(fontKey);
    if (font != null) {
      // The style comes from substrings of the font name and is OR-ed onto the base. For example,
      // "Menlo-BoldItalic - 11.0" gives BOLD | ITALIC.
      if (font.contains("Bold")) {
        fontType |= Font.BOLD;
      }
      if (font.contains("Italic")) {
        fontType |= Font.ITALIC;
      }
    }
    attributes.setFontType(fontType);
    myColorsScheme.setAttributes(textAttributesKey, attributes);
  }

  @Nullable
  private static Color getColor(@NotNull final Dictionary plist, @NotNull @NonNls final String key) {
    return getColor(plist, key, null);
  }

  @Nullable
  private static Color getColor(@NotNull final Dictionary plist, @NotNull @NonNls final String key, @Nullable final Color defaultValue) {
    // Values are "r g b" or "r g b a" floats in 0..1, as Color's float constructor requires. For
    // example, "1 0.5 0 1" is orange. Fewer than three parts or any unparsable part, including the
    // empty token a double space produces, returns defaultValue. With more than four parts, the
    // alpha is 1.
    final String string = plist.getString(key);
    if (string != null) {
      final String[] point = string.split(" ");
      if (point.length >= 3) {
        try {
          final float alpha = point.length == 4 ? Float.valueOf(point[3]) : 1.0f;
          return new Color(Float.valueOf(point[0]), Float.valueOf(point[1]), Float.valueOf(point[2]), alpha);
        }
        catch (NumberFormatException e) {
          return defaultValue;
        }
      }
    }

    return defaultValue;
  }

  /**
   * NTSC YIQ form of a color: luma y in 0..1 plus the chroma pair i, q, computed from channels
   * scaled to 0..1. y is mutable so calcCaretRowColor can shift it in place.
   */
  private static final class YIQ {
    private float y;
    private float i;
    private float q;

    private YIQ(final float y, final float i, final float q) {
      this.y = y;
      this.i = i;
      this.q = q;
    }

    private YIQ(@NotNull final Color color) {
      y = (float)(0.299 * color.getRed() / 255 + 0.587 * color.getGreen() / 255 + 0.114 * color.getBlue() / 255);
      i = (float)(0.596 * color.getRed() / 255 - 0.274 * color.getGreen() / 255 - 0.322 * color.getBlue() / 255);
      q = (float)(0.211 * color.getRed() / 255 - 0.522 * color.getGreen() / 255 + 0.311 * color.getBlue() / 255);
    }

    @NotNull
    private Color getColor() {
      // Inverse transform. Each channel is clamped to 0..1 because a shifted luma can push the
      // result outside the RGB range.
      float r = (float)(y + 0.956 * i + 0.623 * q);
      float g = (float)(y - 0.272 * i - 0.648 * q);
      float b = (float)(y - 1.105 * i + 1.705 * q);
      if (r < 0) r = 0F; else if (r > 1.0) r = 1.0f;
      if (g < 0) g = 0F; else if (g > 1.0) g = 1.0f;
      if (b < 0) b = 0F; else if (b > 1.0) b = 1.0f;
      return new Color(r, g, b);
    }

    @NotNull
    private Color getInvertedColor() {
      return getInvertedColor(false);
    }

    @NotNull
    private Color getInvertedColor(boolean addLumaIfNecessary) {
      // The chroma is kept and only the luma is mirrored. The optional boost adds 0.15 when the
      // result would be dark.
      float dy = 1.0f - y;
      if (addLumaIfNecessary && dy < 0.5) {
        dy += 0.15;
      }
      return new YIQ(dy, i, q).getColor();
    }
  }
}
