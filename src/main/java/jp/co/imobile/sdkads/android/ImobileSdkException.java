package jp.co.imobile.sdkads.android;

/** An ad that the SDK can't use, such as one without a key it needs. */
public class ImobileSdkException extends Exception {

	public ImobileSdkException(String message) {
		super(message);
	}
}
