// Stand-in for the Tapjoy SDK's TJActionRequest: only the members this project calls (a parameter type).
package com.tapjoy;

public interface TJActionRequest {
}
