/*
 * One page of play history: getData().getPageable().getPageNumber() says which page came back, and
 * getContent() holds that page's records, each with a time, a cover and a title. The page number
 * counts from 0, so the first page reports 0 and the third reports 2.
 */
package com.dorsaria.miinfm.account.data;

import java.util.List;

/**
 * Answer of device/playHistory: one page of a device's play records.
 */
public class GetPlayHistoryResponse extends BaseResponse {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private Pageable pageable;
        private List<Content> content;

        public Pageable getPageable() {
            return pageable;
        }

        public List<Content> getContent() {
            return content;
        }

        public static class Pageable {

            // 从 0 开始
            private int pageNumber;

            public int getPageNumber() {
                return pageNumber;
            }
        }

        /**
         * One play record.
         */
        public static class Content {

            // epoch seconds
            private long updatetime;
            // 封面 URL
            private String tag;
            private String title;

            /**
             * Seconds, so multiply by 1000 before passing the value to java.util.Date or other
             * millisecond APIs.
             */
            public long getUpdatetime() {
                return updatetime;
            }

            public String getTag() {
                return tag;
            }

            public String getTitle() {
                return title;
            }
        }
    }
}
