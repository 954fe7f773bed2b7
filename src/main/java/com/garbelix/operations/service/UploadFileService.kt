/*
 * Wraps UploadResourceService for general and image uploads and relays its four callbacks to the
 * caller's listener, turning nullable parameters into non-null ones. Both upload methods check one
 * isCancel flag per instance. Once cancel() runs, every later callback of any upload from this
 * instance is logged and dropped. The flag is only ever set to true, so an instance stays
 * cancelled.
 */
package com.garbelix.operations.service

import android.content.Context

import com.garbelix.operations.migrate.error.GPCException
import com.garbelix.operations.service.upload.bean.UploadFileInfoJ
import com.garbelix.operations.utils.LogUtils

class UploadFileService(context: Context) {
    private val uploadResourceService = UploadResourceService(context)
    private var isCancel = false

    /**
     * Custom listener for upload
     */
    interface UploadFileResponseListener {
        fun onFailure(e: GPCException)
        fun onFileException(errorCode: String)
        fun onFinished(url: String)
        fun onProgress(currentProgress: Float)
    }

    /**
     * Hands the file and payload to UploadResourceService.uploadFile. The anonymous listener
     * captures file only to log its uploadId on cancellation.
     */
    fun uploadFile(file: UploadFileInfoJ, payload: String, uploadResponseListener: UploadFileResponseListener) {
        uploadResourceService.uploadFile(file, payload, object : UploadResourceService.OnUploadResourceListener {
            override fun onFailure(e: GPCException?) {
                if (isCancel) {
                    LogUtils.d(TAG, "Upload cancelled for file: ${file.uploadId}")
                    return
                }
                // The caller's onFailure takes a non-null GPCException, so e must not be null
                // here, or the !! throws.
                uploadResponseListener.onFailure(e!!)
            }

            override fun onFileException(e: GPCException?) {
                if (isCancel) {
                    LogUtils.d(TAG, "Upload cancelled for file: ${file.uploadId}")
                    return
                }
                // Only the exception's code reaches the caller, as text, and a null exception or
                // code arrives as the string null.
                uploadResponseListener.onFileException("${e?.code}")
            }

            override fun onFinished(url: String?) {
                if (isCancel) {
                    LogUtils.d(TAG, "Upload cancelled for file: ${file.uploadId}")
                    return
                }
                // A null URL is reported as an empty string.
                uploadResponseListener.onFinished(url ?: "")
            }

            override fun onProgress(currentProgress: Float) {
                if (isCancel) {
                    LogUtils.d(TAG, "Upload cancelled for file: ${file.uploadId}")
                    return
                }
                uploadResponseListener.onProgress(currentProgress)
            }
        })
    }

    /**
     * Relays callbacks the same way as uploadFile, but for
     * UploadResourceService.uploadImageResource, which takes no payload.
     */
    fun uploadImageResource(file: UploadFileInfoJ, uploadResponseListener: UploadFileResponseListener) {
        uploadResourceService.uploadImageResource(file, object : UploadResourceService.OnUploadResourceListener {
            override fun onFailure(e: GPCException?) {
                if (isCancel) {
                    LogUtils.d(TAG, "Upload cancelled for file: ${file.uploadId}")
                    return
                }
                uploadResponseListener.onFailure(e!!)
            }
            override fun onFileException(e: GPCException?) {
                if (isCancel) {
                    LogUtils.d(TAG, "Upload cancelled for file: ${file.uploadId}")
                    return
                }
                uploadResponseListener.onFileException("${e?.code}")
            }
            override fun onFinished(url: String?) {
                if (isCancel) {
                    LogUtils.d(TAG, "Upload cancelled for file: ${file.uploadId}")
                    return
                }
                uploadResponseListener.onFinished(url ?: "")
            }
            override fun onProgress(currentProgress: Float) {
                if (isCancel) {
                    LogUtils.d(TAG, "Upload cancelled for file: ${file.uploadId}")
                    return
                }
                uploadResponseListener.onProgress(currentProgress)
            }
        })
    }

    /**
     * Cancel upload
     */
    fun cancel() {
        try {
            // The flag is set before the underlying service is asked to cancel, so callbacks it
            // fires while cancelling are already suppressed.
            isCancel = true
            uploadResourceService.cancel()
        } catch (e: Exception) {
            LogUtils.e(TAG, "", e)
        }
    }

    companion object {
        private val TAG = UploadFileService::class.java.simpleName
    }

}
