/*
 * Wraps an already parsed JSON value and converts it to a map or a list only when the wrapped
 * object has that type, returning null for null or for any other type.
 */
package jp.co.bradavio.AIBeaconSDK;

import java.util.HashMap;
import java.util.List;

class AIJSONObject {
    Object rawObject = null;

    AIJSONObject() {
    }

    AIJSONObject(Object rawObject) {
        this.rawObject = rawObject;
    }

    HashMap<String, Object> toHashMap() {
        if (this.rawObject == null) {
            return null;
        }
        if (this.rawObject instanceof HashMap) {
            return AIUtils.objectToHashMap(this.rawObject);
        }
        return null;
    }

    List<Object> toList() {
        if(this.rawObject == null) {
            return null;
        }
        if(this.rawObject instanceof List) {
            return AIUtils.objectToList(this.rawObject);
        }
        return null;
    }
    
    @Override
    public String toString() {
        return "{" +
                "rawObject=" + rawObject +
                "}";
    }
}
