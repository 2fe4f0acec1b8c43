/*
 * This is the Java view of the relay manager. Listeners are Kotlin Function1 values, so a listener
 * written in Java must return Unit.INSTANCE.
 */
package jp.co.evvetro.ppsdk.core.interfaces;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface PP3CDetectNoticeManagerIF {

    /**
     * func receives the same entity type that triggerEvent passes as data.
     */
    void setEvent(PP3CLibraryRelayDataEntity.EventType eventId, Function1<? super PP3CLibraryRelayDataEntity, Unit> func);

    boolean triggerEvent(PP3CLibraryRelayDataEntity.EventType eventId, PP3CLibraryRelayDataEntity data);

}
