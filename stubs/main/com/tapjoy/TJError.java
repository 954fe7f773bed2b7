// Stand-in for the Tapjoy SDK's TJError: only the members this project calls.
package com.tapjoy;

public class TJError {
    public String message;
}
