/*
 * Holds one geo area in memory, plus two comparators: one orders polygon vertices and one orders
 * candidate areas. Both circle and polygon are nullable.
 */
package jp.co.evvetro.ppsdk.geo.geodetect

import org.json.JSONArray

/**
 * 検知対象ジオエリア（geo_data の1エリア分）
 */
class GeoDetectEntry(
    val geoId: Int,
    val name: String,
    val type: String,
    val tagIds: JSONArray?,
    val circle: CircleEntity?,
    val polygon: ArrayList<PolygonPoint>?
) {
    override fun toString(): String = "GeoDetectEntry(geoId=$geoId, name=$name, type=$type)"
}

/** 円形エリア（半径はメートル） */
class CircleEntity(val lat: Double, val lon: Double, val radius: Int)

/** 多角形エリアの頂点 */
class PolygonPoint(val lat: Double, val lon: Double, val idx: Int)

/** 頂点を idx の昇順に並べる */
class PolygonPointIndexComparator : Comparator<PolygonPoint> {
    /**
     * Sorting by idx restores vertex order, for example idx 2, 0, 1 becomes 0, 1, 2.
     */
    override fun compare(o1: PolygonPoint, o2: PolygonPoint): Int = o1.idx.compareTo(o2.idx)
}

/** 円周までの距離の近い順に並べる */
class DistanceComparator : Comparator<Pair<GeoDetectEntry, Float>> {
    /**
     * Sorts in ascending order of the Float in second, so the smallest distance comes first.
     */
    override fun compare(o1: Pair<GeoDetectEntry, Float>, o2: Pair<GeoDetectEntry, Float>): Int = o1.second.compareTo(o2.second)
}
