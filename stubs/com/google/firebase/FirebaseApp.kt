// Stand-in for Firebase's app registry (a Google cloud service, not served here): named apps with
// their options, and the components the project gets from an app (FirebaseMessaging).
package com.google.firebase

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging

class FirebaseOptions private constructor(
    private val applicationId: String,
    private val projectId: String?,
    private val apiKey: String,
    private val gcmSenderId: String?,
) {
    fun getApplicationId() = applicationId
    fun getProjectId() = projectId
    fun getApiKey() = apiKey
    fun getGcmSenderId() = gcmSenderId

    class Builder {
        private var applicationId = ""
        private var projectId: String? = null
        private var apiKey = ""
        private var gcmSenderId: String? = null
        fun setApplicationId(id: String) = apply { applicationId = id }
        fun setProjectId(id: String?) = apply { projectId = id }
        fun setApiKey(key: String) = apply { apiKey = key }
        fun setGcmSenderId(id: String?) = apply { gcmSenderId = id }
        /**
         * This builds even with an empty applicationId or apiKey. Firebase's builder fails its
         * check when either one is empty.
         */
        fun build() = FirebaseOptions(applicationId, projectId, apiKey, gcmSenderId)
    }
}

class FirebaseApp private constructor(val applicationContext: Context, private val name: String, private val options: FirebaseOptions) {
    private val components = HashMap<Class<*>, Any>()

    fun getName() = name
    fun getOptions() = options

    @Suppress("UNCHECKED_CAST")
    fun <T> get(type: Class<T>): T = synchronized(components) {
        components.getOrPut(type) {
            // Only FirebaseMessaging is served here, and any other type fails with
            // IllegalArgumentException. A real FirebaseApp serves every registered component.
            require(type == FirebaseMessaging::class.java) { "no component $type" }
            FirebaseMessaging(this)
        } as T
    }

    companion object {
        const val DEFAULT_APP_NAME = "[DEFAULT]"
        private val apps = LinkedHashMap<String, FirebaseApp>()

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) { ArrayList(apps.values) }

        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp =
            initializeApp(context, options, DEFAULT_APP_NAME)

        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions, name: String): FirebaseApp = synchronized(apps) {
            check(name !in apps) { "FirebaseApp name $name already exists!" }
            FirebaseApp(context.applicationContext, name, options).also { apps[name] = it }
        }

        /** Forgets every app, as a new process starts without them (tests). */
        @JvmStatic
        fun clearInstancesForTest() = synchronized(apps) { apps.clear() }

        @JvmStatic
        fun getInstance(): FirebaseApp = getInstance(DEFAULT_APP_NAME)

        @JvmStatic
        fun getInstance(name: String): FirebaseApp = synchronized(apps) {
            apps[name] ?: throw IllegalStateException("FirebaseApp with name $name doesn't exist.")
        }
    }
}
