/*
 * Log rows: registerLog takes a type, body and real-time flag and returns a long, while getLogList
 * takes a boxed flag, a boxed natural ID and a max count. Deletion works by ID list or by a date
 * string and returns a boolean.
 */
package jp.co.evvetro.ppsdk.core.interfaces;

import java.util.ArrayList;

public interface PP3CLogDBAccessorIF {

    long registerLog(String logType, String log, boolean isRealTimeEvents);

    ArrayList<PP3CLogDBEntity> getLogList(Boolean isRealTimeEvents,
            Long naturalId,
            int appSettingsMaxLogCount
    );

    boolean existLogType(String logType);

    boolean deleteLogListByIDList(ArrayList<Long> sendLogIDs);

    /**
     * The cutoff comes in as a String, so its format has to match what the implementation compares
     * against.
     */
    boolean deleteLogListBeforeTime(String oldDateString);

    Integer countLogData();

}
