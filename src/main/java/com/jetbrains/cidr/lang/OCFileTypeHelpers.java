/*
 * Classifies C-family file names by extension into a language kind and a header-or-source role,
 * using a static table filled once in the static initializer. Every lookup goes through
 * getDescriptor, which ignores case except for rows marked case-sensitive. Header and source
 * checks fall back to registered OCFileTypeHelper extensions only when the table has no row, while
 * the language-kind queries use the table alone. The extension sets handed to callers are computed
 * from the same table after it is filled, and module and object-file extensions are kept in
 * separate fixed sets.
 */
package com.jetbrains.cidr.lang;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kotlin.collections.SetsKt;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OCFileTypeHelpers {
  /**
   * Used only by the static initializer, to report a failure while building the tables.
   */
  private static final Logger LOG = Logger.getInstance("#" + OCFileTypeHelpers.class.getPackage().getName());

  @NotNull
  public static List<OCFileTypeHelper> getHelpers() {
    // Helpers come from an extension point and are consulted only for names whose extension has no
    // row in EXTENSIONS; an unregistered point yields no helpers.
    return OCFileTypeHelper.EP_NAME.getExtensionsIfPointIsRegistered();
  }

  /**
   * Keys are lowercase except the uppercase variants "C", "H" and "M". It must be declared before
   * the static block so that it already exists when that block fills it.
   */
  private static final Map<@NonNls String, ExtensionDescriptor> EXTENSIONS = CollectionFactory.createSmallMemoryFootprintMap();

  /**
   * One table row: the language kind, whether it is a header, whether only the exact-case key
   * matches, and whether strict lookups reject it.
   */
  private static class ExtensionDescriptor {
    @NotNull
    public final OCLanguageKind myLanguageKind;

    public final boolean myIsHeader;
    /**
     * When set on a lowercase row, differently cased extensions skip that row and look up their
     * exact key instead, so "C" reaches the separate C++ row rather than the C row.
     */
    public final boolean myIsCaseSensitive;
    /**
     * Only the "h" row sets this, and getLanguageKindStrict then returns null for it.
     */
    public final boolean myIsAmbiguous;

    ExtensionDescriptor(@NotNull OCLanguageKind languageKind,
                        boolean isHeader,
                        boolean isCaseSensitive,
                        boolean isAmbiguous) {
      myLanguageKind = languageKind;
      myIsHeader = isHeader;
      myIsCaseSensitive = isCaseSensitive;
      myIsAmbiguous = isAmbiguous;
    }

    ExtensionDescriptor(@NotNull OCLanguageKind languageKind,
                        boolean isHeader,
                        boolean isCaseSensitive) {
      this(languageKind, isHeader, isCaseSensitive, false);
    }

    ExtensionDescriptor(@NotNull OCLanguageKind languageKind, boolean isHeader) {
      this(languageKind, isHeader, false);
    }
  }

  private static final Set<@NonNls String> HEADER_EXTENSIONS;
  private static final Set<@NonNls String> SOURCE_EXTENSIONS;
  private static final Set<@NonNls String> ALL_EXTENSIONS;
  private static final Set<@NonNls String> OBJ_EXTENSIONS;

  @Nullable
  private static ExtensionDescriptor getDescriptor(@NotNull String extension) {
    String lowercase = extension.toLowerCase(Locale.ROOT);
    // For "CPP" the lowercase row is not case-sensitive, so it is returned. For "C" the "c" row is
    // case-sensitive, so the exact key "C" is looked up and gives a C++ source. For "Foo" both
    // lookups miss and null is returned.
    ExtensionDescriptor descriptor = EXTENSIONS.get(lowercase);
    // Case-sensitive entries are only matched by the exact extension
    return !lowercase.equals(extension) && (descriptor == null || descriptor.myIsCaseSensitive) ? EXTENSIONS.get(extension) : descriptor;
  }

  public static boolean isHeaderFile(@Nullable PsiFile file) {
    return file != null && isHeaderFile(file.getName());
  }

  public static boolean isHeaderFile(@Nullable String filename) {
    if (filename == null) return false;

    ExtensionDescriptor descriptor = getDescriptor(FileUtilRt.getExtension(filename));
    if (descriptor != null) return descriptor.myIsHeader;

    // Reached only for extensions with no table row; the result is true when any helper claims the
    // name.
    return ContainerUtil.exists(getHelpers(), helper -> helper.isHeaderFile(filename));
  }

  public static boolean isSourceFile(@Nullable String filename) {
    if (filename == null) return false;

    ExtensionDescriptor descriptor = getDescriptor(FileUtilRt.getExtension(filename));
    if (descriptor != null) return !descriptor.myIsHeader;

    // Helpers are asked in order, and each is asked about headers before sources, so a header
    // claim wins over a source claim from the same or a later helper; a name no helper claims is
    // not a source.
    for (OCFileTypeHelper each : getHelpers()) {
      if (each.isHeaderFile(filename)) {
        return false;
      }
      if (each.isSourceFile(filename)) {
        return true;
      }
    }

    return false;
  }

  public static boolean isKnownFileType(@Nullable String filename) {
    if (filename == null) return false;
    // Helpers are not consulted, so a name that only a helper recognizes counts as unknown; module
    // extensions such as "cppm" have no row either.
    return getDescriptor(FileUtilRt.getExtension(filename)) != null;
  }

  @Nullable
  public static OCLanguageKind getLanguageKind(@Nullable String filename) {
    if (filename == null) return null;

    ExtensionDescriptor descriptor = getDescriptor(FileUtilRt.getExtension(filename));
    return descriptor != null ? descriptor.myLanguageKind : null;
  }

  @Nullable
  public static OCLanguageKind getLanguageKindStrict(@Nullable String filename) {
    if (filename == null) return null;

    ExtensionDescriptor descriptor = getDescriptor(FileUtilRt.getExtension(filename));
    // For "a.h" this returns null while getLanguageKind returns C, because the "h" row is marked
    // ambiguous; "a.H" reaches the separate C++ row and its kind is returned.
    return descriptor != null && !descriptor.myIsAmbiguous ? descriptor.myLanguageKind : null;
  }

  public static boolean isCppFile(@Nullable String filename) {
    // This is a table-only lookup, so an extension with no row gives a null kind and therefore
    // false.
    OCLanguageKind kind = getLanguageKind(filename);
    return kind != null && kind.isCpp();
  }

  public static boolean isCudaFile(@Nullable String filename) {
    OCLanguageKind kind = getLanguageKind(filename);
    return kind != null && kind.isCuda();
  }

  private static Set<String> collectExtensions(Predicate<? super Map.Entry<String, ExtensionDescriptor>> predicate) {
    // Keys are lowercased, so "C" and "c" collapse into one entry. Both are sources, as are "M"
    // and "m", while "H" and "h" are both headers, so no extension lands in both the header and
    // the source sets.
    Set<String> result = CollectionFactory.createCaseInsensitiveStringSet();

    return EXTENSIONS.entrySet().stream()
      .filter(predicate)
      .map(e -> e.getKey().toLowerCase(Locale.getDefault()))
      .collect(Collectors.toCollection(() -> result));
  }

  public static Set<String> headerExtensions() {
    return HEADER_EXTENSIONS;
  }

  public static Set<String> sourceExtensions() {
    return SOURCE_EXTENSIONS;
  }

  public static Set<String> allExtensions() {
    return ALL_EXTENSIONS;
  }

  public static Set<String> objExtensions() {
    return OBJ_EXTENSIONS;
  }

  // C++20 module interface units
  // Kept in this order: the first is the default extension of a new module file.
  private static final Set<@NonNls String> MODULE_EXTENSIONS = Collections.unmodifiableSet(SetsKt.linkedSetOf("cppm", "ixx", "mpp", "ccm", "cxxm", "c++m"));

  public static Set<String> moduleExtensions() {
    return MODULE_EXTENSIONS;
  }

  /** A C++20 module interface unit, by its extension in any case. */
  public static boolean isModuleFile(@Nullable String filename) {
    // Module extensions have no row in EXTENSIONS, so this check does not depend on getDescriptor
    // or on the header and source tests.
    return filename != null && MODULE_EXTENSIONS.contains(FileUtilRt.getExtension(filename).toLowerCase(Locale.ROOT));
  }

  static {
    try {
      EXTENSIONS.put("c", new ExtensionDescriptor(CLanguageKind.C, false, true));
      EXTENSIONS.put("i", new ExtensionDescriptor(CLanguageKind.C, false));
      EXTENSIONS.put("h", new ExtensionDescriptor(CLanguageKind.C, true, true, true));
      EXTENSIONS.put("inl", new ExtensionDescriptor(CLanguageKind.C, true));

      // An empty extension is treated as a C++ header.
      EXTENSIONS.put("", new ExtensionDescriptor(CLanguageKind.CPP, true));

      EXTENSIONS.put("ii", new ExtensionDescriptor(CLanguageKind.CPP, false));
      EXTENSIONS.put("cc", new ExtensionDescriptor(CLanguageKind.CPP, false));
      EXTENSIONS.put("cp", new ExtensionDescriptor(CLanguageKind.CPP, false));

      EXTENSIONS.put("cxx", new ExtensionDescriptor(CLanguageKind.CPP, false));
      EXTENSIONS.put("cpp", new ExtensionDescriptor(CLanguageKind.CPP, false));
      EXTENSIONS.put("c++", new ExtensionDescriptor(CLanguageKind.CPP, false));

      EXTENSIONS.put("hh", new ExtensionDescriptor(CLanguageKind.CPP, true));
      EXTENSIONS.put("hp", new ExtensionDescriptor(CLanguageKind.CPP, true));

      EXTENSIONS.put("hxx", new ExtensionDescriptor(CLanguageKind.CPP, true));
      EXTENSIONS.put("hpp", new ExtensionDescriptor(CLanguageKind.CPP, true));
      EXTENSIONS.put("h++", new ExtensionDescriptor(CLanguageKind.CPP, true));

      EXTENSIONS.put("tcc", new ExtensionDescriptor(CLanguageKind.CPP, true));
      EXTENSIONS.put("tpp", new ExtensionDescriptor(CLanguageKind.CPP, true));
      EXTENSIONS.put("icc", new ExtensionDescriptor(CLanguageKind.CPP, true));
      EXTENSIONS.put("ipp", new ExtensionDescriptor(CLanguageKind.CPP, true));

      EXTENSIONS.put("ino", new ExtensionDescriptor(CLanguageKind.CPP, true));

      EXTENSIONS.put("pch", new ExtensionDescriptor(CLanguageKind.CPP, true));

      EXTENSIONS.put("cu", new ExtensionDescriptor(CUDALanguageKind.CUDA, false));
      EXTENSIONS.put("cuh", new ExtensionDescriptor(CUDALanguageKind.CUDA, true));

      EXTENSIONS.put("m", new ExtensionDescriptor(CLanguageKind.OBJ_C, false, true));
      EXTENSIONS.put("mm", new ExtensionDescriptor(CLanguageKind.OBJ_CPP, false));

      // The uppercase rows are reached only through the case-sensitive fallback in getDescriptor,
      // because their lowercase forms are marked case-sensitive.
      EXTENSIONS.put("C", new ExtensionDescriptor(CLanguageKind.CPP, false, true));

      EXTENSIONS.put("H", new ExtensionDescriptor(CLanguageKind.CPP, true, true));

      EXTENSIONS.put("M", new ExtensionDescriptor(CLanguageKind.OBJ_CPP, false, true));

      // These sets must be built after every put above, since collectExtensions reads the table
      // only once.
      HEADER_EXTENSIONS = Collections.unmodifiableSet(collectExtensions(entry -> entry.getValue().myIsHeader));
      SOURCE_EXTENSIONS = Collections.unmodifiableSet(collectExtensions(entry -> !entry.getValue().myIsHeader));
      ALL_EXTENSIONS = Collections.unmodifiableSet(collectExtensions(entry -> true));

      // This set is built directly rather than through collectExtensions, so membership is
      // exact-case, and "COM" matches only in uppercase.
      OBJ_EXTENSIONS = SetsKt.setOf("", "o", "obj", "so", "bin", "elf", "exe", "lib", "a", "dll", "axf", "prx", "puff", "ko", "mod",
                                    "COM", "dylib", "bundle",
                                    "acm", "ax", "cpl", "drv", "efi", "mui", "ocx", "scr", "sys", "tsp" // Windows
      );
    }
    catch (Throwable t) {
      // If logging itself fails, that failure is attached as suppressed so the original cause
      // still propagates; rethrowing leaves the class uninitialized and unusable.
      try {
        LOG.error(t);
      }
      catch (Throwable t2) {
        t.addSuppressed(t2);
      }
      throw t;
    }
  }
}
