/*
 * Builds the symbol servers settings page from small function objects: property adapters between
 * UI values and an NtSymbolSettings, one-line row builders, and is-modified, apply and reset
 * callbacks for a servers table and a storages table. createPanel builds the servers UI only on
 * Windows and a single NotAvailableRow elsewhere. The servers table's is-modified check and the
 * add-server predicate share a list of callbacks. Every check runs that list, and that is when the
 * predicate recomputes whether MICROSOFT_SYMBOL_SERVER_URL is already listed. Both apply callbacks
 * store copied entries, never the table's own objects.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.openapi.options.DslConfigurableBase
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.TextComponentAccessor
import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.dsl.builder.MutableProperty
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.table.TableModelEditor
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import java.awt.event.ActionEvent
import javax.swing.JTextField

/**
 * The symbol servers page of the debugger settings: the servers and storages Windows debug symbols come from, and
 * the folder they are cached in. The servers are used by Windows debuggers only; elsewhere the page says so.
 */
class CidrDebuggerSettingsSymbolServersConfigurable(val settings: CidrDebuggerSettings) : DslConfigurableBase(), SearchableConfigurable {

  override fun createPanel(): DialogPanel = panel {
    // Decided each time the panel is built, from the running system rather than from the saved
    // settings.
    if (SystemInfo.isWindows) {
      ServersPanel(settings.ntSymbolSettings, this@CidrDebuggerSettingsSymbolServersConfigurable)(this)
    }
    else {
      row(init = NotAvailableRow)
    }
  }

  /**
   * A new editor of symbol path entries: an enabled column and a URL column.
   */
  fun symbolServersTable(emptyText: String): TableModelEditor<NtSymbolPathEntry> =
    TableModelEditor(arrayOf<ColumnInfo<NtSymbolPathEntry, *>>(EnabledColumnInfo(), UrlColumnInfo()), NtSymbolPathEntryEditor, emptyText)

  override fun getId(): String = "CIDR.Debugger.SymbolServers"

  override fun getDisplayName(): String = CidrDebuggerBundle.message("debug.settings.symbolServers.title")
}

internal object NtSymbolPathEntryEditor : TableModelEditor.ItemEditor<NtSymbolPathEntry> {
  override fun getItemClass(): Class<out NtSymbolPathEntry> = NtSymbolPathEntry::class.java

  /**
   * The table edits clones made by copy, so the settings' own entries stay unchanged until apply
   * stores new ones.
   */
  override fun clone(item: NtSymbolPathEntry, forInPlaceEditing: Boolean): NtSymbolPathEntry = item.copy()
}

/**
 * Holds no copy: get and set go straight to the settings object.
 */
internal class EnabledProperty(private val srvSettings: NtSymbolSettings) : MutableProperty<Boolean> {
  override fun get(): Boolean = srvSettings.isEnabled

  override fun set(value: Boolean) {
    srvSettings.isEnabled = value
  }
}

internal class CachePathProperty(private val srvSettings: NtSymbolSettings) : MutableProperty<String> {
  override fun get(): String = srvSettings.symbolCachePath

  override fun set(value: String) {
    // Surrounding whitespace is dropped on the way in, e.g. '  D:\sym  ' is saved as 'D:\sym'; get
    // returns what was saved.
    srvSettings.symbolCachePath = value.trim()
  }
}

/**
 * Puts the chosen folder into the cache path field as it is.
 */
internal class CachePathTextAccessor : TextComponentAccessor<JTextField> {
  override fun getText(component: JTextField): String = component.text

  override fun setText(component: JTextField, text: String) {
    component.text = text
  }
}

internal class CachePathRowsRange(private val srvSettings: NtSymbolSettings) : (Panel) -> Unit {
  override fun invoke(panel: Panel) {
    // Adds exactly one row, bound to the same settings object.
    panel.row(init = CachePathRow(srvSettings))
  }
}

internal object ServersHeaderRow : (Row) -> Unit {
  override fun invoke(row: Row) {
    row.label(CidrDebuggerBundle.message("debug.settings.symbolServers.header.label"))
  }
}

