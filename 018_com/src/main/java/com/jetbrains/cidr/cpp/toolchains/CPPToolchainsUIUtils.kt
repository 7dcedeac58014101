/*
 * Provides shared UI helpers for the C++ toolchain settings. They recognise CMake and GDB supplied
 * by a toolset, debounce background checks, fill combo boxes and wire browse buttons, including
 * macOS app bundles and WSL paths. They also bind a toolchain combo box to UI DSL properties. The
 * Runnable built by addChecker runs prepareOnAWT on the dispatch thread, then runInBackground on a
 * pooled thread after a 300 ms delay, then applyOnAWT back on the dispatch thread, unless a newer
 * run or disposal has cancelled it first.
 */
@file:JvmName("CPPToolchainsUIUtils")

package com.jetbrains.cidr.cpp.toolchains

import com.intellij.execution.wsl.ui.WslPathBrowser
import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.util.AbstractProgressIndicatorBase
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.ComponentWithBrowseButton
import com.intellij.openapi.ui.TextComponentAccessor
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.TextAccessor
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.MutableProperty
import com.intellij.ui.dsl.builder.Row
import com.intellij.util.Alarm
import com.intellij.util.text.nullize
import com.intellij.util.ui.UIUtil
import com.jetbrains.cidr.cpp.ToolchainsBundle
import com.jetbrains.cidr.toolchains.OSType
import java.awt.event.ActionListener
import java.awt.event.ItemEvent
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.Icon
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JTextField
import kotlin.math.min
import kotlin.reflect.KMutableProperty0
import org.jetbrains.annotations.Nls

/**
 * Read by getToolchainsPanelIfOpen in unit-test mode, so tests can supply a panel without opening
 * the Settings dialog.
 */
val TEST_TOOLCHAINS_KEY: Key<CPPToolchainsPanel> = Key.create("clion.toolchains.test.configurable")

/**
 * Error attributes with STYLE_SMALLER added to their existing style.
 */
val ERROR_TEXT_ATTRIBUTES = smallerTextAttributes(SimpleTextAttributes.ERROR_ATTRIBUTES)

/**
 * True only for WSL or remote toolsets whose CMake path equals /usr/bin/cmake, so a null file or a
 * local toolset always gives false.
 */
fun CPPToolSet.isToolSetCMake(cmakeExecutable: File?) =
  (isWSL || isRemote) && cmakeExecutable != null && FileUtil.pathsEqual("/usr/bin/cmake", cmakeExecutable.path)

val CPPToolSet.toolSetCMakeTitle: String
  get() = ToolchainsBundle.message("cpp.toolchains.toolset.cmake.title", name)

/**
 * Paths are compared after normalize(), so "a/./gdb" matches "a/gdb". A null argument gives false,
 * and a null gdbPath never equals a non-null file.
 */
fun CPPToolSet.isToolSetGdb(gdbExecutable: File?) =
  gdbExecutable != null && gdbExecutable.normalize() == gdbPath?.normalize()

val CPPToolSet.toolSetGdbTitle: String
  get() = ToolchainsBundle.message("cpp.toolchains.toolset.gdb.title", name)

fun showLLDBFirst(osType: OSType) = osType == OSType.MAC

/**
 * Each call of the returned Runnable cancels the previous run's indicator, so a burst of calls
 * ends with only the latest one reaching applyOnAWT.
 */
fun <StateT> addChecker(
  disposable: Disposable,
  checker: Checker<StateT>,
  setProgressIcon: (Icon?) -> Unit,
  confirmCheck: () -> Boolean = { true }
): Runnable {
  val alarm = Alarm(Alarm.ThreadToUse.POOLED_THREAD, disposable)
  // Captured by both the Runnable and the disposal hook and replaced on each run, so disposal
  // cancels whichever run is current.
  var currentIndicator: ProgressIndicator = AbstractProgressIndicatorBase()

  Disposer.register(disposable, Disposable { currentIndicator.cancel() })

  return Runnable {
    ApplicationManager.getApplication().assertIsDispatchThread()

    currentIndicator.cancel()
    // The earlier run is already cancelled at this point, so a refused check simply leaves no
    // check running and no spinner.
    if (!confirmCheck()) { setProgressIcon(null); return@Runnable }

    val localIndicator = AbstractProgressIndicatorBase()
    currentIndicator = localIndicator

    // State is built on the dispatch thread before scheduling, so the background step works from a
    // snapshot taken at request time.
    val state = checker.prepareOnAWT()
    setProgressIcon(AnimatedIcon.Default())

    alarm.addRequest({
      // A newer call or disposal during the 300 ms delay makes this request do nothing.
      if (localIndicator.isCanceled) return@addRequest

      try {
        ProgressManager.getInstance().executeProcessUnderProgress(
          { checker.runInBackground(state) }, localIndicator)

        UIUtil.invokeLaterIfNeeded {
          // Checked again on the dispatch thread because a newer run may cancel after the
          // background step finishes; the newer run then owns the spinner.
          if (!localIndicator.isCanceled) {
            setProgressIcon(null)
            checker.applyOnAWT(state)
          }
        }
      }
      catch (_: ProcessCanceledException) {
      }

    }, 300)
  }
}

