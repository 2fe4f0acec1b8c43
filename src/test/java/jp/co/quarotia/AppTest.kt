/*
 * Base for Robolectric tests that each run as one app process. The application exists before every
 * test. MainActivity is built only when a test first reads controller, activity or dart, and
 * channel calls go through that activity's DartExecutor. JUnit runs startProcess before subclass
 * @Before methods and endProcess after subclass @After methods.
 */
package jp.co.quarotia

import android.os.Looper
import app.integration.FlutterBridge
import app.integration.LocationTracker
import io.flutter.embedding.engine.dart.DartExecutor
import jp.co.bradavio.AIBeaconSDK.createProviders
import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.co.quarotia.activity.MainActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * A test that starts the app (Robolectric makes the application, the test MainActivity) and
 * plays the Dart side of its channels through the Flutter stand-in.
 */
abstract class AppTest {
    /**
     * Lazy: setup() runs create, start and resume at first use, and a test's later pause or stop
     * acts on this same instance.
     */
    val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    val activity: MainActivity get() = controller.get()
    val app get() = QuarotiaFlutterApplication.instance!!
    val dart: DartExecutor get() = activity.flutterEngine!!.dartExecutor

    /** Android's part of the process start beside the application: the manifest's providers (the default FirebaseApp). */
    @Before
    fun startProcess() = createProviders(app)

    /** Runs the main looper, delays included, until [done] holds or 20 s of app time, kept in step with real time, have passed. */
    fun runUntil(done: () -> Boolean) {
        // Each round advances the main looper's clock by 50 ms, then sleeps 50 ms so other threads
        // progress; 400 rounds make 20 s. On timeout it just returns, leaving the caller's
        // assertion to fail.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(50)
        }
    }

    /** Calls [method] on the app channel as Dart does, with "parameters" as JSON text; the first reply. */
    fun call(method: String, params: String? = null): Any? {
        // Null params send no argument map at all.
        val reply = dart.callFromDart(CHANNEL, method, params?.let { mapOf("parameters" to it) })
        runUntil { reply.answers.isNotEmpty() }
        // first() throws if no answer came within runUntil's 20 s.
        return reply.answers.first()
    }

    fun callJson(method: String, params: String? = null) = JSONObject(call(method, params) as String)

    /** The calls native code made to Dart on the app channel, by method name. */
    fun sentToDart(method: String) = dart.sentToDart.filter { it.first == CHANNEL && it.second.method == method }.map { it.second }

    /**
     * Forgets the singletons the app keeps for its one process, so that the next test's
     * application starts them afresh as a new process would.
     */
    @After
    fun endProcess() {
        for (holder in listOf(FlutterBridge::class.java, LocationTracker::class.java)) {
            // These are static fields, hence the null receiver.
            holder.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        QuarotiaFlutterApplication.aiBeaconInitialized = false
        awaitPpsdkStart()
    }

    /** Lets the PPSDK start's thread, whose callback gets the SDK by this test's application, end in this test. */
    fun awaitPpsdkStart() {
        // Does nothing when no manager or no thread exists; join gives up after 10 s without
        // error.
        PPSDKManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null)?.let {
            (PPSDKManager::class.java.getDeclaredField("mAppAuthThread").apply { isAccessible = true }.get(it) as Thread?)?.join(10000)
        }
    }

    companion object {
        const val CHANNEL = "jp.co.quarotia_app/native"
    }
}
