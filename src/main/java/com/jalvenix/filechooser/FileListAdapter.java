/*
 * Draws FileItem rows for the chooser list from one row layout. The list passed in is kept and
 * read directly by getItem and getView. Each row shows a folder icon, a per-extension file icon,
 * or the separate back layout for the ".." entry.
 */
package com.jalvenix.filechooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.GlobalDefine;
import com.valmedor.www.R;

import java.util.List;

public class FileListAdapter extends ArrayAdapter<FileItem> {
	private Context context;
	private int layoutResId;
	private List<FileItem> items;

	public FileListAdapter(Context context, int layoutResourceId, List<FileItem> objects) {
		super(context, layoutResourceId, objects);
		this.context = context;
		this.layoutResId = layoutResourceId;
		this.items = objects;
	}

	@Override
	public FileItem getItem(int position) {
		// Reads the list given to the constructor, the same one FileChooser built, so list
		// positions match.
		return items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		
		// Recycled rows are reused and only inflated when none is offered.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutResId, null);
		}
		
		FileItem item = items.get(position);
		if (item != null) {
			ImageView folderIcon = (ImageView) row.findViewById(R.id.img_folder_icon);
			ImageView fileIcon = (ImageView) row.findViewById(R.id.img_file_icon);
			TextView name = (TextView) row.findViewById(R.id.TextView01);
			TextView description = (TextView) row.findViewById(R.id.TextView02);
			LinearLayout fileRoot = (LinearLayout) row.findViewById(R.id.file_root);
			LinearLayout backRoot = (LinearLayout) row.findViewById(R.id.back_root);

			// Each branch sets every visibility it depends on because a recycled row keeps the
			// previous item's state. The parent branch hides the whole file layout, so the icons
			// need no change there.
			if (item.isDirectory()) {
				folderIcon.setVisibility(View.VISIBLE);
				fileIcon.setVisibility(View.GONE);
				fileRoot.setVisibility(View.VISIBLE);
				backRoot.setVisibility(View.GONE);
			} else if (item.isParent()) {
				fileRoot.setVisibility(View.GONE);
				backRoot.setVisibility(View.VISIBLE);
			} else {
				// Lowercased so GlobalDefine.getFileIconRes sees one case for the extension.
				String filename = item.getName().toLowerCase();
				folderIcon.setVisibility(View.GONE);
				fileIcon.setVisibility(View.VISIBLE);
				fileIcon.setImageResource(GlobalDefine.getFileIconRes(filename));
				fileRoot.setVisibility(View.VISIBLE);
				backRoot.setVisibility(View.GONE);
			}
				
			// Null-checked so a layout without these text views still renders.
			if (name != null) {
				name.setText(item.getName());
			}
			if (description != null) {
				description.setText(item.getDescription());
			}
		}
		return row;
	}
}
