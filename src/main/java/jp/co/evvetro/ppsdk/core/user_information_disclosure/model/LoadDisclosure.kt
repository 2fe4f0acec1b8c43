/*
 * Fetches the disclosure JSON on the IO dispatcher, parses it on Default, then calls back on the
 * caller's own context, so a caller on the main thread receives the entity there.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure.model

import android.text.TextUtils
import jp.co.evvetro.ppsdk.core.user_information_disclosure.entity.DisclosureEntity
import jp.co.evvetro.ppsdk.core.util.JsonFields
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Fetches and parses on separate contexts. The callback always receives an entity: the error
 * entity when the fetch or the parse yields nothing.
 */
internal suspend fun DisclosureModel.loadDisclosure(callback: (DisclosureEntity) -> Unit) {
    val response = withContext(Dispatchers.IO) {
        // The name data.json.gz is appended to the model's urlPath.
        fetchText("${urlPath}/data.json.gz")
    }

    val disclosure = withContext(Dispatchers.Default) {
        if (null != response) {
            parseDisclosure(response)
        } else {
            null
        }
    }

    callback(disclosure ?: DisclosureModel.createErrorEntity())
}

/**
 * Returns null for empty or malformed JSON, for a status other than 2000, for a missing data
 * object, or when content is null.
 */
private fun parseDisclosure(jsonStr: String): DisclosureEntity? {

    var entity: DisclosureEntity? = null
    if (!TextUtils.isEmpty(jsonStr)) {

        try {
            // Malformed JSON throws here, and the catch below turns it into null.
            val responseObj = JSONObject(jsonStr)
            // A missing or JSON-null status_code becomes -1, which never equals 2000.
            val status = if (!responseObj.isNull("status_code") && responseObj.has("status_code")) {
                // getInt also accepts the string "2000" and converts it to the number.
                responseObj.getInt("status_code")
            } else {
                -1
            }
            if (2000 == status) {
                // A missing or non-object data value throws, so it also ends in null.
                val dataObj = responseObj.getJSONObject("data")
                // For example, {"status_code":2000,"data":{"content":"x"}} gives an entity with
                // content "x" and a null title.
                val parsed = DisclosureEntity().apply {
                    title = JsonFields.getString("title", dataObj)
                    content = JsonFields.getString("content", dataObj)
                }
                // Only content decides acceptance; title may still be null.
                if (null != parsed.content) {
                    // 必須ではない
                    JsonFields.getString("image_url", dataObj)
                    JsonFields.getString("supplement", dataObj)
                    JsonFields.getString("link", dataObj)
                    JsonFields.getString("link_text", dataObj)
                    // entity stays null on every path that doesn't reach this line.
                    entity = parsed
                }
            }
        } catch (e: Exception) {
        }
    }
    return entity
}
