/*
 * Exercises main's Twitter flow. StartTwitterOAuth opens a browser page unless an access token is
 * stored in the Twitter shared preferences. The browser's redirect comes back as a new intent to
 * the running main, and the result reaches the engine as login completed or failed. Status posts
 * go through AsyncUpdateTwitterStatus, and LogoutTwitter clears the stored token. Outcomes that
 * need a network round trip are awaited with awaitCall, while those decided locally are checked at
 * once.
 */
package com.evsavo.fmh2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Test;

/** Twitter login through the browser redirect, status posts and logout, against the API stand-in. */
public class TwitterTest extends GameTestBase {
	/**
	 * Set by each test that starts main; loginThroughBrowser leaves it in place for later steps
	 * such as posting.
	 */
	private main game;

	private SharedPreferences twitterPrefs() {
		return app.getSharedPreferences("Twitter", Context.MODE_PRIVATE);
	}

	/** StartTwitterOAuth, the page it opens, and the browser's redirect back with the given query. */
	private Uri loginThroughBrowser(String redirectQuery) throws Exception {
		installData();
		game = start(main.class);
		game.StartTwitterOAuth();
		Intent page = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		controller.newIntent(new Intent(Intent.ACTION_VIEW,
				Uri.parse("x-oauthflow://callback?" + redirectQuery)));
		return page.getData();
	}

	@Test
	public void firstLoginOpensThePageAndTheRedirectCompletesIt() throws Exception {
		Uri page = loginThroughBrowser("oauth_token=any&oauth_verifier=verified");

		// The page is Twitter's authenticate endpoint carrying a request token, with
		// force_login=true. The stored token and secret carry access- prefixes.
		assertTrue(page.toString().startsWith("https://api.twitter.com/oauth/authenticate?oauth_token=request-"));
		assertEquals("true", page.getQueryParameter("force_login"));
		assertTrue(awaitCall("PISDOnTwitterLoginCompleted()"));
		assertTrue(twitterPrefs().getString("AccessToken", "").startsWith("access-"));
		assertTrue(twitterPrefs().getString("AccessSecret", "").startsWith("secret-access-"));
	}

	@Test
	public void deniedRedirectFailsTheLogin() throws Exception {
		// A redirect carrying denied instead of oauth_verifier fails the login and stores no
		// token.
		loginThroughBrowser("denied=abc");

		assertTrue(awaitCall("PISDOnTwitterLoginFailed()"));
		assertEquals("", twitterPrefs().getString("AccessToken", ""));
	}

	@Test
	public void storedTokenLogsInWithoutAPage() throws Exception {
		twitterPrefs().edit().putString("AccessToken", "t").putString("AccessSecret", "s").commit();
		installData();
		game = start(main.class);
		game.StartTwitterOAuth();

		// A stored token skips the page and completes the login at once, with no await needed.
		assertNull(shadowOf(game).getNextStartedActivity());
		assertTrue(calls.contains("PISDOnTwitterLoginCompleted()"));
	}

	@Test
	public void postAfterLoginReachesTheService() throws Exception {
		// This redirect has only oauth_verifier and no oauth_token, yet the login still completes.
		loginThroughBrowser("oauth_verifier=verified");
		assertTrue(awaitCall("PISDOnTwitterLoginCompleted()"));

		game.AsyncUpdateTwitterStatus("I won the league");
		assertTrue(awaitCall("PISDOnTwitterUpdateStatusSuccess()"));
		assertFalse(calls.contains("PISDOnTwitterUpdateStatusFailed()"));
	}

	@Test
	public void postBeforeLoginOrWithARefusedTokenFails() throws Exception {
		installData();
		game = start(main.class);
		// Before any login, the post fails at once. With a forged stored token, the login skips
		// the page, but the post later fails and never succeeds.
		game.AsyncUpdateTwitterStatus("no login");
		assertTrue(calls.contains("PISDOnTwitterUpdateStatusFailed()"));

		calls.clear();
		twitterPrefs().edit().putString("AccessToken", "forged").putString("AccessSecret", "s").commit();
		game.StartTwitterOAuth();
		game.AsyncUpdateTwitterStatus("forged token");
		assertTrue(awaitCall("PISDOnTwitterUpdateStatusFailed()"));
		assertFalse(calls.contains("PISDOnTwitterUpdateStatusSuccess()"));
	}

	@Test
	public void logoutClearsTheTokenAndTheNextLoginOpensThePage() throws Exception {
		twitterPrefs().edit().putString("AccessToken", "t").putString("AccessSecret", "s").commit();
		installData();
		game = start(main.class);
		game.StartTwitterOAuth();
		// Logout leaves an empty string rather than removing the key, which is why the default
		// passed here is null.
		game.LogoutTwitter();

		assertEquals("", twitterPrefs().getString("AccessToken", null));
		game.StartTwitterOAuth();
		assertEquals(Intent.ACTION_VIEW, shadowOf(game).getNextStartedActivity().getAction());
	}
}
