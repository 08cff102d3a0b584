// Stand-in for Simple Facebook's Permission: the permissions the app asks for at sign-in.
package com.sromku.simple.fb;

public enum Permission {
    USER_PHOTOS,
    EMAIL,
    PUBLISH_ACTION
}
