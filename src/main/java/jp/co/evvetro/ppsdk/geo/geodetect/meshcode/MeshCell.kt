/*
 * Mesh helpers: a mutable pair of latitude and longitude cell numbers, compass directions, and a
 * builder for the mesh codes that cover a point and its eight neighbours at a chosen level.
 */
package jp.co.evvetro.ppsdk.geo.geodetect.meshcode

/**
 * 1階層分のメッシュ（緯度方向・経度方向の番号）
 */
internal class MeshCell(private var latPart: Int, private var lonPart: Int) {
    fun getLatPart(): Int = latPart
    fun setLatPart(value: Int) { latPart = value }
    fun getLonPart(): Int = lonPart
    fun setLonPart(value: Int) { lonPart = value }
}

internal enum class Direction {
    NORTH, SOUTH, EAST, WEST;

    fun opposite(): Direction = when (this) {
        NORTH -> SOUTH
        SOUTH -> NORTH
        EAST -> WEST
        WEST -> EAST
    }
}

/**
 * 現在位置のメッシュと周囲8メッシュのコード（指定次数）
 */
internal object MeshCodeUtil {
    fun toMeshCodes(lat: Double, lon: Double, meshLevel: Int): ArrayList<String> {
        val codes = ArrayList<String>()
        // There are nine moves: stay put, four straight steps and four diagonal pairs. Each move
        // is applied to a fresh MeshCode, so shifts never add up across moves.
        val moves = listOf(
            listOf(), listOf(Direction.NORTH), listOf(Direction.SOUTH), listOf(Direction.EAST), listOf(Direction.WEST),
            listOf(Direction.NORTH, Direction.EAST), listOf(Direction.NORTH, Direction.WEST),
            listOf(Direction.SOUTH, Direction.EAST), listOf(Direction.SOUTH, Direction.WEST)
        )
        for (move in moves) {
            val mesh = MeshCode(lat, lon)
            move.forEach { mesh.shift(meshLevel, it) }
            val code = mesh.formatCode(meshLevel)
            // Duplicate codes are skipped, so the list holds at most nine codes in move order,
            // with the point's own cell first.
            if (!codes.contains(code)) codes.add(code)
        }
        return codes
    }
}
