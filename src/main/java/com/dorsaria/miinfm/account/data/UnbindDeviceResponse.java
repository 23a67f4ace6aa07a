/*
 * Answer to unbinding a device; it holds only code and msg.
 */
package com.dorsaria.miinfm.account.data;

public class UnbindDeviceResponse extends BaseResponse {
}
