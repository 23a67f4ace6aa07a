/*
 * Answer holding the offered interest tags as plain strings in getData().getTags(); either level
 * is null when absent.
 */
package com.dorsaria.miinfm.account.data;

import java.util.List;

/**
 * Answer of app/interestList: the interest tags offered to pick from.
 */
public class GetDefaultInterestResponse extends BaseResponse {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private List<String> tags;

        public List<String> getTags() {
            return tags;
        }
    }
}
