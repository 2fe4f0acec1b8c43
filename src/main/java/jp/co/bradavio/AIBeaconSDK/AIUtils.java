/*
 * Static helpers used across the SDK: tolerant conversion of loosely typed values taken from maps,
 * JSON and bundles (falling back to caller-supplied defaults), permission and notification checks
 * that use AndroidX when present and otherwise reach the legacy support library by reflection,
 * storage in the private "AIBeaconSDK" preference file and in an encrypted preference file, GZIP
 * packing, UUID formatting, advertising-id lookup and thread helpers that block the caller on a
 * Semaphore until work posted elsewhere has finished. The notification and FCM-token methods share
 * state through AIBeaconApplication.applicationContext, which must be set before they can do
 * anything. Debug output from every method goes through DebugLog, which reads a BuildConfig flag
 * on each call.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class is used as a namespace and never instantiated by the code
 * shown.
 */
class AIUtils {

    /**
     * Looks up the BuildConfig boolean "DEBUG_AIUtils" through reflection on every call and
     * forwards to AILog.d only when it is true; a missing field yields false, so nothing is
     * logged.
     */
    private static void DebugLog(String message) {
        String className = AIUtils.class.getSimpleName();
        String debugFlagName = "DEBUG_" + className;
        // The flag name is built from the simple class name, so renaming this class changes which
        // BuildConfig field switches logging on.
        boolean debug = getBuildConfigBoolean(debugFlagName);
        if (debug == true) {
            AILog.d(message, 1);
        }
    }

    /**
     * Package-visible wrapper around DebugLog; getAdId's background task calls it so that its
     * messages follow the same BuildConfig switch.
     */
    static void logMessage(String message) {
        DebugLog(message);
    }

    /**
     * ハイフン抜きUUID文字列をUUIDフォーマットに変換する
     * @param uuid UUID文字列
     * @return 変換後のuuid(ただしハイフンなしの場合のみ変換する)
     */
    public static String adjustUUID(String uuid) {
        DebugLog("uuid = " + uuid);
        String ret = "";
        do {
            String patternStr = "^[0-9a-fA-F]{32}$";
            // result is true when the input is not exactly 32 hex digits; such input, including an
            // already hyphenated UUID, is returned unchanged.
            boolean result = ! Pattern.matches(patternStr, uuid);
            if (result) {
                ret = "not need to adjust";
                break;
            }
            patternStr = "^([0-9a-fA-F]{8})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]{12})$";
            Pattern pattern = Pattern.compile(patternStr);
            Matcher matcher = pattern.matcher(uuid);
            // The five capture groups are rejoined with hyphens in the 8-4-4-4-12 layout, e.g.
            // "0123456789abcdef0123456789abcdef" becomes "01234567-89ab-cdef-0123-456789abcdef";
            // letter case is kept as given.
            uuid = matcher.replaceFirst("$1" + "-" + "$2" + "-" + "$3" + "-" + "$4" + "-" + "$5");
            ret = "adjusted UUID = " + uuid;
        } while (false);
        DebugLog(ret);
        return uuid;
    }

    /**
     * Objectのcastを行う。
     * castに失敗する場合（ClassCastException発生時）はnullを返す
     * @param value Castする値
     * @param type  値の型（.class）
     * @param <T>   Generic type
     * @return Cast後の値
     */
    static <T> T cast(Object value, Class<T> type) {
        T ret = null;
        do {
            if (value == null) {
                break;
            }
            // Class.cast throws ClassCastException on a type mismatch; the catch turns that into a
            // null return, so null means either "input was null" or "wrong type".
            try {
                ret = type.cast(value);
            } catch (ClassCastException e) {
                // castできない場合はnullを返す
            }
        } while (false);
        return ret;
    }

