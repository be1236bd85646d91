/*
 * Subclasses the Firebase instance ID service without adding behaviour.
 */
package com.quaroren.zima.firebase;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class IFirebaseInstanceIdService extends FirebaseInstanceIdService {
}
