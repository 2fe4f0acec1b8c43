/*
 * Computes a three-level grid code for a latitude and longitude, and moves it to neighbouring
 * cells. The constructor splits absolute coordinates into a first-level cell, an 8 by 8 second
 * level and a 10 by 10 third level, and keeps the signs in the south and west flags. formatCode
 * writes level 1, 2 or 3 from the current cells and flags. shift changes cells and flags in place,
 * carrying overflow to the parent level through recursion and clampToEdge, so formatCode called
 * after shift gives the neighbour's code.
 */
package jp.co.evvetro.ppsdk.geo.geodetect.meshcode

import java.util.Locale

// ==== Model =======================================================================
internal class MeshCode {
    /**
     * Used only by toString, equals and hashCode; shift never changes them.
     */
    private val lat: Double
    private val lon: Double

    // 1次メッシュ ~ 3次メッシュのコードを保存（配列のインデックスで階層を管理）
    private val cells: ArrayList<MeshCell>

    // 緯度経度のプラスマイナスの判定用
    private var south: Boolean = false
    private var west: Boolean = false

    /**
     * コンストラクタ
     *
     * @param lat 緯度
     * @param lon 経度
     */
    constructor(lat: Double, lon: Double) {
        this.lat = lat
        this.lon = lon
        this.cells = ArrayList()
        // A first-level latitude band is two thirds of a degree tall, so after multiplying by 1.5
        // the integer part is the band number; longitude bands are one degree wide.
        var workLat: Double = lat * 1.5 // 1次メッシュの緯度単位
        var workLon: Double = lon

        // 緯度経度マイナス判定
        if (workLat < 0) {
            this.south = true
            workLat *= -1
        }
        if (workLon < 0) {
            this.west = true
            workLon *= -1
        }

        val mesh1LatVal: Int = workLat.toInt()
        val mesh1LonVal: Int = workLon.toInt()
        val mesh1 = MeshCell(mesh1LatVal, mesh1LonVal)
        // lat: [mesh1LatVal].(doubleVal1)[mesh2...] / lon: [mesh1LonVal].(doubleVal2)[mesh2...]
        val doubleVal1: Double = (workLat - mesh1LatVal) * 8
        val doubleVal2: Double = (workLon - mesh1LonVal) * 8
        val mesh2LatVal: Int = doubleVal1.toInt()
        val mesh2LonVal: Int = doubleVal2.toInt()
        val mesh2 = MeshCell(mesh2LatVal, mesh2LonVal)
        val doubleVal3: Double = doubleVal1 - mesh2LatVal
        val doubleVal4: Double = doubleVal2 - mesh2LonVal
        val mesh3LatVal: Int = (doubleVal3 * 10).toInt()
        val mesh3LonVal: Int = (doubleVal4 * 10).toInt()
        val mesh3 = MeshCell(mesh3LatVal, mesh3LonVal)
        this.cells.add(mesh1)
        this.cells.add(mesh2)
        this.cells.add(mesh3)
    }

    /**
     * メッシュコード文字列を作成
     * <meshCode:String> メッシュコード（ハイフンなし）
     */
    fun formatCode(meshNum: Int): String {
        // Continuing the example, meshNum 3 gives 53394610. meshNum 1 stops after the first level,
        // 2 adds the second level, and any other value adds both lower levels.
        val sb = StringBuilder()
        if (this.south) sb.append("S")
        if (this.west) sb.append("W")
        sb.append(
            when {
                // A latitude part of 100 or more goes in brackets. A longitude part of 100 or more
                // drops the hundred, while one below 100 goes in brackets.
                cells[0].getLatPart() < 100 -> String.format(Locale.US, "%1\$02d", cells[0].getLatPart())
                else -> String.format(Locale.US, "[%1\$02d]", cells[0].getLatPart()) // 100以上の場合
            }
        ).append(
            when {
                cells[0].getLonPart() >= 100 -> String.format(
                    Locale.US,
                    "%1\$02d",
                    cells[0].getLonPart() - 100
                ) // 100以上の場合(下2桁)
                else -> String.format(Locale.US, "[%1\$02d]", cells[0].getLonPart())
            }
        )
        // N次メッシュを拡張していく
        // 1次メッシュか2次メッシュの場合は格納してスキップ
        if (meshNum != 1) {
            sb.append(cells[1].getLatPart())
                .append(cells[1].getLonPart())
            if (meshNum != 2) {
                sb.append(cells[2].getLatPart())
                    .append(cells[2].getLonPart())
            }
        }
        return sb.toString()
    }

    /**
     * Used after the parent cell has moved. It writes the upper limit or 0 into one lower-level
     * index, because indices count away from the equator and the zero meridian. In the north,
     * SOUTH writes 0 to latitude and NORTH writes the limit; in the south, the reverse.
     */
    private fun clampToEdge(meshNum: Int, direction: Direction) {
        val upperLimit: Int = if (meshNum == 2) 7 else 9
        val idx: Int = meshNum - 1
        when (direction) {
            Direction.NORTH -> {
                if (!south) cells[idx].setLatPart(upperLimit) else cells[idx].setLatPart(0)
            }
            Direction.SOUTH -> {
                if (south) cells[idx].setLatPart(upperLimit) else cells[idx].setLatPart(0)
            }
            Direction.EAST -> {
                if (!west) cells[idx].setLonPart(upperLimit) else cells[idx].setLonPart(0)
            }
            Direction.WEST -> {
                if (west) cells[idx].setLonPart(upperLimit) else cells[idx].setLonPart(0)
            }
        }
    }

