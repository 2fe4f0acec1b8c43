/*
 * Holds the SDK state in one field, NONE until set.
 */
package jp.co.evvetro.ppsdk.core.setting

import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkStateAccessorIF

/**
 * The SDK state, set by PP3CSDKController.updateSDKState.
 */
internal class PPSdkStateAccessor : PP3CPPSdkStateAccessorIF {
    /**
     * Volatile, so a write on one thread is seen by readers on others.
     */
    @Volatile
    var state = PP3CPPSdkState.NONE

    override fun getPPSdkState() = state
}
