package com.garbelix.operations.migrate.utils.modules.matcher;

import android.text.TextUtils;

import com.garbelix.operations.migrate.utils.Log;
import com.garbelix.operations.migrate.utils.modules.matcher.domain.IURLDomain;
import com.garbelix.operations.migrate.utils.modules.matcher.query.EmptyQuery;
import com.garbelix.operations.migrate.utils.modules.matcher.query.IURLQuery;
import com.garbelix.operations.migrate.utils.modules.matcher.scheme.IURLScheme;
import com.garbelix.operations.migrate.utils.modules.matcher.service.IURLService;

import java.util.Locale;

public abstract class BaseURLMatcher implements IURLMatcher {

	private static final String TAG = "BaseURLMatcher";

	public abstract IURLScheme scheme();

	public abstract IURLService service();

	public abstract IURLDomain domain();

	public IURLQuery query() {
		return new EmptyQuery();
	}

	@Override
	public String URL() {
		IURLScheme scheme = scheme();
		IURLService service = service();
		IURLDomain domain = domain();
		IURLQuery query = query();

		String url = String.format(Locale.US, "%s://%s.%s", scheme.scheme(), service.service(), domain.domain());
		String queryUrl = query.query();
		StringBuilder realUrl = new StringBuilder(url);
		if (!TextUtils.isEmpty(queryUrl)) {
			// Adds a slash only when the query lacks one, so "a" and "/a" both give ".../a" and
			// never "//a".
			if (!queryUrl.startsWith("/")) {
				realUrl.append("/");
			}
			realUrl.append(queryUrl);
		}

		Log.d(TAG, "url:" + realUrl.toString());
		return realUrl.toString();
	}

}
