/*
 * Handles server push broadcasts. onReceive logs the extras and, in debug mode, may swap in a
 * dummy deep-link payload. It then drops pushes whose sender differs from the app's
 * google_project_no meta-data and skips Repro pushes already seen. What remains goes to every
 * handler in the list, with the message-only handler as a fallback when push permission is
 * enabled. The handler list is built once per instance in init and shared by every call.
 */
package jp.co.quarotia.push

import android.content.BroadcastReceiver
import app.bridge.ConfirmServerPushAuthLogic
import app.bridge.PushPermissionStatus
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import app.push.debug.ReproDummyMode
import app.push.handler.CampaignAndNewsPushHandler
import app.push.handler.DeepLinkPushHandler
import app.push.handler.MaidoPushHandler
import app.push.handler.MessageOnlyPushHandler
import app.push.handler.QuestionnairePushHandler
import app.push.handler.ReservationPushHandler
import analytics.AppTracker
import analytics.ReproTracker
import analytics.Utils
import jp.co.quarotia.QuarotiaFlutterApplication
import org.json.JSONObject
import push.ServerPushHandler
import sg.co.akindo_quarotia.sushiroapp.R

/**
 * レシーバ
 */
class PushReceiver  : BroadcastReceiver() {
    /**
     * Filled once in init; onReceive runs every entry on each push, even after one has accepted
     * it.
     */
    private val handlers  : ArrayList<ServerPushHandler> = ArrayList<ServerPushHandler>()
    /**
     * Fallback for pushes that no handler in the list accepted; it is tried only when push
     * permission is enabled.
     */
    private val handler = MessageOnlyPushHandler()
    companion object{
        private const val TAG = "PushReceiver"

        private const val googleProjectNoKey = "google_project_no"

        private const val growthBeatAppIdKey = "growth_beat_app_id"
        // These key getters only expose the constants; nothing in this class reads them.
        fun getGrowthBeatAppIdKey():String{
            return growthBeatAppIdKey
        }
        private const val growthBeatCredIdKey = "growth_beat_cred_id"
        fun getGrowthBeatCredIdKey():String{
            return growthBeatCredIdKey
        }
    }

    /**
     * Because the fold in onReceive calls every handler, this order decides which handler runs
     * first, not which one alone runs.
     */
    init{
        // 優先順位順にハンドラを追加しておく deeplinkが最優先
        handlers.add(DeepLinkPushHandler())
        handlers.add(ReservationPushHandler())
        handlers.add(CampaignAndNewsPushHandler())
        handlers.add(QuestionnairePushHandler())
        handlers.add(MaidoPushHandler())
    }

