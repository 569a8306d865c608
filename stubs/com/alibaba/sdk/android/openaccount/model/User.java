// Sign-in stand-in: OpenAccount's user (id is the account's user id).
package com.alibaba.sdk.android.openaccount.model;

public class User {
    public String id;
}
