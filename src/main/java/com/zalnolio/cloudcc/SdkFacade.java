/*
 * A lazily created singleton that forwards version, init, destroy and log-switch calls to a
 * ServiceHost. The host is built once by the factory from Providers.getSdkFactory(). init should
 * run before the other calls that need a context, and destroy pairs with it.
 */
package com.zalnolio.cloudcc;

import android.content.Context;

/**
 * <p>
 * 文件描述：CloudCC SDK调用类
 * <p>
 */
public class SdkFacade {

	private static SdkFacade instance;

	private ServiceHost sdkCore;

	private SdkFacade() {
		initCore();
	}

	/**
	 * 实例化核心类
	 */
	private void initCore() {
		if (sdkCore == null) {
			SdkFactory sdkFactory = resolveCore();
			sdkCore = sdkFactory.createSdk();
		}
	}

	/**
	 * 配置实现类
	 */
	private static synchronized SdkFactory resolveCore() {
		return Providers.getSdkFactory();
	}

	public static SdkFacade getInstance() {
		// Checks and creation happen under the class lock, so concurrent callers share one
		// instance.
		synchronized (SdkFacade.class) {
			if (instance == null) {
				instance = new SdkFacade();
			}

			return instance;
		}
	}

	/**
	 * 获取当前版本号
	 * 
	 * @return 版本号
	 */
	public String getVersion() {
		return sdkCore.getVersion();
	}

	
	/**
	 * 初始化调用
	 * 
	 * @param context
	 */
	public void init(Context context) {
		sdkCore.attach(context);
	}

	/**
	 * 不用SDK时关闭
	 */
	public void destroy() {
		sdkCore.detach();
	}

	/**
	 * 设置SDK LOG开关
	 * 
	 * @param enabled
	 *            true:打开，false关闭
	 */
	public void setLogEnabled(boolean enabled) {
		// The log switch is passed to the host's setActive.
		sdkCore.setActive(enabled);
	}

}
