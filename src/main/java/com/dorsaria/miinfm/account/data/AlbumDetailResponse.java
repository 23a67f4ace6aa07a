/*
 * Read-only model of an album's detail answer: getData gives the album's header texts, its
 * introduction and large picture, and its tracks, each with a cover, a length and an audio link.
 * The class has getters only and nothing in it sets a field, so data and musicList stay null when
 * the answer lacks them.
 */
package com.dorsaria.miinfm.account.data;

import java.util.List;

/**
 * Answer of app/albumDetails. musicNum and duration are display texts (String, since they go to
 * TextView.setText); a track's duration is an int number of seconds.
 */
public class AlbumDetailResponse extends BaseResponse {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String albumTitle;
        private String albumImg;
        private String releaseDate;
        private String artist;
        private String musicNum;
        /**
         * Kept as text, so it can't be compared with or added to track durations without parsing.
         */
        private String duration;
        // 专辑介绍
        private String content;
        private String contentBigImg;
        /**
         * Null when absent; each entry is one track of the album.
         */
        private List<CardDataBean> musicList;

        public String getAlbumTitle() {
            return albumTitle;
        }

        public String getAlbumImg() {
            return albumImg;
        }

        public String getReleaseDate() {
            return releaseDate;
        }

        public String getArtist() {
            return artist;
        }

        public String getMusicNum() {
            return musicNum;
        }

        public String getDuration() {
            return duration;
        }

        public String getContent() {
            return content;
        }

        public String getContentBigImg() {
            return contentBigImg;
        }

        public List<CardDataBean> getMusicList() {
            return musicList;
        }

        /**
         * One demo track.
         */
        public static class CardDataBean {

            private String musicImg;
            // 秒
            private int duration;
            // 音频 URL
            private String link;

            public String getMusicImg() {
                return musicImg;
            }

            /**
             * Example: 245 becomes 4:05 once divided by 60 into minutes, with the remainder as
             * seconds.
             */
            public int getDuration() {
                return duration;
            }

            public String getLink() {
                return link;
            }
        }
    }
}
