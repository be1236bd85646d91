/*
 * Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid). The served 21.1.0 has no
 * FirebaseInstanceIdService, and Firebase can't start here without a Firebase project; this keeps the called API.
 * The instance id and token are made on the device, as an id is; no push server is reached.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String id = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return id.replace("-", "");
            }
        });
    }
}
