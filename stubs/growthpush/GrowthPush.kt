// Stand-in for the GrowthPush SDK (push service; not served): records what the app hands it.
package growthpush

import android.content.Context
import growthbeat.GrowthClientRegistry
import growthmodel.GrowthEnvironment

class GrowthPush private constructor() {
    var applicationId: String? = null
    var environment: GrowthEnvironment? = null
    var token: String? = null
    val events = mutableListOf<String>()

    fun initialize(context: Context, applicationId: String, credentialId: String, environment: GrowthEnvironment) {
        this.applicationId = applicationId
        this.environment = environment
        GrowthClientRegistry.getInstance().register(applicationId)
    }

    fun trackEvent(name: String) { events.add(name) }

    fun registerPushToken(token: String) { this.token = token }

    companion object {
        private val instance = GrowthPush()
        @JvmStatic fun getInstance() = instance
    }
}
