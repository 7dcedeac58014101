// Stand-in for the host platform's features-trainer LessonStartingWay: how a lesson was started, for statistics.
package training.statistic

enum class LessonStartingWay { NEXT_BUTTON, PREV_BUTTON, RESTART_BUTTON, RESTORE_LINK, ONBOARDING_PROMOTER, LEARN_TAB, TIP_AND_TRICK_PROMOTER, NO_SDK_RESTART }
