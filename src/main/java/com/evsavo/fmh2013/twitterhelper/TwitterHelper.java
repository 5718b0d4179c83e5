/*
 * Signs a user into Twitter through twitter4j and posts status updates, reporting each outcome to
 * the game activity through its callbacks. StartOAuthDance builds a client, fetches a request
 * token and opens the browser login page. When the app later receives the redirect intent,
 * AsyncStopOAuthDance exchanges the verifier for an access token on a background thread.
 * StartOAuthDanceWithAccessToken skips the browser by reusing a stored token and secret. The
 * client and tokens are static and shared by every instance, so status updates need one of the
 * login paths to run first, and Shutdown clears the client.
 */
package com.evsavo.fmh2013.twitterhelper;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.evsavo.fmh2013.main;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterHelper
{	
	private static final String TAG = "TwitterHelper";
	
	// Twitter configuration
	final String TwitterConsumerKey = "YOUR_TWITTER_CONSUMER_KEY";
	final String TwitterConsumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
	final String TwitterAuthRequestTokenURL = "https://api.twitter.com/oauth/request_token";
	final String TwitterAuthAccessTokenURL = "https://api.twitter.com/oauth/access_token";
	final String TwitterAuthenticationURL = "https://api.twitter.com/oauth/authenticate";
	final String OAuthCallbackScheme = "x-oauthflow";
	final String OAuthCallbackHost = "callback";
	/**
	 * StartOAuthDance registers this callback with the request token, and StopOAuthDance accepts
	 * only redirect URIs that start with it, so both uses must stay in step.
	 */
	final String OAuthCallbackURL = OAuthCallbackScheme + "://" + OAuthCallbackHost;
	
	/**
	 * Static so that the request token set in StartOAuthDance is still there when StopOAuthDance
	 * runs, even if a different TwitterHelper instance handles the redirect.
	 */
	private static Twitter twitter;
	private static RequestToken requestToken;
	private static AccessToken accessToken;

	/**
	 * A new builder is made on each call, so each login path builds its own Configuration; failed
	 * HTTP calls are retried twice.
	 */
	private final ConfigurationBuilder GetTwitterClientConfig()
	{
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setDebugEnabled(true)
				.setPrettyDebugEnabled(true)
				.setOAuthRequestTokenURL(TwitterAuthRequestTokenURL)
				.setOAuthAccessTokenURL(TwitterAuthAccessTokenURL)
				.setOAuthAuthenticationURL(TwitterAuthenticationURL)
				.setOAuthConsumerKey(TwitterConsumerKey)
				.setOAuthConsumerSecret(TwitterConsumerSecret)
				.setHttpRetryCount(2);
		
		return builder;
	}

	private void PrintConfiguration(Configuration cfg)
	{	
		Log.i(TAG, "\n\n\n\n TWITTER4J Config \n\n");
		Log.i(TAG, "\n\t " + cfg.toString() + "\n");
		Log.i(TAG, "\n\n\n\n");
	}
	
	/**
	 * Runs the network update off the UI thread. The game callbacks are called from that
	 * background thread, and the "TRUE"/"FALSE" result is only logged.
	 */
	public class AsyncTaskUpdateStatus extends AsyncTask<String, Void, String>
	{
		private final String mNewStatusMsg;
		private main mGame;
		
		public AsyncTaskUpdateStatus(String newstatus, main game) 
		{
			mNewStatusMsg = newstatus;
			mGame = game;
		}

		@Override
		protected String doInBackground(String... args)
		{
			Log.i(TAG, "AsyncTaskUpdateStatus.doInBackground");
			
			String result = "FALSE";
			try
			{
				// The catch below also covers exceptions thrown by the game callbacks. If the
				// success callback throws, the fail callback is called as well.
				if(true == UpdateStatus(mNewStatusMsg))
				{
					mGame.TwitterUpdateStatusSuccessCallback(mNewStatusMsg);
					result = "TRUE";
				}
				else
				{
					mGame.TwitterUpdateStatusFailCallback("failed");
				}
			}
			catch (Exception ex)
			{
				Log.e(TAG, ex.getMessage());
				ex.printStackTrace();
				mGame.TwitterUpdateStatusFailCallback("failed");
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			Log.i(TAG, "onPostExecute: " + result);
		}
	}
	
	public void AsyncUpdateStatus(String text, main game)
	{
		Log.i(TAG, "AsyncUpdateStatus: " + text);
		
		new AsyncTaskUpdateStatus(text, game).execute();
	}
	
	/**
	 * Returns false on any exception. If no login path has created the client yet, the call throws
	 * and the result is false.
	 */
	private boolean UpdateStatus(String text)
	{
		Log.i(TAG, "UpdateStatus: " + text);
		
		boolean success = false;
		try
		{
			// Update status
			twitter4j.Status response = twitter.updateStatus(text);

			Log.i(TAG, "\n\nSuccessfully updated the status to [" + response.getText() + "].\n\n");
			
			success = true;
		}
		catch(Exception ex)
		{
			Log.e(TAG, ex.getMessage());
			ex.printStackTrace();
			success = false;
		}
		
		return success;
	}

	public void AsyncStopOAuthDance(Intent intent, main game)
	{
		new AsyncTaskStopOAuthDance(intent, game).execute();
	}

	public class AsyncTaskStopOAuthDance extends AsyncTask<String, Void, String>
	{
		private main mGame;
		private Intent mIntent;
		
		public AsyncTaskStopOAuthDance(Intent intent, main game)
		{
			mIntent = intent;
			mGame = game;
		}

		@Override
		protected String doInBackground(String... args)
		{
			Log.i(TAG, "AsyncTaskStopOAuthDance::doInBackground");

			String response = "";
			StopOAuthDance(mIntent, mGame);

			return response;
		}

		@Override
		protected void onPostExecute(String result)
		{
			Log.i(TAG, "onPostExecute: " + result);
		}
	}

	private void StopOAuthDance(Intent intent, main game)
	{
		Log.i(TAG, "\n\n\n\n StopOAuthDance \n\n\n\n");

		// Get the URI sent as a result of logging in from the web page
		Uri uri = intent.getData();
		// An intent without data is ignored, and no callback fires.
		if (uri != null)
		{
			Log.i(TAG, "\n\n\n\n URI = (" + uri.toString() + ")\n\n\n\n");

			// Verify this is the redirect we're expecting, the we've been
			// re-directed from the Twitter login
			if (uri.toString().startsWith(OAuthCallbackURL))
			{
				// If the callback reports that access was denied, the user
				// cancelled and no authorization occurred
				if (uri.toString().contains("denied"))
				{
					// Any callback URI that contains "denied" anywhere is treated as the user
					// cancelling.
					game.TwitterLoginFailCallback("denied");
				}
				else
				{
					try
					{
				        String verifier = uri.getQueryParameter("oauth_verifier");

				        // Notice here we're using the 'requestToken' that was
				        // obtained in the 'StartOAuthDance' method...
				        Log.w(TAG, "verifier:" + verifier);
				        // The exchange needs the same request token that StartOAuthDance stored,
				        // and it makes a network call, which is why this runs inside the
				        // background task.
				        accessToken = twitter.getOAuthAccessToken(requestToken, verifier);

				        String token = accessToken.getToken();
				        String secret = accessToken.getTokenSecret();

				        // Use the access token for subsequent requests
				        twitter.setOAuthAccessToken(accessToken);

						game.TwitterLoginSuccessCallback(token, secret);
					}
					catch (Exception ex)
					{
						game.TwitterLoginFailCallback(ex.getMessage());
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * No network call is made here. Success is reported as soon as the client holds the token,
	 * before any request has used it.
	 */
	public void StartOAuthDanceWithAccessToken(main game, String token, String secret)
	{
		Log.i(TAG, "\n\n\n\n StartOAuthDanceWithAccessToken \n\n\n\n");

		try
		{
			// Log into twitter with the given access token and secret
			Configuration cfg = this.GetTwitterClientConfig().build();
			twitter = new TwitterFactory(cfg).getInstance();
			AccessToken t = new AccessToken(token, secret);
			twitter.setOAuthAccessToken(t);

			game.TwitterLoginSuccessCallback(token, secret);
		}
		catch (Exception e)
		{
			game.TwitterLoginFailCallback(e.getMessage());
			e.printStackTrace();
		}
	}

	public void Shutdown(main game)
	{
		Log.i(TAG, "\n\n\n\n Twitter Shutdown \n\n\n\n");
		try
		{
			// If no client exists, the exception is caught and only printed.
			twitter.shutdown();
			twitter = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void StartOAuthDance(main game)
	{
		Log.i(TAG, "\n\n\n\n StartOAuthDance \n\n\n\n");
		try
	    {			
	        Configuration cfg = this.GetTwitterClientConfig().build();
	        
	        PrintConfiguration(cfg);

	        twitter = new TwitterFactory(cfg).getInstance();

	        Log.i(TAG, "\n\n\n\n twitter.getOAuthRequestToken(" + OAuthCallbackURL + ") \n\n\n\n");
			// Fetches the request token on the caller's thread and stores it statically for
			// StopOAuthDance to use.
			requestToken = twitter.getOAuthRequestToken(OAuthCallbackURL);

        	String authenticationURL = requestToken.getAuthenticationURL();
	        // The force_login parameter makes Twitter ask for credentials even when a session
	        // already exists. It is appended with "&" because the authentication URL already
	        // carries the token as a query parameter.
	        Uri auth_url = Uri.parse(requestToken.getAuthenticationURL() + "&force_login=true");

	        Log.i(TAG, "\n\n\n\n requestToken.getAuthenticationURL() returned ("+authenticationURL+")");
	        Log.i(TAG, "parsed uri is ("+auth_url.toString()+") \n\n\n\n");

	        // FLAG_ACTIVITY_NO_HISTORY keeps the login page out of the back stack, so pressing
	        // Back after the redirect does not return to it.
	        Intent AuthenticateIntent = new Intent(Intent.ACTION_VIEW,auth_url);

	        // keep the login page out of the activity history
	        AuthenticateIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

	        game.startActivity(AuthenticateIntent);
	    } 
	    catch (Exception e) 
	    {
	    	game.TwitterLoginFailCallback(e.getMessage());
            e.printStackTrace();
	    }
	}

}
