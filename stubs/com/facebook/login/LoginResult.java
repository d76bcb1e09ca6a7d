package com.facebook.login;

/** Stand-in for the Facebook SDK's login result. */
public class LoginResult {
}
