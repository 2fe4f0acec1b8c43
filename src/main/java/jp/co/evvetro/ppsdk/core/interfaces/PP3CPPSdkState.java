/*
 * Five SDK states, NONE, STOP, LOADING, REMOTE_STOP and WORK; getEntries returns one EnumEntries
 * list built from values().
 */
package jp.co.evvetro.ppsdk.core.interfaces;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PP3CPPSdkState {
    NONE, STOP, LOADING, REMOTE_STOP, WORK;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<PP3CPPSdkState> getEntries() {
        return $ENTRIES;
    }
}
