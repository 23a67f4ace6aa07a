package com.dorsaria.miinfm.account.data;

/**
 * Only named in AccountApiInterface; nothing in the app builds or reads one.
 */
public class LoginByEmailRequest {
}
