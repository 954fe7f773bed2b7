// Stand-in for the Tapjoy SDK's TJSetUserIDListener: only the members this project calls.
package com.tapjoy;

public interface TJSetUserIDListener {
    void onSetUserIDSuccess();

    void onSetUserIDFailure(int errorType, String message);
}
