// Stand-in for the AIBeacon SDK's API hosts (node.service.example:47607 and push.service.example,
// a vendor's servers, not to be had here), served on loopback through StubHttps. It answers each
// endpoint from the request in the shapes AIAPIRequest parses: an app (id, API key, service UUID)
// and its beacons' messages and details are what a test or the start example gives it; devices,
// contacts, custom parameters, uploads and stopped notifications are what the SDK sends.
package aibeaconserver

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import stubserver.StubHttps

object AIBeaconServer {
    class App(val apiKey: String, val serviceUuid: String, val locationCollection: Boolean)
    class Device(val appId: String, val aaid: String, val androidId: String, val token: String) {
        val customParams = JSONObject()
        val inside = HashSet<String>()
        var notificationsStoppedUntil = 0L
        var pings = 0
    }
    class Detail(val title: String, val message: String, val url: String, val minSdkVer: String)
    class Contact(val unitId: String, val uuid: String, val proximity: Int, val rssi: Int, val stayedTime: Long)

    val apps = ConcurrentHashMap<String, App>()
    val devices = ConcurrentHashMap<String, Device>()
    /** unitId of a beacon -> its messages (placeId -> nums). */
    val beaconMessages = ConcurrentHashMap<String, Map<String, List<Int>>>()
    /** "placeId,num" -> detail. */
    val details = ConcurrentHashMap<String, Detail>()
    val contacts = CopyOnWriteArrayList<Contact>()
    val contactUploads = CopyOnWriteArrayList<JSONObject>()
    val locationUploads = CopyOnWriteArrayList<JSONObject>()

    fun start() {
        StubHttps.serve("node.service.example", 47607) { handle(it) }
        StubHttps.serve("push.service.example", 443) { handle(it) }
    }

    fun reset() {
        listOf(apps, devices, beaconMessages, details).forEach { it.clear() }
        listOf(contacts, contactUploads, locationUploads).forEach { it.clear() }
    }

    private class Forbidden : Exception()

    private fun handle(exchange: HttpExchange) {
        val (status, reply) = try {
            200 to answer(exchange.requestURI.path, exchange)
        } catch (e: Forbidden) {
            403 to "forbidden"
        } catch (e: Exception) {
            400 to "bad request: $e"
        }
        val bytes = reply.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(path: String, exchange: HttpExchange): String {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (path == "/Gps/get-control/" || path == "/Gps/post-location/" || path == "/Ble/post-ib/") {
            val headers = exchange.requestHeaders
            val app = app(headers.getFirst("X-AIB-APP-ID"), headers.getFirst("X-AIB-API-KEY"))
            val device = devices[headers.getFirst("X-AIB-DEVICE-UUID") ?: ""]
            return when {
                device == null -> if (path == "/Gps/get-control/") JSONObject().put("error", "unknown device").toString() else "0"
                path == "/Gps/get-control/" -> JSONObject().put("availability", if (app.locationCollection) 1 else 0).toString()
                path == "/Ble/post-ib/" -> "1".also { contactUploads.add(JSONObject(body)) }
                else -> "1".also { locationUploads.add(JSONObject(body)) }
            }
        }
        val req = JSONObject(URLDecoder.decode(body.substringAfter("req="), "UTF-8"))
        val appId = req.optString("appId")
        val app = app(appId, req.optString("apiKey"))
        val data = req.opt("data")
        val fields = (data as? String)?.split(",") ?: emptyList()
        return when (path) {
            "/Get/" -> if (req.optString("mode") == "uuid") app.serviceUuid else "0"
            "/Areg/" -> if (fields.size == 4 && fields[1].isNotEmpty()) {
                devices[fields[1]] = Device(appId, fields[0], fields[3], fields[2])
                fields[1]
            } else ""
            "/Areg/custom-params/" -> {
                val json = data as JSONObject
                val device = devices[json.getString("uuid")] ?: return "0"
                val params = json.getJSONObject("params")
                params.keys().forEach { device.customParams.put(it, params.get(it)) }
                "1"
            }
            "/Ping/" -> devices[fields[0]]?.let { it.pings++; "1" } ?: "0"
            "/Apush/stop-global-notification/" -> devices[fields[0]]?.let {
                it.notificationsStoppedUntil = System.currentTimeMillis() / 1000 + fields[1].toLong(); "1"
            } ?: "0"
            "/Apush/reset-global-notification/" -> devices[fields[0]]?.let { it.notificationsStoppedUntil = 0; "1" } ?: "0"
            "/Ab/" -> contact(Contact(fields[0], fields[1], fields[2].toInt(), fields[3].toInt(), fields[4].toLong()))
            "/Sns/get-detail/" -> {
                val detail = details["${fields[0]},${fields[1]}"]
                if (detail == null) JSONObject().put("result", 0).toString()
                else JSONObject().put("result", 1).put("title", detail.title).put("message", detail.message)
                    .put("type", if (detail.url.isEmpty()) 0 else 1).put("url", detail.url)
                    .put("minSdkVer", detail.minSdkVer).toString()
            }
            else -> throw IllegalArgumentException(path)
        }
    }

    private fun app(appId: String?, apiKey: String?): App {
        val app = apps[appId ?: ""]
        if (app == null || app.apiKey != apiKey) throw Forbidden()
        return app
    }

    /** Records a registered device's contact; on entering one of the app's beacons, answers with its messages. */
    private fun contact(contact: Contact): String {
        val device = devices[contact.uuid] ?: return JSONObject().put("callback", false).toString()
        contacts.add(contact)
        val messages = beaconMessages[contact.unitId]
        val reply = JSONObject().put("callback", messages != null)
        val entered = synchronized(device) {
            if (contact.proximity == 0) device.inside.remove(contact.unitId).let { false } else device.inside.add(contact.unitId)
        }
        if (entered && messages != null && device.notificationsStoppedUntil <= System.currentTimeMillis() / 1000) {
            val list = JSONArray()
            messages.forEach { (placeId, nums) -> list.put(JSONObject().put("placeId", placeId).put("num", JSONArray(nums))) }
            reply.put("messageList", list)
        }
        return reply.toString()
    }
}
