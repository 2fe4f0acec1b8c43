package app.bridge

/** Whether server pushes may be shown, as the bridge reports it to Flutter. */
enum class PushPermissionStatus(val value: Int) {
    Disabled(0),
    Enabled(1),
    UnAvailable(-1)
}
