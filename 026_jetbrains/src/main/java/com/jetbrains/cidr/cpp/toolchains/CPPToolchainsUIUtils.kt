/*
 * Supports the C/C++ toolchain settings UI with helpers that pick toolset-specific titles and
 * checks, run a debounced background check, fill combo box models, wire browse buttons and bind a
 * toolchain combo box to properties. addChecker gives back a Runnable for the event thread. Each
 * call cancels the previous progress indicator, prepares state on the event thread and shows a
 * spinner. It then runs the check on a pooled thread after 300 ms and applies the result on the
 * event thread unless a newer call has cancelled it. The GraphProperty binding uses two guards and
 * an equality check so the property and combo box don't keep updating each other.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.execution.wsl.ui.WslPathBrowser
import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.util.AbstractProgressIndicatorBase
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.ComponentWithBrowseButton
import com.intellij.openapi.ui.TextComponentAccessor
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.ComboboxWithBrowseButton
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.TextAccessor
import com.intellij.ui.components.JBTextField
import com.intellij.ui.layout.Cell
import com.intellij.ui.layout.CellBuilder
import com.intellij.ui.layout.PropertyBinding
import com.intellij.util.Alarm
import com.intellij.util.text.nullize
import com.intellij.util.ui.UIUtil
import com.jetbrains.cidr.cpp.ToolchainsBundle
import com.jetbrains.cidr.toolchains.OSType
import org.jetbrains.annotations.Nls

import java.awt.event.ItemEvent
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Function

import javax.swing.Icon
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JTextField

import kotlin.io.normalize
import kotlin.reflect.KMutableProperty0

/**
 * In unit test mode getToolchainsPanelIfOpen returns the panel stored under this key on the
 * application, before it looks at the settings dialog.
 */
val TEST_TOOLCHAINS_KEY: Key<CPPToolchainsPanel> = Key.create("clion.toolchains.test.configurable")

/**
 * True only for a WSL toolset whose CMake path equals /usr/bin/cmake; a null toolset or null file
 * gives false.
 */
fun CPPToolSet?.isToolSetCMake(cmakeExecutable: File?) =
  this?.isWSL == true && cmakeExecutable != null && FileUtil.pathsEqual("/usr/bin/cmake", cmakeExecutable.path)

/**
 * A null toolset or a toolset with no name gets the system title instead of the named one.
 */
fun CPPToolSet?.getToolSetCMakeTitle(): String = this?.name?.let {
  ToolchainsBundle.message("cpp.toolchains.toolset.cmake.title", it)
} ?: ToolchainsBundle.message("cpp.toolchains.system.toolset.cmake.title")

/**
 * Compares normalized paths with the toolset's GDBPath; if GDBPath is null the right side is null
 * and the result is false.
 */
fun CPPToolSet?.isToolSetGdb(gdbExecutable: File?) =
  this != null && gdbExecutable != null && gdbExecutable.normalize() == GDBPath?.normalize()

fun CPPToolSet?.getToolSetGdbTitle(): String = this?.name?.let {
  ToolchainsBundle.message("cpp.toolchains.toolset.gdb.title", it)
} ?: ToolchainsBundle.message("cpp.toolchains.system.toolset.gdb.title")

fun showLLDBFirst(osType: OSType): Boolean = osType == OSType.MAC

/**
 * Returns the Runnable built in run, which must be called on the event thread because it asserts
 * that. Disposing the given Disposable cancels the indicator in use and stops the Alarm.
 */
fun <StateT> addChecker(
  disposable: Disposable,
  checker: Checker<StateT>,
  setProgressIcon: (Icon?) -> Unit,
  confirmCheck:() -> Boolean = { true }
) = Alarm(Alarm.ThreadToUse.POOLED_THREAD, disposable).run {
  // Held across calls so that each call, and disposal, can cancel the indicator of the check
  // before it.
  var currentIndicator: AbstractProgressIndicatorBase? = AbstractProgressIndicatorBase()

  Disposer.register(disposable, object : Disposable {
    override fun dispose() {
      currentIndicator?.cancel()
    }
  })

  Runnable {
    ApplicationManager.getApplication().assertIsDispatchThread()
    // Cancelling here makes an older pending request skip its work, or makes its background check
    // end with ProcessCanceledException, so only the newest check applies a result.
    currentIndicator?.cancel()
    // A refused check clears the spinner and starts nothing; the older check is already cancelled.
    if (!confirmCheck()) {
      setProgressIcon(null)
      return@Runnable
    }

    val localIndicator = AbstractProgressIndicatorBase()
    currentIndicator = localIndicator

    // The state built on the event thread is passed both to the background step and to the apply
    // step.
    val state = checker.prepareOnAWT()

    setProgressIcon(AnimatedIcon.Default())

    // With a 300 ms delay, quick repeated calls each cancel the earlier indicator, so only the
    // last one's background work runs.
    addRequest({
      if (!localIndicator.isCanceled) {
        try {
          ProgressManager.getInstance().executeProcessUnderProgress(Runnable {
            checker.runInBackground(state)
          }, localIndicator)
          // Checked again on the event thread because a newer call may have cancelled this
          // indicator while the background step ran.
          UIUtil.invokeLaterIfNeeded {
            if (!localIndicator.isCanceled) {
              setProgressIcon(null)
              checker.applyOnAWT(state)
            }
          }
        }
        catch (e: ProcessCanceledException) {
          // ignore cancellation
        }
      }
    }, 300)
  }
}

