/*
 * Carries a login outcome as a status, several identity strings and a raw extra-info string, each
 * set through a plain setter. getExtraInfoJson parses that string only when called, so callers
 * read the typed fields directly and reach for the JSON form only when needed. Nothing checks that
 * the fields agree with one another.
 */
package com.dornetor.sdk.base.callback;

import org.json.JSONObject;

/**
 * Plain mutable holder filled by the SDK and handed to a DornetorLoginListener; every field may be
 * unset.
 */
public class DornetorLoginResult {

	/**
	 * Only two outcomes; while mStatus is unset, getStatus returns null rather than either value.
	 */
	public enum Status {
		SUCCESS,
		FAILURE
		;
	}

	private int mType;

	private Status mStatus;

	private String mExtraInfo;

	private String mPlayerId;

	private String mUid;

	private String mGameServerId;

	private String mServerName;

	private String mLoginToken;

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}

	public Status getStatus() {
		return mStatus;
	}

	public void setStatus(Status status) {
		this.mStatus = status;
	}

	/**
	 * Parses mExtraInfo again on every call, so each call builds a new JSONObject. If the string
	 * is null or not a valid JSON object, the exception is printed and null is returned, so
	 * callers must null-check the result.
	 */
	public JSONObject getExtraInfoJson() {

		JSONObject json = null;
		try {
			json = new JSONObject(mExtraInfo);
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		return json;
	}

	public String getExtraInfo() {
		return mExtraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.mExtraInfo = extraInfo;
	}

	public String getPlayerId() {
		return mPlayerId;
	}

	public void setPlayerId(String playerId) {
		this.mPlayerId = playerId;
	}

	public String getUid() {
		return mUid;
	}

	public void setUid(String uid) {
		this.mUid = uid;
	}

	public String getGameServerId() {
		return mGameServerId;
	}

	public void setGameServerId(String gameServerId) {
		this.mGameServerId = gameServerId;
	}

	public String getServerName() {
		return mServerName;
	}

	public void setServerName(String serverName) {
		this.mServerName = serverName;
	}

	public String getLoginToken() {
		return mLoginToken;
	}

	public void setLoginToken(String loginToken) {
		this.mLoginToken = loginToken;
	}
}
