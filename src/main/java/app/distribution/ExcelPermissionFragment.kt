/*
 * A base fragment that asks for runtime permissions through a three-button dialog and passes the
 * outcome to a callback. If every permission is already granted, requestPermissionsWithRationale
 * calls the callback with true at once. Otherwise it shows the dialog, and OK stores the callback
 * and starts the system request. onRequestPermissionsResult checks the stored request code, calls
 * the stored callback once with whether all permissions were granted, and then clears it. Each
 * call replaces the stored code, so only the latest request is matched.
 */
package app.distribution

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.renvovan.statcalc.AppController

abstract class ExcelPermissionFragment : Fragment() {
    protected val requestCode = 1
    protected var pendingCallback: ((Boolean) -> Unit)? = null
    /**
     * A result whose code differs from this value is ignored.
     */
    private var pendingRequestCode = requestCode

    fun requestPermissionsWithRationale(
        permissions: List<String>,
        requestCode: Int,
        rationaleMessage: String,
        callback: ((Boolean) -> Unit)
    ) {
        pendingRequestCode = requestCode
        // A single missing permission brings up the dialog for the whole list.
        val needPermissions = permissions.any {
            ContextCompat.checkSelfPermission(requireContext(), it) != PackageManager.PERMISSION_GRANTED
        }

        if (needPermissions) {
            val shouldShowRationale = permissions.any { shouldShowRequestPermissionRationale(it) }

            // Both branches show the same dialog. This one takes its context from
            // requireContext(), while the other uses activity!!.
            if (shouldShowRationale) {
                AppController.getInstance().showThreeButtonDialog(requireContext(),
                    "Request Permission", rationaleMessage, "OK",
                    {
                        // The callback waits for onRequestPermissionsResult, which handles the
                        // result whose code equals this request's code.
                        requestPermissions(permissions.toTypedArray(), requestCode)
                        pendingCallback = callback
                    },
                    "CANCEL",
                    { callback.invoke(false) },
                    "OPEN SETTINGS", {
                    // Option 3: User wants to enable via Settings
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        // The package URI opens this app's page in system Settings. The callback
                        // is not invoked on this path.
                        intent.data = Uri.fromParts("package", activity?.packageName, null)
                    try {
                        // If no activity can handle the intent, a toast is shown instead.
                        startActivity(intent)
                    } catch (e: Exception) {
                        Toast.makeText(activity, "Failed to open Settings", Toast.LENGTH_SHORT).show()
                    }
                })
            } else {
                AppController.getInstance().showThreeButtonDialog(this.activity!!,
                    "Request Permission", rationaleMessage, "OK", {
                    requestPermissions(permissions.toTypedArray(), requestCode)
                    pendingCallback = callback
                    },
                    "CANCEL",
                    { callback.invoke(false) },
                    "OPEN SETTINGS", {
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        intent.data = Uri.fromParts("package", this.activity?.packageName, null)
                        try {
                            startActivity(intent)
                        } catch (e: Exception) {
                            Toast.makeText(this.activity, "Failed to open Settings", Toast.LENGTH_SHORT).show()
                        }
                    })
            }
        } else {
            callback.invoke(true)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == pendingRequestCode) {
            Log.d("ExcelManipulatorBase", "onRequestPermissionsResult returned $permissions, $grantResults")
            // An empty grantResults, which Android delivers when a request is interrupted, counts
            // as denied.
            val allGranted = grantResults.isNotEmpty() && grantResults.all { grantResult ->
                grantResult == PackageManager.PERMISSION_GRANTED
            }
            pendingCallback?.invoke(allGranted)
            // Clearing the callback stops a later result with the same code from invoking it a
            // second time.
            pendingCallback = null
        }
    }
}
