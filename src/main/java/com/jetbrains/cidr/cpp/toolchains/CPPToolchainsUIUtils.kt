/*
 * Helpers for the C++ toolchains settings UI: recognizing a toolset's own CMake or gdb, building
 * messages and small text styles, filling combo boxes, wiring browse buttons to file choosers and
 * WSL browsing, and binding a toolchain combo box to properties in both UI DSL forms. The
 * deprecated addChecker runs a Checker in three steps: prepareOnAWT on the event thread,
 * runInBackground on a pooled thread after a 300 ms delay, then applyOnAWT back on the UI thread.
 * Each new run cancels the one before it. The two-way combo bindings use guard flags or inequality
 * checks so that a property write and the selection event it causes do not loop.
 */
@file:JvmName("CPPToolchainsUIUtils")

package com.jetbrains.cidr.cpp.toolchains

import com.intellij.execution.wsl.ui.browseWslPath
import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.util.AbstractProgressIndicatorBase
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.ComponentWithBrowseButton
import com.intellij.openapi.ui.TextComponentAccessor
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.ColorUtil
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.TextAccessor
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.MutableProperty
import com.intellij.ui.dsl.builder.Row
import com.intellij.util.Alarm
import com.intellij.util.asSafely
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.system.OS
import com.intellij.util.text.nullize
import com.intellij.util.ui.UIUtil
import com.jetbrains.cidr.cpp.ToolchainsBundle
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Function
import javax.swing.Icon
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JTextField
import java.awt.event.ActionListener
import java.awt.event.ItemEvent
import kotlin.reflect.KMutableProperty0
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls

/**
 * Remote-like kinds are matched against the fixed path /usr/bin/cmake, and other kinds against the
 * kind's system CMake name. A null file gives false.
 */
fun CPPToolSet.isToolSetCMake(cmakeExecutable: File?): Boolean {
  return cmakeExecutable != null &&
         FileUtil.pathsEqual((if (kind.isRemoteLike) "/usr/bin/cmake" else CMakeExecutableTool.systemCMakeExeName(kind)),
                             cmakeExecutable.path)
}

val CPPToolSet.toolSetCMakeTitle: @Nls String
  get() = ToolchainsBundle.message("cpp.toolchains.toolset.cmake.title", name)

/**
 * Both paths are normalized before comparing. When the toolset has no gdbPath, the right side is
 * null, so a non-null file gives false.
 */
fun CPPToolSet.isToolSetGdb(gdbExecutable: File?): Boolean {
  if (gdbExecutable != null) {
    val gdbPath = this.gdbPath
    return gdbExecutable.normalize() == gdbPath?.normalize()
  }
  return false
}

val CPPToolSet.toolSetGdbTitle: @Nls String
  get() = ToolchainsBundle.message("cpp.toolchains.toolset.gdb.title", name)

/**
 * LLDB is listed before gdb only on macOS.
 */
fun showLLDBFirst(os: OS) = os == OS.macOS

/**
 * Calling the returned Runnable starts a new check; it must run on the event thread, as asserted
 * on the first line of its body.
 */
@ApiStatus.Internal
@Deprecated("use runChecker")
fun <StateT> addChecker(disposable: Disposable,
                        checker: Checker<StateT>,
                        setProgressIcon: (Icon?) -> Unit,
                        confirmCheck: () -> Boolean = { true }): Runnable {
  val alarm = Alarm(Alarm.ThreadToUse.POOLED_THREAD, disposable)
  // This holds the latest run's indicator. Disposal cancels whichever run is current, and each new
  // run replaces it.
  var currentIndicator = AbstractProgressIndicatorBase()
  Disposer.register(disposable) { currentIndicator.cancel() }
  return Runnable {
    ThreadingAssertions.assertEventDispatchThread()
    // Cancelling first means a slower earlier run cannot apply its result over a newer one.
    currentIndicator.cancel()
    // If confirmation fails, the spinner is cleared and nothing is scheduled; the previous run
    // stays cancelled.
    if (!confirmCheck()) { setProgressIcon(null); return@Runnable }
    val localIndicator = AbstractProgressIndicatorBase().also { currentIndicator = it }
    val state = checker.prepareOnAWT()
    setProgressIcon(AnimatedIcon.Default())
    // Calls that follow each other within 300 ms cancel the earlier indicators, so those earlier
    // requests return at once when they fire.
    alarm.addRequest({
                       if (localIndicator.isCanceled) return@addRequest
                       try {
                         ProgressManager.getInstance().executeProcessUnderProgress(
                           { checker.runInBackground(state) }, localIndicator)
                         // The indicator is checked again on the UI thread because a newer run may
                         // have started after the background work finished.
                         UIUtil.invokeLaterIfNeeded {
                           if (localIndicator.isCanceled) return@invokeLaterIfNeeded
                           setProgressIcon(null)
                           checker.applyOnAWT(state)
                         }
                       }
                       catch (e: ProcessCanceledException) {
                         //ignore
                       }
                     }, 300)
  }
}

