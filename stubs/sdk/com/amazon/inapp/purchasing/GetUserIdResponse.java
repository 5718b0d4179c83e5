/* Stand-in for Amazon's in-app purchasing SDK: the answer to initiateGetUserIdRequest. */
package com.amazon.inapp.purchasing;

public final class GetUserIdResponse {
	private final String userId;

	GetUserIdResponse(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}
}
