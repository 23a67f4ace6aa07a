/*
 * Answer to saving interest tags; it holds only code and msg.
 */
package com.dorsaria.miinfm.account.data;

public class UploadMyInterestResponse extends BaseResponse {
}
