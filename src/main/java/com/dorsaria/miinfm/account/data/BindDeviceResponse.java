/*
 * Answer to binding a device; it carries only the inherited code and msg.
 */
package com.dorsaria.miinfm.account.data;

public class BindDeviceResponse extends BaseResponse {
}
