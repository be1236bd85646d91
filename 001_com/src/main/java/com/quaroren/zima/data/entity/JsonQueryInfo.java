/*
 * Carries one JSON request: its type code, URL, optional post body, the Type used for parsing
 * generic classes, the parsed result object and a message number. All six fields are public and
 * mutable, and toString prints them with url and jsonPost in single quotes.
 */
package com.quaroren.zima.data.entity;

import java.lang.reflect.Type;

/**
 * Json请求信息封装类
 *
 */
public class JsonQueryInfo {
    /**
     * Json请求类型
     */
    public int queryType;
    /**
     * Json请求URL
     */
    public String url;
    /**
     *  Json 解析对象 Type ,泛型类专用
     */
    public Type jsonType;
    /** Json Post 的信息
	 *
	 */
    public String jsonPost;
    /**
     * 解析完成的数据
     */
    public Object obj;
    /**
     * 消息编号
     */
    public int commMsg;

    @Override
    public String toString() {
        return "JsonQueryInfo{" +
                "commMsg=" + commMsg +
                ", queryType=" + queryType +
                ", jsonType=" + jsonType +
                ", url='" + url + '\'' +
                ", jsonPost='" + jsonPost + '\'' +
                ", obj=" + obj +
                '}';
    }
}
