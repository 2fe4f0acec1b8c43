/*
 * Maps the host part of a deep-link URI to one of these targets, each of which carries a key
 * string. DeepLinkReceiver sends that key as the command value. A null host or a host with no
 * match falls back to Unknown, and AppStartOnly is never returned by fromUri.
 */
package deeplink

import android.net.Uri
import java.util.Locale

enum class DeepLinkTarget {
    AppStartOnly() {
        override val key = "AppStartOnly"
    },

    Login() {
        override val key = "Login"
    },

    RegistrationMembership() {
        override val key = "RegistrationMembership"
    },

    BrowseNearbyStores() {
        override val key = "BrowseNearbyStores"
    },

    FindStores() {
        override val key = "FindStores"
    },

    BrowseCampaign() {
        override val key = "BrowseCampaign"
    },

    BrowseAnnouncement() {
        override val key = "BrowseAnnouncement"
    },

    MaidoStamp() {
        override val key = "MaidoStamp"
    },

    NowTicketingShop() {
        override val key = "NowTicketingShop"
    },

    AfterRsvShop() {
        override val key = "AfterRsvShop"
    },

    Unknown() {
        override val key = "Unknown"
    };

    /**
     * For every constant this is the same as the constant's own name.
     */
    abstract val key: String

    companion object {
        fun fromUri(uri: Uri): DeepLinkTarget {
            // The host is lowercased before matching, so "Browse_Nearby" becomes "browse_nearby"
            // and gives BrowseNearbyStores. "find_stores" gives Unknown, because only "find_store"
            // matches.
            return when (uri.host?.lowercase(Locale.getDefault())) {
                "now_ticketing_shop" -> NowTicketingShop
                "browse_nearby" -> BrowseNearbyStores
                "maido_stamp" -> MaidoStamp
                "login" -> Login
                "registration_membership" -> RegistrationMembership
                "find_store" -> FindStores
                "browse_announcement" -> BrowseAnnouncement
                "browse_campaign" -> BrowseCampaign
                "after_rsv_shop" -> AfterRsvShop
                else -> Unknown
            }
        }
    }
}
