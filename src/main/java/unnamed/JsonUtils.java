package unnamed;

import com.alibaba.fastjson.JSON;

public final class JsonUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }
}
