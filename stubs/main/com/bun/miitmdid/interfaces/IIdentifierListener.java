// Stand-in for the MSA OAID vendor SDK's IIdentifierListener: only the members this project calls.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean supported, IdSupplier idSupplier);
}
