/*
 * Names the tracking targets, and each constant's label() returns exactly its own enum name, so
 * label() and name agree for every value.
 */
package tracking

enum class TrackingType {
    TrackingByFireBase {
        override fun label(): String {
            return "TrackingByFireBase"
        }
    },
    TrackingByRepro {
        override fun label(): String {
            return "TrackingByRepro"
        }
    },
    TrackingByAppFlyer {
        override fun label(): String {
            return "TrackingByAppFlyer"
        }
    },
    TrackingByAll {
        override fun label(): String {
            return "TrackingByAll"
        }
    },
    None {
        override fun label(): String {
            return "None"
        }
    };

    abstract fun label(): String
}
