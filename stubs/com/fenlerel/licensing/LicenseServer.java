// Stand-in for the maker's licence server, which cannot be reached here: it confirms no
// registration, whatever it is asked.
package com.fenlerel.licensing;

public class LicenseServer {
    public static boolean confirmRegistration(String serial, int appId, int hr) {
        return false;
    }
}
