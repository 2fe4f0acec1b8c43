/*
 * since has no default, so every use must give it, and reflection can't read it at run time.
 */
package jp.co.bradavio.AIBeaconSDK;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks an internal member with the SDK version that introduced it.
 */
@Target({ElementType.METHOD, ElementType.FIELD})
@interface Availability {
    String since();
}
