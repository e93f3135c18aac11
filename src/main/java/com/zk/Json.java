/*
 * Thin static wrappers over fastjson's JSON.parseObject and JSON.toJSONString, used to turn
 * packets and message bodies into and out of JSON text.
 */
package com.zk;

import com.alibaba.fastjson.JSON;

/**
 * Json:JSON与对象互转(fastjson)
 */
public class Json {

	/**
	 * JSON字符串转对象
	 */
	public static <T> T toBean(String json, Class<T> clazz) {
		return JSON.parseObject(json, clazz);
	}

	/**
	 * 对象转JSON字符串
	 */
	public static String toJson(Object object) {
		return JSON.toJSONString(object);
	}
}
