// Stand-in for the Repro SDK's search-event properties (analytics service; not served).
package io.repro.android.tracking

class SearchProperties {
    var contentId: String? = null
    var searchString: String? = null
    var extras: Map<String, Any?>? = null
}
