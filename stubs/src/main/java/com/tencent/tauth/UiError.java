// Stand-in for the QQ connect SDK (com.tencent.tauth), which no registry serves: why a QQ screen failed.
package com.tencent.tauth;

public class UiError {
}
