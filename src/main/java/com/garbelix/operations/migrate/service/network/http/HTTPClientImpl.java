/*
 * Builds HTTPCalls whose task runs requestInnerWithRetry on a connection. requestInner merges
 * client-wide and delegate headers into the request, passes a rebuilt request through the
 * interceptors in descending priority, opens and configures the connection, dispatches on the HTTP
 * method, and reads the reply into a stream or string body. Each failing stage stores an
 * HTTPException in the RequestResult, and the interceptors are shown it. A failed or non-200/304
 * result is requested once more when retry is enabled and the network is reported available. The
 * interceptor list is a copy-on-write list that the priority sort replaces.
 */
package com.garbelix.operations.migrate.service.network.http;

import android.content.Context;
import android.text.TextUtils;

import com.garbelix.operations.OperationsSDKApplication;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequest;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequestHeaders;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponse;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponseBody;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponseStreamBody;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponseStringBody;
import com.garbelix.operations.migrate.utils.DeviceUtil;
import com.garbelix.operations.migrate.utils.Log;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;
import com.garbelix.operations.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class HTTPClientImpl implements HTTPClient {
	
	/**
	 * Lower bound that setSoTimeout clamps to.
	 */
	private static final int SO_TIMEOUT_MIN = 3 * 1000;

	private static final int CONNECTION_TIMEOUT_MIN = 3 * 1000;

	public static final String TAG = "HTTPClientImpl";

	public static final int SO_TIMEOUT_DEFAULT = 15 * 1000;

	public static final int CONNECTION_TIMEOUT_DEFAULT = 15 * 1000;

	/**
	 * volatile because sortInterceptorsByPriority replaces the reference; copy-on-write so the
	 * iterators in the intercept methods never fail while interceptors are added or removed.
	 */
	private volatile List<HTTPInterceptor> httpInterceptors = new CopyOnWriteArrayList<HTTPInterceptor>();

	/**
	 * Client-wide headers, added to every request in requestInner before any delegate headers.
	 */
	private HTTPRequestHeaders headers = new HTTPRequestHeaders();
	
	private int soTimeout = SO_TIMEOUT_DEFAULT;
	
	private int connectionTimeout = CONNECTION_TIMEOUT_DEFAULT;

	private Context context;

	/**
	 * Logs the URL protocol twice and leaves the request unchanged; priority 0 places it after
	 * every interceptor with a positive priority.
	 */
	private HTTPInterceptor sslCompatInterceptor = new HTTPInterceptor() {

		@Override
		public void interceptException(HTTPRequest request, HTTPException e) {

		}

		@Override
		public void interceptResponse(HTTPRequest request, HTTPResponse response) {

		}

		@Override
		public void interceptRequest(HTTPRequest request) {
			com.garbelix.operations.migrate.utils.Log.d(TAG,"pre Protocol:"+request.getUrl().getProtocol());
			com.garbelix.operations.migrate.utils.Log.d(TAG,"after Protocol:"+request.getUrl().getProtocol());
		}

		@Override
		public int priority() {

			return 0;
		}

	};

	/**
	 * With a null context, refreshNetworkStatus never checks the network, so networkAvailable
	 * stays true and retries are not suppressed.
	 */
	public HTTPClientImpl() {

		context = OperationsSDKApplication.sApplication;
		if (context == null) {

			context = ModulesManager.getContext();
		}

		if (context == null) {

			LogUtils.e(TAG, "context is null !");
		}		
		addHTTPInterceptor(sslCompatInterceptor);
	}

	/**
	 * Per-request config replaces both client timeouts; cache and I/O flags are applied only when
	 * the request also enables output.
	 */
	private void config(HTTPConnection connection, HTTPRequest request) {
		
		if(request.getHttpRequestConfig() == null) {
			connection.setConnectTimeout(connectionTimeout);
			connection.setReadTimeout(soTimeout);
		}
		else {
			
			connection.setConnectTimeout(request.getHttpRequestConfig().getConnectTimeOut());
			connection.setReadTimeout(request.getHttpRequestConfig().getReadTimeOut());
			
			if(request.enableDoOutput()) {
				connection.setUseCaches(request.getHttpRequestConfig().isUseCaches());
				connection.setDoOutput(request.getHttpRequestConfig().isDoOutput());
				connection.setDoInput(request.getHttpRequestConfig().isDoInput());
			}
		}		
	}

	/**
	 * An exception from one interceptor skips the remaining ones but is swallowed, so the failed
	 * result still reaches the caller.
	 */
	private void interceptExcetption(RequestResult result) {
		try {
			Iterator<HTTPInterceptor> it = httpInterceptors.iterator();

			while(it.hasNext()) {
				HTTPInterceptor interceptor = it.next();
				interceptor.interceptException(result.request, result.exception);
			}
		}
		catch (Exception e) { //拦截器中错误，不上抛并且继续执行后续的结果返回给业务层
			Log.e(TAG, "interceptExcetption Exception happend!!!", e);
		}
	}

	/**
	 * Interceptors receive the object built from newBuilder, not result.request; their exceptions
	 * are not caught here and fall to the RuntimeException handler in requestInner.
	 */
	private HTTPRequest interceptRequest(RequestResult result) {

		HTTPRequest interceptedRequest = result.request.newBuilder().build();

		Iterator<HTTPInterceptor> it = httpInterceptors.iterator();
		while(it.hasNext()) {
			HTTPInterceptor interceptor = it.next();
			interceptor.interceptRequest(interceptedRequest);
		}

		return interceptedRequest;
	}

	/**
	 * Runs inside requestInner's read block, so an interceptor exception here turns the result
	 * into REQUEST_THROW_EXCEPTION_FAIL.
	 */
	private void interceptResponse(RequestResult result) {

		Iterator<HTTPInterceptor> it = httpInterceptors.iterator();
		while(it.hasNext()) {
			HTTPInterceptor interceptor = it.next();
			interceptor.interceptResponse(result.request, result.response);
		}
	}
	
	private RequestResult requestInner(HTTPRequest request, HTTPConnection initHttpConn) {

		HTTPResponse response = null;
		RequestResult requestResult = null;
		boolean keepAlive = false;
		
		// Sorting on every request keeps the order correct for interceptors added since the last
		// call.
		sortInterceptorsByPriority();
		
		if(request.getHeaders() == null) {
			
			request.setHeaders(new HTTPRequestHeaders());
		}

		if(headers != null) {
			
			request.getHeaders().addHeaders(headers.getHeaders());
		}
		
		try {
			requestResult = new HTTPClientImpl.RequestResult(context);
				
			//自定义请求头
			if(request.getHeadersDelegate() != null) {

				Log.d(TAG,"custom headers delegate.");
				Map<String, String> inner = request.getHeadersDelegate().getHeaders();
				request.getHeaders().addHeaders(inner);
			}	

			requestResult.request = request;
			HTTPRequest interceptedRequest = interceptRequest(requestResult);
			requestResult.interceptedRequest = interceptedRequest;
			com.garbelix.operations.migrate.utils.Log.i(TAG,"Resource api:"+interceptedRequest.getUrl());
			
			// Retry is on by default when the request has no config.
			if(interceptedRequest.getHttpRequestConfig() != null) {
				requestResult.shouldRetry = interceptedRequest.getHttpRequestConfig().isShouldRetry();
			}
			else { 
				requestResult.shouldRetry = true;
			}
			
			Log.d(TAG, "request 基础重试机制："+requestResult.shouldRetry);
			
			// A null URL fails before any connection is opened, so the finally that disconnects is
			// never reached.
			if(interceptedRequest.getUrl() == null) {
				
				requestResult.exception = new HTTPException(HTTPExceptionCode.INVALID_REQUEST_URL, "domain is null.");
				interceptExcetption(requestResult);
				return requestResult;
			}
			
			try {
				// An IOException from opening, configuring or setting headers is reported as
				// CREATE_REQUEST_FAIL.
				initHttpConn.openConnection(interceptedRequest);	
				config(initHttpConn,interceptedRequest);
				initHttpConn.headers(interceptedRequest.getHeaders().getHeaders());
			}catch (IOException e) {
				requestResult.exception = new HTTPException(HTTPExceptionCode.CREATE_REQUEST_FAIL, new Exception("http connect error.", e));
				interceptExcetption(requestResult);
				return requestResult;
			}
			
			if(!initHttpConn.isConnected()) {
				
				Log.e(TAG, "Connection is closed!");
				
				requestResult.exception = new HTTPException(HTTPExceptionCode.CREATE_REQUEST_FAIL, new Exception("http connect closed."));
				interceptExcetption(requestResult);
				return requestResult;
			}
			
			try {
				
				int responseCode = 0;
				// Methods map to connection calls as GET to list, HEAD to head, POST to create,
				// PUT to update and PATCH to patch; any other method, DELETE included, is
				// rejected, and a null method throws a NullPointerException that the catch below
				// reports as a read error.
				switch(interceptedRequest.getMethod()) {
					
					case "GET":
					{
						initHttpConn.list(interceptedRequest);
						break;
					}
					case "HEAD":
					{
						initHttpConn.head(interceptedRequest);
						break;
					}
					case "POST":
					{
						initHttpConn.create(interceptedRequest); 
						break;
					}
					case "PUT":
					{
						initHttpConn.update(interceptedRequest); 
						break;
					}
					case "PATCH":
					{
						initHttpConn.patch(interceptedRequest);
						break;
					}

					default: {
						
						requestResult.exception = new HTTPException(HTTPExceptionCode.REQUEST_METHOD_UNSUPPORT, new Exception("unsupport request "+interceptedRequest.getMethod()));
						interceptExcetption(requestResult);
						return requestResult;
					}
				}					
						
				response = new HTTPResponse();
				// Reading the code happens after the method call, so a timeout during the exchange
				// lands in the catch below.
				responseCode = initHttpConn.getResponseCode();
				response.setCode(responseCode);
				Map<String, List<String>> originalHeaders = initHttpConn.getHeaderFields();
				response.getHeaders().setOriginalHeaders(originalHeaders);
				response.getHeaders().parseHeaderFileds();
				
				// Only 200 reads the normal input stream; every other code, such as 201 or 304,
				// reads the error stream instead and may end with no body.
				if(responseCode == HttpURLConnection.HTTP_OK ) { //没有CreateRequest抛错，并且服务器正常返回数据

					HTTPResponseBody responseBody = null;
					// Binary content types keep the connection open so the stream body can read
					// later; a missing content type is read as a string.
					if(initHttpConn.getContentType() != null && (initHttpConn.getContentType().contains("application/octet-stream") ||
							initHttpConn.getContentType().contains("application/gzip") ||
							initHttpConn.getContentType().startsWith("image/") ||
							initHttpConn.getContentType().startsWith("video/"))) {	

						Log.d(TAG, "Response is stream.");
						
						//流式响应保持连接，由HTTPResponseStreamBody继续读取
						responseBody = new HTTPResponseStreamBody(initHttpConn.getInputStream(), initHttpConn);	
						// Skips the disconnect in the finally; the stream body now holds the
						// connection and reads from it later.
						keepAlive = true;					
					}
					else { //读取完整数据后关闭连接
						
						responseBody = new HTTPResponseStringBody();
						((HTTPResponseStringBody)responseBody).setBodyBytes(streamToBytes(initHttpConn.getInputStream()));
						((HTTPResponseStringBody)responseBody).parseString();

						Log.d(TAG, "Response is String.");
					}
					responseBody.setContentType(initHttpConn.getContentType());
					// A Content-Length that does not parse as a long is logged and ignored; the
					// body is still attached.
					try {
						
						String contentLength = response.getHeaders().get("Content-Length");
						if(!TextUtils.isEmpty(contentLength)) {
							responseBody.setContentLength(Long.parseLong(contentLength));
						}
					}
					catch(Exception e) {
						
						LogUtils.e(TAG, "", e);
					}
					
			    	response.setBody(responseBody);
				}
				else { 								//服务器正常返回数据，包括错误结果
					
				    try {
				    	
				    	// A null error stream gives null and an empty one gives a zero-length
				    	// array; both leave the response without a body.
				    	byte[] data = streamToBytes(initHttpConn.getErrorStream()); 
				    	if(data != null && data.length != 0) {

				    		com.garbelix.operations.migrate.utils.Log.d(TAG,"responseCode:"+responseCode+",Response is exist.");
				    		
				    		HTTPResponseStringBody responseBody = new HTTPResponseStringBody();
						    responseBody.setBodyBytes(data);
						    responseBody.parseString();
						    responseBody.setContentType(initHttpConn.getContentType());
						    response.setBody(responseBody);
				    	}
				    }
				    catch (Exception e) {
				    	
				    	Log.e(TAG, "response code is not 200, read body error.", e);
				    }
				}

				requestResult.response = response;
				interceptResponse(requestResult);
			}
			catch (Exception e) {
				
				//ConnectTimeOutException应该会继续抛错，捕获会进这里。
				requestResult.exception = new HTTPException(HTTPExceptionCode.REQUEST_THROW_EXCEPTION_FAIL, new Exception("http read error.", e));
				interceptExcetption(requestResult);
			}
			finally {
								
				if(!keepAlive) {				//异常或者正常执行到这里，keepAlive为true表示要到数据的Stream保持连接继续读取。
					
					initHttpConn.disconnect(); // 断开连接!
				}
			}
		
		} catch (RuntimeException e1) {

			// Runtime exceptions outside the read block, for example from header merging or
			// interceptRequest, discard the partial result; the fresh one has shouldRetry false,
			// so requestInnerWithRetry returns it without retrying.
			Log.e(TAG, "Exception in network thread.", e1);

			requestResult = new RequestResult(context);		
			requestResult.request = request;
			requestResult.exception = new HTTPException(HTTPExceptionCode.REQUEST_THROW_RUNTIME_EXCEPTION_FAIL, new Exception("http error for RuntimeException!!", e1));

			requestResult.hasRuntimeError = true;
			
			return requestResult;
		}
		
		return requestResult;
	}


	/**
	 * Makes at most two attempts on the same HTTPConnection, reopened by requestInner, and returns
	 * the last result whatever it holds.
	 */
	private RequestResult requestInnerWithRetry(HTTPRequest request, HTTPConnection initHttpConn) {
		
		RequestResult result = requestInner(request,initHttpConn);
		
		result.refreshNetworkStatus();

		if(!result.shouldRetry) {
			
			return result;
		}

		if(!result.networkAvailable) {
			
			return result;
		}

		boolean shouldRetry = false;

		if(result.exception != null && !result.hasRuntimeError) {

			shouldRetry = true;
		}

		// For example, 404 or 500 triggers the retry, while 200 or 304 without an exception does
		// not.
		if(result.response == null || (HttpURLConnection.HTTP_OK != result.response.getCode() && result.response.getCode() != HttpURLConnection.HTTP_NOT_MODIFIED)) {

			shouldRetry = true;
		}

		if(shouldRetry) {
			Log.d(TAG, "request 基础重试机制 尝试重试:"+request.getUrl());
			result = requestInner(request,initHttpConn);
			result.refreshNetworkStatus();
		}

		return result;
	}
	
	
	/**
	 * Sorts by descending priority; Collections.sort is stable, so interceptors with equal
	 * priority keep their insertion order. Synchronized with add and remove so no change is lost
	 * when the list is replaced.
	 */
	private synchronized void sortInterceptorsByPriority() {

		try {

			if(httpInterceptors == null) {

				return;
			}

			List<HTTPInterceptor> interceptors = new ArrayList<HTTPInterceptor>(httpInterceptors);

			Collections.sort(interceptors, new Comparator<HTTPInterceptor>() {

				@Override
				public int compare(HTTPInterceptor lhs, HTTPInterceptor rhs) {

					if(lhs.priority() > rhs.priority()) {

						return -1;
					}
					else if(lhs.priority() == rhs.priority()) {

						return 0;
					}
					else {

						return 1;
					}
				}
			});

			// The sorted list replaces the old one in a single step, so a concurrent request sees
			// either the old or the new interceptor list.
			httpInterceptors = new CopyOnWriteArrayList<HTTPInterceptor>(interceptors);
		}
		catch (Exception e) {

			LogUtils.e(TAG, "sortInterceptorsByPriority Exception happend!!!", e);
		}
	}

    /**
     * Reads until read returns zero or less and returns the whole content; a null stream gives
     * null.
     */
    private byte[] streamToBytes(InputStream stream) throws IOException {

    	if(stream == null) {

    		return null;
    	}
    	
    	byte[] buffer = new byte[1024 * 4];
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	try {
    		
        	int rdSize = 0;

        	while ((rdSize = stream.read(buffer)) > 0) {

        		out.write(buffer, 0, rdSize);
        	}
        	
        	return out.toByteArray();
    	}
    	finally {	//保证内存关闭
    		
    		try {
    			
    			out.close();
    		}
    		catch (IOException e) {
    			
    			Log.e(TAG, "", e);
    		}
    	}
    }

	@Override
	public synchronized void addHTTPInterceptor(HTTPInterceptor interceptor) {

		if (interceptor == null) {
			
			return;
		}

		// Appends, so a new interceptor runs after earlier ones with the same priority.
		httpInterceptors.add(httpInterceptors.size(), interceptor);
	}

	@Override
	public synchronized void removeHTTPInterceptor(HTTPInterceptor interceptor) {
		
		httpInterceptors.remove(interceptor);
	}

	@Override
	public HTTPCall request(HTTPRequest request) {
		
		return request(request, null);
	}
	
	/**
	 * http客户端设置连接超时
	 * @param connectionTimeout
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		
	 	// For example, 2000 and 3000 both become 3000, while 20000 is kept.
	 	if(connectionTimeout > CONNECTION_TIMEOUT_MIN) {
			
			this.connectionTimeout = connectionTimeout;
		}
		else {

			this.connectionTimeout = CONNECTION_TIMEOUT_MIN;
		}
	}
	
	public void setSoTimeout(int soTimeout) {
		
	 	if(soTimeout > SO_TIMEOUT_MIN) {
			
	 		this.soTimeout = soTimeout;
		}
		else {

			this.soTimeout = SO_TIMEOUT_MIN;
		}
	}

	@Override
	public void setHeaders(Map<String,String> headers) {

		this.headers.setHeaders(headers);
	}
	
	public HTTPCall request(final HTTPRequest request,HTTPConnection connection) {

		// Nothing is sent here; the request runs only when the returned call is executed or
		// enqueued, on a new HTTPConnectionImpl when none is given.
		final HTTPConnection connectionToUse = connection != null ? connection : new HTTPConnectionImpl();
		HTTPTask task = new HTTPTask(new HTTPTask.TaksRunnable() {
			
			@Override
			public RequestResult httpRequest() {

				return requestInnerWithRetry(request,connectionToUse);
			}
		});
		
		HTTPCallImpl call = new HTTPCallImpl(task);
		Log.d(TAG, "request:"+request.getUrl().toString()+", call hashCode:"+call.hashCode());
		return call;
	}

	/**
	 * Carries one attempt's request, intercepted request, response or exception, and retry flags
	 * from requestInner to the retry logic and HTTPCallImpl.
	 */
	public static class RequestResult {

		public HTTPRequest request ;
		public HTTPRequest interceptedRequest ;
		public HTTPResponse response ;
		public HTTPException exception ;
		public boolean hasRuntimeError = false;
		public boolean shouldRetry;
		public boolean networkAvailable = true;
		public Context context;

		public RequestResult(Context context) {
			
			this.context = context;
		}
		
		/**
		 * Copies the network state onto the exception so callers can tell an offline failure from
		 * a server one.
		 */
		public void refreshNetworkStatus() {
			
			if(context != null) {
				networkAvailable = DeviceUtil.isNetworkAvailable(context);
				LogUtils.d(TAG, "isNetworkAvailable:" + networkAvailable);
			}

			if(exception != null) {
				exception.setNetworkAvailable(networkAvailable);
			}
		}
	}
}
