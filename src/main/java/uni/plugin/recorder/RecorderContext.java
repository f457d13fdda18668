/*
 * Holds an Android Context together with its PermissionHandler, and provides a static decoder for
 * int tables.
 */
package uni.plugin.recorder;

import android.content.Context;

import java.nio.charset.Charset;
import java.util.concurrent.ConcurrentHashMap;

public final class RecorderContext {
	public static final ConcurrentHashMap cache = new ConcurrentHashMap<>();
	public static final int[] keyTable = new int[]{8, 111, 11, 27, 47, 61, 15, 6, 5, 6, 3, 41, 38, 6, 3};

	public final Context context;
	public final PermissionHandler permissionHandler;

	public RecorderContext(Context context, PermissionHandler permissionHandler) {
		this.context = context;
		this.permissionHandler = permissionHandler;
	}

	// Decodes an encoded int table: first element is the key, each byte is chained with the previous one.
	public static String decode(int[] encData) {
		int len = encData.length;
		// The first element is the key, so the output has one byte less than the input. An empty
		// input gives a negative array size and throws.
		byte[] output = new byte[len - 1];
		int key = encData[0];
		int prev = 0;
		int idx = 0;
		int k = 1;

		for (; idx < output.length; k++) {
			int decByte = prev ^ encData[k] ^ key;
			// The chaining mask cycles through 1 to 10. For example, with {5, 7, 2}: the first
			// byte is 0^7^5=2 and prev becomes 2^1=3; the second byte is 3^2^5=4.
			prev = decByte ^ (idx % 10 + 1);
			output[idx] = (byte) decByte;
			idx++;
		}
		return new String(output, Charset.forName("utf-8"));
	}
}