    /**
     * 優先順位判定付きのREPROダミーパターンを取得
     *
     * @param bundle 置き換え対象PUSH
     */
    private fun resolveConvertMode(bundle : Bundle) : ReproDummyMode {
        // Only a non-null REPRO_DUMMY_DEEPLINK string selects the deep-link mode; any other bundle
        // gives NoConvert.
        var ret = ReproDummyMode.NoConvert
        if( bundle.getString("REPRO_DUMMY_DEEPLINK") != null)
            ret = ReproDummyMode.ModeReproDummyDeepLink

        return ret
    }
    private fun buildDummyDeeplinkBundle(mode : ReproDummyMode , bundle : Bundle) : Bundle {
        val refillBundle = Bundle()
        refillBundle.putAll(bundle)

        // ディープリンク置き換え対応
        if( mode == ReproDummyMode.ModeReproDummyDeepLink){
            val raw = Utils.readRawResource(R.raw.repro_push_deeplink_xxx)
            if( raw != null){
                val jsonObject = JSONObject(raw)

                // 編集が必要な部分 つめなおす
                val bodyDefault = jsonObject.getString("rpr_body")
                refillBundle.putString("message" , bundle.getString("gcm.notification.body" ,bodyDefault  ))

                val titleDefault = jsonObject.getString("rpr_title")
                refillBundle.putString("rpr_title" , bundle.getString("gcm.notification.title" ,titleDefault  ))
                refillBundle.putString("rpr_body" , bundle.getString("gcm.notification.body" ,bodyDefault  ))
                refillBundle.putString("rpr_url" , bundle.getString("REPRO_DUMMY_DEEPLINK" ,"quarotiaApp://login"))
                // getString throws JSONException when the template lacks a key; that reaches the
                // catch in onReceive, which aborts the broadcast.
                refillBundle.putString("repro" , jsonObject.getString("repro"))
            }
        }


        return refillBundle
    }
    private fun readGoogleProjectNo(context:Context):String{
        return QuarotiaFlutterApplication.readMetaData(context, googleProjectNoKey)
    }
    override fun onReceive(context: Context?, intent: Intent?) {

        Log.d(TAG , "/// start onReceive")

        // 処理上の例外が飛んでくると全部止まっちゃう
        try {
            // A missing context, intent or extras skips all handling and aborts the broadcast in
            // the else branch.
            if (context != null && intent != null && intent.extras != null) {
                // dump
                for ( k in intent.extras!!.keySet()) {
                    Log.d(TAG, "@@@ repro dump,[" + k + "]:[" + intent.extras!!.get(k) + "]")
                }
                Log.d(TAG, "@@@ ===== repro dump,[" + intent.extras + "]")

                // ダミーメッセージに置き換えかどうかの判定
                // 置き換えが入る場合は、それぞれの動作の邪魔をしないように、無効化しておく
                val useDebugAndReproEnabled = AppTracker.isDummyReproPushMode() && !AppTracker.isReproDisabled()

                // 置き換えモード指定
                val dummyReplaceMode = if( useDebugAndReproEnabled) resolveConvertMode(intent.extras!!) else ReproDummyMode.NoConvert

                // 電文置き換え済みかどうかのチェック
                val isDummyConverted = if (useDebugAndReproEnabled && dummyReplaceMode != ReproDummyMode.NoConvert) {
                    // ダミーのBundleに置き換える
                    val refillBundle = buildDummyDeeplinkBundle(dummyReplaceMode , intent.extras!!)
                    Log.d(TAG, "@@@ PUSH電文をダミー挿入実行")
                    // putExtras merges, so refilled keys overwrite the originals and every other
                    // extra stays.
                    intent.putExtras(refillBundle)
                    true
                } else
                false

                // json形式にしてLOGに落とし込む
                val jsonText = Utils.bundleToJson(intent.extras!!)
                if (jsonText == null)
                    Log.d(TAG, "convert failed@@@@@@@@@@@@@@@@@@@")
                else{
                    Log.d(TAG, "@@@@@@@@@@@@@@@@@@@")
                    Log.d(TAG, jsonText)
                    Log.d(TAG, "@@@@@@@@@@@@@@@@@@@")
                }

                // 送信元の判定
                val googleProjectNo = readGoogleProjectNo(context.applicationContext)
                val serverPushedFromInfo = intent.extras!!.getString("from")
                Log.d(TAG, " @@@ serverpush send from:${serverPushedFromInfo}, expect:${googleProjectNo}")
                // A push with no from extra also fails this check, since null never equals the
                // meta-data string.
                if (serverPushedFromInfo != googleProjectNo) {
                    Log.d(TAG, " @@@ unknown server pushed:[${serverPushedFromInfo}]")
                    abortBroadcast()
                    return
                }

                // REPROチェックキーだけの取得
                val reproId = ReproTracker.getReproPayload(intent.extras!!)
                Log.d(TAG, "repro receive id:[${reproId}]")

                // 電文全部が手に入ってから、REPRO処理を行う
                // 1､ reproのKEYがあるかどうかで分岐する（ダミー置き換え時は対象外）

                if( ReproTracker.hasReproKey(intent.extras!!) && !isDummyConverted){
                    // 2.- 既に処理済みの受信かどうかの確認
                    if (!ReproTracker.checkAndRecordKey(intent.extras!!)) {
                        // 2.-1 処理済みのキーだった場合
                        Log.d(TAG , "@@@ repro 同じＩＤで受信したのでスキップ:${reproId}")

                        ReproTracker.forceReceivePush(context, intent)

                        // ブロードキャストを中断
                        abortBroadcast()
                        return
                    } else {
                        // 2.-2 はじめての受信の場合は、受信処理をしておく
                        Log.d(TAG, "@@@ repro はじめてのＩＤで受信したので処理:${reproId}")
                        // ダミー検知時には適用しない
                        if(!isDummyConverted )
                            ReproTracker.forceReceivePush(context, intent)
                    }
                }

                // 3.- 各ロジック処理（全ハンドラを実行する）
                val applied = handlers.fold(false) { accumlate, handler ->
                    val result = handler.handleIntent(context, intent)
                    if( result){
                        // push処理として受け付けた
                        // 既に、メインアクティビティが起動していた場合は、ブロードキャストを中断する
                        if (QuarotiaFlutterApplication.instance?.mainActivity != null) {
                            abortBroadcast()
                        }
                    }
                    accumlate || result
                }

                // どこでも処理されなかった場合は、メッセージ通知のみとして処理する
                if( !applied ){
                    // post-reporcess まだ処理されていない場合
                    if (ConfirmServerPushAuthLogic.getPushPermissionStatus(context) == PushPermissionStatus.Enabled.value) {

                        // 各処理ロジックが処理されなかった場合は、メッセージ通知のみの処理が走るようにする
                        if(handler.handleIntent(context, intent)   ){
                            // アプリが起動中なのでブロードキャストを中断
                            if (QuarotiaFlutterApplication.instance?.mainActivity != null) {
                                Log.d(TAG,"debug push メッセージ通知のみのサーバーPUSH")
                                abortBroadcast()
                            }
                            Log.d(TAG,"メッセージ通知のみのサーバーPUSH")
                        }
                        else{
                            Log.e(TAG,"サーバーPUSH通知ハンドリング不能")
                        }
                    }
                }
            } else {
                Log.d(TAG, "///  intent is null")
                abortBroadcast()
            }
        }
        catch (e:Throwable){
            Log.e(TAG,"error occured" , e)
            abortBroadcast()
        }
        finally {
            Log.d(TAG , "/// end onReceive")
        }
    }
    /**
     * Only logs the service intent's action and extras, then returns whatever the base class
     * gives.
     */
    override fun peekService(myContext: Context?, service: Intent?): IBinder {

        Log.d(TAG , "@/// start peekService()")
        if( service != null) {

            Log.d(TAG, "@///  service-action:" + service.action)

            if( service.extras != null) {
                service.extras!!.keySet().forEach {
                    Log.d(TAG, "@/// extras[" + it +"]:" + service.extras!!.get(it))
                }
                if( service.extras!!.keySet().isEmpty() ){
                    Log.d(TAG, "/// extras is empty")
                }
            }else
                Log.d(TAG, "@///  extras is null")
        }else{
            Log.d(TAG , "@///  intent is null")
        }
        Log.d(TAG , "/// end peekService()")
        return super.peekService(myContext , service)
    }
}
