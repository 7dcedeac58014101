/*
 * Exposes C-family file-type and code-assistance icons as public constants that other code reads
 * directly. Each constant is filled during static initialization by the private load helper. That
 * helper asks the platform IconManager to load a classpath resource through this class's class
 * loader, passing a per-icon cache key and flag value through unchanged. File-type icons live in a
 * nested holder class, which is initialized separately from the outer class.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class CidrLangIcons {

  /**
   * The JVM initializes this nested holder only when one of its fields is first used, so using an
   * outer-class icon does not load these. Loading these calls CidrLangIcons.load, which
   * initializes the outer class and all of its icons first.
   */
  public static final class FileTypes {

    @NotNull
    public static final Icon C = CidrLangIcons.load("icons/fileTypes/c.svg", 263490431, 0);

    @NotNull
    public static final Icon Cpp = CidrLangIcons.load("icons/fileTypes/cpp.svg", -654474005, 0);

    @NotNull
    public static final Icon CU = CidrLangIcons.load("icons/fileTypes/cu.svg", -146381377, 0);

    @NotNull
    public static final Icon Cuh = CidrLangIcons.load("icons/fileTypes/cuh.svg", 1946798804, 0);

    @NotNull
    public static final Icon H = CidrLangIcons.load("icons/fileTypes/h.svg", -1782863408, 0);

    /**
     * The flag argument here is 1, while the other file types pass 0. It is forwarded to
     * loadRasterizedIcon as given, so any change must match how the platform reads it.
     */
    @NotNull
    public static final Icon M = CidrLangIcons.load("icons/fileTypes/m.svg", 1748486818, 1);

  }

  /**
   * Outer-class icons are created in declaration order when CidrLangIcons is first initialized. An
   * exception from any load call aborts initialization of the whole class, leaving every constant
   * unusable.
   */
  @NotNull
  public static final Icon ActionQualifiedNames = load("icons/actionQualifiedNames.svg", 1390790733, 2);

  @NotNull
  public static final Icon AssocFile = load("icons/assocFile.svg", -1422111574, 2);

  @NotNull
  public static final Icon ClangdIndexerInProgress = load("icons/clangdIndexerInProgress.svg", -332049957, 2);

  @NotNull
  public static final Icon ClangdIndexerOff = load("icons/clangdIndexerOff.svg", 867593818, 2);

  @NotNull
  public static final Icon ClangdIndexerReady = load("icons/clangdIndexerReady.svg", 1614815408, 2);

  @NotNull
  public static final Icon CodeAssistantActor = load("icons/codeAssistantActor.svg", 1815870381, 0);

  @NotNull
  public static final Icon CodeAssistantActorExtension = load("icons/codeAssistantActorExtension.svg", -2089338011, 0);

  @NotNull
  public static final Icon CodeAssistantClass = load("icons/codeAssistantClass.svg", 1901233079, 0);

  @NotNull
  public static final Icon CodeAssistantClassExtension = load("icons/codeAssistantClassExtension.svg", -1406644726, 0);

  @NotNull
  public static final Icon CodeAssistantEnum = load("icons/codeAssistantEnum.svg", -1068832122, 1);

  @NotNull
  public static final Icon CodeAssistantEnumConst = load("icons/codeAssistantEnumConst.svg", -1167822514, 1);

  @NotNull
  public static final Icon CodeAssistantEnumExtension = load("icons/codeAssistantEnumExtension.svg", -1893356192, 1);

  @NotNull
  public static final Icon CodeAssistantField = load("icons/codeAssistantField.svg", -840486279, 1);

  @NotNull
  public static final Icon CodeAssistantFieldOptional = load("icons/codeAssistantFieldOptional.svg", 793893030, 1);

  @NotNull
  public static final Icon CodeAssistantFunction = load("icons/codeAssistantFunction.svg", 1822277845, 0);

  @NotNull
  public static final Icon CodeAssistantFunctionAbstract = load("icons/codeAssistantFunctionAbstract.svg", -260906493, 0);

  @NotNull
  public static final Icon CodeAssistantGlobal = load("icons/codeAssistantGlobal.svg", 293090299, 0);

  @NotNull
  public static final Icon CodeAssistantLocal = load("icons/codeAssistantLocal.svg", -591501277, 0);

  @NotNull
  public static final Icon CodeAssistantMacro = load("icons/codeAssistantMacro.svg", 989708889, 0);

  @NotNull
  public static final Icon CodeAssistantMember = load("icons/codeAssistantMember.svg", 1661024652, 1);

  @NotNull
  public static final Icon CodeAssistantMemberAbstract = load("icons/codeAssistantMemberAbstract.svg", -1430908812, 1);

  @NotNull
  public static final Icon CodeAssistantMemberOptional = load("icons/codeAssistantMemberOptional.svg", -646179001, 1);

  @NotNull
  public static final Icon CodeAssistantNamespace = load("icons/codeAssistantNamespace.svg", 916873378, 1);

  @NotNull
  public static final Icon CodeAssistantOperator = load("icons/codeAssistantOperator.svg", 1517620334, 0);

  @NotNull
  public static final Icon CodeAssistantParameter = load("icons/codeAssistantParameter.svg", 1903203953, 0);

  @NotNull
  public static final Icon CodeAssistantProperty = load("icons/codeAssistantProperty.svg", 841419904, 0);

  @NotNull
  public static final Icon CodeAssistantPropertyOptional = load("icons/codeAssistantPropertyOptional.svg", 139061581, 0);

  @NotNull
  public static final Icon CodeAssistantProtocol = load("icons/codeAssistantProtocol.svg", 1120637950, 0);

  @NotNull
  public static final Icon CodeAssistantProtocolExtension = load("icons/codeAssistantProtocolExtension.svg", -1101101330, 0);

  @NotNull
  public static final Icon CodeAssistantStruct = load("icons/codeAssistantStruct.svg", 2031042628, 0);

  @NotNull
  public static final Icon CodeAssistantStructExtension = load("icons/codeAssistantStructExtension.svg", -1471073341, 0);

  @NotNull
  public static final Icon CodeAssistantType = load("icons/codeAssistantType.svg", 1944794790, 0);

  @NotNull
  public static final Icon CodeAssistantUnion = load("icons/codeAssistantUnion.svg", 1068060886, 1);

  @NotNull
  public static final Icon GroupQualifiedName = load("icons/groupQualifiedName.svg", 1721597794, 0);

  /**
   * This uses the same resource path as CidrProjectModelIcons.Framework. It is loaded by a
   * separate call, with its own cache key and this class's class loader.
   */
  @NotNull
  public static final Icon Framework = load("icons/framework.svg", 0, 0);

  @NotNull
  public static final Icon GutterMultiArrows = load("icons/gutterMultiArrows.svg", 673018653, 2);

  /**
   * Forwards the path, cache key and flags to the platform loader unchanged. The path is resolved
   * against this class's class loader, so the SVG must be packaged where that loader can find it.
   */
  @NotNull
  private static Icon load(@NotNull String path, int cacheKey, int flags) {
    // IconManager.getInstance() must already be usable when this static initializer runs, because
    // every constant above depends on it.
    Icon icon = IconManager
        .getInstance()
        .loadRasterizedIcon(path, CidrLangIcons.class.getClassLoader(), cacheKey, flags);
    return icon;
  }

}
