/*
 * Carries the data returned for a comment in ExtraCommentResult: a file URL, created time text, a
 * review ID and two coin counts.
 */
package com.jalvenix.content;

public class CommentResult extends BaseContent {
    private ExtraCommentResult data;

    public ExtraCommentResult getData() {
        return data;
    }
    public void setData(ExtraCommentResult data) {
        this.data = data;
    }
    public CommentResult()
    {
    }

    public static class ExtraCommentResult
    {
        private String file_url;
        private String created_microtime;
        private String review_id;
        private int user_coin;
        private int coin;

        public int getCoin() {
            return coin;
        }
        public String getCreated_microtime() {
            return created_microtime;
        }
        public String getFile_url() {
            return file_url;
        }
        public String getReview_id() {
            return review_id;
        }
        public int getUser_coin() {
            return user_coin;
        }
        public void setCoin(int coin) {
            this.coin = coin;
        }
        public void setCreated_microtime(String created_microtime) {
            this.created_microtime = created_microtime;
        }
        public void setFile_url(String file_url) {
            this.file_url = file_url;
        }
        public void setReview_id(String review_id) {
            this.review_id = review_id;
        }
        public void setUser_coin(int user_coin) {
            this.user_coin = user_coin;
        }
        /**
         * Strings start empty and coin at 0, while user_coin starts at Integer.MIN_VALUE, so a
         * user_coin still holding that value has not been set to any other number.
         */
        public ExtraCommentResult()
        {
            file_url = "";
            created_microtime = "";
            review_id = "";
            user_coin = Integer.MIN_VALUE;
            coin = 0;
        }
    }
}
