/*
 * Shows an overlay dialog for starting a chat from the signed-in user. onCreateView inflates the
 * layout and reads the current profile, and initViews wires the controls only when a profile
 * exists; with no user it returns no view. Every control ends by asking the host, cast to
 * SmartCoverTabActivity, to remove the overlay. The two start buttons first build a list holding
 * the current user's group entry, when GroupDataService finds one, and pass it to
 * ActivityLauncher.selectGroupUsers with different mode numbers. setActivity must run before any
 * tap, since every handler uses that field for the cast and the launch.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.jalvenix.activity.SmartCoverTabActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.R;

import java.util.ArrayList;

public class ChatDialogFragment extends Fragment {
	private LayoutInflater layoutInflater = null;
	private UserProfile userProfile;
	private RelativeLayout startChatButton;
	private RelativeLayout sslChatButton;
	private RelativeLayout cancelButton;
	private LinearLayout dialogRoot;
	private LinearLayout buttonLayout;

	/**
	 * Host supplied through setActivity. Each click handler casts it to SmartCoverTabActivity, so
	 * it must be that type.
	 */
	private Activity activity;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	private void initViews(View view) {

		startChatButton = (RelativeLayout) view.findViewById(R.id.start_new_chat);
		sslChatButton = (RelativeLayout) view.findViewById(R.id.ssl_new_chat);
		cancelButton = (RelativeLayout) view.findViewById(R.id.cancle);
		buttonLayout = (LinearLayout) view.findViewById(R.id.button_layout);

		dialogRoot = (LinearLayout) view.findViewById(R.id.chat_dialog_root);
		// Tapping the dialog background closes the overlay without starting anything.
		dialogRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((SmartCoverTabActivity) activity).removeOverlayFragment();
			}
		});
		startChatButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The list is pre-filled with the current user's group entry. If GroupDataService
				// has no user with that id, an empty list is passed instead.
				ArrayList<GroupInfoContent.GroupUser> selectedUsers = new ArrayList<>();
				GroupInfoContent.GroupUser selectedMember = GroupDataService.getInstance().getUserById(userProfile.getId());
				if (selectedMember != null) {
					selectedUsers.add(selectedMember);
				}
				// The overlay is removed only after the launch call returns.
				ActivityLauncher.selectGroupUsers(activity, 3, "", selectedUsers);
				((SmartCoverTabActivity) activity).removeOverlayFragment();
			}
		});
		sslChatButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// This works the same as the start button; only the mode number passed to
				// selectGroupUsers differs.
				ArrayList<GroupInfoContent.GroupUser> selectedUsers = new ArrayList<>();
				GroupInfoContent.GroupUser selectedMember = GroupDataService.getInstance().getUserById(userProfile.getId());
				if (selectedMember != null) {
					selectedUsers.add(selectedMember);
				}
				ActivityLauncher.selectGroupUsers(activity, 19, "", selectedUsers);
				((SmartCoverTabActivity) activity).removeOverlayFragment();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((SmartCoverTabActivity) activity).removeOverlayFragment();
			}
		});

	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layoutInflater = inflater;
		View view = inflater.inflate(R.layout.chat_list_dialog, container, false);
		// Without a signed-in user the method returns a null view, and initViews never runs, so no
		// listeners are set.
		userProfile = UserSession.getCurrentUser();
		if (userProfile == null) {
			return null;
		}
		initViews(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	private void refresh() {

	}

}