internal object ServersHintRow : (Row) -> Unit {
  override fun invoke(row: Row) {
    row.comment(CidrDebuggerBundle.message("debug.settings.symbolServers.hint"))
  }
}

/**
 * Trailing slashes are cut before comparing, so the constant with '/' or '//' appended counts as
 * present; case and any other difference are not ignored.
 */
private fun TableModelEditor<NtSymbolPathEntry>.hasMicrosoftServer(): Boolean =
  model.items.any { it.url.trimEnd('/') == NtSymbolSettings.MICROSOFT_SYMBOL_SERVER_URL }

/**
 * Adds the Microsoft symbol server to the servers table.
 */
internal class AddMicrosoftServerAction(private val tableEditor: TableModelEditor<NtSymbolPathEntry>) : (ActionEvent) -> Unit {
  override fun invoke(event: ActionEvent) {
    // The guard keeps repeated invocations from adding a second entry; the added entry starts
    // enabled.
    if (!tableEditor.hasMicrosoftServer()) {
      tableEditor.model.addRow(NtSymbolPathEntry(NtSymbolSettings.MICROSOFT_SYMBOL_SERVER_URL, true))
    }
  }
}

/**
 * True while the servers table lacks the Microsoft symbol server; asked again each time the table is checked for
 * changes.
 */
internal class CanAddMicrosoftServerPredicate(
  private val tableEditor: TableModelEditor<NtSymbolPathEntry>,
  private val onModifyListener: MutableList<() -> Unit>,
) : ComponentPredicate() {
  override fun invoke(): Boolean = !tableEditor.hasMicrosoftServer()

  override fun addListener(listener: (Boolean) -> Unit) {
    // The listener is not tied to table changes: it runs, with a freshly computed value, only when
    // TableIsModified runs the shared list.
    onModifyListener.add { listener(invoke()) }
  }
}

/**
 * Whether the servers table differs from the settings; tells the listeners each time it is asked.
 */
internal class TableIsModified(
  private val onModifyListener: MutableList<() -> Unit>,
  private val srvSettings: NtSymbolSettings,
  private val tableEditor: TableModelEditor<NtSymbolPathEntry>,
) : () -> Boolean {
  override fun invoke(): Boolean {
    // Running the callbacks first is what keeps the add-server predicate current; the comparison
    // is list equality, so reordering entries also counts as a change.
    onModifyListener.forEach { it() }
    return tableEditor.model.items != srvSettings.servers
  }
}

internal class TableApply(private val srvSettings: NtSymbolSettings, private val tableEditor: TableModelEditor<NtSymbolPathEntry>) : () -> Unit {
  override fun invoke() {
    // Stores copies in a new mutable list, so the saved settings share no entry objects with the
    // table model.
    srvSettings.servers = tableEditor.apply().map { it.copy() }.toMutableList()
  }
}

internal class TableReset(private val tableEditor: TableModelEditor<NtSymbolPathEntry>, private val srvSettings: NtSymbolSettings) : () -> Unit {
  override fun invoke() {
    // Refills the table from the saved list, discarding edits that were not applied.
    tableEditor.reset(srvSettings.servers)
  }
}

internal class StorageIsModified(private val srvSettings: NtSymbolSettings, private val tableEditor: TableModelEditor<NtSymbolPathEntry>) : () -> Boolean {
  /**
   * Same comparison for storages, but unlike TableIsModified it runs no callbacks.
   */
  override fun invoke(): Boolean = tableEditor.model.items != srvSettings.storages
}

internal class StorageApply(private val srvSettings: NtSymbolSettings, private val tableEditor: TableModelEditor<NtSymbolPathEntry>) : () -> Unit {
  override fun invoke() {
    // Copies the entries into the storages list, as TableApply does for servers.
    srvSettings.storages = tableEditor.apply().map { it.copy() }.toMutableList()
  }
}

internal class StorageReset(private val tableEditor: TableModelEditor<NtSymbolPathEntry>, private val srvSettings: NtSymbolSettings) : () -> Unit {
  override fun invoke() {
    tableEditor.reset(srvSettings.storages)
  }
}
