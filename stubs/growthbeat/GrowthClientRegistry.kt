// Stand-in for the Growthbeat client registry (push service; not served): holds the client that
// GrowthPush.initialize registers on this device.
package growthbeat

import java.util.UUID

class GrowthClientRegistry private constructor() {
    class Client(val clientId: String, val applicationId: String)

    private var client: Client? = null

    fun register(applicationId: String) {
        client = Client(UUID.randomUUID().toString(), applicationId)
    }

    /** The registered client; fails when GrowthPush was never initialized. */
    fun waitClient(): Client = client ?: throw IllegalStateException("GrowthPush is not initialized")

    companion object {
        private val registry = GrowthClientRegistry()
        @JvmStatic fun getInstance() = registry
    }
}
