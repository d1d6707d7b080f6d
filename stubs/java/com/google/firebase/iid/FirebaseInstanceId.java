// Stand-in for Firebase's FirebaseInstanceId (firebase-iid is served only on AndroidX, and the
// instance-ID service is Google's cloud, which no machine here reaches). It answers as the real one
// does offline: the instance-ID task fails with SERVICE_NOT_AVAILABLE and there is no token.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // Already failed when returned; the real call first tries the service, asynchronously.
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }

    public String getToken() {
        return null;
    }
}