/**
 * The toolset case wins: isFromToolset=true with isBundled=true still gives the install message.
 */
@Nls
fun getNotFoundMessage(isBundled: Boolean, isFromToolset: Boolean): String = when {
  isFromToolset -> ToolchainsBundle.message("cpp.toolchains.package.not.found.install")
  isBundled -> ToolchainsBundle.message("cpp.toolchains.environment.not.supported")
  else -> ToolchainsBundle.message("cpp.toolchains.not.found")
}

/**
 * ORs STYLE_SMALLER into the existing style bits, so bold or italic flags are kept.
 */
internal fun smallerTextAttributes(attributes: SimpleTextAttributes): SimpleTextAttributes =
  attributes.derive(attributes.style or SimpleTextAttributes.STYLE_SMALLER, null, null, null)

/**
 * Assumes the combo box editor component is a JBTextField; any other editor makes the cast throw.
 */
fun setComboboxEmptyText(f: ComboboxWithBrowseButton, text: String) {
  (f.comboBox.editor.editorComponent as JBTextField).emptyText.text = text
}

/**
 * The current item is appended when it isn't in the list, so it can always be selected. The
 * prototype width is the longest item string capped at 15: items of lengths 6 and 22 give 15 'A's,
 * items of lengths 3 and 6 give 6 'A's.
 */
fun <T> setComboBoxModelItems(comboBox: ComboBox<T>, currentItem: T?, availableItems: List<T>, prototypeItemFactory: Function<String, T>) {
  val myAvailableItems = if (currentItem !in availableItems) availableItems + currentItem else availableItems
  comboBox.model = CollectionComboBoxModel(myAvailableItems)
  val prototypeLength = 15
  val maxLength = minOf(prototypeLength, myAvailableItems.asSequence().map { it?.toString()?.length ?: 0 }.maxOrNull() ?: prototypeLength)
  comboBox.prototypeDisplayValue = prototypeItemFactory.apply(StringUtil.repeat("A", maxLength))
  comboBox.selectedItem = currentItem
}

/**
 * Returns null when the data context has no settings dialog, or when the toolchains panel hasn't
 * been built yet.
 */
fun getToolchainsPanelIfOpen(): CPPToolchainsPanel? {
  val application = ApplicationManager.getApplication()

  if (application.isUnitTestMode) {
    TEST_TOOLCHAINS_KEY.get(application)?.let { return it }
  }

  val settings = Settings.KEY.getData(DataManager.getInstance().dataContext)
  val configurable = settings?.find(CPPToolchainsConfigurable::class.java)
  return configurable?.getPanelIfInitialized()
}

/**
 * A click does something only when getToolSet returns a WSL toolset with a distribution; the
 * chosen path is written to the editor and also passed to onFileChosen as a File.
 */
fun addBrowseWslDistributionAction(field: ComboboxWithBrowseButton, getToolSet: () -> CPPToolSet, onFileChosen: ((File) -> Unit)?) {
  val component = (field.comboBox.editor.editorComponent as JBTextField)
  val browser = WslPathBrowser(object : TextAccessor {
    override fun getText(): String = component.text
    override fun setText(text: String) {
      component.text = text
      onFileChosen?.invoke(File(text))
    }
  })
  field.addActionListener {
    (getToolSet() as? WSL)?.wslDistribution?.run {
      browser.browsePath(this, component)
    }
  }
}

