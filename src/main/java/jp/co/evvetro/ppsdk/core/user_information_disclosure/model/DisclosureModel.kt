/*
 * Holds a disclosure type and the base URL for disclosure data, building that URL at construction
 * from a fixed domain, the "ppsdk3" segment and the encoded platform description. Text fetching is
 * passed straight to the given TextFetcher. load starts a coroutine on the main dispatcher and
 * passes what loadDisclosure delivers to dialog.show.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure.model

import android.content.Context
import jp.co.evvetro.ppsdk.core.consts.PP3CConst
import jp.co.evvetro.ppsdk.core.consts.PP3CUserInformationDisclosureType
import jp.co.evvetro.ppsdk.core.network.request.TextFetcher
import jp.co.evvetro.ppsdk.core.user_information_disclosure.DisclosureDialog
import jp.co.evvetro.ppsdk.core.user_information_disclosure.entity.DisclosureEntity
import jp.co.evvetro.ppsdk.core.util.DeviceInfo
import jp.co.evvetro.ppsdk.core.util.UrlPaths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class DisclosureModel(context: Context, val type: PP3CUserInformationDisclosureType, private val requester: TextFetcher) : TextFetcher {
    companion object {
        /**
         * Builds a new entity each call, with a fixed Japanese error title and a message that the
         * network cannot be reached.
         */
        internal fun createErrorEntity(): DisclosureEntity =
            DisclosureEntity().apply {
                title = "エラー"
                content = "現在のネットワークは接続できません。\n" + "しばらく経ってから、もう一度接続を試してください。"
            }
    }

    /**
     * This must come before init, because initializers run in order and buildUrlPath would
     * otherwise read an unset platformPath.
     */
    private val platformPath = UrlPaths.encode("android/${DeviceInfo.describe(context)}")
    lateinit var urlPath: String

    init {
        // URLパスの生成
        buildUrlPath()
    }

    override fun fetchText(url: String) = requester.fetchText(url)

    // 取得した開示情報をダイアログに表示する
    fun load(dialog: DisclosureDialog) {
        CoroutineScope(Dispatchers.Main).launch {
            loadDisclosure { dialog.show(it) }
        }
    }

    // URLのパスを構築する
    fun buildUrlPath() {
        urlPath = "https://${PP3CConst.userInformationDisclosureDomain}/ppsdk3/" + platformPath
    }
}
