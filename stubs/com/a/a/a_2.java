// Stand-in for fastjson's JSON facade under its obfuscated name; thin over com.alibaba.fastjson.JSON.
package com.a.a;

import com.alibaba.fastjson.JSON;

public class a_2 {

    // toJSONString
    public static String a(Object object) {
        return JSON.toJSONString(object);
    }

    // parseObject
    public static <T> T a(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }
}
