/*
 * Three ID categories, each returning its own name as a label; NewsIdManager builds its preference
 * keys from the Campaign and Announcement labels.
 */
package app.integration

enum class IdType {
    Campaign {
        override fun getLabel(): String {
            return "Campaign"
        }
    },
    Announcement {
        override fun getLabel(): String {
            return "Announcement"
        }
    },
    Unknown {
        override fun getLabel(): String {
            return "Unknown"
        }
    };
    abstract fun getLabel(): String
}
