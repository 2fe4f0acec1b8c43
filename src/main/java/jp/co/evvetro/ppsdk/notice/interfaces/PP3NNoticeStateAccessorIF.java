/*
 * Answers whether notices are on. Log writing and device token refresh both depend on it.
 */
package jp.co.evvetro.ppsdk.notice.interfaces;

/**
 * 通知機能の有効／無効を返すインターフェース
 */
public interface PP3NNoticeStateAccessorIF {

    boolean getNoticeState();
}
