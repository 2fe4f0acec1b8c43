/*
 * Turns geo-area JSON records from the geo database into GeoDetectEntry objects and runs spatial
 * checks on them. detectNearby fetches records for a list of mesh codes, parses them with
 * parseGeoDetectList, then splits the entries into circles ordered by distance from the given
 * point and a list of all other types. isInsidePolygon is a separate winding-number test on a ring
 * of polygon points. The object holds no state.
 */
package jp.co.evvetro.ppsdk.geo.geodetect

import android.location.Location
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDataDBEntity
import org.json.JSONObject

internal object GeoDetectHelper {

    /**
     * GeoDBから取得したObjectList(JSON)を内部処理用のListへ整形
     *
     * @param geoDBDataList as [ArrayList]<[PP3GGeoDataDBEntity]> GeoDBから取得したObjectList(JSON)
     * @return as [ArrayList]<[GeoDetectEntry]> 内部処理用のList
     */
    fun parseGeoDetectList(geoDBDataList: ArrayList<PP3GGeoDataDBEntity>): ArrayList<GeoDetectEntry> {
        val geoDetectList = ArrayList<GeoDetectEntry>()

        // 重複対策用配列
        val doubledCheckList = ArrayList<Int>()

        for (geoJSONText in geoDBDataList) {
            var entry: GeoDetectEntry
            // Each record is parsed on its own, and any exception drops only that record: bad
            // JSON, or a missing geometry, circle center, radius or points array.
            try {
                val geoJSONObject = JSONObject(geoJSONText.geoData)

                // optInt and optString fall back to 0 and an empty string, so records without an
                // id all share id 0 and only the first of them passes the duplicate check.
                val id = geoJSONObject.optInt("id") // geoid
                val name = geoJSONObject.optString("name")
                val type: String = geoJSONObject.optString("type")
                val geoareatags = geoJSONObject.optJSONArray("geoarea_tags")
                val geometryJSONObject = geoJSONObject.getJSONObject("geometry")

                var circle: CircleEntity? = null
                var polygon: ArrayList<PolygonPoint>? = null

                // Types other than circle and polygon keep both shapes null but are still added.
                if (type == "circle") {
                    val center = geometryJSONObject.getJSONObject("center")
                    val latVal = center.optDouble("lat")
                    val lonVal = center.optDouble("lon")
                    val radiusVal = geometryJSONObject.getInt("circle")
                    circle = CircleEntity(lat = latVal, lon = lonVal, radius = radiusVal)
                } else if (type == "polygon") {
                    val pointsJSONArray = geometryJSONObject.getJSONArray("points")
                    val polygonPoints = ArrayList<PolygonPoint>()
                    for (k in 0 until pointsJSONArray.length()) {
                        val point = pointsJSONArray.getJSONObject(k)
                        val idx = point.optInt("idx")
                        val latVal = point.optDouble("lat")
                        val lonVal = point.optDouble("lon")
                        polygonPoints.add(PolygonPoint(latVal, lonVal, idx))
                    }
                    // The points are reordered with PolygonPointIndexComparator, not kept in JSON
                    // array order, and isInsidePolygon reads consecutive points as edges.
                    if (polygonPoints.size > 1) {
                        polygonPoints.sortWith(PolygonPointIndexComparator())
                    }
                    polygon = polygonPoints
                }

                entry =
                    GeoDetectEntry(geoId = id, name = name, type = type, tagIds = geoareatags, circle = circle, polygon = polygon)

                // 重複対策用配列へ保存
                if (!doubledCheckList.contains(id)) {
                    // 重複データは格納しない
                    geoDetectList.add(entry)
                }
                // Only the first parsed entry for an id is kept; a later record with the same id
                // is dropped even if its shape differs.
                doubledCheckList.add(id)
            } catch (e: Exception) {
                // 解析できないデータはスキップ
            }
        }

        return geoDetectList
    }

