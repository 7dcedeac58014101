// Stand-in for the host platform's features-trainer ReadMeCreator: writes the learning project's read-me.
package training.project

open class ReadMeCreator {
  /** The read-me's words about indexing; empty unless a language says otherwise. */
  open val indexingDescription: String = ""
}
