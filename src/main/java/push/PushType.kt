/*
 * Lists the kinds of server push. Each constant returns its own name from getTypeName, and
 * buildParams writes that string into the payload's type field.
 */
package push

enum class PushType {
    Reservation {
        override fun getTypeName(): String {
            return "Reservation"
        }
    },
    CampaignAndNews {
        override fun getTypeName(): String {
            return "CampaignAndNews"
        }
    },
    MaidoInformation {
        override fun getTypeName(): String {
            return "MaidoInformation"
        }
    },
    MessageOnly {
        override fun getTypeName(): String {
            return "MessageOnly"
        }
    },
    Questionnaire {
        override fun getTypeName(): String {
            return "Questionnaire"
        }
    },
    DeepLink {
        override fun getTypeName(): String {
            return "DeepLink"
        }
    },
    Unknown {
        override fun getTypeName(): String {
            return "Unknown"
        }
    }
    /**
     * The semicolon ends the constant list so that the abstract member below can follow.
     */
    ;

    /**
     * 種別の名前を取得します
     */
    abstract fun getTypeName(): String
}
