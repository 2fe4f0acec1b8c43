package analytics

/** Where the app stands: in front, behind another app, or with no task left. */
enum class AppLifecycleState {
    FOREGROUND,
    BACKGROUND,
    GONE
}
