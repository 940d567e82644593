/*
 * A mail recipient field: an autocomplete text box placed after a wrapping row layout of chip
 * views, one per Recipient held in the tokens list. layoutToken places one chip at the running
 * offsetX/offsetY cursor and moves it forward, and updateEditLayout then puts the input box after
 * the last chip. The delete key, focus loss, dropdown picks and chip taps do not change the list
 * here; they are only reported to the TokenListener, while addRecipient, removeToken and
 * clearTokens are what change it. Layout needs the measured width, so a one-time global layout
 * listener runs relayoutAll once the width is known.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.adapter.MailContactAdapter;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.ValidationUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Chips and the input box live inside the inflated mail_edit_token_edittext layout; chips go into
 * tokenContainer and the input sits in editRoot, whose margins move it after the last chip.
 */
public class MailEditTokenView extends RelativeLayout {

    /**
     * In the shown code, onTokenRemoved fires on backspace in an empty input, onTokenSelected on a
     * dropdown pick or on focus loss with an email typed, and onTokenClicked on a chip tap.
     */
    public interface TokenListener {
        void onTextChanged(String text);
        void onTokenSelected(Recipient recipient);
        void onTokenRemoved(Recipient recipient);
        void onTokenClicked(Recipient recipient);
        void onInputCleared();
    }

    /**
     * One chip's data plus the chip view it owns once addRecipient inflates it; type is expected
     * to be one of the constants below, and the default "" matches none of the isXxxType checks.
     */
    public static class Recipient {
        public static final String DEFAULT_TYPE = "TYPE_DEFAULT";
        public static final String WORKMATE_TYPE = "TYPE_WORKMATE";
        public static final String CUSTOMER_TYPE = "TYPE_CUSTOMER";
        public static final String MYSELF_TYPE = "TYPE_MYSELF";
        public static final String ATTACHMENT_TYPE = "TYPE_ATTACHMENT";
        private String uniqueKey = "";
        private String searchKey = "";
        private String type = "";
        private String name = "";
        private String address = "";
        private String attachmentId = "";
        private boolean attachmentFlag = false;
        private View view = null;
        private boolean selected = false;

