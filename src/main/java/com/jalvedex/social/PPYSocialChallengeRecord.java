package com.jalvedex.social;

/**
 * A challenge sent to another user with PPYSocial.sendChallenge. Its payload is either a text
 * (payload type 0) or binary data (type 1), whichever was set last.
 */
public class PPYSocialChallengeRecord {
	private int challengeDefinitionID;
	private int receiverUserID;
	private String message;
	private int payloadType;
	private String payload;
	private byte[] payloadBinary;

	public PPYSocialChallengeRecord(int challengeDefinitionID, int receiverUserID, String message) {
		this.challengeDefinitionID = challengeDefinitionID;
		this.receiverUserID = receiverUserID;
		this.message = message;
	}

	public int getChallengeDefinitionID() {
		return challengeDefinitionID;
	}

	public int getReceiverUserID() {
		return receiverUserID;
	}

	public String getMessage() {
		return message;
	}

	public int getPayloadType() {
		return payloadType;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
		this.payloadType = 0;
	}

	public byte[] getPayloadBinary() {
		return payloadBinary;
	}

	public void setPayloadBinary(byte[] payloadBinary) {
		this.payloadBinary = payloadBinary;
		this.payloadType = 1;
	}
}
