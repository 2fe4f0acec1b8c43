/*
 * Location rows: registerLocation returns a long, getLocationList takes a max count, deletion
 * takes a list of Long IDs and returns a boolean, and the count is a boxed Integer.
 */
package jp.co.evvetro.ppsdk.core.interfaces;

import java.util.ArrayList;

public interface PP3CLocationDBAccessorIF {

    long registerLocation(PP3CLocationDBEntity locationData);

    ArrayList<PP3CLocationDBEntity> getLocationList(int apiMaxLogCount);

    boolean deleteLocationListByIDList(ArrayList<Long> sendLocationIDs);

    Integer countLocationData();

}
