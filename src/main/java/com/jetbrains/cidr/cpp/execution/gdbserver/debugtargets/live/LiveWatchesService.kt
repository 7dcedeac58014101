/*
 * Keeps per-project live-watch settings in the workspace file: the sampling interval, the watched
 * expressions with their display formats, and the column formats. The platform reads the whole
 * State through getState and replaces it through loadState. The public properties read through to
 * the current State, and their setters bump the modification counter so that consumers can detect
 * changes by comparing counts.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.StoragePathMacros
import com.intellij.openapi.util.SimpleModificationTracker
import com.intellij.util.xmlb.annotations.Attribute
import com.intellij.util.xmlb.annotations.Tag
import com.intellij.util.xmlb.annotations.Text
import com.intellij.util.xmlb.annotations.XCollection

@com.intellij.openapi.components.State(name = "LiveWatchesService", storages = [Storage(StoragePathMacros.WORKSPACE_FILE)])
@Service(Service.Level.PROJECT)
class LiveWatchesService : SimpleModificationTracker(), PersistentStateComponent<LiveWatchesService.State> {
  /**
   * Serialized as an expr element whose text is the expression and whose attribute is the format;
   * two entries are equal only when both text and format match.
   */
  @Tag("expr")
  data class LiveExpression(@Text val expression: String = "", @Attribute var format: LiveWatchesFormat = LiveWatchesFormat.DEFAULT) {
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is LiveExpression) return false

      if (expression != other.expression) return false
      if (format != other.format) return false

      return true
    }

    /**
     * Combines the expression hash and then the format hash with multiplier 31, consistent with
     * equals.
     */
    override fun hashCode(): Int {
      var result = expression.hashCode()
      result = 31 * result + format.hashCode()
      return result
    }
  }

  /**
   * The defaults are a 500 ms sampling time and empty expression and column lists.
   */
  @Tag("live-watches")
  data class State(
    @Attribute("sampling-time-ms") var samplingTimeMs: Int = 500,
    @XCollection(propertyElementName = "items", elementTypes = [LiveExpression::class], style = XCollection.Style.v2)
    var expressions: List<LiveExpression> = emptyList(),
    @XCollection(propertyElementName = "columns", elementName = "column", style = XCollection.Style.v2)
    var columnInfo: List<LiveWatchColumnFormat> = emptyList()
  )

  private var state: State = State()

  override fun getState(): State = state
  override fun loadState(state: State) {
    this.state = state
  }

  var samplingTimeMs: Int
    get() = state.samplingTimeMs
    set(value) {
      // Assigning the current value leaves the modification count unchanged.
      if (state.samplingTimeMs != value) {
        state.samplingTimeMs = value
        incModificationCount()
      }
    }

  var expressions: List<LiveExpression>
    get() = state.expressions
    set(value) {
      // List equality compares element by element, so a new list holding equal expressions in the
      // same order counts as unchanged.
      if (state.expressions != value) {
        state.expressions = value
        incModificationCount()
      }
    }

  var columnFormats: List<LiveWatchColumnFormat>
    get() = state.columnInfo
    set(value) {
      // Unlike the other setters, this one increments the counter on every assignment, even when
      // the value is equal.
      state.columnInfo = value
      incModificationCount()
    }
}
