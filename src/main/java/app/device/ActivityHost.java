/*
 * Gives activation code its activity and a busy flag to set.
 */
package app.device;

import android.app.Activity;

public interface ActivityHost {
    Activity getActivity();
    void setBusy(boolean busy);
}
