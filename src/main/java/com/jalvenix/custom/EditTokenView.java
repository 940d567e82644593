/*
 * A token-input field that places token views inside a RelativeLayout by setting their left and
 * top margins. The tokens flow left to right and wrap to new rows. The cursor currentX/currentY is
 * shared state: layoutToken advances it, removeToken and removeLastToken rewind it to a removed
 * token's slot, clear resets it, and layoutInput places the text field at it. An optional default
 * token, with id DEFAULT_TOKEN_ID, is kept last by taking it out before each other addition and
 * appending it again afterwards. Text edits and backspace on an empty field are reported to a
 * TokenListener.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.Iterator;

public class EditTokenView extends RelativeLayout {

	public EditTokenView(Context context) {
		super(context);
		init(context);
	}

	private ArrayList<TokenItem> tokenData = new ArrayList<TokenItem>();
	private Context context = null;
	private LayoutInflater inflater = null;
	/**
	 * Pixel position where the next token will be placed; starts at the margin and is shared by
	 * all layout methods.
	 */
	private int currentX;
	private int currentY;
	private EditText inputEditText;
	private RelativeLayout editRoot;
	/**
	 * Static, so every instance shares these values; each init recomputes them from dp.
	 */
	private static int defaultMargin;
	private static int lineHeight;
	private RelativeLayout tokenContainer;
	/**
	 * Text as it was before the latest edit; the delete-key check reads it to tell whether the
	 * field was empty.
	 */
	private CharSequence lastText = "";
	private StringBuffer textBuffer;
	private TokenListener tokenListener;
	private ScrollView scrollView;
	private String hint = "";
	/**
	 * Compared directly with pixel widths, so it is not scaled by screen density.
	 */
	private static final int minInputWidth = 80;
	private RelativeLayout homeRoot;
	public static final String DEFAULT_TOKEN_ID = "DEFAULT_ID";
	private TokenItem defaultToken = null;

	/**
	 * Returns the live list itself, so caller changes alter the view's tokens without any
	 * relayout.
	 */
	public ArrayList<TokenItem> getTokenData() {
		return tokenData;
	}

	public static class TokenItem {
		private String name = "";
		private String id = "";
		private Object tag = null;
		private View itemView = null;

		public Object getTag() {
			return tag;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public View getView() {
			return itemView;
		}

		public void setTag(Object tag) {
			this.tag = tag;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setView(View view) {
			this.itemView = view;
		}
	}

	public interface TokenListener {
		public void onTokenDeleted(Object tag);

		public void onTokenClicked(Object tag);

		public void onTextChanged(String text);

		public void onDefaultTokenClicked();
	}

	public EditTokenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// In the layout editor preview nothing is inflated, so all view fields stay null.
		if (isInEditMode()) {
			return;
		}
		defaultMargin = GroupsHelper.dpToPx(10);
		lineHeight = GroupsHelper.dpToPx(26);
		currentX = defaultMargin;
		currentY = defaultMargin;
		this.context = context;
		// The cast requires an Activity context; any other context fails here.
		inflater = ((Activity) context).getLayoutInflater();
		View view = inflater.inflate(R.layout.edit_token_edittext, null);
		inputEditText = (EditText) view.findViewById(R.id.edit);
		editRoot = (RelativeLayout) view.findViewById(R.id.edit_root);
		tokenContainer = (RelativeLayout) view.findViewById(R.id.root);
		homeRoot = (RelativeLayout) view.findViewById(R.id.home_root);
		scrollView = (ScrollView) view.findViewById(R.id.scroll);
		addView(view);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editRoot
				.getLayoutParams();
		params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		params.topMargin = defaultMargin;
		params.leftMargin = defaultMargin;
		params.rightMargin = defaultMargin;
		editRoot.setLayoutParams(params);
		inputEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				lastText = s;
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text changes are forwarded only while the field is visible, so nothing is
				// reported after hideInput.
				if (inputEditText.getVisibility() == View.VISIBLE
						&& tokenListener != null) {
					tokenListener.onTextChanged(s.toString());
				}
			}
		});
		inputEditText.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// Backspace pressed on an empty field with at least one token asks the
					// listener to delete the last token by its tag. The view removes nothing
					// itself. Returning false lets the EditText still handle the key.
					if (keyCode == KeyEvent.KEYCODE_DEL) {
						if (lastText.toString().equals("")
								&& !tokenData.isEmpty()) {
							if (inputEditText.getVisibility() == View.VISIBLE) {
								if (tokenListener != null) {
									tokenListener.onTokenDeleted(tokenData.get(
											tokenData.size() - 1).getTag());
								}
							}
						}
					}
				}
				return false;
			}
		});
	}

	/**
	 * The default token is a fixed 56dp wide; any other token is its name's width at size 14 plus
	 * 21dp. The token stays on the current row only if the remaining width exceeds both its width
	 * and minInputWidth. Otherwise it wraps. For example, with a margin of 20px, a row height of
	 * 52px and a 600px view at currentX 500, a 120px token wraps: currentY goes from 20 to 92 and
	 * currentX becomes 160.
	 */
	private void layoutToken(TokenItem tokenItem) {
		int residualWidth = getWidth() - currentX;
		int tokenWidth = 0;
		if (tokenItem.getId().equals(DEFAULT_TOKEN_ID)) {
			tokenWidth = GroupsHelper.dpToPx(56);
		} else {
			tokenWidth = GroupsHelper.measureTextWidth(tokenItem.getName(), 14)
					+ GroupsHelper.dpToPx(21);
		}
		if (residualWidth > tokenWidth && residualWidth > minInputWidth) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tokenItem
					.getView().getLayoutParams();
			params.leftMargin = currentX;
			params.topMargin = currentY;
			currentX = currentX + tokenWidth + defaultMargin;
			tokenItem.getView().setLayoutParams(params);
		} else {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tokenItem
					.getView().getLayoutParams();
			currentY = currentY + lineHeight + defaultMargin;
			currentX = defaultMargin + tokenWidth + defaultMargin;
			params.leftMargin = defaultMargin;
			params.topMargin = currentY;
			tokenItem.getView().setLayoutParams(params);
		}
	}

	/**
	 * The hint shows only while there are no tokens.
	 */
	private void updateHint() {
		if (tokenData.isEmpty()) {
			inputEditText.setHint(hint);
		} else {
			inputEditText.setHint("");
		}
	}

	/**
	 * Places the input at the cursor if more than minInputWidth remains on the row, otherwise at
	 * the start of the next row. It never moves the cursor itself.
	 */
	private void layoutInput() {
		int x = currentX;
		int y = currentY;
		int residualWidth = getWidth() - x;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editRoot
				.getLayoutParams();
		if (residualWidth > minInputWidth) {
			params.leftMargin = x;
			params.topMargin = y;
		} else {
			params.leftMargin = defaultMargin;
			params.topMargin = y + lineHeight + defaultMargin;
		}
		params.rightMargin = defaultMargin;
		editRoot.setLayoutParams(params);
	}

	/**
	 * If a default token exists and another token is added, the default is removed first, which
	 * rewinds the cursor to its slot. A token that already has a view is only positioned again,
	 * not re-inflated or re-added to the list.
	 */
	public void addToken(final TokenItem tokenItem) {
		if (defaultToken != null && tokenItem != defaultToken) {
			removeToken(DEFAULT_TOKEN_ID);
		}
		if (tokenItem.getView() == null) {
			View view = inflater.inflate(R.layout.add_group_member_item, null);
			TextView name = (TextView) view.findViewById(R.id.member_name);
			LinearLayout root = (LinearLayout) view
					.findViewById(R.id.member_root);
			ImageView defaultIcon = (ImageView) view
					.findViewById(R.id.default_icon);
			name.setText(tokenItem.getName());
			tokenItem.setView(view);
			tokenContainer.addView(tokenItem.getView());
			tokenData.add(tokenItem);
			// The default token shows only its icon and hides the name panel; other tokens do the
			// opposite.
			if (tokenItem.getId().equals(DEFAULT_TOKEN_ID)) {
				defaultIcon.setVisibility(View.VISIBLE);
				root.setVisibility(View.GONE);
				defaultToken = tokenItem;
			} else {
				defaultIcon.setVisibility(View.GONE);
				root.setVisibility(View.VISIBLE);
			}
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (tokenListener != null) {
						if (tokenItem.getId().equals(DEFAULT_TOKEN_ID)) {
							tokenListener.onDefaultTokenClicked();
						} else {
							tokenListener.onTokenClicked(tokenItem.getTag());
						}
					}
				}
			});
		}
		layoutToken(tokenItem);
		layoutInput();
		// Adding a token clears any typed text and resets lastText, so the next backspace is seen
		// as on an empty field.
		if (!inputEditText.getText().toString().equals("")) {
			inputEditText.setText("");
		}
		lastText = "";
		updateHint();
		// Puts the default token back at the end. The recursive call passes the default token
		// itself, so this block is skipped there and the recursion stops after one level.
		if (defaultToken != null && tokenItem != defaultToken) {
			tokenContainer.addView(defaultToken.getView());
			tokenData.add(defaultToken);
			addToken(defaultToken);
		}
	}

	/**
	 * Removes every token with the given id. The cursor rewinds to the removed token's stored
	 * margins, and each later token is laid out again from there, so they close the gap. If no id
	 * matches, nothing moves and only the hint is refreshed.
	 */
	public void removeToken(String id) {
		boolean relayout = false;
		Iterator<TokenItem> iter = tokenData.iterator();
		while (iter.hasNext()) {
			TokenItem tokenItem = iter.next();
			if (tokenItem.getId().equals(id)) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tokenItem
						.getView().getLayoutParams();
				currentX = params.leftMargin;
				currentY = params.topMargin;
				relayout = true;
				tokenContainer.removeView(tokenItem.getView());
				iter.remove();
			} else if (relayout) {
				layoutToken(tokenItem);
			}
		}
		if (relayout) {
			layoutInput();
		}
		updateHint();
	}

	/**
	 * Requires at least one token. The cursor rewinds to the last token's slot and no other token
	 * moves.
	 */
	public void removeLastToken() {
		TokenItem tokenItem = tokenData.get(tokenData.size() - 1);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tokenItem
				.getView().getLayoutParams();
		currentX = params.leftMargin;
		currentY = params.topMargin;
		tokenContainer.removeView(tokenItem.getView());
		tokenData.remove(tokenItem);
		layoutInput();
		updateHint();
	}

	/**
	 * Returns the field to its initial state: no tokens, cursor and input at the top-left margin,
	 * and no default token.
	 */
	public void clear() {
		for (TokenItem token : tokenData) {
			tokenContainer.removeView(token.getView());
		}
		tokenData.clear();
		currentX = defaultMargin;
		currentY = defaultMargin;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editRoot
				.getLayoutParams();
		params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		params.topMargin = defaultMargin;
		params.leftMargin = defaultMargin;
		params.rightMargin = defaultMargin;
		editRoot.setLayoutParams(params);
		inputEditText.setText("");
		lastText = "";
		defaultToken = null;
		updateHint();
	}

	/**
	 * 隐藏编辑框
	 */
	public void hideInput() {
		// Besides hiding the field, this stops text-change and backspace callbacks, since both
		// check for VISIBLE.
		inputEditText.setEnabled(false);
		inputEditText.setVisibility(View.INVISIBLE);
	}

	public void setHint(String hint) {
		this.hint = hint;
		// The hint color is an opaque gray; the hint text itself appears only when no tokens
		// exist.
		inputEditText.setHintTextColor(0xffb4b4b4);
		updateHint();
	}

	public TokenListener getTokenListener() {
		return tokenListener;
	}

	public void setTokenListener(TokenListener tokenListener) {
		this.tokenListener = tokenListener;
	}

	/**
	 * The same listener goes on the outer layout and the token container, so taps on empty space
	 * in either area trigger it.
	 */
	public void setRootClickListener(View.OnClickListener onClick) {
		homeRoot.setOnClickListener(onClick);
		tokenContainer.setOnClickListener(onClick);
	}

	public int getTokenDataSize() {
		return this.tokenData.size();
	}

	public boolean hasToken(String tokenId) {
		for (TokenItem tokenItem : tokenData) {
			if (tokenItem.getId().equals(tokenId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resets the scroll area to wrap its content.
	 */
	public void resetScrollHeight() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView
				.getLayoutParams();
		params.height = LayoutParams.WRAP_CONTENT;
		scrollView.setLayoutParams(params);
	}
}
