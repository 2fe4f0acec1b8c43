/*
 * Handles each object downloaded during a notice update. It either stores the app-frequency file
 * or parses the first notice of a notice file and registers it in the notice DB. Failures are
 * recorded in the shared conditionalFlagRef, which the owning scan reads afterwards. The
 * lastUpdateTimeRef holds the app-frequency timestamp captured during that scan. The callback may
 * also raise the persisted conditional-notice flag when a downloaded notice carries "conditions".
 */
package jp.co.evvetro.ppsdk.notice.noticeresource

import android.content.Context
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3Obj
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeDBEntity
import kotlin.jvm.internal.Ref
import org.json.JSONException
import org.json.JSONObject

class NoticeResourceFileCallback(
    private val conditionalFlagRef: Ref.BooleanRef,
    private val manager: NoticeResourceManager,
    private val lastUpdateTimeRef: Ref.LongRef,
) : (PP3CS3Obj, String?) -> Unit {

    override fun invoke(obj: PP3CS3Obj, data: String?) {
        // A missing body counts as a failed update and nothing is stored for this object.
        if (data == null) {
            this.conditionalFlagRef.element = true
            return
        }
        // The app-frequency file is stored with the timestamp the scan recorded for it. A rejected
        // file is only logged and does not mark the update as failed.
        if (obj.url.contains("appfrequency.json.gz")) {
            if (
                !this.manager.noticeContext.appFrequencyAccessor.setAppFrequency(
                    data,
                    this.lastUpdateTimeRef.element,
                )
            ) {
                this.manager.sdkContext.debugLogGenerator.generateDebugLog(
                    "debug",
                    "異常なアプリフリークエンシーファイル：${obj.url}",
                    null,
                )
            }
        } else {
            try {
                // Only the first element of "notices" is stored, and its "id" becomes the DB key.
                val noticeObj = JSONObject(data).getJSONArray("notices").getJSONObject(0)
                val sharedPreferences = this.manager.sdkContext.applicationContext.getSharedPreferences(
                    "jp.evvetro.ppsdk3.pp3n_notice_resource",
                    Context.MODE_PRIVATE,
                )
                val noticeConditionFlag = sharedPreferences.getBoolean(
                    "conditional_notice_flg",
                    false,
                )

                // Once the flag is true it is not written again. Because the manager writes with
                // apply(), a later read in the same process already sees true.
                if (!noticeConditionFlag && noticeObj.has("conditions")) {
                    this.manager.setConditionalNoticeFlag(true)
                }

                // クエリ部分を除いたパスを保存する
                var path = obj.url
                // The URL carries the "?t=…&uuid=…" query added by the scan. Without it, the
                // stored path equals the indexPath that the next scan compares against DB paths.
                val index = obj.url.indexOf("?", 0)
                if (index != -1) {
                    path = obj.url.substring(0, index)
                }

                val entity = PP3NNoticeDBEntity().apply {
                    this.noticeID = noticeObj.getInt("id")
                    this.noticeData = noticeObj.toString()
                    this.noticeS3FilePath = path
                    this.lastUpdateTime = obj.s3FileLastModified
                }

                val register = this.manager.noticeContext.noticeDBAccessor.registerNoticeData(entity)

                // A null or zero result from registration marks the update as failed.
                if (register == null || register < 1) {
                    this.conditionalFlagRef.element = true
                }
            } catch (e: JSONException) {
                // A malformed notice file is skipped with a log entry and does not mark the update
                // as failed.
                this.manager.sdkContext.debugLogGenerator.generateDebugLog(
                    "debug",
                    "通知リソースの登録をスキップ(ファイル異常)：${obj.url}",
                    null,
                )
            } catch (e: Exception) {
                // Any other error, for example from preferences or the DB, marks the update as
                // failed.
                this.conditionalFlagRef.element = true
            }
        }
    }
}