/**
 * The toolset case wins over the bundled case, and the generic message is used only when both
 * flags are false.
 */
@Nls
fun getNotFoundMessage(isBundled: Boolean, isFromToolset: Boolean) =
  if (isFromToolset)
    ToolchainsBundle.message("cpp.toolchains.package.not.found.install")
  else if (isBundled)
    ToolchainsBundle.message("cpp.toolchains.environment.not.supported")
  else
    ToolchainsBundle.message("cpp.toolchains.not.found")

private fun smallerTextAttributes(attributes: SimpleTextAttributes) =
  attributes.derive(attributes.style or SimpleTextAttributes.STYLE_SMALLER, null, null, null)

/**
 * The cast requires the editor component to be a JBTextField; any other editor throws
 * ClassCastException.
 */
fun setComboboxEmptyText(f: JComboBox<Any?>, text: String) {
  val comboBoxEditor = (f.editor.editorComponent as JBTextField).emptyText
  comboBoxEditor.setText(text)
}

fun <T> setComboBoxModelItems(
  comboBox: ComboBox<T>,
  currentItem: T?,
  availableItems: List<T>,
  prototypeItemFactory: java.util.function.Function<String, T>
) {
  // The current item is appended when missing, even when it is null, so the selection made below
  // always exists in the model.
  val myAvailableItems = if (!availableItems.contains(currentItem)) {
    availableItems + currentItem
  }
  else {
    availableItems
  }
  comboBox.model = CollectionComboBoxModel(myAvailableItems)

  //making adaptive width for comboBox
  val prototypeLength = 15
  // Width is capped at 15 characters. For items "gcc" and "clang" the prototype is five "A"s; an
  // item of 20 characters still gives 15.
  val maxLength = min(
    prototypeLength,
    myAvailableItems.asSequence().map { it?.toString()?.length ?: 0 }.maxOrNull() ?: prototypeLength
  )
  comboBox.prototypeDisplayValue = prototypeItemFactory.apply(StringUtil.repeat("A", maxLength))
  // Selected after the model is replaced, because the new model does not carry the old selection.
  comboBox.selectedItem = currentItem
}

/**
 * Returns null when there is no Settings in the current data context, or when the CPPToolchains
 * configurable is missing or has no initialized panel.
 */
fun getToolchainsPanelIfOpen(): CPPToolchainsPanel? {
  val application = ApplicationManager.getApplication()
  if (application.isUnitTestMode) {
    val panel = TEST_TOOLCHAINS_KEY.get(application)
    if (panel != null) return panel
  }

  val settings = Settings.KEY.getData(DataManager.getInstance().dataContext) ?: return null

  return (settings.find("CPPToolchains") as? CPPToolchainsConfigurable)?.panelIfInitialized
}

fun getBrowseWslDistributionAction(field: JTextField, getToolSet: () -> CPPToolSet?, onFileChosen: ((File) -> Unit)?): ActionListener {
  field as JBTextField

  val browser = WslPathBrowser(object : TextAccessor {
    override fun getText() = field.text

    // Besides filling the field, the chosen path text is passed on as a File.
    override fun setText(text: String) {
      field.text = text
      onFileChosen?.invoke(File(text))
    }
  })

  return ActionListener {
    (getToolSet() as? WSL)?.wslDistribution?.let {
      browser.browsePath(it, field)
    }
  }
}

