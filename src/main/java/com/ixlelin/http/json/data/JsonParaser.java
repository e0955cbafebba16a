package com.ixlelin.http.json.data;

/**
 * JsonParaser
 * 
 */
public abstract class JsonParaser<T> {
    /**
     * Json字符串转化为给定的对象
     * 
     * @param jsonRawData Json字符串
     * 
     * @return 给定的对象
     */
    public abstract T jsonToObject(final String jsonRawData);
}
