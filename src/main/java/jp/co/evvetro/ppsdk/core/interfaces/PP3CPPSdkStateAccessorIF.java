/*
 * A read-only view of the SDK state, which the controller sets through PPSdkStateAccessor.
 */
package jp.co.evvetro.ppsdk.core.interfaces;

public interface PP3CPPSdkStateAccessorIF {

    PP3CPPSdkState getPPSdkState();
}
