/*
 * Mutable holder for one notice event row: which notice it concerns, which action happened and
 * when.
 */
package jp.co.evvetro.ppsdk.notice.interfaces;

/**
 * notice_eventテーブルの1レコード
 */
public class PP3NNoticeEventDBEntity {

    /**
     * Stored as notice_id. DeleteNoticeEventTask removes events whose id has no notice row.
     */
    private int noticeID;
    /**
     * FrequencyController counts only rows whose action is "imp".
     */
    private String noticeAction;
    /**
     * Epoch milliseconds; 0 means "now" when the row is registered.
     */
    private long created;

    public int getNoticeID() { return noticeID; }
    public void setNoticeID(int noticeID) { this.noticeID = noticeID; }
    public String getNoticeAction() { return noticeAction; }
    public void setNoticeAction(String noticeAction) { this.noticeAction = noticeAction; }
    public long getCreated() { return created; }
    public void setCreated(long created) { this.created = created; }
}
