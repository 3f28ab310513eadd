// Stand-in for the sign-in service: the signed-in (anonymous) user.
package com.google.firebase.auth;

public class FirebaseUser {
}
