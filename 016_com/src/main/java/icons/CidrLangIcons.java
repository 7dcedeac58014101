/*
 * Holds the plugin's icons as static constants, each created once during class initialization by
 * calling load with a resource path under icons/, an integer cache key and a flags value. The
 * nested FileTypes class groups the file-type icons, and its fields are initialized only when
 * FileTypes itself is first used. Every constant, nested or not, goes through the same private
 * load, which asks the IntelliJ IconManager for a rasterized icon resolved through this class's
 * class loader. Callers read the constants directly.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Suppresses unused-member warnings for the constants, none of which are read inside this class.
 */
@SuppressWarnings("unused")
public final class CidrLangIcons {
  /**
   * Its fields are loaded the first time FileTypes is initialized, so code that touches only the
   * outer constants never requests these icons.
   */
  public static final class FileTypes {
    /**
     * When adding an entry, keep the path, cache key and flags together, since load hands all
     * three to IconManager exactly as written here.
     */
    public static final @NotNull Icon Asm = load("icons/fileTypes/asm.svg", -1211492308, 0);

    public static final @NotNull Icon C = load("icons/fileTypes/c.svg", 932575536, 0);

    public static final @NotNull Icon Cpp = load("icons/fileTypes/cpp.svg", 200567959, 0);

    public static final @NotNull Icon CU = load("icons/fileTypes/cu.svg", -1316897394, 0);

    public static final @NotNull Icon Cuh = load("icons/fileTypes/cuh.svg", -398720892, 0);

    public static final @NotNull Icon H = load("icons/fileTypes/h.svg", 1421908125, 0);

    /**
     * Unlike the other file-type entries, M passes flags 1; load forwards the value unchanged.
     */
    public static final @NotNull Icon M = load("icons/fileTypes/m.svg", 991991437, 1);

    public static final @NotNull Icon UiForm = load("icons/fileTypes/uiForm.svg", 324141667, 0);

  }

  /**
   * The outer constants are requested in declaration order as soon as CidrLangIcons is
   * initialized, so first access to any one of them requests all of them.
   */
  public static final @NotNull Icon ActionQualifiedNames = load("icons/actionQualifiedNames.svg", 1109913078, 2);

  public static final @NotNull Icon AssocFile = load("icons/assocFile.svg", -319720122, 2);

  public static final @NotNull Icon CodeAssistantActor = load("icons/codeAssistantActor.svg", -405446770, 0);

  public static final @NotNull Icon CodeAssistantActorExtension = load("icons/codeAssistantActorExtension.svg", -52213586, 0);

  public static final @NotNull Icon CodeAssistantClass = load("icons/codeAssistantClass.svg", 1671116049, 0);

  public static final @NotNull Icon CodeAssistantClassExtension = load("icons/codeAssistantClassExtension.svg", -1803297930, 0);

  public static final @NotNull Icon CodeAssistantEnum = load("icons/codeAssistantEnum.svg", 793353646, 1);

  public static final @NotNull Icon CodeAssistantEnumConst = load("icons/codeAssistantEnumConst.svg", -2128199445, 1);

  public static final @NotNull Icon CodeAssistantEnumExtension = load("icons/codeAssistantEnumExtension.svg", -1969029783, 1);

  public static final @NotNull Icon CodeAssistantField = load("icons/codeAssistantField.svg", 1523753433, 1);

  public static final @NotNull Icon CodeAssistantFieldOptional = load("icons/codeAssistantFieldOptional.svg", -206305484, 1);

  public static final @NotNull Icon CodeAssistantFunction = load("icons/codeAssistantFunction.svg", -203893735, 0);

  public static final @NotNull Icon CodeAssistantFunctionAbstract = load("icons/codeAssistantFunctionAbstract.svg", -696401746, 0);

  public static final @NotNull Icon CodeAssistantGlobal = load("icons/codeAssistantGlobal.svg", 1397637392, 0);

  public static final @NotNull Icon CodeAssistantLocal = load("icons/codeAssistantLocal.svg", 1342355168, 0);

  public static final @NotNull Icon CodeAssistantMacro = load("icons/codeAssistantMacro.svg", -1922651733, 0);

  public static final @NotNull Icon CodeAssistantMember = load("icons/codeAssistantMember.svg", 844374553, 1);

  public static final @NotNull Icon CodeAssistantMemberAbstract = load("icons/codeAssistantMemberAbstract.svg", -1002726089, 1);

  public static final @NotNull Icon CodeAssistantMemberOptional = load("icons/codeAssistantMemberOptional.svg", 492483736, 1);

  public static final @NotNull Icon CodeAssistantNamespace = load("icons/codeAssistantNamespace.svg", -859795944, 1);

  public static final @NotNull Icon CodeAssistantOperator = load("icons/codeAssistantOperator.svg", -1497545327, 0);

  public static final @NotNull Icon CodeAssistantParameter = load("icons/codeAssistantParameter.svg", 1081652520, 0);

  public static final @NotNull Icon CodeAssistantProperty = load("icons/codeAssistantProperty.svg", -1204416001, 0);

  public static final @NotNull Icon CodeAssistantPropertyOptional = load("icons/codeAssistantPropertyOptional.svg", -863289439, 0);

  public static final @NotNull Icon CodeAssistantProtocol = load("icons/codeAssistantProtocol.svg", 229065252, 0);

  public static final @NotNull Icon CodeAssistantProtocolExtension = load("icons/codeAssistantProtocolExtension.svg", 1984350384, 0);

  public static final @NotNull Icon CodeAssistantStruct = load("icons/codeAssistantStruct.svg", 1274365219, 0);

  public static final @NotNull Icon CodeAssistantStructExtension = load("icons/codeAssistantStructExtension.svg", -185042633, 0);

  public static final @NotNull Icon CodeAssistantType = load("icons/codeAssistantType.svg", 258115950, 0);

  public static final @NotNull Icon CodeAssistantUnion = load("icons/codeAssistantUnion.svg", 310861300, 1);

  public static final @NotNull Icon GroupQualifiedName = load("icons/groupQualifiedName.svg", 680879541, 0);

  public static final @NotNull Icon GutterMultiArrows = load("icons/gutterMultiArrows.svg", -1853501011, 2);

  /**
   * Resolves the path through this class's class loader, so the SVG resources must be reachable
   * from the same classpath as this class. The cacheKey and flags arguments reach
   * loadRasterizedIcon as given, and the resulting icon is returned directly.
   */
  private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
    Icon icon = IconManager.getInstance().loadRasterizedIcon(path, CidrLangIcons.class.getClassLoader(), cacheKey, flags);
    return icon;
  }
}
