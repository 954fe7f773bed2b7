/*
 * Two V2 upload forms differ only in their listener: with prepareAndUpload, the listener learns
 * the reserved key, payload and URL at start. getToken fetches the storage token separately.
 */
package com.garbelix.sdk.storage.service;

import com.garbelix.sdk.storage.bean.GPCStorageFileV2;
import com.garbelix.sdk.storage.bean.GPCStorageShelfTimeV2;
import com.garbelix.sdk.storage.listener.GPCCDNPrepareAndUploaderListenerV2;
import com.garbelix.sdk.storage.listener.GPCCDNUploaderListenerV2;

/**
 * The game's storage (V2): uploads with the game's storage token.
 */
public interface StorageServiceV2 {

    void prepareAndUpload(GPCStorageFileV2 file, GPCStorageShelfTimeV2 shelfTime, GPCCDNPrepareAndUploaderListenerV2 listener);

    void upload(GPCStorageFileV2 file, GPCStorageShelfTimeV2 shelfTime, GPCCDNUploaderListenerV2 listener);

    void getToken(StorageServiceAGImplV2.OnGetTokenListener listener);
}
