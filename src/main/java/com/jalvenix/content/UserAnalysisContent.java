/*
 * Response model extending BaseContent whose data holds analysis figures as strings, a
 * refresh_time long and a list of Score entries. Both nested types implement Parcelable and
 * Serializable, so they can pass through an Android Parcel or through Java serialization. Parcel
 * support rests on a fixed field order: writeToParcel writes and CREATOR.createFromParcel reads
 * the same sequence, so any field added or moved must change in both, in the same position.
 */
package com.jalvenix.content;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class UserAnalysisContent extends BaseContent {

	/**
	 * Null until setData is called; the nested types carry defaults but this wrapper does not.
	 */
	private UserAnalysis data = null;

	public UserAnalysis getData() {
		return data;
	}

	public void setData(UserAnalysis data) {
		this.data = data;
	}

	public static class UserAnalysis implements Parcelable,Serializable {

		/**
		 * Fixed version id for Java serialization; changing it makes previously serialized
		 * UserAnalysis instances fail to deserialize.
		 */
		private static final long serialVersionUID = 6738652691604116835L;

		private String today_score = "";

		private String score_avg ="";

		private String self_task_count ="";

		private String assign_user_count ="";

		private String assign_task_count ="";

		private String total_count ="";

		private String on_time_count ="";

		private String after_time_count ="";

		private String not_complete_count ="";

		private String total_complete_count ="";

		private String today_count ="";

		private String perfect_max ="";

		private String perfect_min ="";

		private String good_max ="";

		private String good_min ="";

		private String bad_max ="";

		private String bad_min ="";

		private String share_btn_txt = "";

		private String week_count ="";

		private String icon ="";

		/**
		 * Boxed Long defaulting to zero; writeToParcel unboxes it through writeLong, so it must be
		 * non-null when the object is parceled.
		 */
		private Long refresh_time =0l;

		/**
		 * Starts as an empty list, not null, because createFromParcel fills this same list in
		 * place through readTypedList on a freshly constructed object.
		 */
		private ArrayList<Score> scores = new ArrayList<Score>();

		public String getAfter_time_count() {
			return after_time_count;
		}

		public String getAssign_task_count() {
			return assign_task_count;
		}

		public String getAssign_user_count() {
			return assign_user_count;
		}

		public String getBad_max() {
			return bad_max;
		}

		public String getBad_min() {
			return bad_min;
		}

		public String getGood_max() {
			return good_max;
		}

		public String getGood_min() {
			return good_min;
		}

		public String getIcon() {
			return icon;
		}

		public String getNot_complete_count() {
			return not_complete_count;
		}

		public String getOn_time_count() {
			return on_time_count;
		}

		public String getPerfect_max() {
			return perfect_max;
		}

		public String getPerfect_min() {
			return perfect_min;
		}

		public Long getRefresh_time() {
			return refresh_time;
		}

		public String getScore_avg() {
			return score_avg;
		}

		public ArrayList<Score> getScores() {
			return scores;
		}

		public String getSelf_task_count() {
			return self_task_count;
		}

		public String getShare_btn_txt() {
			// Returns "" in place of null, which can reach the field through setShare_btn_txt or
			// through readString when the parcel holds a null string; the other getters return
			// whatever is stored.
			if(share_btn_txt == null)
				return "";
			return share_btn_txt;
		}

		public String getToday_count() {
			return today_count;
		}

		public String getToday_score() {
			return today_score;
		}

		public String getTotal_complete_count() {
			return total_complete_count;
		}

		public String getTotal_count() {
			return total_count;
		}

		public String getWeek_count() {
			return week_count;
		}

		public void setAfter_time_count(String after_time_count) {
			this.after_time_count = after_time_count;
		}

		public void setAssign_task_count(String assign_task_count) {
			this.assign_task_count = assign_task_count;
		}

		public void setAssign_user_count(String assign_user_count) {
			this.assign_user_count = assign_user_count;
		}

		public void setBad_max(String bad_max) {
			this.bad_max = bad_max;
		}

		public void setBad_min(String bad_min) {
			this.bad_min = bad_min;
		}

		public void setGood_max(String good_max) {
			this.good_max = good_max;
		}

		public void setGood_min(String good_min) {
			this.good_min = good_min;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

		public void setNot_complete_count(String not_complete_count) {
			this.not_complete_count = not_complete_count;
		}

		public void setOn_time_count(String on_time_count) {
			this.on_time_count = on_time_count;
		}

		public void setPerfect_max(String perfect_max) {
			this.perfect_max = perfect_max;
		}

		public void setPerfect_min(String perfect_min) {
			this.perfect_min = perfect_min;
		}

		public void setRefresh_time(Long refresh_time) {
			this.refresh_time = refresh_time;
		}

		public void setScore_avg(String score_avg) {
			this.score_avg = score_avg;
		}

		public void setScores(ArrayList<Score> scores) {
			this.scores = scores;
		}

		public void setSelf_task_count(String self_task_count) {
			this.self_task_count = self_task_count;
		}

		public void setShare_btn_txt(String share_btn_txt) {
			this.share_btn_txt = share_btn_txt;
		}

		public void setToday_count(String today_count) {
			this.today_count = today_count;
		}

		public void setToday_score(String today_score) {
			this.today_score = today_score;
		}

		public void setTotal_complete_count(String total_complete_count) {
			this.total_complete_count = total_complete_count;
		}

		public void setTotal_count(String total_count) {
			this.total_count = total_count;
		}

		public void setWeek_count(String week_count) {
			this.week_count = week_count;
		}

		/**
		 * No-arg constructor used by createFromParcel: every field starts at its initializer
		 * default before the parcel values overwrite it.
		 */
		public UserAnalysis() {
			super();
		}

		/**
		 * Rebuilds a UserAnalysis from a Parcel, reading values in exactly the order writeToParcel
		 * writes them.
		 */
		public static final Creator<UserAnalysis> CREATOR = new Creator<UserAnalysis>() {

			public UserAnalysis createFromParcel(Parcel source) {
				UserAnalysis data = new UserAnalysis();

				// Seventeen strings come first, today_score through share_btn_txt, matching the
				// first seventeen writeString calls.
				data.setToday_score(source.readString());
				data.setScore_avg(source.readString());
				data.setSelf_task_count(source.readString());
				data.setAssign_user_count(source.readString());
				data.setAssign_task_count(source.readString());
				data.setTotal_count(source.readString());
				data.setOn_time_count(source.readString());
				data.setAfter_time_count(source.readString());
				data.setNot_complete_count(source.readString());
				data.setTotal_complete_count(source.readString());
				data.setPerfect_max(source.readString());
				data.setPerfect_min(source.readString());
				data.setGood_max(source.readString());
				data.setGood_min(source.readString());
				data.setBad_max(source.readString());
				data.setBad_min(source.readString());
				data.setShare_btn_txt(source.readString());
				// The score list sits between share_btn_txt and refresh_time; readTypedList fills
				// the list already held by the new object, using Score.CREATOR for each entry.
				source.readTypedList(data.getScores(), Score.CREATOR);
				data.setRefresh_time(source.readLong());
				// The last three strings follow the long, in the order week_count, icon,
				// today_count, which differs from the field declaration order.
				data.setWeek_count(source.readString());
				data.setIcon(source.readString());
				data.setToday_count(source.readString());

				return data;
			}

			// Lets Parcel allocate typed arrays when reading arrays of this type.
			public UserAnalysis[] newArray(int size) {
				return new UserAnalysis[size];
			}
		};

		@Override
		public int describeContents() {
			// Zero means the parcel carries no special objects such as file descriptors.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Write order defines the parcel layout that CREATOR reads back: seventeen strings,
			// the typed score list, the refresh time, then three more strings.
			dest.writeString(this.today_score);
			dest.writeString(this.score_avg);
			dest.writeString(this.self_task_count);
			dest.writeString(this.assign_user_count);
			dest.writeString(this.assign_task_count);
			dest.writeString(this.total_count);
			dest.writeString(this.on_time_count);
			dest.writeString(this.after_time_count);
			dest.writeString(this.not_complete_count);
			dest.writeString(this.total_complete_count);
			dest.writeString(this.perfect_max);
			dest.writeString(this.perfect_min);
			dest.writeString(this.good_max);
			dest.writeString(this.good_min);
			dest.writeString(this.bad_max);
			dest.writeString(this.bad_min);
			dest.writeString(this.share_btn_txt);

			// Writes the entry count and then each Score through its own writeToParcel, which
			// CREATOR's readTypedList call mirrors.
			dest.writeTypedList(this.scores);
			dest.writeLong(refresh_time);
			dest.writeString(this.week_count);
			dest.writeString(this.icon);
			dest.writeString(this.today_count);
		}
	}

	/**
	 * Per-entry score value: a today_score string paired with a dayis string, parceled in that
	 * order by both writeToParcel and CREATOR.
	 */
	public static class Score implements Parcelable,Serializable {
		/**
		 * Fixed Java serialization version id; UserAnalysis serializes its scores list, which
		 * relies on Score also being Serializable.
		 */
		private static final long serialVersionUID = -344570405052169378L;

		private String today_score = "";

		private String dayis = "";

		public String getDayis() {
			return dayis;
		}

		public String getToday_score() {
			return today_score;
		}

		public void setDayis(String dayis) {
			this.dayis = dayis;
		}

		public void setToday_score(String today_score) {
			this.today_score = today_score;
		}

		public Score() {
			super();
		}

		public static final Creator<Score> CREATOR = new Creator<Score>() {

			public Score createFromParcel(Parcel source) {
				// Reads today_score then dayis, the same two-string order writeToParcel uses.
				Score data = new Score();

				data.setToday_score(source.readString());
				data.setDayis(source.readString());

				return data;
			}

			public Score[] newArray(int size) {
				return new Score[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.today_score);
			dest.writeString(this.dayis);
		}
	}

}
