/*
 * A Swing combo box for choosing a CMake generator. Its list holds a default entry, a "none"
 * entry, a separator header and the predefined generators for the current OS, and a custom entry
 * is inserted at index 0 when first needed. setGeneratorName maps a name to an entry: a blank name
 * restores whichever empty entry was last chosen, a known name picks its predefined item, and any
 * other name goes to the custom entry. The model blocks separator selection and tracks the last
 * empty choice. The Customizable items render themselves from the combo's defaultGeneratorName,
 * customGeneratorName and shouldShowSpinner. The companion's changeGenerator rewrites a CMake
 * options string to add, remove or replace its -G option.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.execution.configurations.ParametersList
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.SeparatorWithText
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.model.CMakeGenerator
import com.jetbrains.cidr.cpp.cmake.model.CMakeGeneratorType
import org.jetbrains.annotations.VisibleForTesting
import java.awt.Component
import javax.swing.JList

@Suppress("UsePropertyAccessSyntax") // setIcon etc.
class CMakeGeneratorComboBox : ComboBox<CMakeGeneratorComboBox.Item>() {
  /**
   * Read only by DefaultGeneratorItem when defaultGeneratorName is blank: true puts an animated
   * icon to the right of the label, and false shows the bare label.
   */
  var shouldShowSpinner : Boolean = true // whether to show spinner for default generator value

  @get:RequiresEdt
  var defaultGeneratorName : String = ""
    /**
     * Repainting is needed because the default entry reads this value at render time and the model
     * fires no change event for it.
     */
    @RequiresEdt
    set(value) {
      field = value
      repaint()
    }

  /**
   * Written only by selectCustomGenerator and read by CustomGeneratorItem when it renders, so the
   * custom entry shows the last non-blank, non-predefined name given.
   */
  var customGeneratorName : String = ""
    private set

  /**
   * Changed only by the model's setSelectedItem, so a later blank name in setGeneratorName brings
   * back the empty entry the user actually picked.
   */
  private var lastEmptyGenerator : Item = DefaultGeneratorItem

  init {
    // This lets the AnimatedIcon set by DefaultGeneratorItem keep animating inside the list
    // renderer.
    putClientProperty(AnimatedIcon.ANIMATION_IN_RENDERER_ALLOWED, true)
    val items = arrayListOf<Item>(
      DefaultGeneratorItem,
      NoGeneratorItem,
      SeparatorItem(CLionCMakeBundle.message("cmake.generator.predefined.generators.header"))
    )
    val standardGenerators = when {
      SystemInfo.isWindows -> WIN_GENERATORS
      SystemInfo.isMac -> MAC_GENERATORS
      else -> UNIX_GENERATORS
    }
    for (g in standardGenerators) {
      items.add(GeneratorItem(g))
    }
    model = object : CollectionComboBoxModel<Item>(items) {
      override fun setSelectedItem(generator: Any?) {
        // Returning early for a separator skips super, so the previous selection stays and the
        // header can never become the value.
        when (generator) {
          is SeparatorItem -> return
          DefaultGeneratorItem -> lastEmptyGenerator = DefaultGeneratorItem
          NoGeneratorItem -> lastEmptyGenerator = NoGeneratorItem
        }
        super.setSelectedItem(generator)
      }
    }

    renderer = object : ColoredListCellRenderer<Item>() {
      override fun getListCellRendererComponent(list : JList<out Item>?, value : Item?, index : Int, isSelected : Boolean, cellHasFocus : Boolean) : Component {
        // Separators are drawn as a SeparatorWithText component rather than text, and captions
        // longer than 40 characters are shortened with an ellipsis.
        return when (value) {
          is SeparatorItem -> SeparatorWithText().also {
            it.caption = StringUtil.shortenTextWithEllipsis(value.title, 40, 3)
          }
          else -> super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
        }
      }

      // GeneratorItem is not Customizable, so it falls to the else branch and shows its toString,
      // the generator type's name.
      override fun customizeCellRenderer(list : JList<out Item>, value : Item?, index : Int, selected : Boolean, hasFocus : Boolean) {
        if (value is Customizable) {
          value.customize(this, this@CMakeGeneratorComboBox)
        } else {
          append(value.toString())
        }
      }
    }
    isSwingPopup = false
  }

  fun getGenerator() : Item = item

  /**
   * Matching is an exact comparison against each GeneratorItem's generatorName. For example, "" or
   * "  " reselects lastEmptyGenerator, and a name found in no predefined item becomes the custom
   * entry.
   */
  @RequiresEdt
  fun setGeneratorName(generatorName : String) {
    if (generatorName.isBlank()) {
      selectedItem = lastEmptyGenerator
      return
    }
    val item = findPredefinedGenerator(generatorName)
    if (item != null) {
      selectedItem = item
    }
    else {
      selectCustomGenerator(generatorName)
    }
  }

  /**
   * The name is stored before the item is added or selected, so the first render already shows it.
   * When the single custom entry already exists, only the name changed, so an explicit repaint
   * refreshes its label.
   */
  @RequiresEdt
  private fun selectCustomGenerator(customGeneratorName : String) {
    this.customGeneratorName = customGeneratorName
    if (!hasCustomGeneratorItem())
    {
      @Suppress("UNCHECKED_CAST")
      (model as CollectionComboBoxModel<Item>).add(0, CustomGeneratorItem)
    }
    else
    {
      repaint()
    }
    selectedItem = CustomGeneratorItem
  }

  private fun hasCustomGeneratorItem() : Boolean {
    // This linear scan over the model keeps the custom entry from being inserted twice.
    return (0 until model.size).firstOrNull { model.getElementAt(it) is CustomGeneratorItem } != null
  }

  /**
   * Only GeneratorItem entries are compared, so the default, none, custom and separator entries
   * never match, and a null name returns null.
   */
  private fun findPredefinedGenerator(name : String?) : GeneratorItem? {
    if (name == null) {
      return null
    }
    for (i in 0 until model.size) {
      val item = model.getElementAt(i)
      if (item is GeneratorItem && item.generatorName == name) {
        return item
      }
    }
    return null
  }

  interface Item

  private interface Customizable {
    fun customize(component : SimpleColoredComponent, comboBox : CMakeGeneratorComboBox)
  }

  object DefaultGeneratorItem : Item, Customizable {
    /**
     * This is a sentinel for defaultGeneratorName that makes the default entry show its label with
     * neither a name nor a spinner.
     */
    const val UNKNOWN = "__CIDR_UNKNOWN_GENERATOR__"

    /**
     * There are three cases. UNKNOWN gives the label only, a non-blank name gives the label plus
     * that name in grey, and a blank name gives the spinner when shouldShowSpinner is true.
     */
    override fun customize(component : SimpleColoredComponent, comboBox : CMakeGeneratorComboBox) {
      val name = comboBox.defaultGeneratorName
      component.append(CLionCMakeBundle.message("cmake.generator.default.label"))
      if (name == UNKNOWN) {
        return
      }
      if (name.isNotBlank()) {
        component.append("  ")
        component.append(name, SimpleTextAttributes.GRAYED_ATTRIBUTES)
      }
      else if (comboBox.shouldShowSpinner) {
        component.setIconOnTheRight(true)
        component.setIcon(AnimatedIcon.Default.INSTANCE)
      }
    }

    override fun toString() : String {
      return CLionCMakeBundle.message("cmake.generator.default.label")
    }
  }

  object NoGeneratorItem : Item, Customizable {
    override fun customize(component : SimpleColoredComponent, comboBox : CMakeGeneratorComboBox) {
      component.append(CLionCMakeBundle.message("cmake.generator.none.label"))
      component.append("  ")
      component.append(CLionCMakeBundle.message("cmake.generator.none.description"), SimpleTextAttributes.GRAYED_ATTRIBUTES)
    }
  }

  object CustomGeneratorItem : Item, Customizable {
    override fun customize(component : SimpleColoredComponent, comboBox : CMakeGeneratorComboBox) {
      val name = comboBox.customGeneratorName
      component.append(CLionCMakeBundle.message("cmake.generator.custom.label"))
      if (name.isNotBlank()) {
        component.append(" ")
        component.append(name, SimpleTextAttributes.GRAYED_ATTRIBUTES)
      }
    }

    override fun toString() : String {
      return CLionCMakeBundle.message("cmake.generator.custom.label")
    }
  }

  private data class SeparatorItem(val title : String) : Item {
    override fun toString() : String = title
  }

  /**
   * As a data class it compares equal by generator type, so selection and property binding match
   * items by value rather than by identity.
   */
  data class GeneratorItem(val generator : CMakeGeneratorType) : Item {
    override fun toString() : String = generator.name
    val generatorName : String get() = generator.name
  }

  companion object {
    @JvmStatic
    @VisibleForTesting
    fun changeGenerator(options : String, newGenerator : String) : String {
      val optionsList = CMakeSettings.getOptionsList(options)
      val hasGenerator = CMakeGenerator.hasUserSpecifiedGenerator(optionsList)
      val curGenerator = CMakeGenerator.getUserSpecifiedGenerator(optionsList)
      return when {
        !hasGenerator && newGenerator.isBlank() -> options
        !hasGenerator && newGenerator.isNotBlank() -> addGenerator(options, newGenerator)
        hasGenerator && newGenerator.isBlank() -> removeGenerator(options, curGenerator)
        else -> replaceGenerator(options, curGenerator, newGenerator)
      }
    }

    private fun addGenerator(options : String, generatorName : String) : String {
      val list = ParametersList()
      list.add("-G")
      list.add(generatorName)
      return "${list.parametersString} $options"
    }

    /**
     * Only the last regex match is removed. If only whitespace precedes it, it is dropped together
     * with the whitespace that follows. If only whitespace follows, it is dropped together with
     * the whitespace before it. Otherwise one following space is also cut when spaces surround it.
     * Example: "-DA=1 -G Ninja -DB=2" matches at 6..13, and since both neighbours are spaces,
     * 6..14 is removed to give "-DA=1 -DB=2". With no match the options come back unchanged.
     */
    private fun removeGenerator(options: String, genName: String?): String {
      val regex = createGeneratorReplacementRegex(genName)
      val lastMatchResult = regex.findAll(options).lastOrNull()
      if (lastMatchResult != null) {
        val charsBefore = options.substring(0, lastMatchResult.range.first)
        val charsAfter = options.substring(lastMatchResult.range.last + 1)
        return when {
          charsBefore.isBlank() -> options.substring(lastMatchResult.range.last + 1).trimStart().toString()
          charsAfter.isBlank() -> options.substring(0, lastMatchResult.range.first).trimEnd().toString()
          else -> {
            val rangeToReplace =
              if (charsBefore.endsWith(" ") && charsAfter.startsWith(" ")) lastMatchResult.range.first..lastMatchResult.range.last + 1
              else lastMatchResult.range
            options.replaceRange(rangeToReplace, "").toString()
          }
        }
      }
      return options
    }

    /**
     * The last match is swapped for a freshly built "-G <name>" from ParametersList, and the text
     * on both sides is copied untouched. For example, "-DA=1 -G Ninja" with new name N becomes
     * "-DA=1 -G N". With no match the input is returned as is.
     */
    private fun replaceGenerator(options: String, genNameToReplace: String?, genName: String): String {
      val regex = createGeneratorReplacementRegex(genNameToReplace)
      val list = ParametersList()
      list.add("-G")
      list.add(genName)
      val lastMatchResult = regex.findAll(options).lastOrNull()
      if (lastMatchResult != null) {
        val sb = StringBuilder(options.length)
        sb.append(options, 0, lastMatchResult.range.first)
        sb.append(list.parametersString)
        sb.append(options, lastMatchResult.range.last + 1, options.length)
        return sb.toString()
      }
      return options
    }

    /**
     * Creates a regex matching a -G &lt;generator&gt; option in cmake options; the generator name may be surrounded by quotes.
     * @param generator Name of generator to find in options
     * @return Regular expression that matches the &lt;generator&gt; option.
     * Expected to be applied to full cmake options (obtained via findAll method for instance) to retrieve first/last match if any
     */
    private fun createGeneratorReplacementRegex(generator: String?): Regex {
      // The opening and closing sets include typographic quotes besides backtick, apostrophe and
      // double quote. Each side is an independent optional character, so the quotes need not pair.
      val openQuotes = "`'\""
      val closeQuotes = "`'\""
      val openDoubleQuotes = "\u201e\u00ab"+openQuotes
      val closeDoubleQuotes = "\u201c\u00bb"+closeQuotes
      val genName = generator ?: ""
      // \Q...\E makes the generator name match literally, so regex characters in it are not
      // interpreted. A null name becomes empty, so the pattern then matches "-G" plus optional
      // whitespace and quotes.
      val genPart = "-G\\s*"+
                    "["+ openDoubleQuotes +"]?"+
                    "\\Q"+genName+"\\E"+
                    "["+ closeDoubleQuotes +"]?"
      return Regex(genPart)
    }

    /**
     * The order of these lists is the order in which the predefined generators appear in the
     * popup, after the header.
     */
    private val WIN_GENERATORS = listOf(
      CMakeGeneratorType.NINJA,
      CMakeGeneratorType.NINJA_MULTI,
      CMakeGeneratorType.UNIX_MAKEFILES,
      CMakeGeneratorType.BORLAND_MAKEFILES,
      CMakeGeneratorType.NMAKE_MAKEFILES,
      CMakeGeneratorType.NMAKE_MAKEFILES_JOM,
      CMakeGeneratorType.MSYS_MAKEFILES,
      CMakeGeneratorType.MINGW_MAKEFILES,
      CMakeGeneratorType.WATCOM_MAKEFILES,
      CMakeGeneratorType.VS9,
      CMakeGeneratorType.VS10,
      CMakeGeneratorType.VS11,
      CMakeGeneratorType.VS12,
      CMakeGeneratorType.VS14,
      CMakeGeneratorType.VS15,
      CMakeGeneratorType.VS16,
      CMakeGeneratorType.VS17,
      CMakeGeneratorType.GREEN_HILLS_MULTI,
    )

    private val UNIX_GENERATORS = listOf(
      CMakeGeneratorType.NINJA,
      CMakeGeneratorType.NINJA_MULTI,
      CMakeGeneratorType.UNIX_MAKEFILES,
      CMakeGeneratorType.WATCOM_MAKEFILES,
      CMakeGeneratorType.GREEN_HILLS_MULTI,
    )

    private val MAC_GENERATORS = listOf(
      CMakeGeneratorType.NINJA,
      CMakeGeneratorType.NINJA_MULTI,
      CMakeGeneratorType.UNIX_MAKEFILES,
      CMakeGeneratorType.XCODE,
    )
  }
}

/**
 * This creates a new combo box in the row and binds its selected item to prop in both directions
 * through bindItem.
 */
fun Row.generatorComboBox(prop: GraphProperty<CMakeGeneratorComboBox.Item>) : Cell<CMakeGeneratorComboBox> {
  return cell(CMakeGeneratorComboBox()).bindItem(prop)
}
