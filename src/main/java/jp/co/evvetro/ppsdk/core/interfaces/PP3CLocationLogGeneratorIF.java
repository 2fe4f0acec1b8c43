/*
 * Location logging: updateState takes a worker HandlerThread and may throw NameNotFoundException,
 * updateLocation takes an Intent, saveLocation takes a provider String and an android Location,
 * and generateLocationLog takes nothing.
 */
package jp.co.evvetro.ppsdk.core.interfaces;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.HandlerThread;

public interface PP3CLocationLogGeneratorIF {

    void generateLocationLog();

    void updateState(HandlerThread workerThread) throws PackageManager.NameNotFoundException;

    void updateLocation(Intent intent);

    void saveLocation(String provider, Location location);

}