/**
 * Only the background and foreground colours are carried into the span: background as a bgcolor
 * attribute, foreground as a CSS color style.
 */
internal fun HtmlBuilder.append(text: @NlsSafe String, attributes: SimpleTextAttributes) {
  var span = HtmlChunk.span().addText(text)
  attributes.bgColor?.let { span = span.attr("bgcolor", ColorUtil.toHtmlColor(it)) }
  attributes.fgColor?.let { span = span.style("color: ${ColorUtil.toHtmlColor(it)}") }
  append(span)
}

/**
 * isFromToolset takes precedence: when both flags are true, the install message is returned.
 */
@Nls
internal fun getNotFoundMessage(isBundled: Boolean, isFromToolset: Boolean): String =
  when {
    isFromToolset -> ToolchainsBundle.message("cpp.toolchains.package.not.found.install")
    isBundled -> ToolchainsBundle.message("cpp.toolchains.environment.not.supported")
    else -> ToolchainsBundle.message("cpp.toolchains.not.found")
  }

/**
 * STYLE_SMALLER is OR-ed into the existing style bits, so bold or italic flags are kept.
 */
internal fun smallerTextAttributes(attributes: SimpleTextAttributes) =
  attributes.derive(attributes.style or SimpleTextAttributes.STYLE_SMALLER, null, null, null)

@Suppress("UnstableApiUsage")
fun setComboboxEmptyText(f: JComboBox<Any>, text: @Nls String) {
  // The cast throws ClassCastException unless the combo box editor's component is a JBTextField.
  val textField = f.editor.editorComponent as JBTextField
  textField.emptyText.setText(text)
}

/**
 * In unit test mode, getToolchainsPanelIfOpen reads this key from the application first, so tests
 * can supply a panel without opening a settings dialog.
 */
val TEST_TOOLCHAINS_KEY: Key<CPPToolchainsPanel> = Key.create("clion.toolchains.test.configurable")

val ERROR_TEXT_ATTRIBUTES: SimpleTextAttributes = smallerTextAttributes(SimpleTextAttributes.ERROR_ATTRIBUTES)

fun <T> setComboBoxModelItems(comboBox: ComboBox<T>,
                              currentItem: T,
                              availableItems: List<T>,
                              prototypeItemFactory: Function<String, T>) {
  // An absent current item is appended to the end so the selection at the bottom can succeed.
  // Either branch gives the model its own list.
  val myAvailableItems = if (currentItem !in availableItems)
    availableItems + currentItem
  else
    availableItems.toMutableList()

  comboBox.model = CollectionComboBoxModel(myAvailableItems)
  val prototypeLength = 15 // upper bound for the prototype width
  // Example: items "MinGW" (5) and "Visual Studio 2022" (18) give a maximum of 18, capped to 15,
  // so the prototype is "AAAAAAAAAAAAAAA". An empty list also gives 15, and null items count as
  // length 0.
  val maxLength = (myAvailableItems.asSequence().map { it?.toString()?.length ?: 0 }.maxOrNull() ?: prototypeLength).coerceAtMost(prototypeLength)
  comboBox.setPrototypeDisplayValue(prototypeItemFactory.apply(StringUtil.repeat("A", maxLength)))

  comboBox.selectedItem = currentItem
}

