package com.zalnolio.cloudcc;

/**
 * <p>
 * 文件描述：帧监听接口
 * <p>
 */
public interface FrameListener {

	/**
	 * 通知处理帧数据
	 * 
	 * @param data
	 */
	void onFrame(byte[] data);
}
