// Stand-in for Firebase's InstanceIdResult (firebase-iid is served only on AndroidX, and the
// instance-ID service is Google's cloud, which no machine here reaches).
package com.google.firebase.iid;

/**
 * Lacks the real interface's getId().
 */
public interface InstanceIdResult {
    String getToken();
}