fun getToolchainsPanelIfOpen(): CPPToolchainsPanel? {
  val app = ApplicationManager.getApplication()
  if (app.isUnitTestMode) {
    val panel = TEST_TOOLCHAINS_KEY.get(app)
    if (panel != null) {
      return panel
    }
  }

  // The result is null unless a settings dialog in the current data context holds the
  // "CPPToolchains" configurable, and that configurable has already built its panel.
  return DataManager.getInstance().dataContext.getData(Settings.KEY)
    ?.find("CPPToolchains")
    ?.asSafely<CPPToolchainsConfigurable>()
    ?.panelIfInitialized
}

fun getBrowseWslDistributionAction(field: JTextField,
                                   getToolSet: () -> CPPToolSet,
                                   onFileChosen: ((File) -> Unit)?): ActionListener {
  // The cast throws unless the field is a JBTextField.
  val component = field as JBTextField
  val textAccessor = object : TextAccessor {
    override fun getText() = component.text
    // Text written by the WSL browser also reaches onFileChosen as a File.
    override fun setText(text: @NlsSafe String) {
      component.text = text
      onFileChosen?.invoke(File(text))
    }
  }
  // The action does nothing unless the current toolset is WSL with a distribution set.
  return ActionListener {
    (getToolSet() as? WSL)?.wslDistribution?.let { browseWslPath(textAccessor, it, component) }
  }
}


fun <Comp : JComponent> addComponentBrowseListener(
  field: ComponentWithBrowseButton<Comp>,
  title: () -> @Nls(capitalization = Nls.Capitalization.Title) String,
  executable: Boolean,
  expectedExecutableName: String? = null,
  editable: Boolean = true,
  os: OS = OS.CURRENT,
  onFileChosen: ((File?) -> Unit)? = null,
) {
  when (val component = field.childComponent) {
    is JComboBox<*> -> {
      component.isEditable = editable
    }
    is JTextField -> {
      component.isEditable = editable
    }
  }

  // Only on macOS, with an expected executable name, does a directory with the .app extension
  // count as a bundle.
  fun isAppBundle(file: File): Boolean =
    os == OS.macOS && expectedExecutableName != null && file.isDirectory && FileUtilRt.extensionEquals(file.name, "app")

  fun getFileFromAppBundle(file: File): File {
    // Example: Foo.app with expected name cmake resolves to Foo.app/Contents/bin/cmake. The bundle
    // itself is kept if that file is missing. The !! is only reached after isAppBundle has checked
    // the name is non-null.
    val executableFile = File(file, "/Contents/bin/${expectedExecutableName!!}")
    return if (executableFile.exists()) executableFile else file
  }

  fun macBundleExtractor(file: File?): File? =
    if (file != null && isAppBundle(file)) getFileFromAppBundle(file) else file

  // Files can always be chosen, and folders only when not selecting an executable.
  val fileChooserDescriptor: FileChooserDescriptor = object : FileChooserDescriptor(true, !executable, false, false, false, false) {
    // App bundles are made selectable on top of what the base descriptor allows.
    override fun isFileSelectable(file: VirtualFile?): Boolean {
      return file != null && (
        super.isFileSelectable(file) || isAppBundle(VfsUtilCore.virtualToIoFile(file))
        )
    }

    override fun getTitle(): String {
      if (os == OS.macOS) {
        return ToolchainsBundle.message("cpp.toolchains.title.select.macos", title())
      }
      else {
        return ToolchainsBundle.message("cpp.toolchains.title.select", title())
      }
    }
  }

  // Components other than a text field or combo box get an accessor that reads "" and ignores
  // writes, so the chosen path is not displayed.
  @Suppress("UNCHECKED_CAST")
  val accessor = when (field.childComponent) {
    is JTextField -> TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT
    is JComboBox<*> -> TextComponentAccessor.STRING_COMBOBOX_WHOLE_TEXT
    else -> object : TextComponentAccessor<Comp> {
      override fun getText(component: Comp): String = ""
      override fun setText(component: Comp, text: String) {}
    }
  } as TextComponentAccessor<Comp>

  field.addActionListener(object : ComponentWithBrowseButton.BrowseFolderActionListener<Comp>(field, null, fileChooserDescriptor, accessor) {
    // onFileChosen receives the resolved file, which is the inner executable for a bundle. The
    // field text uses the platform's separators.
    override fun chosenFileToResultingText(chosenFile: VirtualFile): String {
      // an .app bundle on macOS is replaced with the executable inside it
      val file = macBundleExtractor(VfsUtilCore.virtualToIoFile(chosenFile)) ?: return super.chosenFileToResultingText(chosenFile)
      onFileChosen?.invoke(file)
      return FileUtil.toSystemDependentName(file.path)
    }
  })
}

