// Part of the Firebase Instance ID stand-in: the token of this install.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