        public String getName() {
            return name;
        }
        public String getSearchKey() {
            return searchKey;
        }
        public String getAddress() {
            return address;
        }
        public String getUniqueKey() {
            return uniqueKey;
        }
        public View getView() {
            return view;
        }
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Recipient) {
                if(!isAttachmentType()) {
                    if (((Recipient) obj).getAddress().toLowerCase().equals(getAddress().toLowerCase()))
                        return true;
                } else {
                    if (((Recipient) obj).getAttachmentId().equals(getAttachmentId()))
                        return true;
                }
            }
            return false;
        }
        public String getType() {
            return type;
        }
        public String getAttachmentId() {
            return attachmentId;
        }
        public boolean isAttachmentType() {
            if(getType().equals(ATTACHMENT_TYPE))
                return true;
            return false;
        }
        public boolean isDefaultType() {
            if(getType().equals(DEFAULT_TYPE))
                return true;
            return false;
        }
        public boolean isMyselfType() {
            if(getType().equals(MYSELF_TYPE))
                return true;
            return false;
        }
        public boolean isAttachmentFlag() { return attachmentFlag; }
        public boolean isSelected() {
            return selected;
        }

        public void setName(String name) {
            this.name = name;
        }
        public void setSearchKey(String searchKey) {
            this.searchKey = searchKey;
        }
        public void setAddress(String address) {
            this.address = address;
        }
        public void setAttachmentFlag(boolean flag) { this.attachmentFlag = flag; }
        public void setSelected(boolean selected) {
            this.selected = selected;
        }
        public void setUniqueKey(String uniqueKey) {
            this.uniqueKey = uniqueKey;
        }
        public void setView(View view) {
            this.view = view;
        }
        public void setType(String type) { this.type = type; }
        public void setAttachmentId(String attachmentId) { this.attachmentId = attachmentId; }
    }

    /**
     * Raw pixels, not dp: a row with 80 px or less left sends the next chip, or the input box, to
     * a new row.
     */
    private static final int MIN_ROOM_PX = 80;
    /**
     * Static, so all instances share these; each init recomputes them from 10 dp and 26 dp.
     */
    private static int tokenMargin;
    private static int tokenHeight;
    private AutoCompleteTextView editText;
    private LayoutInflater layoutInflater = null;
    private RelativeLayout editRoot;
    private RelativeLayout tokenContainer;
    private RelativeLayout homeRoot;
    /**
     * Layout cursor: the left and top margins where the next chip goes, reset to 0 and tokenMargin
     * when the layout restarts.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Taken from the view in the layout callback; 0 means not measured yet, and layoutToken then
     * keeps chips invisible.
     */
    private int width;
    private int height;
    private ArrayList<Recipient> tokens = new ArrayList<Recipient>();
    private MailContactAdapter suggestionAdapter = null;
    private Context context = null;
    private String hint = "";
    private TokenListener tokenListener;
    /**
     * Reset to "" each time a token is added, rejected as a duplicate or cleared.
     */
    private CharSequence pendingText = "";
    private StringBuffer textBuffer;

    public MailEditTokenView(Context context) {
        super(context);
        init(context);
    }

    public MailEditTokenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The listener removes itself on the first pass with a nonzero width, so relayoutAll runs once
     * at first measure and later size changes are not picked up here.
     */
    private void listenForLayout() {
        getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    width = getWidth();
                    height = getHeight();
                    if (width != 0) {
                        //need to remove listener
                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        relayoutAll();
                    }
                }
            }
        );
    }

    /**
     * In the layout editor it returns at once, leaving every view field null.
     */
    private void init(Context mContext) {
        if (isInEditMode())
            return;
        tokenMargin = GroupsHelper.dpToPx(10);
        tokenHeight = GroupsHelper.dpToPx(26);
        offsetX = 0;
        offsetY = tokenMargin;
        context = mContext;
        // The cast needs the view to be created with an Activity context.
        layoutInflater = ((Activity)context).getLayoutInflater();
        View edit = layoutInflater.inflate(R.layout.mail_edit_token_edittext, null);
        editText = (AutoCompleteTextView) edit.findViewById(R.id.edit);
        editRoot = (RelativeLayout) edit.findViewById(R.id.edit_root);
        tokenContainer = (RelativeLayout) edit.findViewById(R.id.root);
        homeRoot = (RelativeLayout) edit.findViewById(R.id.home_root);
        addView(edit);
        // With no tokens the input spans the full width with top and right margins; clearTokens
        // restores this same state.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) editRoot.getLayoutParams();
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        lp.topMargin = lp.rightMargin = tokenMargin;
        editRoot.setLayoutParams(lp);
        editText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled, and false is always returned so backspace still
                // reaches the text field's own editing.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    // Backspace on an empty, visible input reports the last chip for removal;
                    // hidden or disabled inputs report nothing.
                    if (editText.getText().toString().equals("") && !tokens.isEmpty()) {
                        if(editText.getVisibility() == View.VISIBLE && tokenListener != null)
                            tokenListener.onTokenRemoved(tokens.get(tokens.size()-1));
                    }
                }
                return false;
            }
        });
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus loss an email that has at least one suggestion selects the first
                // suggestion and keeps the text; anything else is cleared. The adapter comes from
                // setupDropdown, so that must run first.
                if(!hasFocus) {
                    if(ValidationUtils.isEmail(editText.getText().toString().trim())
                            && suggestionAdapter.getCount() > 0) {
                        Recipient recipient = (Recipient) suggestionAdapter.getItem(0);
                        if(recipient != null && tokenListener != null) {
                            tokenListener.onTokenSelected(recipient);
                            return;
                        }
                    }
                    editText.setText("");
                }
            }
        });
        listenForLayout();
    }

    /**
     * Restarts the cursor and places every chip in list order, then the input box; with no tokens
     * it returns before touching the input's position.
     */
    protected void relayoutAll() {
        if (tokens.size() == 0)
            return;
        offsetX = 0;
        offsetY = tokenMargin;
        for (int i = 0; i < tokens.size(); i++) {
            Recipient recipient = tokens.get(i);
            layoutToken(recipient);
        }
        updateEditLayout();
        invalidate();
    }

    /**
     * The chip width is estimated, not measured: text width at size 12 plus 29 dp for types shown
     * without an icon, or 52 dp for those with one. When input is disabled, each is 15 dp less
     * because the delete icon is hidden.
     */
    private void layoutToken(final Recipient recipient) {
        if (width == 0) {
            recipient.getView().setVisibility(View.INVISIBLE);
        } else {
            int room = width - offsetX;
            int length = 0;
            if(editText.isEnabled()) {
                if(recipient.isDefaultType() || recipient.isAttachmentType() || recipient.isMyselfType())
                    length = GroupsHelper.measureTextWidth(recipient.getName(), 12) + GroupsHelper.dpToPx(29);
                else
                    length = GroupsHelper.measureTextWidth(recipient.getName(), 12) + GroupsHelper.dpToPx(52);
            } else {
                if(recipient.isDefaultType() || recipient.isAttachmentType() || recipient.isMyselfType())
                    length = GroupsHelper.measureTextWidth(recipient.getName(), 12) + GroupsHelper.dpToPx(14);
                else
                    length = GroupsHelper.measureTextWidth(recipient.getName(), 12) + GroupsHelper.dpToPx(37);
            }
            // Capped at the view width minus one margin so a very long name still fits on a single
            // row.
            int tokenlength = Math.min(getWidth()-tokenMargin, length);
            // Wraps when the chip is wider than the room left or the room is 80 px or less.
            // Example: width 1000, offsetX 900, chip 150: room 100 < 150, so the chip goes to left
            // 0, one row lower, and offsetX becomes 150 + tokenMargin. At offsetX 0 the room is
            // the full width, which exceeds the cap, so a chip never wraps there unless the width
            // is 80 px or less.
            if (room < tokenlength || room <= MIN_ROOM_PX) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) recipient.getView().getLayoutParams();
                offsetY += tokenHeight + tokenMargin;
                offsetX = 0;
                lp.leftMargin = offsetX;
                lp.topMargin = offsetY;
                offsetX += tokenlength + tokenMargin;
                recipient.getView().setLayoutParams(lp);
            } else {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) recipient.getView().getLayoutParams();
                lp.leftMargin = offsetX;
                lp.topMargin = offsetY;
                offsetX += tokenlength + tokenMargin;
                recipient.getView().setLayoutParams(lp);
            }
            // The chip is shown 30 ms later through the view's message queue instead of at once.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    recipient.getView().setVisibility(View.VISIBLE);
                }
            }, 30);
        }
    }

    /**
     * The hint shows only while there are no chips.
     */
    private void updateHint() {
        if (tokens.isEmpty()) {
            editText.setHint(hint);
        } else {
            editText.setHint("");
        }
    }

    /**
     * When input is enabled, the box follows the last chip if more than 80 px remain; otherwise it
     * starts the next row. Example: width 1000, offsetX 950 leaves 50, so leftMargin 0 and
     * topMargin y + tokenHeight + tokenMargin. When input is disabled, it sits at the cursor
     * regardless.
     */
    private void updateEditLayout() {
        int x = offsetX;
        int y = offsetY;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) editRoot.getLayoutParams();
        if(editText.isEnabled()) {
            if (width - x > MIN_ROOM_PX) {
                lp.leftMargin = x;
                lp.topMargin = y;
            } else {
                lp.leftMargin = 0;
                lp.topMargin = y + tokenHeight + tokenMargin;
            }
            lp.rightMargin = tokenMargin;
            editRoot.setLayoutParams(lp);
        } else {
            lp.leftMargin = x;
            lp.topMargin = y;
            editRoot.setLayoutParams(lp);
        }
    }
    /**
     * Removes each chip view, empties the list and returns the input to its initial full-width
     * position, text and hint.
     */
    public void clearTokens() {
        for (Recipient recipient: tokens) {
            tokenContainer.removeView(recipient.getView());
        }
        tokens.clear();
        offsetX = 0;
        offsetY = tokenMargin;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) editRoot.getLayoutParams();
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        lp.leftMargin = 0;
        lp.topMargin = lp.rightMargin = tokenMargin;
        editRoot.setLayoutParams(lp);
        editText.setText("");
        pendingText  = "";
        updateHint();
    }

    /**
     * addRecipient checks isEnabled when it inflates a chip, so calling this before adding tokens
     * is what hides their delete icons and narrows their width estimates.
     */
    public void disableInput() {
        if (isInEditMode())
            return;
        editText.setEnabled(false);
        editText.setVisibility(View.INVISIBLE);
    }

    /**
     * Exact, case-sensitive match on searchKey; the first match wins, and null means none.
     */
    public Recipient findToken(String searchKey) {
        for(Recipient e: tokens)   {
            if(e.getSearchKey().equals(searchKey))
                return e;
        }
        return null;
    }

    public View findTokenView(String searchKey) {
        for(Recipient e: tokens)   {
            if(e.getSearchKey().equals(searchKey))
                return e.getView();
        }
        return null;
    }

    /**
     * Returns one more than the number of flagged tokens, as a string: two flagged tokens give
     * "3", none gives "1".
     */
    public String getAttachmentPicNum()  {
        int count = 1;
        for (Recipient recipient: tokens) {
            if(recipient.isAttachmentFlag()) {
                count = count + 1;
            }
        }
        return count + "";
    }

    /**
     * Joins non-empty addresses with ';' and drops the trailing separator: a, "", b gives "a;b",
     * and no addresses give "".
     */
    public String getRecipientAddString() {
        StringBuilder recipientStr = new StringBuilder();
        for (Recipient recipient: tokens) {
            if(!recipient.getAddress().equals("")) {
                recipientStr.append(recipient.getAddress()).append(";");
            }
        }
        if(recipientStr.length() > 0)
            recipientStr.deleteCharAt(recipientStr.length()-1);
        return recipientStr.toString();
    }

    public ArrayList<String> getRecipientAddress() {
        ArrayList<String> recipientStr = new ArrayList<String>();
        for (Recipient recipient: tokens) {
            if(!recipient.getAddress().equals("")) {
                recipientStr.add( recipient.getAddress());
            }
        }
        return recipientStr;
    }

    /**
     * Returns the live list itself, so changes made through it skip chip views and layout.
     */
    public ArrayList<Recipient> getTokenData() {
        return tokens;
    }

    public int getTokenDataSize() {
        return tokens.size();
    }

    public TokenListener getTokenListener() {
        return tokenListener;
    }

    /**
     * Unlike disableInput, the box stays enabled, so layout still reserves room for it, but the
     * backspace handler's visibility check stops removal reports.
     */
    public void hideInput() {
        if (isInEditMode())
            return;
        editText.setVisibility(View.INVISIBLE);
    }

    /**
     * Suggestions start after one typed character; a picked item is only reported, and the typed
     * text is cleared later by addRecipient.
     */
    public void setupDropdown(GroupsBaseActivity act, int anchorid) {

        suggestionAdapter = new MailContactAdapter(act);
        editText.setAdapter(suggestionAdapter);
        editText.setDropDownHeight(LayoutParams.WRAP_CONTENT);
        editText.setDropDownWidth(GroupsHelper.getScreenWidth(act, 0));
        editText.setDropDownAnchor(anchorid);
        editText.setDropDownBackgroundResource(R.drawable.select_time_bg);
        editText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                Recipient item = (Recipient) suggestionAdapter.getItem(position);
                if (tokenListener != null) {
                    tokenListener.onTokenSelected(item);
                }
            }
        });
        editText.setThreshold(1);
    }

    /**
     * Same rules as Recipient.equals, but the existing token's type decides: a new attachment is
     * compared to a non-attachment token by address.
     */
    public boolean isDuplicate(Recipient newRecipient)  {
        for (Recipient Recipient: tokens) {
            if(Recipient.isAttachmentType()) {
                if(Recipient.getAttachmentId().equals(newRecipient.getAttachmentId()))
                    return true;
            } else {
                if(Recipient.getAddress().toLowerCase().equals(newRecipient.getAddress().toLowerCase()))
                    return true;
            }
        }
        return false;
    }

    /**
     * A duplicate only clears the typed text. A recipient that already carries a view is
     * repositioned at the cursor but is neither inflated, added to tokenContainer nor appended to
     * tokens here.
     */
    public void addRecipient(final Recipient recipient) {
        if(!isDuplicate(recipient)) {
            if(recipient.getView() == null) {
                View recipientView = layoutInflater.inflate(R.layout.mail_add_recipient_item, null);
                TextView name = (TextView) recipientView.findViewById(R.id.recipient_name);
                LinearLayout root = (LinearLayout) recipientView.findViewById(R.id.recipient_root);
                ImageView icon = (ImageView) recipientView.findViewById(R.id.recipient_img);
                ImageView delete = (ImageView) recipientView.findViewById(R.id.recipient_delete_img);

                // Workmate and customer chips keep their icon; myself, attachment and any other
                // type hide it, which matches the smaller padding used in layoutToken.
                if(recipient.getType().equals(Recipient.WORKMATE_TYPE)) {
                    root.setBackgroundResource(R.drawable.bg_colleague);
                    icon.setImageResource(R.drawable.ic_contact_colleague); //colleague icon
                } else if(recipient.getType().equals(Recipient.CUSTOMER_TYPE)) {
                    root.setBackgroundResource(R.drawable.bg_costomer);
                    icon.setImageResource(R.drawable.ic_contact_customer); //customer icon
                } else if(recipient.getType().equals(Recipient.MYSELF_TYPE)) {
                    root.setBackgroundResource(R.drawable.bg_myself);
                    icon.setVisibility(View.GONE);
                } else {
                    root.setBackgroundResource(R.drawable.bg_unrecognized);
                    icon.setVisibility(View.GONE);
                }
                if(!editText.isEnabled()) //disable input
                    delete.setVisibility(View.GONE);
                name.setText(recipient.getName());
                recipient.setView(recipientView);
                tokenContainer.addView(recipient.getView());
                tokens.add(recipient);
                recipientView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(tokenListener != null)
                            tokenListener.onTokenClicked(recipient);
                    }
                });
            }
            layoutToken(recipient);
            updateEditLayout();
            if(!editText.getText().toString().equals(""))
                editText.setText("");
            pendingText = "";
            updateHint();
        } else {
            if(!editText.getText().toString().equals(""))
                editText.setText("");
            pendingText = "";
        }
    }

    /**
     * Needs at least one token. The cursor is set back to the removed chip's position so the input
     * box takes its place; no other chip moves because it was last.
     */
    public void removeLastToken() {
        Recipient recipient = tokens.get(tokens.size() - 1);
        LayoutParams lp = (LayoutParams) recipient.getView().getLayoutParams();
        offsetX = lp.leftMargin;
        offsetY = lp.topMargin;
        tokenContainer.removeView(recipient.getView());
        tokens.remove(recipient);
        updateEditLayout();
        updateHint();
    }

    /**
     * Each token equal to the argument is removed, and the cursor jumps to its spot. Every later
     * chip is then laid out again from there, so the rows close the gap. With no match, nothing
     * moves and only the hint is refreshed.
     */
    public void removeToken(Recipient recipient) {
        Iterator<Recipient> iter = tokens.iterator();
        boolean hit = false;
        while (iter.hasNext()) {
            Recipient e = iter.next();
            if (e.equals(recipient)) {
                LayoutParams lp = (LayoutParams) e.getView().getLayoutParams();
                offsetX = lp.leftMargin;
                offsetY = lp.topMargin;
                hit = true;
                tokenContainer.removeView(e.getView());
                iter.remove();
            } else {
                if (hit) {
                    layoutToken(e);
                }
            }
        }
        if (hit) {
            updateEditLayout();
        }
        updateHint();
    }

    /**
     * Swaps the list entry at the first equal token's index for the given object; no views are
     * added, removed or moved. The argument must equal a listed token, since an index of -1 makes
     * add throw.
     */
    public void replaceToken(Recipient recipient) {
        int index = tokens.indexOf(recipient);
        tokens.remove(recipient);
        tokens.add(index, recipient);
    }

    public void reset() {

    }

    /**
     * The text is kept so updateHint can restore it whenever the list becomes empty; the hint
     * colour is a fixed opaque grey.
     */
    public void setHint(String hintText) {
        hint = hintText;
        editText.setHintTextColor(0xffb4b4b4);
        updateHint();
    }

    /**
     * The outer root and the chip container share one listener, so taps on either empty area act
     * alike.
     */
    public void setRootClickListener(OnClickListener listener) {
        homeRoot.setOnClickListener(listener);
        tokenContainer.setOnClickListener(listener);
    }

    public void setTokenListener(TokenListener listener) {
        this.tokenListener = listener;
    }

}
