/*
 * Plain mutable row holders, one per cache table. The DAOs fill them, the database accessor reads
 * and writes them, and their field names follow the column names.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

/** geo_s3file_path */
class PP3GGeoS3FilePathDBEntity {
    var id: Long? = null
    var created: String? = null
    var geoS3FilePath: String = ""
    var lastUpdateTime: String = ""
    var geoMesh: String = ""
    /**
     * GeoResourceManager sets this to true for each file it saves. Queries match it against the
     * INTEGER column as 1 or 0.
     */
    var updateFlag: Boolean = false
}

/** geo_state */
class PP3GGeoStateDBEntity {
    var created: String? = null
    var geoID: Int = 0
    /**
     * Holds a Containment value string such as "out", which the delete of stale out-states
     * matches.
     */
    var geoState: String? = null
    var geoAtTime: String? = null
    var geoLeftTime: String? = null
    var geoInsideTime: String? = null
    var geoRegistTime: String? = null
    var geoRemoveTime: String? = null
}

/** geo_data */
class PP3GGeoDataDBEntity {
    var created: String? = null
    var geoID: Int = 0
    var geoData: String = ""
}

/** geo_data_and_s3file */
class PP3GGeoDataAndS3FileDBEntity {
    var id: Long = 0
    var created: String? = null
    var geoS3FilePathID: Long = 0
    var geoID: Int = 0
}

/** geo_tag_data */
class PP3GGeoTagDataDBEntity {
    var created: String? = null
    var geoTagID: Int = 0
    var geoTagName: String? = null
}

/** geo_tag_data_and_geo_data */
class PP3GGeoTagDataAndGeoDataDBEntity {
    var created: String? = null
    var geoTagID: Int = 0
    var geoID: Int = 0
}

/** geo_tag_data_and_notice_data */
class PP3GGeoTagDataAndNoticeDataDBEntity {
    var created: String? = null
    var geoTagID: Int = 0
    var noticeID: Int = 0
    var event: String? = null
    /**
     * Nullable so that a SQL NULL in inside_push_id is carried over unchanged.
     */
    var insidePushID: Int? = null
}
