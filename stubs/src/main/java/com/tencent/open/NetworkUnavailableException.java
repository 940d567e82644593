// Stand-in for the QQ connect SDK (com.tencent.open), which no registry serves: a request made
// with no network.
package com.tencent.open;

public class NetworkUnavailableException extends Exception {
}
