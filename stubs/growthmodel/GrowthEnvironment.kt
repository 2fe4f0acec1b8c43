// Stand-in for the GrowthPush SDK's environment enum (push service; not served).
package growthmodel

enum class GrowthEnvironment { development, production }
