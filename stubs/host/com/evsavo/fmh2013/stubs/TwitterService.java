/*
 * Stand-in for the Twitter API (not reachable here), at twitter4j's HTTP client seam
 * (system property twitter4j.http.httpClient). It answers each request as the service does:
 * request tokens, access tokens for its own request tokens with a verifier, status updates for
 * its own access tokens, and a TwitterException for anything else.
 */
package com.evsavo.fmh2013.stubs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.TwitterException;
import twitter4j.internal.http.HttpClient;
import twitter4j.internal.http.HttpClientConfiguration;
import twitter4j.internal.http.HttpParameter;
import twitter4j.internal.http.HttpRequest;
import twitter4j.internal.http.HttpResponse;
import twitter4j.internal.org.json.JSONObject;

public class TwitterService implements HttpClient {
	private static final Set<String> requestTokens = ConcurrentHashMap.newKeySet();
	private static final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
	private static final AtomicInteger counter = new AtomicInteger();
	private static final Pattern OAUTH_PARAM = Pattern.compile("(oauth_\\w+)=\"([^\"]*)\"");

	private final HttpClientConfiguration conf;

	public TwitterService(HttpClientConfiguration conf) {
		this.conf = conf;
	}

	@Override
	public HttpResponse request(HttpRequest req) throws TwitterException {
		Map<String, String> params = new HashMap<String, String>();
		// Signatures and consumer keys go unchecked here; Twitter rejects a request whose OAuth
		// signature fails to verify.
		Matcher m = OAUTH_PARAM.matcher(req.getAuthorization().getAuthorizationHeader(req));
		while (m.find()) {
			params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		}
		for (HttpParameter parameter : req.getParameters()) {
			params.put(parameter.getName(), parameter.getValue());
		}
		String url = req.getURL();
		String token = params.get("oauth_token");
		if (url.endsWith("oauth/request_token")) {
			String issued = "request-" + counter.incrementAndGet();
			requestTokens.add(issued);
			return answer("oauth_token=" + issued + "&oauth_token_secret=secret-" + issued
					+ "&oauth_callback_confirmed=true");
		}
		// Any verifier passes here; Twitter requires the one issued for that request token.
		if (url.endsWith("oauth/access_token") && params.get("oauth_verifier") != null
				&& token != null && requestTokens.remove(token)) {
			String issued = "access-" + counter.incrementAndGet();
			accessTokens.add(issued);
			return answer("oauth_token=" + issued + "&oauth_token_secret=secret-" + issued
					+ "&user_id=1&screen_name=player");
		}
		if (url.endsWith("statuses/update.json") && token != null && accessTokens.contains(token)
				&& params.get("status") != null) {
			return answer("{\"id\":" + counter.incrementAndGet() + ",\"text\":"
					+ JSONObject.quote(params.get("status")) + "}");
		}
		// Every refusal here is 401; Twitter also answers 403, 404 and others.
		throw new TwitterException("Refused: " + url, null, 401);
	}

	private HttpResponse answer(final String body) {
		return new HttpResponse(conf) {
			{
				statusCode = 200;
				responseAsString = body;
			}

			@Override
			public String getResponseHeader(String name) {
				// No headers here; Twitter's responses carry rate-limit headers.
				return null;
			}

			@Override
			public Map<String, List<String>> getResponseHeaderFields() {
				return Collections.emptyMap();
			}

			@Override
			public void disconnect() {
			}
		};
	}

	@Override
	public void shutdown() {
	}
}