    /**
     * 対象の座標が指定したポリゴンのエリア内に含まれているかどうか検査
     *
     * @param location 検査対象座標(LatLng)
     * @param polygonInfoList ポリゴンのエリア情報
     *
     * @return IN or OUT
     */
    fun isInsidePolygon(location: Location, polygonInfoList: ArrayList<PolygonPoint>): Containment {
        val list = ArrayList<PolygonPoint>()

        // 始点と終点を同じにするため始点を末尾に追加する
        list.addAll(polygonInfoList)
        // The list needs at least one point, because its first point is read. Appending that point
        // lets the loop also test the closing edge from the last point back to the first.
        list.add(polygonInfoList[0])

        // c is a winding number with longitude as the vertical axis. An edge whose lon rises
        // across the point adds 1 when the cross product is positive, and an edge whose lon falls
        // subtracts 1 when it is negative.
        var c = 0
        for (i in 0 until list.size - 1) {
            if (((list[i].lon <= location.longitude) && (list[i + 1].lon > location.longitude))) {
                c += if ((((list[i + 1].lat - list[i].lat) * (location.longitude - list[i].lon) - (location.latitude - list[i].lat) * (list[i + 1].lon - list[i].lon)) > 0)) 1 else 0
            } else {
                if (((list[i + 1].lon <= location.longitude) && (list[i].lon > location.longitude))) {
                    c -= if ((((list[i + 1].lat - list[i].lat) * (location.longitude - list[i].lon) - (location.latitude - list[i].lat) * (list[i + 1].lon - list[i].lon)) < 0)) 1 else 0
                }
            }
        }
        // Example with (lat, lon) square (0,0), (0,1), (1,1), (1,0). Location (0.5, 0.5): only
        // edge (1,1)->(1,0) counts, its cross product is -0.5, so c = -1 and the result is IN.
        // Location (2, 0.5): the products are -2 and 1, c stays 0, and the result is OUT.
        return if (c != 0) {
            Containment.IN
        } else {
            Containment.OUT
        }
    }

    /**
     * 近隣判定用のGeoDataDBEntityListを取得or生成
     *
     * @param geoDBAccessor GeoDBAccessor
     * @param meshList as [ArrayList]<[String]>(メッシュコード文字列のリスト)
     * @param lat as [Double] 緯度
     * @param lon as [Double] 経度
     *
     * @return 円形エリアの距離順Listとポリゴンエリアのリストの[Pair]
     */
    fun detectNearby(
        geoDBAccessor: PP3GGeoDBAccessorIF,
        meshList: ArrayList<String>,
        lat: Double,
        lon: Double
    ): Pair<ArrayList<GeoDetectEntry>, ArrayList<GeoDetectEntry>> {
        // 判定用entryリストを作成する
        val geoDataList = geoDBAccessor.getGeoDataListByMeshList(meshList, null, null)
        // A null or empty query result, or records that all fail to parse, give two empty lists.
        if (!geoDataList.isNullOrEmpty()) {
            val geoDetectList = parseGeoDetectList(geoDataList)
            if (geoDetectList.size > 0) {
                val resultList = ArrayList<GeoDetectEntry>()
                val polygonList = ArrayList<GeoDetectEntry>()
                val circleMap = HashMap<GeoDetectEntry, Float>()
                for (geo in geoDetectList) {
                    if (geo.type == "circle") {
                        val unwrapCircle = geo.circle ?: continue
                        val geoLat = unwrapCircle.lat
                        val geoLon = unwrapCircle.lon
                        val geoRadius = unwrapCircle.radius
                        val results = FloatArray(1)
                        Location.distanceBetween(lat, lon, geoLat, geoLon, results)
                        // distanceBetween writes metres into results[0]. Subtracting the radius
                        // gives the distance to the circle's edge, negative inside: 50 m from a
                        // center with radius 100 gives -50.
                        circleMap[geo] = results[0] - geoRadius
                    } else {
                        polygonList.add(geo)
                    }
                }

                // toMap keeps the order set by DistanceComparator, so resultList follows it.
                val sortedCircleList = circleMap.toList().sortedWith(DistanceComparator()).toMap()
                for (sortData in sortedCircleList) {
                    resultList.add(sortData.key)
                }

                return Pair(resultList, polygonList)
            }
        }
        return Pair(arrayListOf(), arrayListOf())
    }
}
