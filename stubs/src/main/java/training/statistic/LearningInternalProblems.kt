// Stand-in for the host platform's features-trainer LearningInternalProblems: problems a lesson reports.
package training.statistic

enum class LearningInternalProblems { NO_SDK_CONFIGURED, NO_SYNCHRONIZATION }
