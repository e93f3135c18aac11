package com.zk;

/**
 * ZkDeviceType:设备类型,
 * <br>
 * mb 手机设备</br>
 * <br>pc PC设备</br>
 */
public class ZkDeviceType {
	/**
	 * 手机设备
	 */
	public static final String Mobile = "mb";
	/**
	 * PC设备
	 */
	public static final String PC  = "pc";
}
