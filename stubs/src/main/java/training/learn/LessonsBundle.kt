// Stand-in for the host platform's features-trainer message bundles (LessonsBundle, LearnBundle).
package training.learn

import com.intellij.DynamicBundle

object LessonsBundle : DynamicBundle("messages.LessonsBundle") {
  fun message(key: String, vararg params: Any): String = getMessage(key, *params)
}

object LearnBundle : DynamicBundle("messages.LearnBundle") {
  fun message(key: String, vararg params: Any): String = getMessage(key, *params)
}