    @TargetApi(Build.VERSION_CODES.M)
    static boolean checkPermission(Context context, String permission) {
        DebugLog("invoke");
        DebugLog("context = " + context);
        DebugLog("permission = " + permission);
        boolean isGranted = false;
        do {
            // The presence of the AndroidX ActivityCompat class decides which library is used; the
            // AndroidX branch calls ContextCompat directly.
            if (existsClass("androidx.core.app.ActivityCompat")) {
                DebugLog("use AndroidX");
                isGranted = (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
            } else {
                DebugLog("use Support Library v4 (Legacy)");
                try {
                    // Legacy path: the support library's static checkSelfPermission is found and
                    // invoked by reflection, so this class still loads when that library is
                    // absent.
                    Class<?> acClass = Class.forName("android.support.v4.app.ActivityCompat");
                    Method checkSelfPermission = acClass.getMethod("checkSelfPermission", Context.class, String.class);
                    int result = (int)checkSelfPermission.invoke(null, context, permission);
                    isGranted = (result == PackageManager.PERMISSION_GRANTED);
                } catch (java.lang.Exception e) {
                    DebugLog("Exception: " + e.getClass().getName());
                    DebugLog("Exception: message = " + e.getMessage());
                    // Any reflection failure (class or method missing, invocation error) leaves
                    // isGranted false, so the permission is reported as not granted.
                    break;
                }
            }
        } while (false);
        DebugLog("isGranted = " + isGranted);
        return isGranted;
    }

    /**
     * 複数のパーミッション(権限設定)受け入れ確認
     * @param context context
     * @param permissions パーミッション
     * @return 結果
     */
    @TargetApi(Build.VERSION_CODES.M)
    static boolean checkPermissions(Context context, String[] permissions){
        DebugLog("invoke");
        // A null or empty array counts as "not granted" rather than vacuously true.
        if (permissions == null){
            return false;
        }else if (permissions.length == 0){
            return false;
        }else {
            for (String permission : permissions) {
                // Stops at the first permission that is not granted; later entries are not
                // checked.
                if (!checkPermission(context, permission)){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 色指定
     * @param red   赤色チャンネル(0.0f～1.0f)
     * @param green 緑色チャンネル(0.0f～1.0f)
     * @param blue  青色チャンネル(0.0f～1.0f)
     * @param alpha アルファチャンネル(0.0f～1.0f)
     * @return  色コード
     */
    public static int colorByRgba(float red, float green, float blue, float alpha) {
        // Each channel is scaled to 0..255 and truncated, not rounded: 0.5f gives 127, 1.0f gives
        // 255.
        int a = (int)(alpha * 255.0f);
        int r = (int)(red * 255.0f);
        int g = (int)(green * 255.0f);
        int b = (int)(blue * 255.0f);
        int color = Color.argb(a, r, g, b);
        return color;
    }

    /**
     * バージョン情報を比較する
     * @param ver1 バージョン情報(1)
     * @param ver2 バージョン情報(2)
     * @return <br>-1: ver1 < ver2 <br>1: ver1 > ver2 <br>0: ver1 == ver2
     */
    public static int compareVersion(String ver1, String ver2) {
        DebugLog("ver1 = \"" + ver1 + "\", ver2 = \"" + ver2 + "\"");
        int ret = 0;
        do {
            int ver1major = 0;
            int ver1minor = 0;
            int ver1rev = 0;
            int ver2major = 0;
            int ver2minor = 0;
            int ver2rev = 0;
            // バージョン情報を分解する
            String[] ver1array = ver1.split("\\.", 0);
            String[] ver2array = ver2.split("\\.", 0);
            DebugLog("ver1array = " + Arrays.toString(ver1array));
            DebugLog("ver2array = " + Arrays.toString(ver2array));
            // 分解したバージョン情報を数値化する
            // major
            if (ver1array.length > 0) {
                ver1major = AIUtils.stringToInt(ver1array[0], 0);
            }
            if (ver2array.length > 0) {
                ver2major = AIUtils.stringToInt(ver2array[0], 0);
            }
            // minor
            if (ver1array.length > 1) {
                ver1minor = AIUtils.stringToInt(ver1array[1], 0);
            }
            if (ver2array.length > 1) {
                ver2minor = AIUtils.stringToInt(ver2array[1], 0);
            }
            // rev
            if (ver1array.length > 2) {
                ver1rev = AIUtils.stringToInt(ver1array[2], 0);
            }
            if (ver2array.length > 2) {
                ver2rev = AIUtils.stringToInt(ver2array[2], 0);
            }
            // 数値化したバージョン情報を確認する
            DebugLog("ver1: major = "+ver1major+", minor = "+ver1minor+", rev = "+ver1rev);
            DebugLog("ver2: major = "+ver2major+", minor = "+ver2minor+", rev = "+ver2rev);
            // 数値化したバージョン情報を比較する
            if (ver1major == ver2major) {
                if (ver1minor == ver2minor) {
                    if (ver1rev == ver2rev) {
                        ret = 0;
                    } else if (ver1rev > ver2rev) {
                        ret = 1;
                    } else {
                        ret = -1;
                    }
                } else if (ver1minor > ver2minor) {
                    ret = 1;
                } else {
                    ret = -1;
                }
            } else if (ver1major > ver2major) {
                ret = 1;
            } else {
                ret = -1;
            }
        } while (false);
        DebugLog("ret = " + ret + " (" + ((ret == 0) ? "ver1 == ver2" : (ret == 1) ? "ver1 > ver2" : (ret == -1) ? "ver1 < ver2" : "") + ")");
        return ret;
    }


    /**
     * GZIP圧縮
     *
     * @param data   圧縮するデータ
     * @return 圧縮したデータ(圧縮に失敗した場合は、それまでに出力されたデータ)
     */
    static byte[] compressGzip(byte[] data) {
        byte[] ret = data;
        do {
            GZIPOutputStream gzipOut = null;
            // Output buffer starts at 16 KB and grows as needed; the compressed size is not
            // limited.
            ByteArrayOutputStream bout = new ByteArrayOutputStream(16*1024);
            try {
                gzipOut = new GZIPOutputStream(bout);
                gzipOut.write(data);
                // finish() writes the GZIP trailer into bout; without it the byte array taken
                // below would be an incomplete stream.
                gzipOut.finish();
            }
            catch (IOException e) {
                AILog.e("IOException: message = " + e.getMessage());
                e.printStackTrace();
            }
            finally {
                if (gzipOut != null) {
                    try {
                        gzipOut.close();
                    }
                    catch (IOException e) {
                        AILog.e("IOException: message = " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
            // The result always comes from bout, so after an IOException the caller gets whatever
            // compressed bytes were written so far, not the original data.
            ret = bout.toByteArray();
        } while (false);
        return ret;
    }

    /**
     * List内の各要素の型を指定した型に変換する
     * @param list  変換するList
     * @param type  変換する型（.class）
     * @param <T>   Generic type
     * @return 変換後のList（変換できない要素はnull）
     */
    static <T> List<T> convertListElements(List list, Class<T> type) {
        List<T> ret = new ArrayList<T>();
        do {
            // Each element is checked separately and the output keeps the input's size and order;
            // null or non-matching elements become null slots instead of being dropped.
            for (Object obj : list) {
                T converted = null;
                do {
                    if (obj == null) {
                        break;
                    }
                    try {
                        converted = type.cast(obj);
                    } catch (ClassCastException e) {
                        DebugLog("ClassCastException: message = " + e.getMessage());
                    }
                } while (false);
                ret.add(converted);
            }
        } while (false);
        return ret;
    }

    /**
     * ランダム英数字文字列生成
     * @param length 文字数
     * @return 英数字文字列
     */
    static String createRandomString(int length) {
        return createRandomString(length, null);
    }

    /**
     * ランダム英数字文字列生成
     * @param length       文字数
     * @param charSet      使用可能文字
     * @return 英数字文字列
     */
    static String createRandomString(int length, String charSet) {
        String ret = "";
        do {
            // A zero or negative length falls back to 10 characters.
            if (length <= 0) {
                length = 10;
            }
            // Null or empty charSet falls back to the 62 ASCII digits and letters.
            if (charSet == null || charSet.isEmpty()) {
                charSet = "0123456789" + "abcdefghijklmnopqrstuvwxyz" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            }
            int charSetLength = charSet.length();
            Random random = new Random();
            StringBuilder sb = new StringBuilder(charSetLength);
            for (int index = 0; index < length; index++) {
                // nextInt(charSetLength) picks an index in 0..charSetLength-1, so every character
                // of charSet is equally likely; java.util.Random is used, not SecureRandom.
                int select = random.nextInt(charSetLength);
                String selectChar = charSet.substring(select, select+1);
                sb.append(selectChar);
            }
            ret = sb.toString();
        } while (false);
        return ret;
    }

    /**
     * Double型からLong型にキャストする
     * @param value Doubleの値
     * @return  Longの値
     */
    public static long doubleToLong(double value) {
        // The cast truncates toward zero: 2.9 gives 2, -2.9 gives -2, NaN gives 0, and values
        // beyond the long range clamp to Long.MAX_VALUE or Long.MIN_VALUE.
        long ret = (long) value;
        return ret;
    }

    /**
     * Enum型をint型に変換する
     * @param value Enum値
     * @return  変換後のint値
     */
    public static int enum2int(Enum value) {
        // Returns the declaration position, the inverse of int2enum; reordering the enum's
        // constants changes the numbers produced.
        int ret = value.ordinal();
        return ret;
    }

    /**
     * ExitStatus、標準出力、標準エラー出力を格納するデータクラス
     */
    static class CommandResult {
        /**
         * Defaults to 1 so that a process that could not be started or waited for reports a
         * non-zero status with empty output.
         */
        int exitStatus = 1;
        String stdout = "";
        String stderr = "";
        CommandResult() {
        }
        CommandResult(int result, String stdout, String stderr) {
            this.exitStatus = result;
            this.stdout = stdout;
            this.stderr = stderr;
        }
    }

    /**
     * シェルコマンド実行
     * @param command コマンド
     * @return  コマンド実行結果
     */
    static CommandResult execShellCommand(String... command) {
        // ret keeps its defaults for any field not reached before an exception.
        CommandResult ret = new CommandResult();
        do {
            new ProcessBuilder().command();
            // プロセス生成
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            Process process = null;
            try {
                // プロセス起動
                process = processBuilder.start();
                // 標準出力取得
                BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
                StringBuilder stdoutBuff = new StringBuilder();
                String line = null;
                // Standard output is read to EOF before standard error is touched, and waitFor
                // runs only after both are drained.
                while ((line = stdout.readLine()) != null){
                    // A newline is added only once the buffer already holds text, so lines are
                    // joined without a trailing newline, and leading empty lines vanish: lines "",
                    // "a" give "a".
                    if (!stdoutBuff.toString().isEmpty()) {
                        stdoutBuff.append("\n");
                    }
                    stdoutBuff.append(line);
                }
                ret.stdout = stdoutBuff.toString();
                // 標準エラー出力取得
                BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                StringBuilder stderrBuff = new StringBuilder();
                do {
                    line = stderr.readLine();
                    if (line == null) {
                        break;
                    }
                    if (!stderrBuff.toString().isEmpty()) {
                        stderrBuff.append("\n");
                    }
                    stderrBuff.append(line);
                } while (true);
                ret.stderr = stderrBuff.toString();
                // ExitStatus取得（プロセス終了を待つ）
                ret.exitStatus = process.waitFor();
            }
            catch (IOException e){
                // On IOException (e.g. the program does not exist) exitStatus stays 1 and
                // whichever outputs were already read are kept.
                DebugLog("IOException: message = " + e.getMessage());
            }
            catch (InterruptedException e){
                // An interrupt during waitFor leaves exitStatus at 1 although stdout and stderr
                // were already filled in.
                DebugLog("InterruptedException: message = " + e.getMessage());
            }
            finally {
                // Ends the child and closes its streams, also when reading failed.
                if (process != null) {
                    process.destroy();
                }
            }
        } while (false);
        return ret;
    }

    /**
     * 指定のクラスが存在するかチェックする
     * @param className クラス名
     * @return 結果
     */
    static boolean existsClass(String className) {
        DebugLog("invoke");
        DebugLog("name = " + className);
        boolean ret = false;
        do {
            @SuppressWarnings("rawtypes")
            Class clazz = null;
            try {
                // Class.forName loads and initializes the class; only ClassNotFoundException is
                // turned into false.
                clazz = Class.forName(className);
            } catch (ClassNotFoundException e) {
                DebugLog("ClassNotFoundException: message = " + e.getMessage());
                break;
            }
            DebugLog("class = " + clazz);
            ret = true;
        } while (false);
        return ret;
    }

    /**
     * 任意の文字列からUUID文字列を生成する
     * @param origin 任意の文字列
     * @return UUID文字列
     */
    public static String genUUID(String origin) {
        DebugLog("invoke");
        // Null, empty or whitespace-only input returns "" without hashing, because isEmpty trims.
        if (isEmpty(origin)) {
            DebugLog("origin is empty");
            return "";
        }
        String ret = "";
        do {
            byte[] md5;
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                // getBytes() uses the platform default charset, so the same text could hash
                // differently on a platform with another default.
                md5 = digest.digest(origin.getBytes());
            } catch (NoSuchAlgorithmException e) {
                DebugLog("NoSuchAlgorithmException: message = " + e.getMessage());
                e.printStackTrace();
                break;
            }
            StringBuilder sb = new StringBuilder(md5.length * 2);
            for (byte b : md5) {
                // Masking with 0xFF makes each signed byte a value 0..255, so -1 prints as "ff"
                // and each of the 16 bytes gives exactly two hex digits.
                sb.append(String.format("%02x", b & 0xFF));
            }
            // The whole 32-digit hex string is reversed before splitting, e.g. digits ending in
            // "21ba" start the result with "ab12"; no version or variant bits are set, so equal
            // origins always give equal results.
            String md5str = sb.reverse().toString();
            // 文字列を分割する
            String first = md5str.substring(0, 8);
            String second = md5str.substring(8, 12);
            String third = md5str.substring(12, 16);
            String fourth = md5str.substring(16, 20);
            String fifth = md5str.substring(20, 32);
            ret = first + "-" + second + "-" + third + "-" + fourth + "-" + fifth;
        } while (false);
        return ret;
    }

    /**
     * adIdを取得する(コールバックはメインスレッドで実行される)
     * @param context      context
     * @param completion コールバック
     */
    public static void getAdId(Context context, final AICallbacks.WithString completion) {
        DebugLog("invoke");
        // doInBackground runs on a worker thread and onPostExecute on the main thread, so
        // completion is always called on the main thread.
        AsyncTask<Context, Integer, String> asyncTask = new AsyncTask<Context, Integer, String>() {
            @Override
            protected String doInBackground(Context... params) {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    // getAdvertisingIdInfo blocks while it queries Google Play services, which is
                    // why it runs inside the background step.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(params[0]);
                } catch (IOException e) {
                    AIUtils.logMessage("IOException: message = " + e.getMessage());
                    e.printStackTrace();
                    // Each Play-services failure yields "" instead of propagating, so callers see
                    // an empty id rather than an error.
                    return "";
                } catch (GooglePlayServicesNotAvailableException e) {
                    AIUtils.logMessage("GooglePlayServicesNotAvailableException: message = " + e.getMessage());
                    e.printStackTrace();
                    return "";
                } catch (GooglePlayServicesRepairableException e) {
                    AIUtils.logMessage("GooglePlayServicesRepairableException: message = " + e.getMessage());
                    e.printStackTrace();
                    return "";
                }
                String adId = "";
                do {
                    if (adInfo == null) {
                        AIUtils.logMessage("adInfo is null");
                        break;
                    }
                    // The limit-ad-tracking flag is read and logged only; the id is returned
                    // whatever its value.
                    boolean optOut = adInfo.isLimitAdTrackingEnabled();
                    AIUtils.logMessage("optOut = " + optOut);
                    adId = adInfo.getId();
                    AIUtils.logMessage("adId = " + adId);
                } while (false);
                // Android 12以降ではゼロのadIdを空文字として扱う
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (adId.equals("00000000-0000-0000-0000-000000000000")) {
                        adId = "";
                    }
                }
                return adId;
            }
            @Override
            protected void onPostExecute(String adId) {
                // The id is lowercased on the main thread before delivery, so callers never see
                // upper-case hex.
                adId = adId.toLowerCase();
                AIUtils.logMessage("adId = " + adId);
                if (completion != null) {
                    completion.call(adId);
                }
            }
        };
        asyncTask.execute(context);
    }

    /**
     * Blocks the calling thread until getAdId's callback, which runs on the main thread, has
     * stored the id and released the Semaphore.
     */
    public static String getAiBeaconDeviceUuid(Context context) {
        final List<String> container = new ArrayList<String>();
        // Zero initial permits make acquire wait until the callback's release.
        final Semaphore semaphore = new Semaphore(0);
        AIUtils.getAdId(context, new AICallbacks.WithString() {
            @Override
            public void call(String adId) {
                container.add(adId);
                semaphore.release();
            }
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            // 割り込み時は取得済みの値（無ければ空文字）を返す
        }
        // The container is empty only when the wait was interrupted before the callback ran; that
        // case returns "".
        String ret = (container.size() > 0) ? container.get(0) : "";
        return ret;
    }

    public static String getAndroidId(Context context) {
       return  getAndroidId(context, null);
    }

    /**
     * Returns defaultValue for a null context or when Settings.Secure has no ANDROID_ID; the
     * one-argument overload passes null as the default.
     */
    public static String getAndroidId(Context context, String defaultValue) {
        String ret = defaultValue;
        do {
            if (context == null) {
                break;
            }
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id != null) {
                ret = id;
            }
        } while (false);
        return ret;
    }

    /**
     * 保存されているAndroid内部生成UUIDを取得する
     * @return android_uuid
     */
    static String getAndroidUuid(Context context) {
        String ret = "";
        do {
            // Reads from the shared "AIBeaconSDK" preference file; a null context gives a null
            // file and the result "".
            SharedPreferences sharedPreference = AIUtils.getSharedPreference(context);
            if (sharedPreference == null) {
                break;
            }
            // Returns "" when the "AndroidUUID" key has never been stored.
            ret = sharedPreference.getString("AndroidUUID", "");
        } while (false);
        return ret;
    }

    /**
     * AndroidManifestのapplicationタグに記載するandroid:labelの文字列を返す
     * @param context context
     * @param defaultValue 取得できない時に使用する値
     * @return アプリ名
     */
    static String getAppName(Context context, String defaultValue) {
        // A null defaultValue is turned into "", so the method never returns null.
        String ret = (defaultValue != null) ? defaultValue : "";
        do {
            if (context == null) {
                break;
            }
            String packageName = context.getPackageName();
            ApplicationInfo appInfo = null;
            try {
                // The label comes from the application info of the running package;
                // NameNotFoundException keeps the default.
                appInfo = context.getPackageManager().getApplicationInfo(packageName,0);
                PackageManager packageManager = context.getPackageManager();
                String value = packageManager.getApplicationLabel(appInfo).toString();
                ret = value;
            } catch (PackageManager.NameNotFoundException e) {
                DebugLog("NameNotFoundException: message = " + e.getMessage());
            }
            DebugLog("appName = " + ret);
        } while (false);
        return ret;
    }

    /**
     * Boolean型の値を取得する
     * @param info         Map
     * @param defaultValue デフォルト値
     * @return Boolean型の値（失敗時はデフォルト値）
     */
    static boolean getBooleanFromMap(Map<String, ?> info, String key, boolean defaultValue) {
        // Passing defaultValue into getFromMap means a missing key returns the boxed default,
        // which is a Boolean and so comes straight back; a stored String such as "true" is not
        // parsed and yields defaultValue.
        boolean ret = defaultValue;
        do {
            Object data = getFromMap(info, key, defaultValue);
            if (data instanceof Boolean) {
                ret = ((Boolean)data).booleanValue();
            } else {
                break;
            }
        } while (false);
        return ret;
    }

    /**
     * 静的に定義されたBuildConfigからboolean型のデータを取得する
     * @param name BuildConfigのフィールド名
     * @return 値(取得できない場合はfalse)
     */
    static boolean getBuildConfigBoolean(String name) {
        // Gives false when the BuildConfig field does not exist or cannot be read; name must refer
        // to a static boolean field.
        Boolean ret = false;
        do {
            try {
                // getDeclaredField finds only fields declared on BuildConfig itself; setAccessible
                // allows non-public fields to be read.
                Field f = BuildConfig.class.getDeclaredField(name);
                f.setAccessible(true);
                ret = f.getBoolean(null);
            } catch (NoSuchFieldException e) {
                break;
            } catch (IllegalAccessException e) {
                break;
            }
        } while (false);
        return ret;
    }

    /**
     * 呼び出し元のクラス、呼び出し元のメソッド名、呼び出し箇所の行数を返す
     * @return String 呼び出し元の情報
     */
    static String getCallerMetaInfo() {
        // Builds "Class#method:line" for the frame at index 4 of the current thread's stack, using
        // the simple class name; with a shorter stack the result is "[Unknown]#[Unknown]:0".
        String className = "[Unknown]";
        int lineNumber = 0;
        String methodName = "[Unknown]";
        do {
            Thread thread = Thread.currentThread();
            StackTraceElement[] traceArray = thread.getStackTrace();
            // The fixed index counts the frames of the stack-walk itself and this method, so
            // inserting a wrapper between caller and this method shifts which frame is reported.
            if(traceArray.length > 4) {
                StackTraceElement elm = traceArray[4];
                String fullClassName = elm.getClassName();
                // Only the last dot-separated part is kept, e.g. "a.b.Outer$Inner" becomes
                // "Outer$Inner".
                String nameParts[] = fullClassName.split("\\.");
                if (nameParts.length > 0) {
                    className = nameParts[nameParts.length - 1];
                }
                methodName = elm.getMethodName();
                lineNumber = elm.getLineNumber();
            }
        } while (false);
        // Non-positive line numbers, such as those for native frames, are printed as 0.
        String ret = className + "#" + methodName + ":" + ((lineNumber > 0) ? lineNumber : 0);
        return ret;
    }

    /**
     * Double型の値を取得する
     * @param info         Map
     * @param defaultValue デフォルト値
     * @return Double型の値（失敗時はデフォルト値）
     */
    static double getDoubleFromMap(Map<String, ?> info, String key, double defaultValue) {
        // Integer, Long, Float and Double are widened to double, and a String is parsed; the boxed
        // Double default returned for a missing key also takes the Double branch.
        double ret = defaultValue;
        do {
            Object data = getFromMap(info, key, defaultValue);
            if (data instanceof Integer) {
                ret = ((Integer)data).doubleValue();
            } else if (data instanceof Long) {
                ret = ((Long)data).doubleValue();
            } else if (data instanceof Float) {
                ret = ((Float)data).doubleValue();
            } else if (data instanceof Double) {
                ret = ((Double)data).doubleValue();
            } else if (data instanceof String) {
                // Unparseable text such as "abc" gives defaultValue; Double.parseDouble trims
                // surrounding whitespace, so " 1.5 " parses as 1.5.
                double parsed = stringToDouble((String)data, defaultValue);
                ret = parsed;
            } else {
                break;
            }
        } while (false);
        return ret;
    }

    /**
     * Opens the "AIBeaconSDK_encrypted_preferences" file, protected by the AES256-GCM master key
     * from MasterKeys; returns null for a null context or when key or file setup fails.
     */
    static SharedPreferences getEncryptedSharedPreference(Context context) {
        SharedPreferences ret = null;
        do {
            String logMessage = "";
            do {
                if (context == null) {
                    logMessage = "context is null";
                    break;
                }
                try {
                    // Keys are encrypted with AES256-SIV, which is deterministic and so lets the
                    // same key name be looked up again, and values with AES256-GCM.
                    ret = EncryptedSharedPreferences.create(
                            "AIBeaconSDK_encrypted_preferences",
                            MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                            context,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    );
                    break;
                } catch (GeneralSecurityException e) {
                    logMessage = "GeneralSecurityException: message = " + e.getMessage();
                    break;
                }
                catch(IOException e){
                    logMessage = "IOException: message = " + e.getMessage();
                    break;
                }
            } while (false);
            // logMessage is set only on the failure paths, so it doubles as the signal that ret is
            // still null.
            if (!logMessage.isEmpty()) {
                DebugLog(logMessage);
                break;
            }
        } while (false);
        return ret;
    }

    /**
     * Map型の中から該当のキーに格納されている値を取得する
     * @param inputMap Map
     * @param key キー
     * @param defaultValue デフォルト値
     * @return Object型の値（取得失敗時はデフォルト値）
     */
    static Object getFromMap(Map<String, ?> inputMap, String key, Object defaultValue) {
        // Returns defaultValue when the map is null or the key is absent, but returns null when
        // the key is present with a null value; the typed getters then fall back to their own
        // default.
        DebugLog("invoke");
        Object ret = defaultValue;
        String logMessage = "";
        DebugLog("key = " + key + ", defaultValue = " + defaultValue);
        do {
            if (inputMap == null) {
                logMessage = "map is null";
                break;
            }
            try {
                Object value = inputMap.get(key);
                // containsKey separates "absent" from "mapped to null", which get alone cannot do.
                if (!inputMap.containsKey(key)) {
                    logMessage = "map does not contain '" + key + "' key";
                    break;
                }
                ret = value;
                String typeName = (ret != null) ? ret.getClass().getSimpleName() : "null";
                DebugLog("value = " + ret + " (" + typeName + ")");
            }
            catch (java.lang.Exception e) {
                DebugLog("Exception: " + e.getClass().getName());
                logMessage = "Exception: message = " + e.getMessage();
                break;
            }
        } while (false);
        if (!logMessage.isEmpty()) {
            DebugLog(logMessage);
        }
        return ret;
    }

    /**
     * int型の値を取得する
     * @param info         Map
     * @param defaultValue デフォルト値
     * @return int型の値（失敗時はデフォルト値）
     */
    static int getIntFromMap(Map<String, ?> info, String key, int defaultValue) {
        // Numeric types are narrowed with intValue, so 3.9 gives 3 and a Long of 4294967297 wraps
        // to 1; a String is parsed as a base-10 int.
        int ret = defaultValue;
        do {
            Object data = getFromMap(info, key, defaultValue);
            if (data instanceof Integer) {
                ret = ((Integer) data).intValue();
            } else if (data instanceof Long) {
                ret = ((Long) data).intValue();
            } else if (data instanceof Float) {
                ret = ((Float)data).intValue();
            } else if (data instanceof Double) {
                ret = ((Double)data).intValue();
            } else if (data instanceof String) {
                // A string that is not a plain base-10 int, such as "3.5" or " 12", gives
                // defaultValue.
                int parsed = stringToInt((String)data, defaultValue);
                ret = parsed;
            } else {
                break;
            }
        } while (false);
        return ret;
    }

    /**
     呼び出し元のクラス、呼び出し元のメソッド名、呼び出し箇所の行数を返す

     一つ上のmetaのfuncを呼び出した親を取得する

     @return String metaに続けて埋め込む文字列
     */
    static String getMetaInfo() {
        // Because this overload adds its own frame before getMetaInfo(int) walks the stack, index
        // 4 reaches one frame closer to this call than a direct getMetaInfo(0) call would.
        return getMetaInfo(0);
    }

    /**
     * 呼び出し元のクラス、呼び出し元のメソッド名、呼び出し箇所の行数を返す
     * @param depth  何階層上の関数のデータを取得するかを指定(0: 一つ上のmetaのfuncを呼び出した親を取得する)
     * @return String 呼び出し元の情報
     */
    static String getMetaInfo(int depth) {
        // Same frame lookup as getCallerMetaInfo but at index 4 + depth, e.g. depth 1 reads index
        // 5, one caller further out; a depth past the stack's end gives "[Unknown]#[Unknown]:0".
        String ret = "";
        String className = "[Unknown]";
        int lineNumber = 0;
        String methodName = "[Unknown]";
        do {
            Thread thread = Thread.currentThread();
            StackTraceElement[] traceArray = thread.getStackTrace();
            if(traceArray.length > (4 + depth)) {
                StackTraceElement elm = traceArray[4 + depth];
                String fullClassName = elm.getClassName();
                String nameParts[] = fullClassName.split("\\.");
                if (nameParts.length > 0) {
                    className = nameParts[nameParts.length - 1];
                }
                methodName = elm.getMethodName();
                lineNumber = elm.getLineNumber();
            }
        } while (false);
        ret = className + "#" + methodName + ":" + ((lineNumber > 0) ? lineNumber : 0);
        return ret;
    }

    @TargetApi(Build.VERSION_CODES.M)
    static String[] getNotGrantedPermissions(Context context, final String[] permissions) {
        // permissions must not be null, since its length is read before any check.
        DebugLog("permissions.length = " + permissions.length);
        String ret[] = new String[]{};
        do {
            // Ungranted permissions are collected in input order; the result is an empty array
            // when all are granted.
            ArrayList notGranted = new ArrayList();
            for (String permission : permissions) {
                boolean isGranted = AIUtils.checkPermission(context, permission);
                if (!isGranted) {
                    notGranted.add(permission);
                }
            }
            ret = (String[])notGranted.toArray(new String[0]);
        } while (false);
        DebugLog("notGrantedPermissions.length = " + ret.length);
        return ret;
    }

    static String getPackageName(Context context, String defaultValue) {
        // A null defaultValue becomes "", so the method never returns null.
        String ret = (defaultValue != null) ? defaultValue: "";
        String logMessage = "";
        do {
            if (context == null) {
                logMessage = "context is null";
                break;
            }
            // The package name is read from the application context rather than the given one.
            Context applicationContext = context.getApplicationContext();
            if (applicationContext == null) {
                logMessage = "applicationContext is null";
                break;
            }
            String packageName = applicationContext.getPackageName();
            ret = packageName;
            DebugLog("packageName = " + ret);
        } while (false);
        if (!logMessage.isEmpty()) {
            DebugLog(logMessage);
        }
        return ret;
    }

    /**
     * Builds a "package:" URI from the package name; with a null context it carries defaultValue,
     * or an empty name if that is null too.
     */
    static Uri getPackageNameUri(Context context, String defaultValue) {
        String packageName = getPackageName(context, defaultValue);
        Uri ret = Uri.parse("package:" + packageName);
        DebugLog("uri = " + ret);
        return ret;
    }

    /**
     * Returns an empty array for a null context, an unknown package or a manifest without
     * requested permissions, so callers can loop over it without a null check.
     */
    static String[] getPermissions(Context context) {
        String[] ret = new String[]{};
        do {
            if (context == null) {
                break;
            }
            PackageManager pm = context.getPackageManager();
            try {
                String packageName = context.getPackageName();
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                if (info != null) {
                    // The requested permissions declared in the manifest, not the ones granted at
                    // run time.
                    // null when the manifest requests none
                    if (info.requestedPermissions != null) {
                        ret = info.requestedPermissions;
                    }
                    // The break ends the block once package info was read, whether or not any
                    // permissions were listed.
                    break;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // 取得できない場合は空の配列を返す
            }
        } while (false);
        return ret;
    }

    /**
     * プッシュ許可状態を取得する
     * @return 結果
     */
    static boolean getPushNotificationEnabled() {
        // Starts as true, so old API levels, a missing application context and any failure in the
        // legacy reflection path all report notifications as enabled.
        boolean ret = true;
        do {
            // Below API 16 (Jelly Bean) and for API 16 to 18 (below KitKat) the method returns
            // true without querying anything.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                ret = true;
                DebugLog("No notification setting function in API level 15 or less. Always returns true.");
                break;
            }
            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                ret = true;
                DebugLog("No public API in API level 16-18. Always returns true.");
                break;
            }
            // Relies on AIBeaconApplication.applicationContext having been set; it is not passed
            // in.
            Context applicationContext = AIBeaconApplication.applicationContext;
            if (applicationContext == null) {
                ret = true;
                AILog.d("error: ApplicationContext is null");
                break;
            }
            // Same AndroidX-or-legacy choice as checkPermission, keyed on the AndroidX
            // ActivityCompat class.
            if (AIUtils.existsClass("androidx.core.app.ActivityCompat")) {
                DebugLog("use AndroidX");
                NotificationManagerCompat nmc = NotificationManagerCompat.from(applicationContext);
                ret = nmc.areNotificationsEnabled();
            } else {
                DebugLog("use Support Library v4 (Legacy)");
                try {
                    // Legacy path: NotificationManagerCompat.from and areNotificationsEnabled from
                    // the support library are looked up and invoked by reflection.
                    Class<?> nmcClass = Class.forName("android.support.v4.app.NotificationManagerCompat");
                    Method from = nmcClass.getMethod("from", Context.class);
                    Object nmc = from.invoke(null, applicationContext);
                    Method areNotificationsEnabled = nmcClass.getMethod("areNotificationsEnabled");
                    areNotificationsEnabled.setAccessible(true);
                    Object result = areNotificationsEnabled.invoke(nmc);
                    Boolean resultBool = (Boolean)result;
                    ret = resultBool.booleanValue();
                } catch (java.lang.Exception e) {
                    DebugLog("Exception: " + e.getClass().getName());
                    DebugLog("Exception: message = " + e.getMessage());
                    break;
                }
            }
        } while (false);
        return ret;
    }


    /**
     * The preference file "AIBeaconSDK" is shared by the Android UUID and FCM token methods; a
     * null context yields null.
     */
    static SharedPreferences getSharedPreference(Context context) {
        SharedPreferences ret = null;
        do {
            if (context == null) {
                break;
            }
            // MODE_PRIVATE keeps the file readable only by this app.
            ret = context.getSharedPreferences("AIBeaconSDK", Context.MODE_PRIVATE);
        } while (false);
        if (ret == null) {
            DebugLog("context is null");
        }
        return ret;
    }

    /**
     * 保存しているFCMレジストレーショントークンを取得する
     * @return  保存しているFCMレジストレーショントークン（無い場合はnull）
     */
    static String getStoredFcmRegistrationToken() {
        String ret = null;
        do {
            // Must match the key used by storeFcmRegistrationToken, since both methods read and
            // write the same entry.
            final String key = "StoredFcmRegistrationToken";
            Context applicationContext = AIBeaconApplication.applicationContext;
            SharedPreferences sharedPreferences = AIUtils.getSharedPreference(applicationContext);
            if (sharedPreferences == null) {
                break;
            }
            // Returns null when no token was stored or when the application context is not yet
            // set.
            String retString = sharedPreferences.getString(key, null);
            ret = retString;
        } while (false);
        if (ret == null) {
            DebugLog("registrationToken is null");
        }
        DebugLog("registrationToken = " + ret);
        return ret;
    }

    /**
     * String型の値を取得する
     * @param info         Map
     * @param defaultValue デフォルト値
     * @return String型の値（失敗時はデフォルト値）
     */
    static String getStringFromMap(Map<String, ?> info, String key, String defaultValue) {
        // Only a String value is returned as is; a number stored under the key gives defaultValue
        // instead of being converted.
        String ret = defaultValue;
        do {
            Object data = getFromMap(info, key, defaultValue);
            if (data instanceof String) {
                ret = (String)data;
            } else {
                break;
            }
        } while (false);
        return ret;
    }

    /**
     * UNIX時間を取得する
     * @return  UNIX時間（秒）
     */
    public static long getUnixTime() {
        // Integer division truncates milliseconds to whole seconds, e.g. 12999 ms gives 12.
        long ret = System.currentTimeMillis() / 1000L;
        return ret;
    }

    /**
     * 指定した権限が存在するかチェックする
     * @param context    context
     * @param permission 確認したい権限の名前
     * @return マニフェストで要求されている権限に合致する項目が存在すればtrueを返す
     */
    static boolean hasPermission(Context context, String permission) {
        // Checks the permissions the manifest requests, as listed by getPermissions, not whether
        // they are granted; the match is exact and case-sensitive.
        boolean ret = false;
        do {
            String[] permissions = AIUtils.getPermissions(context);
            for (String p : permissions) {
                if (p.equals(permission)) {
                    ret = true;
                    break;
                }
            }
        } while (false);
        return ret;
    }

    /**
     * int型をEnum型に変換する
     * @param enumType Enum型（X.class）
     * @param index    int値
     * @param <E>      Java Generic type
     * @return 変換後のEnum値
     */
    public static <E extends Enum<E>> E int2enum(Class<E> enumType, int index) {
        // index must be between 0 and the number of constants minus one; anything else throws
        // ArrayIndexOutOfBoundsException from the array access.
        E ret = enumType.getEnumConstants()[index];
        return ret;
    }

    /**
     * int 型をStringの2桁の16進数に変換する
     * @param value int型の値
     * @return String型の16進数
     */
    public static String int2twoDigitHex(int value) {
        // Only the low eight bits are used: 171 gives digits 10 and 11, i.e. "ab", upper-cased to
        // "AB"; 0x1AB also gives "AB" and -1 gives "FF".
        char[] data = {
            Character.forDigit((value >> 4) & 0xf,16),
            Character.forDigit(value & 0x0f,16)
        };
        String ret = (new String(data)).toUpperCase();
        return ret;
    }

    /**
     * クラスメソッドの呼び出し
     * @param container 呼び出し対象のオブジェクト
     * @param methodName 呼び出し対象のメソッド名
     * @param parameterTypes 引数の型
     * @param argumentValues 引数に渡す値
     * @return 返り値
     */
    static Object invokeMethod(Object container, String methodName, Class[] parameterTypes, Object[] argumentValues) {
        // Returns null for a null target and on any reflection failure, which the caller cannot
        // tell apart from a method that returned null or void.
        Object ret = null;
        do {
            if (container == null) {
                break;
            }
            try {
                Class<?> clazz = container.getClass();
                // getDeclaredMethod finds only methods declared on the runtime class itself, not
                // inherited ones. parameterTypes must match exactly.
                Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
                // setAccessible lets private methods be called, since getDeclaredMethod also finds
                // non-public ones.
                method.setAccessible(true);
                ret = method.invoke(container, argumentValues);
            } catch (java.lang.Exception e) {
                DebugLog("Exception: " + e.getClass().getName());
                DebugLog("Exception: message = " + e.getMessage());
                break;
            }
        } while (false);
        return ret;
    }

    /**
     * すべてのパーミッションを取得済みかを確認する
     * @param permissions パーミッション文字列
     * @param grantResults 結果
     * @return 結果(取得済みの場合true)
     */
    @TargetApi(Build.VERSION_CODES.M)
    static boolean isAllGrantedPermissions(final String[] permissions, final int[] grantResults) {
        // Walks grantResults and reads permissions at the same index only for the log line, so
        // both arrays must be parallel and permissions at least as long.
        boolean ret = false;
        do {
            // An empty grantResults passes the loop and returns true.
            for (int index = 0; index < grantResults.length; index++) {
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    DebugLog("'" + permissions[index] + "' permission was not granted");
                    return false;
                }
            }
            DebugLog("all permissions granted");
            ret = true;
        } while (false);
        return ret;
    }

    /**
     * Data Saverが有効になっているかどうかを返す
     * @param context context
     * @return 有効かどうか
     */
    static boolean isDataSaverEnabled(Context context) {
        // Only RESTRICT_BACKGROUND_STATUS_ENABLED counts as enabled; the disabled state, an app
        // allowed to bypass Data Saver, API levels below 24 and a missing ConnectivityManager all
        // return false.
        boolean ret = false;
        String logMessage = "";
        do {
            if (context == null) {
                logMessage = "context is null";
                break;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                DebugLog("data saver is not supported under Android 7.0");
                break;
            }
            // getSystemService can return null, which is logged and treated as "not enabled".
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                logMessage = "connectivityManager is null";
                break;
            }
            try {
                int restrictBackgroundStatus = connectivityManager.getRestrictBackgroundStatus();
                if (restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED) {
                    DebugLog("data saver is disabled");
                    break;
                } else if (restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED) {
                    DebugLog("data saver is enabled but whitelisted");
                    break;
                } else if (restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                    DebugLog("data saver is enabled");
                    ret = true;
                    break;
                }
            } catch (SecurityException se) {
                // A SecurityException from the status query is logged as a warning and leaves the
                // result false.
                DebugLog("SecurityException: message = " + se.getMessage());
                AILog.w(se.getMessage());
            }
        } while (false);
        if (!logMessage.isEmpty()) {
            DebugLog(logMessage);
        }
        return ret;
    }

    /**
     * isEmpty関数
     * @param value 文字列
     * @return 結果
     */
    public static boolean isEmpty(String value) {
        boolean result = isEmpty(value, true);
        return result;
    }

    /**
     * isEmpty関数
     * @param value 文字列
     * @param isTrim トリムするかどうか
     * @return 結果
     */
    public static boolean isEmpty(String value, boolean isTrim) {
        // Null counts as empty; with isTrim true, a string of only spaces or control characters is
        // empty too.
        boolean ret = true;
        do {
            if (value == null) {
                break;
            }
            String result = "";
            if (isTrim) {
                result = value.trim();
            } else {
                result = value;
            }
            // Leading and trailing characters at or below U+0020 are removed by trim before the
            // length test.
            ret = (result.length() == 0);
        } while (false);
        return ret;
    }

    /**
     * String[]を結合する
     * @param array 配列
     * @return 結合された文字列
     */
    public static String join(String[] array) {
        // Joins with an empty separator, e.g. {"a", "b"} gives "ab".
        String result = join(array, "");
        return result;
    }

    /**
     * String[]を結合する
     * @param array     配列
     * @param separator セパレータ
     * @return 結合された文字列
     */
    public static String join(String[] array, String separator) {
        String ret = "";
        do {
            if (array == null) {
                break;
            }
            String locSeparator = (separator != null) ? separator : "";
            StringBuilder sb = new StringBuilder();
            for (String value : array) {
                // The separator goes between elements. {"a", "b"} with "," gives "a,b". Null
                // elements appear as "null". A null array gives "".
                sb.append(value);
                sb.append(locSeparator);
            }
            // The separator after the last element is dropped.
            if (array.length > 0) {
                sb.setLength(sb.length() - locSeparator.length());
            }
            ret = sb.toString();
        } while (false);
        return ret;
    }

    /**
     * JSONArray型(org.json)→java.util.List型変換する
     * @param array JSONArray
     * @return java.util.List型
     * @throws JSONException
     */
    public static List jsonToList(JSONArray array) throws JSONException {
        // Converts recursively: nested JSONArray values become Lists and JSONObject values become
        // Maps, so the result holds only plain Java types.
        List ret = new ArrayList();
        for(int i=0;i<array.length();i++){
            Object value = array.get(i);
            // JSONObject.NULL placeholders become Java null so callers can test with == null.
            if (value == JSONObject.NULL) {
                value = null;
            }
            if(value instanceof JSONArray){
                value = jsonToList((JSONArray) value);
            } else if(value instanceof JSONObject){
                value = jsonToMap((JSONObject) value);
            }
            ret.add(value);
        }
        return ret;
    }

    /**
     * JSONObject型(org.json)→Map型変換する
     * @param json JSONObject
     * @return java.util.Map型
     * @throws JSONException
     */
    public static Map jsonToMap(JSONObject json) throws JSONException{
        // Returns a new HashMap with JSONObject.NULL values turned into null and nested containers
        // converted via jsonToList and jsonToMap.
        Map ret = new HashMap();
        do {
            // Passing the JSONObject.NULL sentinel itself gives an empty map.
            if (json == JSONObject.NULL) {
                break;
            }
            Iterator keys = json.keys();
            while(keys.hasNext()){
                String key = (String)keys.next();
                Object value = json.get(key);
                if (value == JSONObject.NULL) {
                    value = null;
                }
                if(value instanceof JSONArray){
                    value = jsonToList((JSONArray) value);
                }else if(value instanceof JSONObject){
                    value = jsonToMap((JSONObject) value);
                }
                ret.put(key, value);
            }
        } while (false);
        return ret;
    }

    /**
     * Objectオブジェクトの中身をHashMap型(dictionary)にキャストする
     * @param value HashMapまたは、Null以外
     * @return  HashMapとして変換した値（値が異なる場合に空のHashMapを返す）
     */
    public static HashMap<String, Object> obj2HashMap(Object value) {
        // A non-HashMap argument, including null or another Map type, yields a new empty map; a
        // HashMap argument is returned as the same instance, so changes affect the caller's map.
        HashMap<String, Object> ret = new HashMap<String, Object>();
        do {
            if (value instanceof HashMap) {
                ret = (HashMap)value;
            }
        } while (false);
        return ret;
    }

    /**
     * Object値をArrayListにキャストする
     * @param value 値（ArrayListである必要がある）
     * @param <E>   ジェネリクス
     * @return ArrayListの値（ArrayListで無い場合はnullを返す）
     */
    public static <E> ArrayList<E> objectToArrayList(Object value) {
        ArrayList<E> ret = objectToArrayList(value, null);
        return ret;
    }

    /**
     * Object値をArrayListにキャストする
     * @param value        値（ArrayListである必要がある）
     * @param defaultValue 値がArrayListでない場合の戻り値
     * @param <E>          ジェネリクス
     * @return ArrayListの値（ArrayListで無い場合はdefaultValueで指定した値を返す）
     */
    public static <E> ArrayList<E> objectToArrayList(Object value, ArrayList<E> defaultValue) {
        // Only ArrayList instances match; another List type such as a LinkedList gives
        // defaultValue.
        ArrayList<E> ret = defaultValue;
        do {
            if (value instanceof ArrayList) {
                ret = (ArrayList<E>)value;
            }
        } while (false);
        return ret;
    }

    /**
     * Object値をBitmapにキャストする
     * @param value 値（Bitmapである必要がある）
     * @return Bitmapの値（Bitmapで無い場合はnullを返す）
     */
    public static Bitmap objectToBitmap(Object value) {
        Bitmap ret = objectToBitmap(value, null);
        return ret;
    }

    /**
     * Object値をBitmapにキャストする
     * @param value        値（Bitmapである必要がある）
     * @param defaultValue 値がBitmapでない場合の戻り値
     * @return Bitmapの値（Bitmapで無い場合はdefaultValueで指定した値を返す）
     */
    public static Bitmap objectToBitmap(Object value, Bitmap defaultValue) {
        // Returns the same Bitmap instance when the type matches, otherwise defaultValue.
        Bitmap ret = defaultValue;
        do {
            if (value instanceof Bitmap) {
                ret = (Bitmap) value;
            }
        } while (false);
        return ret;
    }

    /**
     * Object値をboolean型にキャストする
     * @param value        値（Booleanである必要がある）
     * @param defaultValue 値がBooleanでない場合の戻り値
     * @return boolean値（Boolean型に変換できない場合はdefaultValueで指定した値を返す）
     */
    public static boolean objectToBoolean(Object value, boolean defaultValue) {
        // Unboxes only a real Boolean; strings like "true" and numbers give defaultValue.
        boolean ret = defaultValue;
        do {
            Boolean result = objectToBoxedBoolean(value, null);
            if (result == null) {
                break;
            }
            ret = result;
        } while (false);
        return ret;
    }

    /**
     * Object値をBoolean型にキャストする
     * @param value        値（Booleanである必要がある）
     * @param defaultValue 値がBooleanでない場合の戻り値
     * @return BooleanNull（キャストが失敗した場合はdefaultValueで指定した値）
     */
    public static Boolean objectToBoxedBoolean(Object value, Boolean defaultValue) {
        // null and every non-Boolean value yield defaultValue.
        Boolean ret = null;
        do {
            if (value instanceof Boolean) {
                ret = (Boolean)value;
                break;
            }
            ret = defaultValue;
        } while (false);
        return ret;
    }

    /**
     * Object値をDouble型にキャストする
     * @param value        値（Doubleである必要がある）
     * @param defaultValue 値がDoubleでない場合の戻り値
     * @return doubleValueの値（Double型に変換できない場合はdefaultValueで指定した値)
     */
    public static Double objectToBoxedDouble(Object value, Double defaultValue) {
        // Accepts a Double or a parseable String; other numeric types such as Integer give
        // defaultValue, so objectToDouble(5, 0.0) returns 0.0.
        Double ret = null;
        do {
            if (value instanceof Double) {
                ret = (Double)value;
                break;
            } else if (value instanceof String) {
                Double result = stringToBoxedDouble((String)value, defaultValue);
                ret = result;
                break;
            }
            ret = defaultValue;
        } while (false);
        return ret;
    }

    /**
     * Object値をInteger型にキャストする
     * @param value        値（Integer, Stringである必要がある）
     * @return Integer(キャストが失敗した場合はnull)
     */
    public static Integer objectToBoxedInt(Object value) {
        Integer ret = objectToBoxedInt(value, null);
        return ret;
    }

    /**
     * Object値をInteger型にキャストする
     * @param value        値（Integer, Stringである必要がある）
     * @param defaultValue 値がInteger, Stringでない場合の戻り値
     * @return Integer(キャストが失敗した場合はdefaultValue)
     */
    public static Integer objectToBoxedInt(Object value, Integer defaultValue) {
        // Accepts an Integer or a String parsed as base 10; a Long, Double or text like "1.0"
        // yields defaultValue.
        Integer ret = null;
        do {
            if (value instanceof Integer) {
                ret = (Integer)value;
                break;
            } else if (value instanceof String) {
                Integer result = stringToBoxedInt((String) value, defaultValue);
                ret = result;
                break;
            }
            ret = defaultValue;
        } while (false);
        return ret;
    }

    /**
     * Object値をLong型にキャストする
     * @param value        値（Longである必要がある）
     * @param defaultValue 値がLongでない場合の戻り値
     * @return Long値（キャストが失敗した場合はdefaultValue）
     */
    public static Long objectToBoxedLong(Object value, Long defaultValue) {
        // Accepts a Long or a String parsed as base 10; an Integer value yields defaultValue.
        Long ret = null;
        do {
            if (value instanceof Long) {
                ret = (Long)value;
                break;
            } else if (value instanceof String) {
                Long result = stringToBoxedLong((String) value, defaultValue);
                ret = result;
                break;
            }
            ret = defaultValue;
        } while (false);
        return ret;
    }

    /**
     * Object値をdouble型にキャストする
     * @param value        値（Doubleである必要がある）
     * @param defaultValue 値がDoubleでない場合の戻り値
     * @return doubleValueの値（Double型に変換できない場合はdefaultValueで指定した値)
     */
    public static double objectToDouble(Object value, double defaultValue) {
        // Delegates with a null default so that a failed conversion is detectable and replaced by
        // the primitive default.
        double ret = defaultValue;
        do {
            Double result = objectToBoxedDouble(value, null);
            if (result == null) {
                break;
            }
            ret = result.doubleValue();
        } while (false);
        return ret;
    }

    /**
     * Object値をHashMapにキャストする
     * @param value 値（HashMapである必要がある）
     * @return HashMapの値（HashMapで無い場合はnullを返す）
     */
    public static <T> T objectToHashMap(Object value) {
        // The return type T is inferred from the caller's assignment and is not checked here; the
        // value is a HashMap or null.
        T ret = objectToHashMap(value, null);
        return ret;
    }

    /**
     * Object値をHashMapにキャストする
     * @param value        値（HashMapである必要がある）
     * @param defaultValue 値がHashMapでない場合の戻り値
     * @return HashMapの値
     */
    public static <T> T objectToHashMap(Object value, HashMap defaultValue) {
        // Any non-HashMap argument gives defaultValue, which may be null.
        HashMap ret = defaultValue;
        do {
            if (value instanceof HashMap) {
                ret = (HashMap)value;
                break;
            }
        } while (false);
        // Because generics are erased, a target type that does not fit a HashMap fails only at the
        // caller's assignment with a ClassCastException.
        return uncheckedCast(ret);
    }

    /**
     * Object値をint型にキャストする
     * @param value        値（Integerである必要がある）
     * @return intValueの値（Int型に変換できない場合はdefaultValueで指定した値)
     */
    public static int objectToInt(Object value, int defaultValue) {
        // A Long or Double argument gives defaultValue because only Integer or a numeric String is
        // accepted.
        int ret = defaultValue;
        do {
            Integer result = objectToBoxedInt(value, null);
            if (result == null) {
                break;
            }
            ret = result.intValue();
        } while (false);
        return ret;
    }

    /**
     * Object値をListにキャストする
     * @param value 値（Listである必要がある）
     * @param <E>   ジェネリクス
     * @return Listの値（Listで無い場合はnullを返す）
     */
    public static <E> List<E> objectToList(Object value) {
        List<E> ret = objectToList(value, null);
        return ret;
    }

    /**
     * Object値をListにキャストする
     * @param value        値（Listである必要がある）
     * @param defaultValue 値がListでない場合の戻り値
     * @param <E>          ジェネリクス
     * @return Listの値（Listで無い場合はdefaultValueで指定した値を返す）
     */
    public static <E> List<E> objectToList(Object value, List<E> defaultValue) {
        // Any List implementation matches; element types are not checked, so a wrong E surfaces
        // only when elements are read.
        List<E> ret = defaultValue;
        do {
            if (value instanceof List) {
                ret = (List<E>)value;
            }
        } while (false);
        return ret;
    }

    /**
     * Object値をlong型にキャストする
     * @param value        値（Longである必要がある）
     * @param defaultValue 値がNullまたはキャスト失敗した場合の戻り値
     * @return longValueの値（long型に変換できない場合はdefaultValueで指定した値)
     */
    public static long objectToLong(Object value, long defaultValue) {
        // Delegates with a null default so a failed conversion falls back to the primitive
        // default.
        long ret = defaultValue;
        do {
            Long result = objectToBoxedLong(value, null);
            if (result == null) {
                break;
            }
            ret = result.longValue();
        } while (false);
        return ret;
    }

    /**
     * Object値をNull以外のint型にキャストする
     * @param value        値（Integerである必要がある）
     * @return intValueの値（Null以外int型に変換できない場合は0で指定した値を返す）
     */
    public static Integer objectToNonNullBoxedInt(Object value) {
        // With a default of 0 the result is never null.
        Integer ret = objectToNonNullBoxedInt(value, 0);
        return ret;
    }

    /**
     * Object値をNull以外のint型にキャストする
     * @param value        値（Integerである必要がある）
     * @param defaultValue 値がNullまたはキャスト失敗した場合の戻り値
     * @return intValueの値（int型に変換できない場合はdefaultValue、defaultValueもnullの場合は0を返す）
     */
    public static Integer objectToNonNullBoxedInt(Object value, Integer defaultValue) {
        // A failed conversion with a null defaultValue is replaced by 0, so the result is never
        // null.
        Integer ret = defaultValue;
        do {
            ret = objectToBoxedInt(value, defaultValue);
            if (ret == null) {
                ret = 0;
            }
        } while (false);
        return ret;
    }

    /**
     * Object値をNull以外のStringにキャストする
     * @param value        値（Stringである必要がある）
     * @return Stringの値（Stringで無い場合は空文字を返す）
     */
    public static String objectToNonNullString(Object value) {
        String ret = objectToNonNullString(value, "");
        return ret;
    }

    /**
     * Object値をNull以外のStringにキャストする
     * @param value        値（Stringである必要がある）
     * @param defaultValue 値がNullまたはキャスト失敗した場合の戻り値
     * @return Stringの値（Stringで無い場合はdefaultValueで指定した値を返す）
     */
    public static String objectToNonNullString(Object value, String defaultValue) {
        // null from objectToString, possible only when defaultValue is null, is replaced by "".
        String ret = defaultValue;
        do {
            ret = objectToString(value, defaultValue);
            if (ret == null) {
                ret = "";
            }
        } while (false);
        return ret;
    }

    /**
     * Object値をStringにキャストする
     * @param value 値（Stringである必要がある）
     * @return Stringの値（Stringで無い場合はnullを返す）
     */
    public static String objectToString(Object value) {
        String ret = objectToString(value, null);
        return ret;
    }

    /**
     * Object値をStringにキャストする
     * @param value        値（Stringである必要がある）
     * @param defaultValue 値がStringでない場合の戻り値
     * @return Stringの値（Stringで無い場合はdefaultValueで指定した値を返す）
     */
    public static String objectToString(Object value, String defaultValue) {
        // Only a String instance is returned; other objects are not converted with toString.
        String ret = defaultValue;
        do {
            if (value instanceof String) {
                ret = (String) value;
            }
        } while (false);
        return ret;
    }

    /**
     * メインスレッドで処理を行う（ブロックする）
     * @param process 処理
     */
    static void performOnMainThread(final AICallbacks.Callable process) {
        // Runs process on the main thread and returns only after it has finished.
        do {
            // On the main thread the task runs inline; posting and then waiting there would block
            // the very thread that has to run it.
            if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
                process.call();
            } else {
                // From any other thread the task is posted to the main Looper and the caller waits
                // on a Semaphore that the task releases.
                final Semaphore semaphore = new Semaphore(0);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        process.call();
                        semaphore.release();
                    }
                });
                // An interrupt ends the wait early; the posted task still runs later on the main
                // thread.
                try {
                    semaphore.acquire();
                } catch (InterruptedException e) {
                    // 割り込み時は待機を終了する
                }
            }
        } while (false);
    }

    /**
     * 別スレッドで処理を行い、完了するまで待つ
     * @param label   スレッド名（nullの場合はランダムなUUID）
     * @param process 処理
     */
    static void performSyncOnOtherThread(String label, final AICallbacks.Callable process) {
        // The caller blocks until process has run on a dedicated thread; the Semaphore starts with
        // zero permits so acquire waits for the task's release.
        final Semaphore semaphore = new Semaphore(0);
        // A new HandlerThread is started on every call and quit once the task has run. A null
        // label gets a random UUID as its thread name.
        String locLabel = (label == null) ? UUID.randomUUID().toString() : label;
        HandlerThread handlerThread = new HandlerThread(locLabel);
        handlerThread.start();
        // The task is posted to the new thread's Looper, so it runs there rather than on the
        // caller's thread.
        new Handler(handlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                process.call();
                semaphore.release();
            }
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            DebugLog("InterruptedException: message = " + e.getMessage());
        }
        // quitSafely is called after the wait; if an interrupt cut the wait short, the task
        // already in the queue still runs before the thread ends.
        handlerThread.quitSafely();
    }

    /**
     * 別スレッドで処理を行い、完了するまで待つ
     * @param process 処理
     */
    static void performSyncOnOtherThread(AICallbacks.Callable process) {
        performSyncOnOtherThread(null, process);
    }

    /**
     * Bundleに値を格納する（String, Integerのみ対応）
     * @param bundle Bundle
     * @param key    キー
     * @param value  値
     */
    public static void putToBundle(Bundle bundle, String key, Object value) {
        // A null value is skipped, so an existing entry under the key is kept.
        do {
            if (value == null) {
                DebugLog("value = " + value);
                break;
            }
            String typeName = value.getClass().getSimpleName();
            DebugLog("key = " + key + ", value = " + value + " (" + typeName + ")");
            // Only String and Integer are stored; any other type is silently ignored.
            if (value instanceof String) {
                bundle.putString(key, value.toString());
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            }
        } while (false);
    }

    /**
     * チェックされないキャスト
     * @param value キャスト前の値
     * @param <T> 取得する戻り値の型
     * @return キャスト後の値
     */
    @SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
    static <T> T uncheckedCast(Object value) throws ClassCastException {
        // The cast is unchecked because of erasure, so a type mismatch surfaces at the caller's
        // use of the result, not here.
        return (T) value;
    }


    /**
     * GZIP解凍
     *
     * @param compressedData 圧縮されたデータ
     * @return 解凍したデータ(解凍に失敗した場合は、それまでに解凍されたデータ)
     */
    static byte[] uncompressGzip(byte[] compressedData) {
        // Returns the decompressed bytes; the result always comes from bout, so input that is not
        // GZIP at all yields an empty array, not the input.
        byte[] ret = compressedData;
        do {
            ByteArrayInputStream bin = new ByteArrayInputStream(compressedData);
            ByteArrayOutputStream bout = new ByteArrayOutputStream(16*1024);
            GZIPInputStream gzipIn = null;
            try {
                // The GZIPInputStream constructor reads the header and throws IOException when the
                // magic bytes are missing.
                gzipIn = new GZIPInputStream(bin);
                byte[] buff = new byte[16*1024];
                while(true){
                    int size = gzipIn.read(buff);
                    // A read of 0 or -1 ends the loop; on a mid-stream IOException the bytes
                    // decompressed so far are returned.
                    if(size<=0)break;
                    bout.write(buff,0,size);
                }
            }
            catch (IOException e) {
                AILog.e("IOException: message = " + e.getMessage());
                e.printStackTrace();
            }
            finally {
                if (gzipIn != null) {
                    try {
                        gzipIn.close();
                    }
                    catch (IOException e) {
                        AILog.e("IOException: message = " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
            ret = bout.toByteArray();
        } while (false);
        return ret;
    }

    /**
     * UUID('-'あり、またはなし)をバリデーションする
     * @param uuid UUID文字列
     * @return 結果（true: 正常、false: 異常)
     */
    public static boolean validateUUID(String uuid) {

        // Accepts 32 hex digits with or without hyphens in the 8-4-4-4-12 layout; case does not
        // matter, and uuid must be non-null because Pattern.matches is applied to it directly.
        DebugLog("uuid = " + uuid);
        boolean ret = false;
        do {
            String patternStr = "^[0-9a-fA-F]{32}$";
            // The bare 32-digit form is tested first, so adjustUUID input passes here.
            boolean result = Pattern.matches(patternStr, uuid);
            if (result) {
                DebugLog("valid UUID");
                ret = true;
                break;
            }
            // The hyphenated form must have hyphens exactly at the group boundaries;
            // "0123-4567..." fails.
            patternStr = "^[0-9a-fA-F]{8}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{12}$";
            result = Pattern.matches(patternStr, uuid);
            if (result) {
                DebugLog("valid UUID");
                ret = true;
                break;
            }
            DebugLog("invalid UUID");
        } while (false);
        return ret;

    }

    /**
     * パーミッションの許諾を要求する
     * @param context activityContext
     * @param permissions パーミッション
     * @param requestCode リクエストコード
     * @param title タイトル（未使用）
     * @param message メッセージ（未使用）
     */
    @TargetApi(Build.VERSION_CODES.M)
    static void requestPermission(final Context context, final String[] permissions, int requestCode, String title, String message) {
        // Starts the system permission request; nothing is returned, and title and message appear
        // only in the debug log.
        DebugLog("invoke");
        DebugLog("activityContext = " + context);
        do {
            if (context == null) {
                AILog.d("error: activityContext is null");
                break;
            }
            DebugLog("permissions = " + Arrays.toString(permissions));
            DebugLog("requestCode = " + requestCode);
            DebugLog("title = " + title);
            DebugLog("message = " + message);
            DebugLog("permissions.length = " + permissions.length);
            if (permissions.length == 0) {
                DebugLog("permissions is empty");
                break;
            }
            // The context must be an Activity; any other Context makes cast return null and the
            // request is skipped.
            Activity activity = AIUtils.cast(context, Activity.class);
            DebugLog("activity = " + activity);
            if (activity == null) {
                AILog.d("error: activity is null");
                break;
            }
            String[] deniedPermissions = permissions;
            DebugLog("deniedPermissions = " + Arrays.toString(deniedPermissions));
            // Same AndroidX-or-legacy choice as checkPermission; the outcome arrives later at the
            // activity's permission-result callback, whose arrays match the parameters of
            // isAllGrantedPermissions.
            if (existsClass("androidx.core.app.ActivityCompat")) {
                DebugLog("use AndroidX");
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            } else {
                DebugLog("use Support Library v4 (Legacy)");
                try {
                    Class<?> acClass = Class.forName("android.support.v4.app.ActivityCompat");
                    // The legacy static requestPermissions(Activity, String[], int) is found and
                    // called by reflection; any failure is logged and no request is made.
                    Method requestPermissions = acClass.getMethod("requestPermissions", Activity.class, String[].class, int.class);
                    requestPermissions.invoke(null, activity, permissions, requestCode);
                } catch (java.lang.Exception e) {
                    DebugLog("Exception: " + e.getClass().getName());
                    DebugLog("Exception: message = " + e.getMessage());
                    break;
                }
            }
        } while (false);
    }


    /**
     * 受け取ったFCMレジストレーショントークンを保存する
     * @param registrationToken   レジストレーショントークン
     */
    static void storeFcmRegistrationToken(String registrationToken) {
        // A null token is ignored; nothing happens either when
        // AIBeaconApplication.applicationContext is not yet set.
        DebugLog("registrationToken = " + registrationToken);
        do {
            if (registrationToken == null) {
                break;
            }
            final String key = "StoredFcmRegistrationToken";
            Context applicationContext = AIBeaconApplication.applicationContext;
            SharedPreferences sharedPreferences = AIUtils.getSharedPreference(applicationContext);
            if (sharedPreferences == null) {
                break;
            }
            // commit writes synchronously, so getStoredFcmRegistrationToken sees the new value as
            // soon as this returns.
            sharedPreferences.edit().putString(key, registrationToken).commit();
        } while (false);
    }

    /**
     * String型をDouble型に変換して返す
     * @param value 値
     * @return 変換後の値（失敗時はdefaultValueの値を返す）
     */
    public static Double stringToBoxedDouble(String value, Double defaultValue) {
        // Returns defaultValue for a null or unparseable string; Double.parseDouble trims
        // whitespace and accepts forms like "1e3" (1000.0), "NaN" and "Infinity".
        Double ret = null;
        do {
            if (value == null) {
                break;
            }
            try {
                ret = Double.parseDouble(value);
                break;
            } catch (NumberFormatException e) {
                DebugLog("NumberFormatException: message = " + e.getMessage());
                ret = null;
                break;
            }
        } while (false);
        // The default is applied in one place, after both the null and the parse-failure paths.
        ret = (ret != null) ? ret : defaultValue;
        return ret;
    }

    /**
     * String型をInt型に変換して返す
     * @param value 値
     * @return 変換後の値（失敗時はnullを返す）
     */
    public static Integer stringToBoxedInt(String value) {
        Integer ret = stringToBoxedInt(value, null);
        return ret;
    }

    /**
     * String型をInt型に変換して返す
     * @param value 値
     * @param defaultValue 失敗時の値
     * @return 変換後の値（失敗時はdefaultValueの値を返す）
     */
    public static Integer stringToBoxedInt(String value, Integer defaultValue) {
        // Parses a base-10 int; "12" gives 12, while " 12", "1.0" and "2147483648" (past
        // Integer.MAX_VALUE) fail and give defaultValue.
        Integer ret = null;
        do {
            if (value == null) {
                break;
            }
            try {
                ret = Integer.parseInt(value);
                break;
            } catch (NumberFormatException e) {
                DebugLog("NumberFormatException: message = " + e.getMessage());
                ret = null;
                break;
            }
        } while (false);
        ret = (ret != null) ? ret : defaultValue;
        return ret;
    }

    /**
     * String型をLong型に変換して返す
     * @param value 値
     * @return Long
     */
    public static Long stringToBoxedLong(String value, Long defaultValue) {
        Long ret = null;
        do {
            if (value == null) {
                break;
            }
            try {
                // Same rules as stringToBoxedInt but with the long range, so "2147483648" parses
                // here.
                ret = Long.parseLong(value);
                break;
            } catch (NumberFormatException e) {
                DebugLog("NumberFormatException: message = " + e.getMessage());
                ret = null;
                break;
            }
        } while (false);
        ret = (ret != null) ? ret : defaultValue;
        return ret;
    }

    /**
     * String型をDouble型に変換して返す
     * @param value 値
     * @return 変換後の値（失敗時はdefaultValueの値を返す）
     */
    public static double stringToDouble(String value, double defaultValue) {
        // Delegates with a null default so that a failed parse is detectable and replaced by the
        // primitive default.
        double ret = defaultValue;
        do {
            Double result = AIUtils.stringToBoxedDouble(value, null);
            if (result == null) {
                break;
            }
            ret = result.doubleValue();
        } while (false);
        return ret;
    }

    /**
     * String型をInt型に変換して返す
     * @param value 値
     * @return 変換後の値（失敗時はdefaultValueの値を返す）
     */
    public static int stringToInt(String value, int defaultValue) {
        // compareVersion uses this with default 0, which is why non-numeric version parts count as
        // 0.
        int ret = defaultValue;
        do {
            Integer result = AIUtils.stringToBoxedInt(value, null);
            if (result == null) {
                break;
            }
            ret = result.intValue();
        } while (false);
        return ret;
    }

    /**
     * String型をLong型に変換して返す
     * @param value 値
     * @return Long
     */
    public static long stringToLong(String value, long defaultValue) {
        // Returns defaultValue for a null, blank or out-of-range string.
        long ret = defaultValue;
        do {
            Long result = AIUtils.stringToBoxedLong(value, null);
            if (result == null) {
                break;
            }
            ret = result.longValue();
        } while (false);
        return ret;
    }
}
