package com.dorsaria.miinfm.account.data;

/**
 * Answer of app/getVcode: only code and msg.
 */
public class GetCodeResponse extends BaseResponse {
}
