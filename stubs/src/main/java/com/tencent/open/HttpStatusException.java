// Stand-in for the QQ connect SDK (com.tencent.open), which no registry serves: a request answered
// with an HTTP error status.
package com.tencent.open;

public class HttpStatusException extends Exception {
}
