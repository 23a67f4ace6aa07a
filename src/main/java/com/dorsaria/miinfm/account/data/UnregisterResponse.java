/*
 * Answer to unregistering; it carries only the inherited code and msg.
 */
package com.dorsaria.miinfm.account.data;

public class UnregisterResponse extends BaseResponse {
}
