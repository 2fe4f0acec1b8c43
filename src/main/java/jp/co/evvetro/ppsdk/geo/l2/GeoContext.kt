/*
 * Creates and holds the geo components. setupComponent must run before any property is read,
 * because all of them are lateinit and would throw UninitializedPropertyAccessException. It must
 * also run before setupCallback, which registers the tasks and callbacks of the resource and
 * detection managers.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.os.HandlerThread
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.geo.geodetect.GeoDetectManager
import jp.co.evvetro.ppsdk.geo.geolog.GeoLogGenerator
import jp.co.evvetro.ppsdk.geo.georesource.GeoResourceManager
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoContextIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDetectManagerIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoLogGeneratorIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoResourceManagerIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoStateAccessorIF
import jp.co.evvetro.ppsdk.geo.storage.GeoStateProvider
import jp.co.evvetro.ppsdk.geo.store.db.GeoDatabaseAccessor

/**
 * ジオライブラリの構成要素を保持する
 */
internal class GeoContext(private val sdkContext: PP3CSDKContextIF) : PP3GGeoContextIF {
    override lateinit var geoThread: HandlerThread
    override lateinit var geoDBAccessor: PP3GGeoDBAccessorIF
    override lateinit var geoStateAccessor: PP3GGeoStateAccessorIF
    override lateinit var geoResourceManager: PP3GGeoResourceManagerIF
    override lateinit var geoLogGenerator: PP3GGeoLogGeneratorIF
    override lateinit var geoDetectManager: PP3GGeoDetectManagerIF

    fun setupComponent() {
        // The thread is started here, so its looper exists before anything posts to it.
        geoThread = HandlerThread("PPSDK3G:GeoThread").apply { start() }
        geoDBAccessor = GeoDatabaseAccessor(sdkContext.applicationContext)
        geoStateAccessor = GeoStateProvider(sdkContext)
        geoLogGenerator = GeoLogGenerator(sdkContext)
        // These two are built last because both receive this context, and its other components are
        // already assigned by then.
        geoResourceManager = GeoResourceManager(sdkContext, this)
        geoDetectManager = GeoDetectManager(sdkContext, this)
    }

    fun setupCallback() {
        geoResourceManager.setup()
        geoDetectManager.setup()
    }
}
