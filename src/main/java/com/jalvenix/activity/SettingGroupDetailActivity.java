/*
 * Shows and edits the settings of one department, whose id comes from the launching intent: its
 * administrators, name, picture, parent department, and a grid of member and sub-department tiles.
 * onResume reloads groupInfo from GroupDataService and calls refreshInfo before refreshMembers;
 * that order matters because refreshInfo may disable ownerRow, and refreshMembers reads ownerRow's
 * enabled state to decide whether to add the add and delete tiles. Edits run as AsyncTasks on
 * NetTask.executor and update groupInfo and GroupDataService only in onPostExecute. A picture
 * change passes through a camera or album request, then a crop request, then an upload task.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ImageCache;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.ListChoiceDialog;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Uses currentUser, imageCache, setGroupId and checkGroupMembership inherited from
 * GroupsBaseActivity, which are not declared in this class.
 */
public class SettingGroupDetailActivity extends GroupsBaseActivity {

    private LinearLayout titleBarLeftBtn;
    private TextView titleBarTitle;

    /**
     * Child tiles are placed only by their left and top margins, computed by the add*View and
     * add*Button methods; refreshMembers sets this container's height to fit the rows.
     */
    private RelativeLayout memberContainer;

    /**
     * Besides opening member management, this row's enabled flag is the permission test
     * refreshMembers uses for the add and delete tiles; refreshInfo disables it for users without
     * a managing role.
     */
    private RelativeLayout ownerRow;
    private RelativeLayout nameRow;
    private RelativeLayout picRow;
    private RelativeLayout parentRow;
    private RelativeLayout childRow;
    private Button disbandBtn;

    private TextView ownerText;
    private ImageView ownerArrow;
    private TextView nameText;
    private ImageView picImage;
    private TextView parentHint;
    private TextView parentText;
    private ImageView parentArrow;

    /**
     * Read once in onCreate from the intent extra and used as the target of every request and
     * launch that concerns this department.
     */
    private String departmentId;
    /**
     * Null until onResume loads it; refreshInfo, refreshMembers, the add tile's click handler and
     * the task callbacks all dereference it, so they must not run before onResume.
     */
    private GroupInfoContent.GroupInfo groupInfo = null;
    /**
     * Each of these three task fields is non-null while its task runs and is reset in
     * onPostExecute; a new request of the same kind is ignored until then. RemoveMemberTask has no
     * such field.
     */
    private RenameGroupTask renameTask = null;
    private UploadGroupPicTask uploadTask = null;
    private DisbandGroupTask disbandTask = null;
    /**
     * Always the cache path for "tmpUpload.jpg": the camera writes there, the camera branch
     * rotates that file in place, and the crop branch uploads from that same path.
     */
    private String tmpPhotoPath;
    /**
     * Starts at 4 dp and is recomputed by refreshMembers to spread the columns evenly; the tile
     * methods read it, so they must run after that recomputation.
     */
    private int itemMargin = GroupsHelper.dpToPx(4);

