/*
 * A library hook: initLibrary receives the SDK context, updateState a worker HandlerThread, and
 * requestLibraryPermissionDialog a list of strings; that last method may throw
 * NameNotFoundException.
 */
package jp.co.evvetro.ppsdk.core.interfaces;

import android.content.pm.PackageManager;
import android.os.HandlerThread;

import java.util.ArrayList;

public interface PP3CLibraryIF {

    void initLibrary(PP3CSDKContextIF sdkContext);

    void updateState(HandlerThread workerThread);

    void requestLibraryPermissionDialog(ArrayList<String> reqPermLogicArray) throws PackageManager.NameNotFoundException;
}
