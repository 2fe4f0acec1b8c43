/*
 * Keeps one listener per event type in a map. triggerEvent runs that listener on the caller's
 * thread, then reads the outcome from the data object it passed in. A listener reports success by
 * setting data.result.
 */
package jp.co.evvetro.ppsdk.core.detectnotice

import java.util.concurrent.ConcurrentHashMap
import jp.co.evvetro.ppsdk.core.interfaces.PP3CDetectNoticeManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity

/**
 * Relays events between the libraries: one listener per event type (a later one replaces it).
 */
internal class DetectNoticeManager : PP3CDetectNoticeManagerIF {
    /**
     * ConcurrentHashMap lets libraries register and trigger events from different threads without
     * locking.
     */
    private val events = ConcurrentHashMap<PP3CLibraryRelayDataEntity.EventType, (PP3CLibraryRelayDataEntity) -> Unit>()

    override fun setEvent(eventId: PP3CLibraryRelayDataEntity.EventType, func: (PP3CLibraryRelayDataEntity) -> Unit) {
        events[eventId] = func
    }

    /** Hands the data to the listener; false when none is set, else the result the listener left in the data. */
    override fun triggerEvent(eventId: PP3CLibraryRelayDataEntity.EventType, data: PP3CLibraryRelayDataEntity): Boolean {
        val func = events[eventId] ?: return false
        func(data)
        return data.result
    }
}
