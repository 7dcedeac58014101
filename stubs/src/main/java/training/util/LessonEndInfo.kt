// Stand-in for the host platform's features-trainer LessonEndInfo: how a lesson ended.
package training.util

class LessonEndInfo(val lessonPassed: Boolean, val currentTaskIndex: Int, val currentVisualIndex: Int)