fun <Comp : JComponent> addComponentBrowseListener(
  field: ComponentWithBrowseButton<Comp>,
  title: () -> String,
  executable: Boolean,
  expectedExecutableName: String? = null,
  editable: Boolean = true,
  osType: OSType = OSType.getCurrent(),
  onFileChosen: ((File) -> Unit)? = null
) {
  // Only combo box and text field children have their editable flag set; other component types are
  // left unchanged.
  val childComponent = field.childComponent
  if (childComponent is JComboBox<*>) {
    childComponent.isEditable = editable
  } else if (childComponent is JTextField) {
    childComponent.isEditable = editable
  }

  // For example, the directory /Applications/CMake.app with expectedExecutableName "cmake" on MAC
  // counts as a bundle.
  fun isAppBundle(file: File?) = osType == OSType.MAC && expectedExecutableName != null && file?.isDirectory == true &&
                                 FileUtilRt.extensionEquals(file.name, "app")

  // That bundle maps to /Applications/CMake.app/Contents/bin/cmake if that file exists, otherwise
  // to the bundle itself; the !! holds because isAppBundle has already checked the name.
  fun getFileFromAppBundle(file: File) = File(file, "/Contents/bin/${expectedExecutableName!!}").let {
    if (it.exists()) it else file
  }

  fun macBundleExtractor(selectedFile: File?) = when {
    selectedFile != null && isAppBundle(selectedFile) -> getFileFromAppBundle(selectedFile)
    else -> selectedFile
  }

  // Files can always be chosen; folders can be chosen only when an executable is not required.
  val descriptor = object : FileChooserDescriptor(true, !executable, false, false, false, false) {
    override fun isFileSelectable(file: VirtualFile): Boolean {
      // A directory that isn't selectable by default is still accepted when it is a macOS .app
      // bundle.
      if (super.isFileSelectable(file)) return true
      val ioFile = VfsUtilCore.virtualToIoFile(file)
      return isAppBundle(ioFile)
    }

    override fun getTitle(): String = when {
      osType == OSType.MAC -> ToolchainsBundle.message("cpp.toolchains.title.select.macos", title())
      else -> ToolchainsBundle.message("cpp.toolchains.title.select", title())
    }
  }

  // Other child component types get an accessor that reads an empty string and ignores writes.
  @Suppress("UNCHECKED_CAST")
  val accessor = when {
    childComponent is JTextField -> TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT
    childComponent is JComboBox<*> -> TextComponentAccessor.STRING_COMBOBOX_WHOLE_TEXT
    else -> object : TextComponentAccessor<JComponent> {
      override fun getText(component: JComponent): String = ""
      override fun setText(component: JComponent, text: String) {
      }
    }
  } as TextComponentAccessor<Comp>

  field.addActionListener(object : ComponentWithBrowseButton.BrowseFolderActionListener<Comp>(null, null, field, null, descriptor, accessor) {
    override fun onFileChosen(chosenFile: VirtualFile) {
      // If the extracted bundle file has no VirtualFile, the file the user picked is used as is.
      val extractedFile = macBundleExtractor(VfsUtilCore.virtualToIoFile(chosenFile))?.let {
        VfsUtil.findFileByIoFile(it, false)
      } ?: chosenFile
      // A given callback replaces the default step of writing the path into the field.
      if (onFileChosen != null) {
        onFileChosen(VfsUtilCore.virtualToIoFile(extractedFile))
        return
      }
      super.onFileChosen(extractedFile)
    }
  })
}

/**
 * The combo box value is read through getToolchainName and written back through reset.
 */
fun Cell.toolchainComboBox(modelBinding: PropertyBinding<String?>,
                           combobox: CPPToolchainsComboBox = CPPToolchainsComboBox()): CellBuilder<CPPToolchainsComboBox> =
  invoke(combobox)
    .withBinding(CPPToolchainsComboBox::getToolchainName, CPPToolchainsComboBox::reset, modelBinding)

/**
 * A blank property string shows as no selection, and no selection is stored as an empty string.
 */
fun Cell.toolchainComboBox(prop: KMutableProperty0<String>): CellBuilder<CPPToolchainsComboBox> =
  toolchainComboBox(PropertyBinding({ prop.get().nullize(true) }, { prop.set(it ?: "") }))

fun Cell.toolchainComboBox(prop: GraphProperty<String?>,
                           combobox: CPPToolchainsComboBox): CellBuilder<CPPToolchainsComboBox> =
  toolchainComboBox(PropertyBinding({ prop.get() }, { prop.set(it) }), combobox)
    .withGraphProperty(prop)
    .apply {
      // Each direction has its own guard, so a nested update in the same direction is dropped.
      val readGuard = AtomicBoolean(false)
      val writeGuard = AtomicBoolean(false)

      prop.afterChange({ writeGuard.preventRecursion { component.reset(it) } })

      component.addItemListener {
        // The equality check keeps the combo box from writing back the value that reset just gave
        // it from the property.
        if (it.stateChange == ItemEvent.SELECTED && component.toolchainName != prop.get()) {
          readGuard.preventRecursion { prop.set(component.toolchainName) }
        }
      }
    }

// Runs the action only if this guard is not already held, so property and combo box updates don't echo back
private inline fun AtomicBoolean.preventRecursion(action: () -> Unit) {
  if (this.compareAndSet(false, true)) {
    try {
      action()
    } finally {
      this.set(false)
    }
  }
}
