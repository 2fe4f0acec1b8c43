package jp.co.evvetro.ppsdk.geo.geodetect

import org.json.JSONArray

/**
 * 検知対象ジオエリア（geo_data の1エリア分）
 */
class GeoDetectEntry(
    val geoid: Int,
    val geoName: String,
    val type: String,
    val geoareaTags: JSONArray?,
    val circle: CircleEntity?,
    val polygon: ArrayList<PolygonPoint>?
) {
    val geoId: Int get() = geoid
    val id: Int get() = geoid
    val name: String get() = geoName
    val kind: String get() = type
    val tagIds: JSONArray? get() = geoareaTags
    val circleEntity: CircleEntity? get() = circle
    val polygonPoints: ArrayList<PolygonPoint>? get() = polygon

    override fun toString(): String = "GeoDetectEntry(geoId=$geoid, name=$geoName, type=$type)"
}

/** 円形エリア（半径はメートル） */
class CircleEntity(val lat: Double, val lon: Double, val radius: Int)

/** 多角形エリアの頂点 */
class PolygonPoint(val lat: Double, val lon: Double, val idx: Int)

/** 頂点を idx の昇順に並べる */
class PolygonPointIndexComparator : Comparator<PolygonPoint> {
    override fun compare(o1: PolygonPoint, o2: PolygonPoint): Int = o1.idx.compareTo(o2.idx)
}

/** 円周までの距離の近い順に並べる */
class DistanceComparator : Comparator<Pair<GeoDetectEntry, Float>> {
    override fun compare(o1: Pair<GeoDetectEntry, Float>, o2: Pair<GeoDetectEntry, Float>): Int = o1.second.compareTo(o2.second)
}