fun <Comp : JComponent?> addComponentBrowseListener(
  field: ComponentWithBrowseButton<Comp>,
  title: () -> String,
  executable: Boolean,
  expectedExecutableName: String? = null,
  editable: Boolean = true,
  osType: OSType = OSType.getCurrent(),
  onFileChosen: ((File) -> Unit)? = null
) {
  // Only combo boxes and text fields get the editable flag; other child components are left
  // unchanged.
  when (val c = field.childComponent) {
    is JComboBox<*> -> c.isEditable = editable
    is JTextField -> c.isEditable = editable
  }

  val isAppBundle: (File) -> Boolean = { file ->
    osType == OSType.MAC && expectedExecutableName != null && file.extension == "app"
  }
  // the executable inside a macOS application bundle
  val getFileFromAppBundle: (File) -> File? = { bundle ->
    File(bundle, "Contents/MacOS/$expectedExecutableName").takeIf { it.exists() }
  }
  val macBundleExtractor: (File) -> File? = { file ->
    if (isAppBundle(file)) getFileFromAppBundle(file) else null
  }
  // Files can always be chosen; folders only when the target is not an executable.
  val descriptor = object : FileChooserDescriptor(true, !executable, false, false, false, false) {
    // On macOS, .app bundles are selectable even when folders are not, but only if an expected
    // executable name was given.
    override fun isFileSelectable(file: VirtualFile?): Boolean =
      file != null && ((osType == OSType.MAC && isAppBundle(VfsUtilCore.virtualToIoFile(file))) || super.isFileSelectable(file))

    override fun getTitle(): String = title()
  }

  // The fallback accessor reads an empty string and ignores writes, for children that are neither
  // text fields nor combo boxes.
  @Suppress("UNCHECKED_CAST")
  val accessor: TextComponentAccessor<Comp> = when (field.childComponent) {
    is JTextField -> TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT as TextComponentAccessor<Comp>
    is JComboBox<*> -> TextComponentAccessor.STRING_COMBOBOX_WHOLE_TEXT as TextComponentAccessor<Comp>
    else -> object : TextComponentAccessor<JComponent> {
      override fun getText(component: JComponent): String = ""

      override fun setText(component: JComponent, text: String) {
      }
    } as TextComponentAccessor<Comp>
  }
  field.addActionListener(object : ComponentWithBrowseButton.BrowseFolderActionListener<Comp>(null, null, field, null, descriptor, accessor) {
    override fun onFileChosen(chosenFile: VirtualFile) {
      // For "Tool.app" with expectedExecutableName "tool", this gives Tool.app/Contents/MacOS/tool
      // if that file exists; otherwise the chosen file is used.
      val file = macBundleExtractor(VfsUtilCore.virtualToIoFile(chosenFile))
      val extractedToolchain = if (file != null) {
        VfsUtil.findFileByIoFile(file, false) ?: chosenFile
      }
      else chosenFile

      // When a callback is given, it alone handles the choice and the default field update is
      // skipped; invoke returns Unit, so super runs only when the callback is null.
      onFileChosen?.invoke(VfsUtilCore.virtualToIoFile(extractedToolchain)) ?: super.onFileChosen(extractedToolchain)
    }
  })
}

/**
 * Reads the value from toolchainName and writes it through reset, so loading the model reselects
 * the toolchain by name.
 */
fun Row.toolchainComboBox(
  modelBinding: MutableProperty<String?>,
  combobox: CPPToolchainsComboBox = CPPToolchainsComboBox()
) = cell(combobox)
  .bind({ it.toolchainName }, { box, name -> box.reset(name) }, modelBinding)

/**
 * An empty string in the property shows as no selection, and no selection is stored back as "".
 */
fun Row.toolchainComboBox(prop: KMutableProperty0<String?>) =
  toolchainComboBox(MutableProperty({ prop.get().nullize(true) }, { prop.set(it ?: "") }))

fun Row.toolchainComboBox(prop: GraphProperty<String?>, combobox: CPPToolchainsComboBox) =
  toolchainComboBox(MutableProperty({ prop.get() }, { prop.set(it) }), combobox).graphProperty(prop).apply {
    val readGuard = AtomicBoolean(false)
    val writeGuard = AtomicBoolean(false)

    // writeGuard blocks a nested property change from resetting the box again while a reset is in
    // progress.
    prop.afterChange {
      writeGuard.preventRecursion { component.reset(it) }
    }
    // Only SELECTED events whose name differs from the property are pushed, so a reset that
    // selects the same name does not echo back.
    component.addItemListener { e ->
      if (e.stateChange == ItemEvent.SELECTED && component.toolchainName != prop.get()) {
        readGuard.preventRecursion { prop.set(component.toolchainName) }
      }
    }
  }

/**
 * A call made while the guard is held is dropped, not deferred. The finally block releases the
 * guard even if the action throws.
 */
private inline fun AtomicBoolean.preventRecursion(action: () -> Unit) {
  if (!compareAndSet(false, true)) return
  try {
    action()
  } finally {
    set(false)
  }
}
