/*
 * Adds one to the reserved count stored in AppPrefs and decides whether to suggest asking the user
 * for a review. The threshold is read from shouldRequestReviewCount in the parameters or defaults
 * to 3. A review is suggested only when none was asked before and the new count has reached the
 * threshold.
 */
package app.bridge

import android.content.Context
import android.util.Log
import logic.BaseLogic
import logic.JsonActionHandler
import org.json.JSONObject
import prefs.AppPrefs

/**
 * 当アプリ処理を行うLogicクラス
 *
 */
class CountupReservedLogic: BaseLogic(), JsonActionHandler {
    companion object {
        private const val TAG = "CountupReservedLogic"

        private const val DEFAULT_THRESHOLD = 3
    }

    override fun handle(ctx: Context, jsonobj: JSONObject?): JSONObject {
        val response = createResult()
        var shouldRequestReviewCount = DEFAULT_THRESHOLD
        try {
            jsonobj?.takeIf { it.has("shouldRequestReviewCount") }?.apply {
                shouldRequestReviewCount = getInt("shouldRequestReviewCount")
            }

            // The count is read back after writing, so reservedCnt is the stored value: a stored 2
            // becomes 3, which with the default threshold of 3 makes shouldAskReview true.
            val cnt = AppPrefs.getReservedCount(ctx)
            AppPrefs.setReservedCount(ctx, cnt+1)

            val reservedCnt = AppPrefs.getReservedCount(ctx)        // 現在の予約数
            // Only the exact string "true" counts as already asked; any other stored value counts
            // as not asked.
            val isReviewAsked = "true" == AppPrefs.getReviewAsked(ctx)     // レビューユーザ

            var shouldAskReview = false
            Log.d(TAG, "@@@ after count:$reservedCnt/ isReviewAsked*$isReviewAsked / threshold: $shouldRequestReviewCount")

            if (!isReviewAsked
                && reservedCnt >= shouldRequestReviewCount) {
                shouldAskReview = true
            }

            Log.d(TAG, "@@@ shouldAskReview: $shouldAskReview")
            response.put("reservedCnt", reservedCnt)
            response.put("isReviewAsked", isReviewAsked)
            response.put("shouldAskReview", shouldAskReview)
            response.put("shouldOpenReviewByNativeAPI", false)
            response.success()
        } catch (th: Throwable) {
            Log.e(TAG, "error occured,", th)
            response.put("exception", th.toString())
            response.failure()
        }

        return response
    }
}