    /**
     * Builds one 70 x 90 dp member tile at grid cell (col, row). In edit mode a tap asks to remove
     * the member; otherwise a tap opens the user's profile.
     */
    private void addMemberView(ViewGroup container,
                               final GroupInfoContent.GroupUser user,
                               int col,
                               int row,
                               boolean isEditing) {
        View item = getLayoutInflater().inflate(
                R.layout.temp_chat_person_item, null);

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        ImageView image = (ImageView) item.findViewById(R.id.temp_chat_person_image);
        ImageView delete = (ImageView) item.findViewById(R.id.temp_chat_person_delete);
        TextView name = (TextView) item.findViewById(R.id.temp_chat_person_name);

        // The listener set in either branch replaces the one set above, because a View keeps only
        // one click listener.
        if (isEditing) {
            delete.setVisibility(View.VISIBLE);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmRemoveMember(user);
                }
            });
        } else {
            delete.setVisibility(View.INVISIBLE);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.openUserInfo(SettingGroupDetailActivity.this, user);
                }
            });
        }
        // Loads the avatar through the disk-backed ImageLoader with the shared imageCache, passing
        // the default avatar bitmap as the fallback.
        ImageLoader.getInstance().displayDisk(user.getAvatar(),
                image,
                DefaultBitmaps.getAvatarNull(),
                imageCache);
        name.setText(user.getNickname());

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                GroupsHelper.dpToPx(70),
                GroupsHelper.dpToPx(90));
        // Every column, the first included, has one itemMargin gap to its left. Example: if 70 dp
        // is 210 px and itemMargin is 48 px, column 2 starts at 420 + 144 = 564 px.
        param.leftMargin = GroupsHelper.dpToPx(70) * col
                + itemMargin * (col + 1);
        // Rows have no vertical gap, so row r starts at r times 90 dp; this matches the container
        // height set in refreshMembers.
        param.topMargin = GroupsHelper.dpToPx(90) * row;
        container.addView(item, param);
    }

    /**
     * Builds a sub-department tile with the same size and placement as a member tile. Outside edit
     * mode a tap opens that sub-department's settings. In edit mode the "no_group" special
     * sub-department gets no delete badge and a no-op listener; every other sub-department gets a
     * badge whose tap asks to disband it.
     */
    private void addSubGroupView(ViewGroup container,
                                 final GroupInfoContent.GroupInfo group,
                                 int col,
                                 int row,
                                 boolean isEditing) {
        View item = getLayoutInflater().inflate(
                R.layout.temp_chat_person_item, null);

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        ImageView image = (ImageView) item.findViewById(R.id.temp_chat_person_image);
        ImageView delete = (ImageView) item.findViewById(R.id.temp_chat_person_delete);
        TextView name = (TextView) item.findViewById(R.id.temp_chat_person_name);

        if (isEditing) {
            // getGroup_special must be non-null here because equals is called on its result.
            if (!group.getGroup_special().equals("no_group")) {
                delete.setVisibility(View.VISIBLE);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the sub-department's id, not departmentId, so on success
                        // DisbandGroupTask rebuilds the grid instead of finishing this screen.
                        confirmDisband(group.getGroup_id());
                    }
                });
            }else {
                delete.setVisibility(View.INVISIBLE);
                item.setOnClickListener(new GroupsHelper.NoopClickListener());
            }
        } else {
            delete.setVisibility(View.INVISIBLE);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.openGroupSettingsByType(SettingGroupDetailActivity.this,
                            group.getGroup_id());
                }
            });
        }
        ImageLoader.getInstance().displayDisk(group.getGroup_pic(),
                image,
                DefaultBitmaps.getAvatarNull(),
                imageCache);
        name.setText(group.getGroup_name());

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                GroupsHelper.dpToPx(70),
                GroupsHelper.dpToPx(90));
        param.leftMargin = GroupsHelper.dpToPx(70) * col
                + itemMargin * (col + 1);
        param.topMargin = GroupsHelper.dpToPx(90) * row;
        container.addView(item, param);
    }

    /**
     * Asks for a new department name. The trimmed text is checked for display width first, then
     * for emptiness, and only then sent. Standard AlertDialog buttons close the dialog, so it
     * closes even when the name is rejected.
     */
    private void showRenameDialog() {
        AlertDialog.Builder dialogBuilder = DialogHelper.createTitledDialog(this, "修改部门名称");
        View dialogView = DialogHelper.createTextEntryView(this);
        dialogBuilder.setView(dialogView);
        final EditText editText = (EditText) dialogView.findViewById(R.id.dialog_edit);

        dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newName = editText.getText().toString().trim();
                // getStringDisplayWidth is compared to 8; the toast states the limit as 8 Chinese
                // characters or 16 English characters.
                if (GroupsHelper.getStringDisplayWidth(newName) > 8) {
                    GroupsHelper.showToast("部门名称过长,请不要超过8个汉字或16个英文字符", 10);
                } else {
                    // An empty or whitespace-only entry closes the dialog without a request or a
                    // message.
                    if (newName == null || newName.equals("")) {
                        // do nothing
                    } else {
                        GroupsHelper.hideKeyboard(SettingGroupDetailActivity.this, editText);
                        // Only one rename runs at a time; a second confirmation while one is
                        // pending is dropped.
                        if (renameTask == null) {
                            renameTask = new RenameGroupTask(newName);
                            renameTask.executeOnExecutor(NetTask.executor);
                        }
                    }
                }
            }
        });
        dialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBuilder.show();
        GroupsHelper.focusAndShowKeyboard(this, editText);
    }

    /**
     * Joins the administrators' nicknames with commas and no trailing comma, so A, B, C gives
     * "A,B,C" and one admin gives just that name. A null group gives "". getAdminUsers must not
     * return null for a non-null group, since its size is read.
     */
    private String joinAdminNames(GroupInfoContent.GroupInfo group) {
        String returnString = "";
        if (group != null) {
            ArrayList<GroupInfoContent.GroupUser> admins = group.getAdminUsers();
            for (int i = 0; i < admins.size(); i++) {
                returnString += admins.get(i).getNickname();
                if (i != (admins.size() - 1)) {
                    returnString += ",";
                }
            }
        }
        return returnString;
    }

    private void pickFromAlbum() {
        ActivityLauncher.openPhotoSelectorDefault(this, true);
    }

    /**
     * Each confirmation starts a new RemoveMemberTask with no in-flight guard, so confirming again
     * for another member runs a second request alongside the first.
     */
    private void confirmRemoveMember(final GroupInfoContent.GroupUser user) {
        AlertDialog.Builder dialogBuilder = DialogHelper.createTitledDialog(this, "确定删除\"" + user.getNickname() + "\"?");
        dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RemoveMemberTask task = new RemoveMemberTask(user);
                task.executeOnExecutor(NetTask.executor);
            }
        })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
    }

    /**
     * Places the add tile at the given cell. A tap on the "no_group" special department goes
     * straight to adding contacts or members; any other department gets a menu offering to add a
     * member or create a sub-department. groupInfo is read when the tile is tapped, not when it is
     * built.
     */
    private void addAddButton(ViewGroup container, int col, int row) {
        View item = getLayoutInflater().inflate(
                R.layout.temp_chat_person_add_item, null);

        TextView text = (TextView) item.findViewById(R.id.text);
        text.setText("添加");
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (groupInfo.getGroup_special().equals("no_group")) {
                    ActivityLauncher.openAddContactOrMember(SettingGroupDetailActivity.this, departmentId);
                } else {
                    showAddMenu();
                }
            }
        });
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                GroupsHelper.dpToPx(70),
                GroupsHelper.dpToPx(90));

        param.leftMargin = GroupsHelper.dpToPx(70) * col
                + itemMargin * (col + 1);
        param.topMargin = GroupsHelper.dpToPx(90) * row;
        container.addView(item, param);
    }

    /**
     * Places the delete tile, which toggles edit mode. A tap rebuilds the grid with the opposite
     * of the editMode this tile was built with. The new delete tile captures the new mode, so the
     * next tap switches back.
     */
    private void addDeleteButton(ViewGroup container, int col, int row, final boolean editMode) {
        View item = getLayoutInflater().inflate(
                R.layout.temp_chat_person_add_item, null);

        ImageView icon = (ImageView) item.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.icon_delete_member);
        TextView text = (TextView) item.findViewById(R.id.text);
        text.setText("删除");
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshMembers(!editMode);
            }
        });

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                GroupsHelper.dpToPx(70),
                GroupsHelper.dpToPx(90));
        param.leftMargin = GroupsHelper.dpToPx(70) * col
                + itemMargin * (col + 1);
        param.topMargin = GroupsHelper.dpToPx(90) * row;
        container.addView(item, param);
    }

    /**
     * Must run after setContentView, because every findViewById here resolves against the inflated
     * layout; the listeners launch other screens or dialogs using departmentId.
     */
    public void initViews() {
        titleBarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleBarLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBarTitle = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleBarTitle.setText("部门详情设置");

        memberContainer = (RelativeLayout) findViewById(R.id.setting_group_people_root);

        ownerRow = (RelativeLayout) findViewById(R.id.setting_groups_ajust_owner_root);
        ownerRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.openGroupMemberManage(SettingGroupDetailActivity.this,
                        departmentId, true);
            }
        });

        nameRow = (RelativeLayout) findViewById(R.id.setting_groups_ajust_name_root);
        nameRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });

        picRow = (RelativeLayout) findViewById(R.id.setting_groups_ajust_pic_root);
        picRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarPicker();
            }
        });

        parentRow = (RelativeLayout) findViewById(R.id.setting_groups_ajust_parent_root);
        parentRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.chooseOrganizationForGroup(SettingGroupDetailActivity.this,
                        1,
                        departmentId,
                        null);
            }
        });

        childRow = (RelativeLayout) findViewById(R.id.setting_groups_ajust_child_root);
        childRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.openCreateDepartment(SettingGroupDetailActivity.this,
                        departmentId);
            }
        });

        disbandBtn = (Button) findViewById(R.id.setting_groups_disband_root);
        disbandBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDisband(departmentId);
            }
        });

        ownerText = (TextView) findViewById(R.id.setting_groups_ajust_owner_text);
        ownerArrow = (ImageView) findViewById(R.id.setting_groups_ajust_owner_arrow);
        nameText = (TextView) findViewById(R.id.setting_groups_ajust_name_text);
        parentHint = (TextView) findViewById(R.id.setting_groups_ajust_parent_hint);
        parentText = (TextView) findViewById(R.id.setting_groups_ajust_parent_text);
        parentArrow = (ImageView) findViewById(R.id.setting_groups_ajust_parent_arrow);
        picImage = (ImageView) findViewById(R.id.setting_groups_ajust_pic_img);
    }

    /**
     * The chosen option is dispatched by comparing its label, so the strings added to the list and
     * the strings compared below must stay identical.
     */
    public void showAddMenu() {
        final ArrayList<String> options = new ArrayList<String>();
        options.add("添加成员");
        options.add("新建下级部门");
        ListChoiceDialog dialog = new ListChoiceDialog(this, "请选择", options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String option = options.get(which);
                if (option.equals("添加成员")) {
                    ActivityLauncher.openAddContactOrMember(SettingGroupDetailActivity.this, departmentId);
                } else if (option.equals("新建下级部门")) {
                    ActivityLauncher.openCreateDepartment(SettingGroupDetailActivity.this, departmentId);
                }
            }
        });
        dialog.show();
    }

    /**
     * Used for both this department (the disband button) and its sub-departments (tile badges).
     * Confirming is ignored while a disband is already running, because disbandTask is still set.
     */
    public void confirmDisband(final String groupId) {
        DialogHelper
                .createTitledDialog(this, "确定解散该部门?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (disbandTask == null) {
                            disbandTask = new DisbandGroupTask(groupId);
                            disbandTask.executeOnExecutor(NetTask.executor);
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
    }

    /**
     * The third option only dismisses the dialog, because neither branch below matches it.
     */
    public void showAvatarPicker() {
        final ArrayList<String> li = new ArrayList<String>();
        li.add("相机");
        li.add("从相册选择");
        li.add("取消");
        final CharSequence[] items = li.toArray(new CharSequence[li.size()]);
        AlertDialog.Builder builder = DialogHelper.
                createTitledDialog(this, "");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CharSequence choice = items[which];
                if (choice.equals("相机")) {
                    takePhoto();
                } else if (choice.equals("从相册选择")) {
                    pickFromAlbum();
                }
                //default: cancel
            }
        });
        // setTitle replaces the empty title passed to createTitledDialog.
        builder.setTitle("请选择").create().show();
    }

    /**
     * The camera writes its full image to tmpPhotoPath through EXTRA_OUTPUT, so the result Intent
     * carries no image; request code 8 routes the result to the rotate-and-crop branch of
     * onActivityResult.
     */
    public void takePhoto() {
        tmpPhotoPath = GroupsHelper.getImageCachePath("tmpUpload.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(tmpPhotoPath)));
        startActivityForResult(intent, 8);
    }

    /**
     * Rebuilds the tile grid. Members come first, then sub-departments, then the add and delete
     * tiles when ownerRow is enabled. Example with a 1080 px screen, 70 dp = 210 px and 4 dp = 12
     * px: 1080/210 gives 5 columns, but the 30 px left over is less than 12 x 6 = 72 px, so 4
     * columns. itemMargin becomes (1080 - 840)/5 = 48 px. With 5 members and 2 sub-departments,
     * itemCount is 7 and count is 9, so there are 3 rows; the add tile sits at slot 7 (col 3, row
     * 1) and the delete tile at slot 8 (col 0, row 2).
     */
    public void refreshMembers(boolean isEditing) {

        ArrayList<GroupInfoContent.GroupInfo> subgroups = groupInfo.getGroup_subs();
        ArrayList<GroupInfoContent.GroupUser> members = groupInfo.getGroup_users();

        memberContainer.removeAllViews();

        // A null member or sub-department list counts as zero items.
        int mCount = members != null ? members.size() : 0;
        int dCount = subgroups != null ? subgroups.size() : 0;
        int itemCount = mCount + dCount;
        int count = itemCount;

        // room for the add and delete buttons
        if (ownerRow.isEnabled()) {
            // Two slots are reserved whenever the row is enabled, even in the cases below where
            // only the add tile is placed.
            count += 2;
        }

        // With no items and ownerRow disabled, the grid is hidden and the layout steps below are
        // skipped.
        if (count == 0) {
            memberContainer.setVisibility(View.GONE);
            return;
        } else {
            memberContainer.setVisibility(View.VISIBLE);
        }

        // Integer division gives how many 70 dp tiles fit across the screen.
        int widthCount = GroupsHelper.getScreenWidth(this, 0)
                / GroupsHelper.dpToPx(70);

        // Drops one column when the leftover width cannot hold a 4 dp gap on each side of every
        // column, which needs widthCount + 1 gaps.
        if (GroupsHelper.getScreenWidth(this, 0)
                - GroupsHelper.dpToPx(70) * widthCount < GroupsHelper
                .dpToPx(4) * (widthCount + 1)) {
            widthCount--;
        }

        // Splits the leftover width evenly into widthCount + 1 gaps, integer-rounded; the tile
        // methods below read this field.
        itemMargin = (GroupsHelper.getScreenWidth(this, 0) - GroupsHelper
                .dpToPx(70) * widthCount)
                / (widthCount + 1);

        // When itemCount is 0 but the two button slots are reserved, heightCount stays at one row;
        // otherwise it is count divided by widthCount, rounded up.
        int heightCount = 1;
        if (itemCount > 0) {
            heightCount = count / widthCount;
            if (count % widthCount != 0) {
                heightCount++;
            }
        }

        // The cast requires memberContainer's parent to be a LinearLayout.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) memberContainer
                .getLayoutParams();
        param.height = heightCount * GroupsHelper.dpToPx(90);
        memberContainer.setLayoutParams(param);

        // Slots fill row by row: slot i goes to column i % widthCount and row i / widthCount.
        for (int i = 0; i < mCount; i++) {
            addMemberView(memberContainer, members.get(i), i % widthCount, i
                    / widthCount, isEditing);
        }

        // Sub-departments continue from slot mCount, directly after the last member.
        for (int i = 0; i < dCount; i++) {
            addSubGroupView(memberContainer, subgroups.get(i), (mCount + i)
                    % widthCount, (mCount + i) / widthCount, isEditing);
        }

        // The add tile takes slot itemCount and the delete tile takes slot itemCount + 1.
        if (ownerRow.isEnabled()) {
            addAddButton(memberContainer, itemCount % widthCount, itemCount
                    / widthCount);
            // No delete tile is added when the grid is empty, or when its only tile is the
            // "no_group" sub-department, which gets no delete badge in edit mode.
            if (itemCount > 0) {
                if (itemCount == 1 && dCount == 1) {
                    if (subgroups.get(0).getGroup_special().equals("no_group")) {
                        return;
                    }
                }
                // Passing the current isEditing lets the tile switch to the opposite mode when
                // tapped.
                addDeleteButton(memberContainer, (itemCount + 1) % widthCount,
                        (itemCount + 1) / widthCount, isEditing);
            }
        }
    }

    /**
     * Fills the text rows and applies permissions. An organization manager keeps every row
     * enabled. A user whose role in the parent chain or in this group is "2" keeps everything
     * except the parent row. Any other user gets a read-only view. The special-group checks run
     * last, so they override all three cases. Rows are only hidden or disabled here, never
     * re-enabled; only disbandBtn can be made visible again, so a restriction from one onResume
     * stays on later ones.
     */
    public void refreshInfo() {
        String role = groupInfo.getParentUserRole(currentUser.getId(), false);
        String groupRole = groupInfo.getUserRole(currentUser.getId());

        ownerText.setText(joinAdminNames(groupInfo));
        nameText.setText(groupInfo.getGroup_name());
        ImageLoader.getInstance().displayDisk(groupInfo.getGroup_pic(),
                picImage,
                DefaultBitmaps.getGroupDefaultHead(),
                imageCache);
        GroupInfoContent.GroupInfo parentGroup = groupInfo.getDepartment(groupInfo.getParent_id());
        // When the parent department is not found, parentText keeps whatever it showed before.
        if (parentGroup != null) {
            parentText.setText(parentGroup.getGroup_name());
        }

        if (currentUser.isOrganizationManager()) {
            parentHint.setText("调整所属上级部门");
            disbandBtn.setVisibility(View.VISIBLE);
        } else {
            if ((role != null && role.equals("2")) || (groupRole != null && groupRole.equals("2"))) {
                disbandBtn.setVisibility(View.VISIBLE);
                parentRow.setEnabled(false);
                parentArrow.setVisibility(View.INVISIBLE);
                parentHint.setText("所属上级部门");
            } else {
                ownerRow.setEnabled(false);
                ownerArrow.setVisibility(View.INVISIBLE);
                parentRow.setEnabled(false);
                parentArrow.setVisibility(View.INVISIBLE);
                parentHint.setText("所属上级部门");
                nameRow.setVisibility(View.GONE);
                picRow.setVisibility(View.GONE);
                childRow.setVisibility(View.GONE);
                disbandBtn.setVisibility(View.GONE);
            }
        }

        // getGroup_special must be non-null. "no_group" hides every editing row except the owner
        // row; any other non-empty value hides only the parent row and the disband button.
        if (groupInfo.getGroup_special().equals("no_group")) {
            parentRow.setVisibility(View.GONE);
            disbandBtn.setVisibility(View.GONE);
            picRow.setVisibility(View.GONE);
            nameRow.setVisibility(View.GONE);
            childRow.setVisibility(View.GONE);
        } else if (!(groupInfo.getGroup_special().equals(""))) {
            parentRow.setVisibility(View.GONE);
            disbandBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Disbands groupId behind a non-cancelable progress dialog. The network call runs in
     * doInBackground; every view and GroupDataService update happens in onPostExecute on the main
     * thread.
     */
    private class DisbandGroupTask extends AsyncTask<Void, Void, Void> {
        private BaseContent result;
        private ProgressDialog progress;
        private String groupId;

        DisbandGroupTask(String id) {
            groupId = id;
        }

        @Override
        protected Void doInBackground(Void... params) {
            result = GroupApi.deleteGroup(currentUser.getId(),
                    currentUser.getToken(),
                    groupId);
            return null;
        }

        protected void onPostExecute(Void v) {
            // Cleared before the response is checked, so a new disband can be started whether or
            // not this one succeeded.
            disbandTask = null;
            if (progress != null) {
                progress.dismiss();
            }

            if (GroupsHelper.checkResponse(result, SettingGroupDetailActivity.this, false)) {
                // The current group is cleared only when the disbanded group lies in its tree; the
                // connection is then reset and the group removed from the service.
                if (GroupDataService.getInstance().isInCurrentGroupTree(groupId)) {
                    GroupDataService.getInstance().clearCurrentGroup();
                }
                GroupDataService.getInstance().reconnectNow();
                GroupDataService.getInstance().removeGroup(groupId, true);
                // Disbanding this department itself closes the screen after a delay; disbanding a
                // sub-department only rebuilds the grid.
                if (groupId.equals(departmentId)) {
                    IKanApplication.finishActivityDelayed(SettingGroupDetailActivity.this);
                } else {
                    refreshMembers(false);
                }
            }
            super.onPostExecute(v);
        }

        protected void onPreExecute() {
            if (progress == null) {
                progress = DialogUtils
                        .createTitledProgressDialog(SettingGroupDetailActivity.this, "提交中...");
                progress.setCancelable(false);
                progress.show();
            }
            super.onPreExecute();
        }
    }

    /**
     * Renames this department. On success it updates the label and groupInfo in place, then passes
     * the service's own company info back to setCompanyGroupInfo. On failure it shows a toast.
     * renameTask is cleared in both cases.
     */
    private class RenameGroupTask extends AsyncTask<Void, Void, Void> {
        private BaseContent result;
        private ProgressDialog progress;
        private String newName;

        public RenameGroupTask(String newName) {
            this.newName = newName;
        }

        @Override
        protected Void doInBackground(Void... params) {
            result = GroupApi.changeGroupName(currentUser.getId(),
                    currentUser.getToken(),
                    departmentId,
                    newName);
            return null;
        }

        protected void onPostExecute(Void v) {
            if (progress != null) {
                progress.dismiss();
            }
            if (GroupsHelper.checkResponse(result, SettingGroupDetailActivity.this, false)) {
                nameText.setText(newName);
                groupInfo.setGroup_name(newName);
                GroupDataService.getInstance().setCompanyGroupInfo(GroupDataService.getInstance().getCompanyGroupInfo());
            } else {
                GroupsHelper.showToast("修改名字失败", 10);
            }
            renameTask = null;
            super.onPostExecute(v);
        }

        protected void onPreExecute() {
            if (progress == null) {
                progress = DialogUtils
                        .createTitledProgressDialog(SettingGroupDetailActivity.this, "提交中...");
                progress.setCancelable(false);
                progress.show();
            }
            super.onPreExecute();
        }
    }

    /**
     * Uploads the picture file, then asks the server to set the returned URL as the department
     * picture. The second request runs only if the upload response passes checkResponse; otherwise
     * result stays null.
     */
    private class UploadGroupPicTask extends AsyncTask<Void, Void, Void> {
        private BaseContent result;
        private ProgressDialog progress;
        private UploadFileResultContent uploadResult;
        private String picPath;

        public UploadGroupPicTask(String path) {
            picPath = path;
        }

        @Override
        protected Void doInBackground(Void... params) {
            uploadResult = GroupApi.uploadFile("pic", picPath, null);
            if (GroupsHelper.checkResponse(uploadResult, SettingGroupDetailActivity.this, false)) {
                result = GroupApi.changeGroupPic(currentUser.getId(),
                        currentUser.getToken(),
                        departmentId,
                        uploadResult.getData().getUrl());
            }
            return null;
        }

        protected void onPostExecute(Void v) {
            if (progress != null) {
                progress.dismiss();
            }

            if (GroupsHelper.checkResponse(result, SettingGroupDetailActivity.this, false)) {
                // result is only set after the upload passed its check, so this branch reads the
                // URL from the same uploadResult that was sent to changeGroupPic.
                groupInfo.setGroup_pic(uploadResult.getData().getUrl());
                // The local file is renamed to the cache path computed from the new URL before
                // that URL is displayed through the disk loader.
                String newPic = GroupsHelper.getCachePathTruncated(uploadResult.getData().getUrl());
                GroupsHelper.renameFile(picPath, newPic);
                ImageLoader.getInstance().displayDisk(groupInfo.getGroup_pic(),
                        picImage,
                        DefaultBitmaps.getAvatarNull(),
                        imageCache);
                GroupDataService.getInstance().setCompanyGroupInfo(GroupDataService.getInstance().getCompanyGroupInfo());
            } else {
                GroupsHelper.showToast("修改部门头像失败", 10);
            }
            // Cleared after success and failure alike, so the next cropped picture can start
            // another upload.
            uploadTask = null;
            super.onPostExecute(v);
        }

        protected void onPreExecute() {
            if (progress == null) {
                progress = DialogUtils
                        .createTitledProgressDialog(SettingGroupDetailActivity.this, "提交中...");
                progress.setCancelable(false);
                progress.show();
            }
            super.onPreExecute();
        }
    }

    /**
     * Runs the membership check on every event before deferring to the base class's decision.
     */
    @Override
    public boolean shouldIgnoreEvent(Object target) {
        checkGroupMembership();
        return super.shouldIgnoreEvent(target);
    }

    /**
     * Does nothing when the current user changes; this screen reloads its data only in onResume.
     */
    @Override
    public void onCurrentUserChanged(boolean switchedOrg) {

    }

    /**
     * Handles the picture steps by request code. 8 (camera) rotates the captured file by its EXIF
     * angle, overwrites it, scans it and starts a crop. 11 takes the first path from the
     * key_photos list and starts a crop. 12 (crop) uploads tmpPhotoPath. Results that are not
     * RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11
                && resultCode == RESULT_OK) {
            // data and its extras must be present, and key_photos must hold at least one path;
            // only the first is used.
            Bundle b = data.getExtras();
            List<String> photos = (List<String>) b.getSerializable("key_photos");
            Uri picUri = Uri.fromFile(new File(photos.get(0)));
            ActivityLauncher.cropImageForSmallAvatar(SettingGroupDetailActivity.this,
                    picUri, 12);
        } else if (requestCode == 12
                && resultCode == RESULT_OK) {
            // A null Intent from the crop skips the upload; the upload reads the fixed
            // tmpPhotoPath, not anything carried in data.
            if (data != null) {
                // upload the cropped photo
                tmpPhotoPath = GroupsHelper.getImageCachePath("tmpUpload.jpg");
                // Dropped if an upload is already running.
                if (uploadTask == null) {
                    uploadTask = new UploadGroupPicTask(tmpPhotoPath);
                    uploadTask.executeOnExecutor(NetTask.executor);
                }
            }
        } else if (requestCode == 8
                && resultCode == RESULT_OK) {
            tmpPhotoPath = GroupsHelper.getImageCachePath("tmpUpload.jpg");
            Bitmap bitmap = ImageCache.decodeBitmapFile(tmpPhotoPath);
            int degree = GroupsHelper.getExifRotation(tmpPhotoPath);
            // Only a non-zero EXIF angle causes the rotate-and-save; a photo at 0 degrees goes to
            // the crop unchanged.
            if (degree != 0) {
                bitmap = GroupsHelper.rotateBitmap(degree, bitmap);
                GroupsHelper.saveBitmapToFile(tmpPhotoPath, bitmap);
            }
            GroupsHelper.scanMediaFile(this, tmpPhotoPath);
            Uri picUri = Uri.fromFile(new File(tmpPhotoPath));
            ActivityLauncher.cropImageForSmallAvatar(SettingGroupDetailActivity.this,
                    picUri, 12);
        }
    }

    /**
     * Views are bound here but data is loaded in onResume, which always runs after onCreate, so
     * refreshInfo finds initialised views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_group_detail);

        departmentId = getIntent().getStringExtra(
                "INTENT_GROUP_ID_KEY");

        initViews();
        setGroupId(departmentId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so each return to this screen rebuilds from the service's
        // current data. departmentId must name a department in the company info, since refreshInfo
        // dereferences the result.
        groupInfo = GroupDataService.getInstance().getCompanyGroupInfo().getDepartment(departmentId);
        refreshInfo();
        refreshMembers(false);
    }

    /**
     * Removes one member from this department. onPreExecute always creates the progress dialog,
     * and onPostExecute relies on that when it cancels the dialog.
     */
    public class RemoveMemberTask extends AsyncTask<Void, Void, Void> {
        private BaseContent result = null;
        private GroupInfoContent.GroupUser member = null;
        private ProgressDialog progress = null;

        RemoveMemberTask(GroupInfoContent.GroupUser member) {
            this.member = member;
        }

        @Override
        protected Void doInBackground(Void... params) {
            result = GroupApi.delGroupMember(
                    currentUser.getId(),
                    currentUser.getToken(),
                    departmentId,
                    member.getUser_id());

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progress.cancel();
            if (GroupsHelper.checkResponse(this.result, SettingGroupDetailActivity.this, false)) {
                // The current group is cleared only if this department lies in the current group
                // tree.
                if (GroupDataService.getInstance().isInCurrentGroupTree(departmentId)) {
                    GroupDataService.getInstance().clearCurrentGroup();
                }
                // Removing someone from the company's no-department group takes them out of the
                // organization. If the member is the current user, the login organization is
                // cleared and saved, that organization's group files are deleted and the
                // organization switcher opens. For any other user, their chats, cache entry,
                // favorite entry and manager status are dropped and the session is saved.
                if (departmentId.equals(GroupDataService.getInstance().getCompanyGroupInfo().getNoDepartment().getGroup_id())) {
                    if (member.getUser_id().equals(currentUser.getId())) {
                        String oldOrgId = currentUser.getCom_info().getId();
                        currentUser.setLoginCom_info(null);
                        UserSession.saveCurrentUser(IKanApplication.appContext);
                        GroupDataService.getInstance().deleteGroupFiles(oldOrgId);
                        ActivityLauncher.openSwitchOrganization(IKanApplication.appContext, null, true, false);
                        // Returns before the local list and the grid are updated, since the
                        // switcher has been opened.
                        return;
                    } else {
                        GroupDataService.getInstance().dropGroupChat("p2p_" + member.getUser_id());
                        GroupDataService.getInstance().dropGroupChat("ssl_" + member.getUser_id());
                        GroupDataService.getInstance().clearCurrentGroupIfMatches(member.getUser_id());
                        GroupDataService.getInstance().removeCachedUser(member.getUser_id());
                        GroupDataService.getInstance().removeFavContact("", member.getUser_id());
                        currentUser.deleteOrganizationManager(member.getUser_id());
                        UserSession.saveCurrentUser(IKanApplication.appContext);
                    }
                } else {
                    // In an ordinary department only the department link is removed; when the
                    // current user removes themselves, the department chat and its projects are
                    // also dropped.
                    GroupDataService.getInstance().removeUserFromDepartment(member.getUser_id(), groupInfo.getGroup_id());
                    if (member.getUser_id().equals(currentUser.getId())) {
                        GroupDataService.getInstance().dropGroupChat(groupInfo.getGroup_id());
                        GroupDataService.getInstance().removeProjectsOfGroup(groupInfo.getGroup_id());
                    }
                }
                // member is the instance taken from this list when its tile was built, so remove
                // finds it even under identity equality.
                groupInfo.getGroup_users().remove(member);
                refreshMembers(false);
                GroupDataService.getInstance().setCompanyGroupInfo(GroupDataService.getInstance().getCompanyGroupInfo());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A new dialog is created on every run, because each confirmation starts a fresh task.
            progress = DialogUtils.createTitledProgressDialog(SettingGroupDetailActivity.this, "提交中...");
            progress.setCancelable(false);
            progress.show();
        }
    }
}
