/*
 * Holds fixed codes: a three-value State enum mapped to integers, and numeric error codes. The
 * error codes are grouped in blocks of one hundred by the area they belong to.
 */
package com.dornetor.sdk.base.consts;

public class Consts {

	public enum State {
		Success, Failure, Cancel;

		/**
		 * This is an instance field, so each constant builds its own copy of the array. The
		 * mapping depends on the declaration order above matching the order of this array.
		 */
		private final int[] values = new int[] {
			-1, -2, 0
		};

		private State(){
		}

		public int getValue(){
			// Indexes by ordinal: Success (0) gives -1, Failure (1) gives -2, and Cancel (2) gives
			// 0. A fourth constant would index past the array and throw
			// ArrayIndexOutOfBoundsException.
			return values[this.ordinal()];
		}
	};

	/**
	 * The 1xx codes are Google, 2xx server list, 3xx login, 4xx signup, and 5xx and 6xx Facebook.
	 * Keeping each new code inside its block keeps all the codes distinct.
	 */
	public static final int EC_GOOGLE_TOKEN_ERROR = 100;
	public static final int EC_GOOGLE_TOKEN_EMPTY = 101;
	public static final int EC_GOOGLE_PROFILE_401 = 102;
	public static final int EC_GOOGLE_PROFILE_UNKNOWN = 103;
	public static final int EC_GOOGLE_PROFILE_ERROR = 104;
	public static final int EC_GOOGLE_PROFILE_EMPTY = 105;
	public static final int EC_GOOGLE_LOGIN = 106;
	public static final int EC_GOOGLE_RECOVER_EMPTY = 107;
	public static final int EC_GOOGLE_RECOVER_CANCEL = 108;
	public static final int EC_GOOGLE_RECOVER_UNKNOWN = 109;

	public static final int EC_SERVER_LIST = 200;
	public static final int EC_SERVER_LIST_PLAYERID = 201;
	public static final int EC_SERVER_LIST_INTERNALID = 202;

	public static final int EC_DORNETOR_LOGIN = 300;
	public static final int EC_DORNETOR_LOGIN_NOT_MATCH = 301;

	public static final int EC_DORNETOR_SIGNUP = 400;
	public static final int EC_DORNETOR_SIGNUP_FORMAT = 401;
	public static final int EC_DORNETOR_SIGNUP_EXIST = 402;

	public static final int EC_FACEBOOK_LOGIN = 500;
	public static final int EC_FACEBOOK_ME = 501;

	public static final int EC_FACEBOOK_APP_ID = 600;
}
