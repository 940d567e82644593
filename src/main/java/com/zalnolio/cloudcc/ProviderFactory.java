/*
 * Creates ScreenshotProvider instances without callers naming a concrete class.
 */
package com.zalnolio.cloudcc;

public interface ProviderFactory {
    ScreenshotProvider createProvider();
}