fun Row.toolchainComboBox(modelBinding: MutableProperty<String?>,
                          combobox: CPPToolchainsComboBox = CPPToolchainsComboBox()): Cell<CPPToolchainsComboBox> {
  // The combo box is read through toolchainName and written through reset(value).
  return cell(combobox)
    .bind({ comboBox -> comboBox.toolchainName }, { comboBox, value -> comboBox.reset(value) }, modelBinding)
}

fun Row.toolchainComboBox(prop: KMutableProperty0<String>): Cell<CPPToolchainsComboBox> {
  // Blank strings are turned into null for the combo, and null back into "", so the String
  // property holds "" for the default toolchain.
  return toolchainComboBox(MutableProperty({ prop.get().nullize(true) }, { prop.set(it ?: "") }))
}

/** The first UI DSL's form of [toolchainComboBox]: a toolchain combo box placed on the row, bound to [prop]. */
fun com.intellij.ui.layout.Row.toolchainComboBox(prop: KMutableProperty0<String>): com.intellij.ui.layout.CellBuilder<CPPToolchainsComboBox> {
  val combobox = CPPToolchainsComboBox()
  add(combobox)
  // Uses the same blank-to-null mapping as the Kotlin UI DSL overload above.
  return com.intellij.ui.layout.CellBuilder(combobox, dialogPanel)
    .withBinding({ it.toolchainName }, { comboBox, value -> comboBox.reset(value) },
                 com.intellij.ui.layout.PropertyBinding({ prop.get().nullize(true) }, { prop.set(it ?: "") }))
}

fun Row.toolchainComboBox(prop: GraphProperty<String?>, combobox: CPPToolchainsComboBox): Cell<CPPToolchainsComboBox> {
  val cellBuilder = toolchainComboBox(MutableProperty(prop::get, prop::set), combobox)
  // keeps the property and the selected toolchain in sync in both directions
  val readGuard = AtomicBoolean(false)
  val writeGuard = AtomicBoolean(false)
  // A property change resets the combo. While writeGuard is held, a nested property change caused
  // by that reset is dropped.
  prop.afterChange {
    writeGuard.preventRecursion { cellBuilder.component.reset(it) }
  }
  // Only SELECTED events whose name differs from the property are written back. A reset coming
  // from the property yields an equal name, so it stops here.
  cellBuilder.component.addItemListener {
    if (it.stateChange == ItemEvent.SELECTED && cellBuilder.component.toolchainName != prop.get()) {
      readGuard.preventRecursion { prop.set(cellBuilder.component.toolchainName) }
    }
  }
  return cellBuilder
}

private inline fun AtomicBoolean.preventRecursion(action: () -> Unit) {
  // A call nested inside a running action on the same flag returns without acting. The finally
  // block clears the flag even if the action throws.
  if (!compareAndSet(false, true)) return
  try {
    action()
  }
  finally {
    set(false)
  }
}

/**
 * Adds the toolchain combo box to the row, showing the property's toolchain and writing the chosen
 * toolchain's name back to it (null for the default toolchain).
 */
fun toolchainComboBox(row: com.intellij.ui.dsl.builder.Row,
                      toolchainNameProperty: com.intellij.openapi.observable.properties.ObservableMutableProperty<String?>,
                      comboBox: CPPToolchainsComboBox): com.intellij.ui.dsl.builder.Cell<CPPToolchainsComboBox> {
  // The combo box starts from the property's current value.
  comboBox.reset(toolchainNameProperty.get())
  // Both listeners act only when the values differ, which ends the cycle after one round trip
  // without guard flags.
  toolchainNameProperty.afterChange { if (comboBox.toolchainName != it) comboBox.reset(it) }
  comboBox.addActionListener { if (toolchainNameProperty.get() != comboBox.toolchainName) toolchainNameProperty.set(comboBox.toolchainName) }
  return row.cell(comboBox)
}
