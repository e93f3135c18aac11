package com.zk.net;

/**
 * 
 * TCP连接结果提示
 *  
 */
public interface ZkConnectListener {
	/**
	 * 成功
	 */
	void onSuccess();
	/**
	 * 失败
	 */
	void onFailed();
}
