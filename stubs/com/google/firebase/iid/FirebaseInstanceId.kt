// Stand-in for Firebase instance ids (a Google cloud service, not served here): the device makes
// its own token, one per sender, kept for the process.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException
import java.util.UUID

interface InstanceIdResult {
    val id: String
    val token: String
}

class FirebaseInstanceId private constructor() {
    private val id = UUID.randomUUID().toString()
    private val tokens = HashMap<String, String>()

    val instanceId: Task<InstanceIdResult>
        get() {
            val token = getToken("", "FCM")
            return Tasks.forResult(object : InstanceIdResult {
                override val id = this@FirebaseInstanceId.id
                override val token = token
            })
        }

    @Throws(IOException::class)
    fun getToken(senderId: String, scope: String): String = synchronized(tokens) {
        // The token is made locally and never sent anywhere. The real getToken obtains it from
        // Firebase's server and may block.
        tokens.getOrPut("$senderId/$scope") { "$id:${UUID.randomUUID()}" }
    }

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}
