// Stand-in for the hosting platform's serialization utilities: JSON through fastjson.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }
}
