// Stand-in for Google Play services' GoogleCloudMessaging: Google's push service is not rebuilt.
// register gives an ID made from the sender ID and the app's package, and refuses a sender ID that
// is empty or not all digits, as the service does.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String senderId) throws IOException {
		if (senderId == null || !senderId.matches("[0-9]+"))
			throw new IOException("INVALID_SENDER");
		return context.getPackageName() + ":" + senderId;
	}
}
