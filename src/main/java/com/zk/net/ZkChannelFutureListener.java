/*
 * Reports the result of each connect attempt started by ZkImClient.connect to an optional
 * ZkConnectListener, and on failure has the client schedule another attempt.
 */
package com.zk.net;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

/**
 * 
 * 连接监听,连接失败时重连
 *  
 */
public class ZkChannelFutureListener implements ChannelFutureListener{

	private ZkImClient mImClient=null;
	private ZkConnectListener connectListener;
	public ZkChannelFutureListener(ZkImClient imClient){
		mImClient=imClient;
	}
	@Override
	public void operationComplete(ChannelFuture future) throws Exception {
		// The listener hears about the failure before the retry is scheduled, so each failed
		// attempt triggers one onFailed call.
		if (!future.isSuccess()) {
            if (connectListener != null) {
                connectListener.onFailed();
            }
            mImClient.ReConnect();
        }else{
        	if (connectListener != null) {
				connectListener.onSuccess();
			}
        }
		
	}
	/**
	 * 设置连接监听
	 * @param connectListener
	 *  
	 */
	public void setConnectListener(ZkConnectListener connectListener) {
		this.connectListener = connectListener;
	}
	/**
     * 获取连接监听
     * @return
     *  
    */
	public ZkConnectListener getConnectListener() {
		return connectListener;
	}
	

}
