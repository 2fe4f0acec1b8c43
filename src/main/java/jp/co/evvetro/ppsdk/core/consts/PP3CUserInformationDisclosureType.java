/*
 * Three constants, WebView, Dialog and LowerHalfView, each carry a fixed int code (0, 1, 2) read
 * through getValue; getEntries hands back one EnumEntries list built from values() when the enum
 * loads.
 */
package jp.co.evvetro.ppsdk.core.consts;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PP3CUserInformationDisclosureType {
    WebView(0),

    Dialog(1),

    LowerHalfView(2);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    private final int value;

    PP3CUserInformationDisclosureType(int value) {
        this.value = value;
    }

    public static EnumEntries<PP3CUserInformationDisclosureType> getEntries() {
        return $ENTRIES;
    }

    /**
     * The codes follow declaration order today, but they are stored apart from ordinal(), so
     * reordering the constants would change ordinal() without changing getValue().
     */
    public final int getValue() {
        return this.value;
    }
}
