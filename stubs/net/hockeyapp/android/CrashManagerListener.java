// Stand-in for the HockeyApp SDK's CrashManagerListener (crash-report service SDK, not served):
// the members this project overrides.
package net.hockeyapp.android;

public abstract class CrashManagerListener {
    public String getUserID() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public boolean shouldAutoUploadCrashes() {
        return false;
    }
}
