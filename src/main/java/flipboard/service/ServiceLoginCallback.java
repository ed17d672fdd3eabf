/*
 * Opens the per-service login screen when a server call asks the user to sign in again to a
 * service. The work is posted to the main thread, and the screen opens only if the subclass's
 * getActivity returns a live, active activity at that moment. Otherwise the request is dropped
 * without any retry or report.
 */
package flipboard.service;

import android.content.Intent;

import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.SignInActivity;

import java.util.Map;

public abstract class ServiceLoginCallback implements FlapRequests.ResultObserver<Map<String, Object>> {
    @Override
    public void launchServiceLogin(final String service, final String from) {
        FlipboardManager.getInstance().postOnMainThread(new Runnable() {
            @Override
            public void run() {
                FlipboardActivity activity = getActivity();
                // The activity is looked up inside the posted runnable, not before posting, so the
                // check sees its state at the moment the screen would open.
                if ((activity != null) && activity.isActive()) {
                    Intent intent = new Intent(activity, ServiceLoginActivity.class);
                    intent.putExtra("service", service);
                    // Tags the launch as a re-login, so the sign-in flow can tell it apart from a
                    // first sign-in.
                    intent.putExtra(SignInActivity.EXTRA_OPENED_FROM, "usageSocialLoginOriginRelogin");
                    activity.startActivity(intent);
                }
            }
        });
    }

    /**
     * May return null; launchServiceLogin checks that and isActive() before building the intent.
     */
    protected abstract FlipboardActivity getActivity();
}
