/*
 * Mutable row model combining a location fix, an optional Wi-Fi snapshot and optional bp
 * statistics; a new instance starts as a non-mock fix with coarse and fine set.
 */
package jp.co.evvetro.ppsdk.core.interfaces

class PP3CLocationDBEntity {
    var id: Long = -1
    var lat: Double = 0.0
    var lon: Double = 0.0
    var alt: Double = 0.0
    var horAc: Float = 0.0f
    /**
     * Accuracy values for altitude, speed and course are nullable, while horAc always holds a
     * number.
     */
    var altAc: Float? = null
    var spd: Float = 0.0f
    var spdAc: Float? = null
    var course: Float = 0.0f
    var courseAc: Float? = null
    var coarse: Boolean = true
    var fine: Boolean = true
    var source: String = "location"
    var created: String? = null
    var locationTime: Long = 0
    var mock: Boolean = false

    /**
     * All Wi-Fi fields default to null, so a row can carry location data alone.
     */
    var frequency: Int? = null
    var level: Int? = null
    var bssid: String? = null
    var ssid: String? = null
    var supplicantState: String? = null
    var wifiTime: Long? = null

    /**
     * Min, max, average, variance and count of bp values with their time, all nullable and unset
     * by default.
     */
    var bpMin: Int? = null
    var bpMax: Int? = null
    var bpAve: Int? = null
    var bpVar: Double? = null
    var bpCnt: Int? = null
    var bpTime: Long? = null
}
