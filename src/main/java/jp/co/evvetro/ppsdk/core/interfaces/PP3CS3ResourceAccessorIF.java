/*
 * S3 objects: listObjects returns a PP3CS3ObjIndex for a prefix, getObject returns a String for
 * one key, and getMultiObj reports PP3CS3Obj values with a String through a Function2 callback.
 */
package jp.co.evvetro.ppsdk.core.interfaces;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public interface PP3CS3ResourceAccessorIF {

    PP3CS3ObjIndex listObjects(String prefix);

    void getMultiObj(
            ArrayList<PP3CS3Obj> s3Objs,
            Function2<? super PP3CS3Obj, ? super String, Unit> callback
    );

    String getObject(String s3Key);

}
