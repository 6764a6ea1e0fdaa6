/* Stand-in for the QQ open SDK's UiError: a failed QQ call. */
package com.tencent.tauth;

public class UiError {
    public String errorDetail;
}