    /**
     *  対象のメッシュを指定の方向へシフト
     */
    fun shift(meshNum: Int, direction: Direction): MeshCode {
        // 1次～3次メッシュのみ対象
        if (meshNum in 1..3) {
            // Because cells store magnitudes, a move away from the equator or zero meridian adds
            // 1. For example, SOUTH adds 1 in the southern hemisphere.
            val plus: Boolean =
                direction == Direction.NORTH && !south || direction == Direction.SOUTH && south || direction == Direction.EAST && !west || direction == Direction.WEST && west
            val calcVal: Int = if (plus) 1 else -1
            when (meshNum) {
                1 -> {
                    when (direction) {
                        Direction.NORTH -> {
                            // At latitude index 0, a move toward the equator only flips the flag
                            // and keeps index 0, since the cell across it is also index 0.
                            if (south && cells[0].getLatPart() == 0) {
                                // 北と南の入れ替え 赤道行き
                                south = false
                            } else {
                                cells[0].setLatPart(cells[0].getLatPart() + calcVal)
                            }
                        }
                        Direction.SOUTH -> {
                            if (!south && cells[0].getLatPart() == 0) {
                                // 北と南の入れ替え 赤道行き
                                south = true
                            } else {
                                cells[0].setLatPart(cells[0].getLatPart() + calcVal)
                            }
                        }
                        // Longitude parts run 0..179. Stepping past 179 flips west and keeps 179
                        // (the 180 degree line); stepping toward the other side from 0 flips the
                        // flag and keeps 0.
                        Direction.EAST -> {
                            if (!west && cells[0].getLonPart() == 179) {
                                // 東から西へ(経度 180/-180度での入れ替え)
                                west = true
                            } else if (west && cells[0].getLonPart() == 0) {
                                // 西と東の入れ替え 0度経線へ
                                west = false
                            } else {
                                cells[0].setLonPart(cells[0].getLonPart() + calcVal)
                            }
                        }
                        Direction.WEST -> {
                            if (!west && cells[0].getLonPart() == 0) {
                                // 東から西へ(0度経線での入れ替え)
                                west = true
                            } else if (west && cells[0].getLonPart() == 179) {
                                // 西から東へ(経度 180/-180度での入れ替え)
                                west = false
                            } else {
                                cells[0].setLonPart(cells[0].getLonPart() + calcVal)
                            }
                        }
                    }
                }
                else -> {
                    // 次元が下のメッシュは0~9 or 0~7
                    val upperLimit: Int = if (meshNum == 2) 7 else 9
                    val idx = meshNum - 1
                    when (direction) {
                        Direction.NORTH, Direction.SOUTH -> {
                            // An out-of-range index carries to the parent level: shift(idx,
                            // direction) moves level meshNum-1. Then clampToEdge sets this index
                            // for direction.opposite(), using the flags as the parent left them.
                            // Example: a northern level-2 latitude of 7 moved NORTH becomes 8, so
                            // the first-level latitude rises by 1. If the clamp direction is
                            // SOUTH, the index then becomes 0.
                            cells[idx].setLatPart(cells[idx].getLatPart() + calcVal)
                            // 上限/下限チェック 範囲外の場合再帰処理
                            if (cells[idx].getLatPart() > upperLimit || cells[idx].getLatPart() < 0) {
                                // 再帰処理
                                shift(idx, direction)
                                // 再帰から戻ってきたら反対方向へ切り詰める
                                clampToEdge(meshNum, direction.opposite())
                            }
                        }
                        Direction.EAST, Direction.WEST -> {
                            cells[idx].setLonPart(cells[idx].getLonPart() + calcVal)
                            // 上限/下限チェック 範囲外の場合再帰処理
                            if (cells[idx].getLonPart() > upperLimit || cells[idx].getLonPart() < 0) {
                                // 再帰処理
                                shift(idx, direction)
                                // 再帰から戻ってきたら反対方向へ切り詰める
                                clampToEdge(meshNum, direction.opposite())
                            }
                        }
                    }
                }
            }
        }
        // Returns this same, now changed, instance; a meshNum outside 1..3 leaves it unchanged.
        return this
    }

    override fun toString(): String {
        return "PP3GMeshCode(lat=$lat, lon=$lon)"
    }

    /**
     * Only lat and lon are compared, so a shifted code still equals an unshifted one built from
     * the same coordinates. compareTo counts NaN as equal to itself and keeps 0.0 and -0.0 apart,
     * which matches Double.hashCode.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is MeshCode -> false
            else -> this.lat.compareTo(other.lat) == 0 &&
                    this.lon.compareTo(other.lon) == 0
        }
    }

    override fun hashCode(): Int {
        var result = lat.hashCode()
        result = 31 * result + lon.hashCode()
        return result
    }
}
