/*
 * Answer to logging out; it holds only the inherited code and msg.
 */
package com.dorsaria.miinfm.account.data;

public class LogoutResponse extends BaseResponse {
}
