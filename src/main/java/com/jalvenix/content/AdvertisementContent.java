/*
 * Response holder for one advertisement. data holds an AdvertisementItemContent, which pairs an
 * AdvertisementInfoContent with an is_received string. The info class carries image, title,
 * content, url, video, video cover and share image strings, and of these three types only the info
 * class is declared Serializable.
 */
package com.jalvenix.content;

import java.io.Serializable;

public class AdvertisementContent extends BaseContent {

	private AdvertisementItemContent data = null;

	public AdvertisementItemContent getData() {
		return data;
	}

	public void setData(AdvertisementItemContent data) {
		this.data = data;
	}

	public static class AdvertisementItemContent {
		private AdvertisementInfoContent ad_info = null;
		private String is_received = "";

		public AdvertisementInfoContent getAd_info() {
			return ad_info;
		}

		public String getIs_received() {
			// A null is_received is returned as "", so callers can compare the value without a
			// null check.
			return is_received == null ? "" : is_received;
		}

		public void setAd_info(AdvertisementInfoContent ad_info) {
			this.ad_info = ad_info;
		}

		public void setIs_received(String is_received) {
			this.is_received = is_received;
		}

		/**
		 * Declared Serializable, unlike the two types that enclose it.
		 */
		public static class AdvertisementInfoContent implements Serializable {
			private String img = "";
			private String title = "";
			private String content = "";
			private String url = "";
			private String video_cover = "";
			private String share_img = "";
			private String video = "";

			/**
			 * The content, img, title and url getters turn null into "", while share_img, video
			 * and video_cover return whatever was set, null included.
			 */
			public String getContent() {
				return content == null ? "" : content;
			}

			public String getImg() {
				return img == null ? "" : img;
			}

			public String getShare_img() {
				return share_img;
			}

			public String getTitle() {
				return title == null ? "" : title;
			}

			public String getUrl() {
				return url == null ? "" : url;
			}

			public String getVideo() {
				return video;
			}

			public String getVideo_cover() {
				return video_cover;
			}

			public void setContent(String content) {
				this.content = content;
			}

			public void setImg(String img) {
				this.img = img;
			}

			public void setShare_img(String share_img) {
				this.share_img = share_img;
			}

			public void setTitle(String title) {
				this.title = title;
			}

			public void setUrl(String url) {
				this.url = url;
			}

			public void setVideo(String video) {
				this.video = video;
			}

			public void setVideo_cover(String video_cover) {
				this.video_cover = video_cover;
			}

		}
	}

}
