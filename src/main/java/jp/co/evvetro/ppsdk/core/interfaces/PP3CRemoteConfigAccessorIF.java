/*
 * Remote config: a generic getValue takes a key, a Class token and a default of the same type, and
 * updateRemoteConfig takes a server environment, a long ETag and an S3 key.
 */
package jp.co.evvetro.ppsdk.core.interfaces;

public interface PP3CRemoteConfigAccessorIF {

    <T> T getValue(String key, Class<T> type, T defaultValue);

    String getS3key();

    void setS3key(String s3key);

    long getUpdateTime();

    void setUpdateTime(long updateTime);

    void updateRemoteConfig(
            String serverEnv,
            long remoteConfigEtag,
            String remoteConfigS3Key
    );

}
