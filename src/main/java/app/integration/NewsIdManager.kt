/*
 * Keeps lists of news IDs and of read IDs in one private SharedPreferences file, with a separate
 * pair of string-set keys for campaigns and announcements. saveIds writes a full ID list,
 * markAsRead adds one ID to a read list, and getReadIds returns a read list. initializePreferences
 * creates any missing keys as empty sets, then drops read IDs that no longer appear in a non-empty
 * ID list. getReadIds, saveIds and markAsRead treat any type other than Campaign, Unknown
 * included, as Announcement.
 */
package app.integration

import android.content.Context
import android.util.Log

/**
 * おしらせ機能（Flutter側主担当）とのID連携を行うマネージャ
 * おしらせIDとおしらせで既読済みのIDの連携を行う。
 */
class NewsIdManager {
    companion object NewsIdStore {
        private val tag = "NewsIdManager"
        private val prefsName = "quarotia_preferences"
        /**
         * Keys are the label plus a suffix, e.g. Campaign gives "Campaign_id_news" for all IDs and
         * "Campaign_id_news_read" for read IDs.
         */
        private val campaignIdsKey = IdType.Campaign.getLabel() + "_id_news"
        private val campaignReadKey = IdType.Campaign.getLabel() + "_id_news_read"
        private val announcementIdsKey = IdType.Announcement.getLabel() + "_id_news"
        private val announcementReadKey = IdType.Announcement.getLabel() + "_id_news_read"

        /**
         * おしらせ側で保有しているお知らせIDリスト
         */
        fun getAnnouncementIdsKey (): String { return announcementIdsKey}

        fun getAnnouncementReadKey(): String { return announcementReadKey}
        fun getCampaignIdsKey (): String { return campaignIdsKey}
        fun getCampaignReadKey(): String { return campaignReadKey}

        fun getPrefsName (): String { return prefsName}
        fun getTag (): String { return tag}

        /**
         * 既読IDリスト取得
         */
        fun getReadIds(context: Context, idType: IdType): Set<String> {
            val key = if (idType == IdType.Campaign) getCampaignReadKey() else getAnnouncementReadKey()
            val sharedPreferences = context.getSharedPreferences(
                getPrefsName(),
                Context.MODE_PRIVATE
            )
            // A missing key yields an empty set. The returned set is the instance
            // SharedPreferences holds, so callers must not modify it.
            return sharedPreferences.getStringSet(key, mutableSetOf())!!
        }

        /**
         * ID一覧を保存
         */
        fun saveIds(context: Context, idType: IdType, idList: Set<String>) {
            val key = if (idType == IdType.Campaign) getCampaignIdsKey() else getAnnouncementIdsKey()
            val sharedPreferences = context.getSharedPreferences(
                getPrefsName(),
                Context.MODE_PRIVATE
            )
            val editor = sharedPreferences.edit()
            // The given set replaces the stored ID list entirely, and commit writes synchronously
            // before the log line runs.
            editor.putStringSet(key, idList)
            editor.commit()
            Log.d(tag, "@@@ set news id list:" + idList.toString())
        }

        /**
         * 内部用既読IDリスト保存
         * @return 既読IDのセット
         */
        fun markAsRead(context: Context, idType: IdType, readId: String): Set<String> {
            val sharedPreferences = context.getSharedPreferences(
                getPrefsName(),
                Context.MODE_PRIVATE
            )
            var key = if (idType == IdType.Campaign) getCampaignReadKey() else getAnnouncementReadKey()
            var readIds =  sharedPreferences.getStringSet(key, mutableSetOf())!!

            // Example: with {"a"} stored, marking "b" writes {"a","b"}, while marking "a" again
            // writes nothing and returns {"a"}.
            if (! readIds.contains(readId)) {
                val editor = sharedPreferences.edit()
                // A fresh set is built instead of adding to readIds, because the set from
                // getStringSet must not be modified and storing that same instance back may not be
                // persisted.
                val readIdsTemp = mutableSetOf<String>()
                readIdsTemp.addAll(readIds)
                readIdsTemp.add(readId)
                editor.putStringSet(key, readIdsTemp)
                Log.d(tag, "@@@ 既読リスト再作成:")
                editor.commit()
                readIds = readIdsTemp
            }
            Log.d(tag, "@@@ add to read news(" + idType.getLabel() + ") :" + readId)
            sharedPreferences.all
            // Returns the updated copy when an ID was added, otherwise the stored set as read.
            return readIds
        }

        fun initializePreferences(context: Context) {
            val sharedPreferences = context.getSharedPreferences(
                getPrefsName(),
                Context.MODE_PRIVATE
            )
            // An editor is opened only when at least one of the four keys is missing; sets that
            // already exist are never overwritten here.
            if (!sharedPreferences.contains(getCampaignIdsKey()) ||
                !sharedPreferences.contains(getCampaignReadKey()) ||
                !sharedPreferences.contains(getAnnouncementIdsKey()) ||
                !sharedPreferences.contains(getAnnouncementReadKey())
            ) {
                val editor = sharedPreferences.edit()

                if (!sharedPreferences.contains(getCampaignIdsKey())) {
                    editor.putStringSet(getCampaignIdsKey(), mutableSetOf())
                    Log.d(tag, "@@@ initialize KEY_ALL_ID")
                }
                if (!sharedPreferences.contains(getCampaignReadKey())) {
                    editor.putStringSet(getCampaignReadKey(), mutableSetOf())
                    Log.d(tag, "@@@ initialize KEY_ALREADY_RED_IDS")
                }
                if (!sharedPreferences.contains(getAnnouncementIdsKey())) {
                    editor.putStringSet(getAnnouncementIdsKey(), mutableSetOf())
                    Log.d(tag, "@@@ initialize KEY_ALL_ID")
                }
                if (!sharedPreferences.contains(getAnnouncementReadKey())) {
                    editor.putStringSet(getAnnouncementReadKey(), mutableSetOf())
                    Log.d(tag, "@@@ initialize KEY_ALREADY_RED_IDS")
                }
                Log.d(tag, "@@@ おしらせID管理プリファレンス初期化")
                editor.commit()
            }
            // 既読ID、全ID情報をチェックし、全IDリストに無いIDは既読リストから外す
            for (prefType in IdType.values()) {
                // Unknown has no keys of its own, so it is skipped.
                if (prefType == IdType.Unknown) {continue}
                val storedReadIdKey =
                    if (prefType == IdType.Campaign) getCampaignReadKey() else getAnnouncementReadKey()
                val storedIdKey = if (prefType == IdType.Campaign) getCampaignIdsKey() else getAnnouncementIdsKey()
                val storedIdList = sharedPreferences.getStringSet(storedIdKey, mutableSetOf())
                val storedReadIdList =
                    sharedPreferences.getStringSet(storedReadIdKey, mutableSetOf())
                // An empty ID list leaves the read list untouched, so read IDs survive until an ID
                // list has been saved.
                if (!storedIdList!!.isEmpty()) {
                    if (!storedReadIdList!!.isEmpty()) {
                        val readIdList = mutableSetOf<String>()
                        for (id in storedReadIdList) {
                            if (storedIdList.contains(id)) {
                                readIdList.add(id)
                            }
                        }
                        // Example: IDs {"1","2"} and read {"2","3"} give {"2"}; the sizes differ
                        // (2 vs 1), so the pruned set replaces the stored one.
                        if (storedReadIdList.size != readIdList.size) {
                            val editor = sharedPreferences.edit()
                            editor.putStringSet(storedReadIdKey, readIdList)
                            Log.d(tag, "@@@ 既読リスト再作成")
                            editor.commit()
                        }
                    }
                }
            }
        }
    }
}
