// Stand-in for easypermissions (no support-library version served here): checks and requests
// runtime permissions, and after a request runs the receivers' @AfterPermissionGranted methods
// when everything was granted.
package pub.devrel.easypermissions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EasyPermissions {
	private EasyPermissions() {
	}

	public static boolean hasPermissions(Context context, String... perms) {
		for (String perm : perms) {
			if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * When the system advises explaining any of the permissions, the rationale is shown first and
	 * the request follows its OK button.
	 */
	public static void requestPermissions(final Fragment fragment, String rationale, final int requestCode,
			final String... perms) {
		boolean showRationale = false;
		for (String perm : perms) {
			showRationale |= fragment.shouldShowRequestPermissionRationale(perm);
		}
		if (!showRationale) {
			fragment.requestPermissions(perms, requestCode);
			return;
		}
		new AlertDialog.Builder(fragment.getActivity())
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fragment.requestPermissions(perms, requestCode);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Nothing runs unless every permission of the request was granted.
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
			Object... receivers) {
		if (grantResults.length == 0) {
			return;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}
		for (Object receiver : receivers) {
			runAnnotatedMethods(receiver, requestCode);
		}
	}

	private static void runAnnotatedMethods(Object receiver, int requestCode) {
		for (Class<?> type = receiver.getClass(); type != null; type = type.getSuperclass()) {
			for (Method method : type.getDeclaredMethods()) {
				AfterPermissionGranted annotation = method.getAnnotation(AfterPermissionGranted.class);
				if (annotation != null && annotation.value() == requestCode) {
					try {
						method.setAccessible(true);
						method.invoke(receiver);
					} catch (IllegalAccessException | InvocationTargetException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
	}
}
