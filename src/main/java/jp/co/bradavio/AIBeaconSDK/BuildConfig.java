package jp.co.bradavio.AIBeaconSDK;

/**
 * Build flags, read by name through AIUtils.getBuildConfigBoolean. A DEBUG_&lt;class&gt; flag turns
 * on that class's debug log; a missing flag reads as false.
 */
final class BuildConfig {
    private BuildConfig() {
    }
}
