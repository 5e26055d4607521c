// Stands in for the device's GCM service (Google's, outside the app), which can't be had here.
// It answers the GCM library's registration requests as GCM does, with the intent the app's receiver takes.
package standin;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * Takes REGISTER (answered with a registration id, the same until unregistered) and UNREGISTER
 * (answered with the dropped id under "unregistered") from the app it runs in; the answer is the
 * REGISTRATION broadcast to the app's package with its package as category.
 */
public class GcmService extends IntentService {

	private static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
	private static final String UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	private static final SecureRandom random = new SecureRandom();

	public GcmService() {
		super("GcmService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String app = getPackageName();
		SharedPreferences ids = getSharedPreferences("standin_gcm", MODE_PRIVATE);
		Intent answer = new Intent(REGISTRATION).setPackage(app).addCategory(app);
		// The sender extra is ignored here, unlike GCM, which issues the id for the senders asked.
		if (REGISTER.equals(intent.getAction())) {
			String id = ids.getString(app, null);
			if (id == null) {
				byte[] bytes = new byte[48];
				random.nextBytes(bytes);
				id = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
				ids.edit().putString(app, id).commit();
			}
			answer.putExtra("registration_id", id);
		} else if (UNREGISTER.equals(intent.getAction())) {
			answer.putExtra("unregistered", ids.getString(app, app));
			ids.edit().remove(app).commit();
		} else {
			return;
		}
		sendBroadcast(answer);
	}
}
