package com.zalnolio.cloudcc;

/**
 * <p>
 * 文件描述：配置实现类
 * <p>
 * The implementations behind the SDK's entry points: SdkFacade's core, CloudCcClient's connection
 * controller and ScreenShareManager's screenshot provider.
 */
public class Providers {

	public static SdkFactory getSdkFactory() {
		return new SdkCore.SdkCoreFactory();
	}

	public static ControllerFactory getConfigProvider() {
		return new ConnectionManager.ConnectionManagerFactory();
	}

	public static ProviderFactory getAudioProvider() {
		return new ScreenshotManager.ScreenshotManagerFactory();
	}
}
