// Stand-in for the call SDK (com.yuntongxun.ecsdk), which no registry serves: the result of a request,
// 200 when it succeeded.
package com.yuntongxun.ecsdk;

public class ECError {
    public int errorCode;

    public ECError(int errorCode) {
        this.errorCode = errorCode;
    }
}
