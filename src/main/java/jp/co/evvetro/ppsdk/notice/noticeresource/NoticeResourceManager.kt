/*
 * Keeps the local notice store in step with the notice files listed on S3. It also drives when
 * that sync runs. updateNoticeFiles merge-walks the paged S3 index against the DB paths in name
 * order, deletes rows whose files are gone, and queues new or changed files for download through
 * NoticeResourceFileCallback. performUpdateCheck and fetchUserInfo both serialize on the companion
 * lock. runUpdateCallback and runUpdateInBackground chain the two calls and record
 * "notice_update_last_time" only when both succeed. The persisted conditional-notice flag is
 * cleared before each update and rebuilt from the stored notices, and it decides whether
 * fetchUserInfo calls the network.
 */
package jp.co.evvetro.ppsdk.notice.noticeresource

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import java.security.MessageDigest
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3IndexDataEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3Obj
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ObjIndex
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeContextIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeResourceManagerIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeS3FilePathEntity
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class NoticeResourceManager(
    val sdkContext: PP3CSDKContextIF,
    val noticeContext: PP3NNoticeContextIF,

) : PP3NNoticeResourceManagerIF {
    companion object {
        /**
         * Shared by every instance, so update checks and user-info requests never run
         * concurrently.
         */
        val lock: Any = Any()
        /**
         * Last notice state read by updateState. Both the update callbacks and performUpdateCheck
         * refuse to work while it is false.
         */
        var updateEnabled: Boolean = false
    }

    /**
     * Registers a periodic update task and an S3 notice callback as soon as the manager is
     * constructed.
     */
    init {
        val s3Callback = PP3NNoticeS3Callback(this)

        val task = PP3NNoticeUpdateTask(this.sdkContext, this)

        this.sdkContext.taskManager.addTask(task, true)
        this.sdkContext.s3ResourceManager.addNoticeCallback(
            "PP3NNoticeResourceManager_CallBack",
            s3Callback,
        )
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously, so
     * reads in the same process see the new value straight away.
     */
    fun setConditionalNoticeFlag(flg: Boolean) {
        val editor = this.sdkContext.applicationContext.getSharedPreferences(
            "jp.evvetro.ppsdk3.pp3n_notice_resource",
            Context.MODE_PRIVATE,
        ).edit()
        editor.putBoolean(
            "conditional_notice_flg",
            flg,
        )
        editor.apply()
    }

    /**
     * Returns false if an index page, a DB page or a deletion fails, or if a download failure was
     * already recorded when getMultiObj returns. Files queued before a failure are still
     * downloaded.
     */
    fun updateNoticeFiles(
    ): Boolean {
        val hashAndroid = "android/" + this.sdkContext.applicationContext.packageName

        // SHA-256 gives 32 bytes, so the folder segment is always 64 lowercase hex characters.
        val digestAndroid: String = MessageDigest.getInstance("SHA-256").digest(
            hashAndroid.toByteArray(),
        ).joinToString("") { "%02x".format(it) }

        var s3FileFolder = "ppsdk3-s3/" + digestAndroid + "/notice/list/"

        // files holds the remaining S3 keys of the current index page. allFileTmp collects every
        // object to download after the scan.
        var files: MutableList<PP3CS3IndexDataEntity> = mutableListOf()
        var allFileTmp: MutableList<PP3CS3Obj> = mutableListOf()

        // 処理に失敗した場合に true になる
        val conditionalFlagRef = Ref.BooleanRef()
        // The stored update time and the user uuid go into every requested URL as the
        // "?t=…&uuid=…" query.
        val beforeLastUpdateTime = this.sdkContext.appSettingAccessor.noticeResourceUpdateTime
        var getList = true
        var page = 0
        // Set from the app-frequency entry during the scan and read by the callback when that file
        // is stored.
        val lastUpdateTimeRef = Ref.LongRef()

        val takeUuid = "&uuid=${this.sdkContext.userDataAccessor.uuid}"
        val takeUpdateTimeUuid = "?t=${beforeLastUpdateTime}$takeUuid"

        var s3Index: PP3CS3ObjIndex?
        var pathLast = ""

        var indexPath: String?
        var filePath: String?
        var lastFilePath: String? = null
        // results holds the current page of DB paths. hasMoreResults turns false once a page comes
        // back shorter than 1000 rows.
        var results: MutableList<PP3NNoticeS3FilePathEntity>? = null
        var hasMoreResults = true

        // Each pass consumes at most one S3 key or one DB row. The loop ends when both sides are
        // exhausted or a fetch fails.
        scan@ while (true) {
            // Index pages are fetched in order only after the current one is used up. For example,
            // page 2 requests "index2.json.gz?t=…&uuid=…" under the folder.
            if (files.size == 0 && getList) {
                page += 1
                val keyPath = "index${page}.json.gz${takeUpdateTimeUuid}"
                s3Index = this.sdkContext.s3ResourceAccessor.listObjects(
                    s3FileFolder + keyPath,
                )

                if (s3Index == null) {
                    conditionalFlagRef.element = true
                    break@scan
                } else {
                    // isTruncated says whether another index page follows. The page prefix is
                    // joined to each key to form its full path.
                    getList = s3Index.isTruncated
                    pathLast = s3Index.prefix
                    files = s3Index.files.toMutableList()
                }
            }

            // Read as results == null || (results.size == 0 && hasMoreResults). The first pass
            // always loads a page, and later passes load one only when the current page is empty
            // and more rows exist.
            if (results == null ||
                results.size == 0 &&
                hasMoreResults
            ) {
                // lastFilePath, the last S3 path handled, is the starting point for the next page
                // of DB paths.
                results = this.noticeContext.noticeDBAccessor.getNoticeS3FilePathDataList(
                    lastFilePath,
                    1000,
                )

                if (results == null) {
                    conditionalFlagRef.element = true
                    break@scan
                } else if (results.size < 1000) {
                    hasMoreResults = false
                }
            }

            // Stops only when no S3 key or DB row is left on either side and no page of either
            // remains.
            if (files.isEmpty() && !getList && results.isEmpty() && !hasMoreResults) {
                break@scan
            } else {
                // Keys ending in "/" are folder entries and are dropped without comparison.
                if (files.size > 0 && files[0].s3Key.endsWith("/")) {
                    files.removeAt(0)
                } else {
                    indexPath = null

                    if (files.size > 0) {
                        indexPath = pathLast + files[0].s3Key
                    }

                    filePath = null

                    if (results.size > 0) {
                        filePath = results[0].noticeS3FilePath
                    }

                    // The app-frequency file is not kept in the notice DB, so it never enters the
                    // name merge.
                    if (indexPath != null && indexPath.endsWith("appfrequency.json.gz")) {
                        val file = this.noticeContext.appFrequencyAccessor.getAppFrequency()
                        var before: Long? = null

                        if (file != null) {
                            before = this.noticeContext.appFrequencyAccessor.getAppFrequencyTime()
                        }

                        lastUpdateTimeRef.element = files[0].fileLastModified.toLong()

                        // It is downloaded when nothing is stored, or when a stored time exists
                        // and differs from the listed one. A stored file with no time is left
                        // alone.
                        if (file == null || before != null && before != lastUpdateTimeRef.element) {
                            allFileTmp.add(
                                PP3CS3Obj(
                                    pathLast + files[0].s3Key + takeUpdateTimeUuid,
                                    files[0].fileLastModified,
                                ),
                            )
                        }

                        files.removeAt(0)
                        continue@scan
                    } else if (filePath != null && results[0].lastUpdateTime.contains("Z")) {
                        val entity = results[0]
                        val time = results[0].lastUpdateTime

                        // ISO 8601 形式の日時をミリ秒の文字列に変換する
                        val converted: String? =
                            try {
                                // Parsing is fixed to UTC with a literal 'Z' and exactly three
                                // fractional digits. Other layouts throw and fall back to "".
                                val format: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                                format.timeZone = TimeZone.getTimeZone("UTC")
                                val date: Date? = format.parse(time)
                                date?.time?.toString()
                            } catch (e: Exception) {
                                null
                            }

                        entity.lastUpdateTime = converted ?: ""
                    }

                    // S3 の一覧と DB のパスを名前順に突き合わせる
                    if (filePath == null && indexPath != null ||
                        filePath != null && indexPath != null && indexPath < filePath
                    ) {
                        // S3 path sorts before the DB path, or the DB is exhausted, so the file is
                        // new. Example: keys a, c against DB paths b, c gives: a is downloaded,
                        // then b is deleted, then c is compared by timestamp.
                        allFileTmp.add(
                            PP3CS3Obj(
                                pathLast + files[0].s3Key + takeUpdateTimeUuid,
                                files[0].fileLastModified,
                            ),
                        )

                        // lastFilePath moves forward only when an S3 key is consumed. Deleted rows
                        // do not move it.
                        files.removeAt(0)
                        lastFilePath = indexPath
                    } else if (indexPath == null && filePath != null ||
                        filePath != null && indexPath != null && indexPath > filePath
                    ) {
                        // DB path sorts before the S3 path, or S3 is exhausted, so the file is
                        // gone from S3 and its row is deleted. A failed delete aborts the scan.
                        if (this.noticeContext.noticeDBAccessor.deleteNoticeDataByNoticeS3FilePath(
                                filePath,
                            )
                        ) {
                            results.removeAt(0)
                        } else {
                            conditionalFlagRef.element = true
                            break@scan
                        }
                    } else {
                        // Same path on both sides: the file is re-downloaded only when the S3
                        // timestamp differs from the stored one.
                        if (files[0].fileLastModified != results[0].lastUpdateTime) {
                            allFileTmp.add(
                                PP3CS3Obj(
                                    pathLast + files[0].s3Key + takeUpdateTimeUuid,
                                    files[0].fileLastModified,
                                ),
                            )

                            lastFilePath = indexPath
                            files.removeAt(0)
                            results.removeAt(0)
                        } else {
                            // The file is unchanged, so it is not downloaded. The conditional
                            // flag, cleared before the update, is rebuilt from the stored notice
                            // instead. The paging position moves past the matched row.
                            lastFilePath = indexPath
                            val conditionalNoticeFlag =
                                this.sdkContext.applicationContext.getSharedPreferences(
                                    "jp.evvetro.ppsdk3.pp3n_notice_resource",
                                    Context.MODE_PRIVATE,
                                ).getBoolean(
                                    "conditional_notice_flg",
                                    false,
                                )

                            // The flag is checked only while it is still false. The notice ID
                            // comes from the key, for example "12.json.gz" gives 12.
                            if (!conditionalNoticeFlag) {
                                var idString = files[0].s3Key

                                idString = idString.removeSuffix(".json.gz")

                                val fileFromID = this.noticeContext.noticeDBAccessor.getNoticeDataByNoticeID(
                                    idString.toInt(),
                                )

                                if (fileFromID != null) {
                                    if (JSONObject(fileFromID.noticeData).has("conditions")) {
                                        this.setConditionalNoticeFlag(true)
                                    }
                                } else {
                                    // A row listed by path but missing by ID aborts the scan as a
                                    // failure.
                                    conditionalFlagRef.element = true
                                    break@scan
                                }

                                files.removeAt(0)
                                results.removeAt(0)
                            } else {
                                files.removeAt(0)
                                results.removeAt(0)
                            }
                        }
                    }
                }
            }
        }

        val fileCallback = NoticeResourceFileCallback(
            conditionalFlagRef = conditionalFlagRef,
            manager = this,
            lastUpdateTimeRef = lastUpdateTimeRef,
        )

        // Every queued object is fetched with one callback instance, which shares the failure flag
        // and the app-frequency time with this scan.
        this.sdkContext.s3ResourceAccessor.getMultiObj(ArrayList(allFileTmp), fileCallback)
        return !conditionalFlagRef.element
    }

    /**
     * Runs an update only when the state is enabled and the stored update time differs from the
     * one last recorded as fully successful. Otherwise it returns NoProcessing.
     */
    fun performUpdateCheck(): NoticeUpdateResult {
        synchronized(lock) {
            this.sdkContext.debugLogGenerator.generateDebugLog(
                "debug",
                "通知リソース更新開始",
                null,
            )
            if (updateEnabled) {
                if (
                    this.sdkContext.appSettingAccessor.noticeResourceUpdateTime !=
                    this.sdkContext.sharePreferenceAccessor.getLong(
                        "notice_update_last_time",
                        0,
                    )
                ) {
                    // Cleared first so that, after the update, the flag is true only if some
                    // stored or newly downloaded notice has "conditions".
                    this.setConditionalNoticeFlag(false)
                    val updateSuccess = this.updateNoticeFiles()
                    this.sdkContext.debugLogGenerator.generateDebugLog(
                        "debug",
                        "通知リソース更新終了",
                        null,
                    )
                    if (updateSuccess) {
                        return NoticeUpdateResult.Success
                    } else {
                        return NoticeUpdateResult.Failure
                    }
                } else {
                    this.sdkContext.debugLogGenerator.generateDebugLog(
                        "debug",
                        "通知リソース更新中断(更新日付に変化無し、更新不要)",
                        null,
                    )
                    return NoticeUpdateResult.NoProcessing
                }
            } else {
                this.sdkContext.debugLogGenerator.generateDebugLog(
                    "debug",
                    "通知リソース更新中断(ステータス)",
                    null,
                )
                return NoticeUpdateResult.NoProcessing
            }
        }
    }

    /**
     * Only a change from disabled to enabled starts an immediate update, posted to the given
     * thread. If that thread has no looper, nothing is posted.
     */
    override fun updateState(sdkThread: HandlerThread) {
        val beforeNoticeState = updateEnabled
        updateEnabled = this.noticeContext.noticeStateAccessor.getNoticeState()
        if (!beforeNoticeState && updateEnabled == true) {
            sdkThread.looper?.let { looper ->
                Handler(looper).post { runUpdateInBackground(this) }
            }
        }
    }

    /**
     * User info is requested only while some notice has conditions. Otherwise it counts as success
     * without a network call.
     */
    fun fetchUserInfo(): Boolean {
        val sharePreferences = this.sdkContext.applicationContext.getSharedPreferences(
            "jp.evvetro.ppsdk3.pp3n_notice_resource",
            Context.MODE_PRIVATE,
        )
        val conditionFlag = sharePreferences.getBoolean(
            "conditional_notice_flg",
            false,
        )

        if (!conditionFlag) {
            return true
        }

        synchronized(lock) {
            val result =
                this.sdkContext.networkAccessor.requestGetUserInfo(
                    PP3CNetworkAccessorIF.userInfoUrl,
                    this.sdkContext.applicationContext.packageName,
                    this.sdkContext.appSettingAccessor.appAuthKey,
                )

            // A "200" with no body counts as success. With a body, the result is whatever
            // setUserInfo returns.
            if (result.first == "200") {
                val data = result.second
                if (data != null) {
                    return noticeContext.noticeUserInfoAccessor.setUserInfo(data)
                }
                return true
            }
            this.sdkContext.debugLogGenerator.generateDebugLog(
                "debug",
                "ユーザー情報取得API 取得失敗(Code:${result.first}, Data:${result.second})",
                null,
            )
            return false
        }
    }

}

/**
 * Stores the given time under "notice_execution_time" asynchronously through apply().
 */
fun saveExecutionTime(manager: NoticeResourceManager, time: Long) {
    val editor = manager.sdkContext.applicationContext.getSharedPreferences(
        "jp.evvetro.ppsdk3.pp3n_notice_resource",
        Context.MODE_PRIVATE,
    ).edit()

    editor
        .putLong(
            "notice_execution_time",
            time,
        )
    editor.apply()
}

/**
 * Returns true whenever the state was enabled and no exception escaped, even if the update or
 * user-info step failed. It returns false when disabled or on an exception.
 */
fun runUpdateCallback(manager: NoticeResourceManager): Boolean {
    try {
        manager.sdkContext.debugLogGenerator.generateDebugLog(
            "debug",
            "通知リソース更新コールバック 開始",
            null,
        )

        if (!NoticeResourceManager.updateEnabled) {
            manager.sdkContext.debugLogGenerator.generateDebugLog(
                "debug",
                "通知リソースコールバック中断(ステータス)",
                null,
            )
        } else {
            // fetchUserInfo runs only after a successful update. Recording the update time makes
            // later checks return NoProcessing until that time changes.
            if (
                manager.performUpdateCheck() == NoticeUpdateResult.Success &&
                manager.fetchUserInfo()
            ) {
                manager.sdkContext.sharePreferenceAccessor.putLong(
                    "notice_update_last_time",
                    manager.sdkContext.appSettingAccessor.noticeResourceUpdateTime,
                )
            }
            manager.sdkContext.debugLogGenerator.generateDebugLog(
                "debug",
                "通知リソース更新コールバック 終了",
                null,
            )
            return true
        }
        return false
    } catch (e: Exception) {
        return false
    }
}

/**
 * Has the same success rule as runUpdateCallback but skips the state check and logging. Every
 * exception is swallowed.
 */
fun runUpdateInBackground(manager: NoticeResourceManager) {
    try {
        val success =
            try {
                if (manager.performUpdateCheck() == NoticeUpdateResult.Success) {
                    manager.fetchUserInfo()
                } else {
                    false
                }
            } catch (e: Exception) {
                false
            }
        // The last-update time is recorded only when both the update and the user-info step
        // succeeded, so any failure causes a retry on the next check.
        if (success) {
            manager.sdkContext.sharePreferenceAccessor.putLong(
                "notice_update_last_time",
                manager.sdkContext.appSettingAccessor.noticeResourceUpdateTime,
            )
        }
    } catch (e: Exception) {
    }
}
