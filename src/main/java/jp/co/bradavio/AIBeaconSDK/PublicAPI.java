/*
 * since has no default, so every use must give it, and reflection can't read it at run time.
 */
package jp.co.bradavio.AIBeaconSDK;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a member that apps call, with the SDK version that introduced it.
 */
@Target({ElementType.METHOD, ElementType.FIELD})
@interface PublicAPI {
    String since();
}
