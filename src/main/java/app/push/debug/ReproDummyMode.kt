package app.push.debug

/**
 * データモデル強制上書きモード
 */
enum class ReproDummyMode {
    /**
     * 常時NoConvertの場合
     */
    NoConvert,

    /**
     * ディープリンク
     */
    ModeReproDummyDeepLink,

    /**
     * キャンペーン or お知らせ
     */
    ModeReproDummyCampaignAndNews,

    /**
     * アンケート
     */
    ModeReproDummyQuestionnaire,
}
