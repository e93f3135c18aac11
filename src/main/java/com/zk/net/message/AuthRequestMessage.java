/*
 * Login request body with four string properties, serialized by fastjson through the getters. Any
 * property left null is omitted from the JSON rather than sent as null.
 */
package com.zk.net.message;

/**
 * 登录请求 (3)
 */
public class AuthRequestMessage {
	private String deviceType;
	private String userId;
	private String devMac;
	private String token;

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDevMac() {
		return devMac;
	}

	public void setDevMac(String devMac) {
		this.devMac = devMac;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
