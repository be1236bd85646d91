/*
 * Parses a JSON string into an instance of the given class, using a new Gson for each call.
 */
package com.quaroren.zima.tools;

import com.google.gson.Gson;

public class JsonUtils {


    /**
     * 将json字符串转换成实体对象
     */
    public static <T> T fromJson2(String json, Class<T> obj) {
        Gson gson = new Gson();
        T t = gson.fromJson(json, obj);
        return t;
    }



}
