/*
 * Mutable relay container: a result flag that starts true, plus optional notice and detect
 * payloads whose nested classes use the two enums below for trigger kind and event.
 */
package jp.co.evvetro.ppsdk.core.interfaces

class PP3CLibraryRelayDataEntity {

    var result: Boolean = true

    var noticeDataEntity: NoticeDataEntity? = null

    var detectDataEntity: DetectDataEntity? = null

    class NoticeDataEntity(
        var notificationId: Int,
        var triggerKind: EventType,
        var triggerId: Int,
        var triggerTagId: Int,
        var triggerEvent: TriggerEventType)

    class DetectDataEntity(
        var insidePushId: Int)

    enum class EventType {
        geo, notice, beacon, wifi
    }

    enum class TriggerEventType {
        at, inside, left
    }
}
