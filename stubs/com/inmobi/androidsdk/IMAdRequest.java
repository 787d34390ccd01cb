// Stand-in for the InMobi SDK (an ad service): an ad request's error codes.
package com.inmobi.androidsdk;

public class IMAdRequest {
    public enum ErrorCode {
        NETWORK_ERROR
    }
}
