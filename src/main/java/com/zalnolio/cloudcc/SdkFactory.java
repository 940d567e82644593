package com.zalnolio.cloudcc;

/**
 * Each call creates a fresh SDK core; SdkCoreFactory returns a new SdkCore.
 */
public interface SdkFactory {
    ServiceHost createSdk();
}
