/*
 * Supplies mail recipient suggestions for an autocomplete field through Android's Filter. The
 * filter searches users and customers for the typed text and builds Recipient rows. publishResults
 * swaps those rows into contacts, which getCount, getItem and getView read. For non-empty input
 * the first row is the typed text itself, typed by whether it matches the default mail account, a
 * known workmate or a customer; then comes one row per matching user and one per non-empty
 * customer email. The keyword field is written by the filter and read when rows are bound.
 */
package com.jalvenix.base.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.UserSession;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.custom.MailEditTokenView;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class MailContactAdapter extends BaseAdapter implements Filterable{

	private GroupsBaseActivity activity = null;
	private String keyword = "";
    public MailContactAdapter(GroupsBaseActivity activity)
    {
        super();
        this.activity = activity;
    }
    
    public class ContactFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            FilterResults result = new FilterResults();
            // The search runs on the untrimmed constraint, and it runs even when the constraint is
            // empty.
            ArrayList<Object> list = GroupDataService.getInstance().searchUsersAndCustomers(constraint.toString());
            // Empty input returns results with no values and a count of 0, so publishResults sets
            // contacts to null, getCount gives 0 and the list is invalidated.
            if (constraint.length() == 0)
            {   
                keyword = "";
                return result;
            }
            else
            {
            	keyword = constraint.toString().trim();
            }

            int size = list.size();//获取大小
            ArrayList<MailEditTokenView.Recipient> filteredItems = new ArrayList<MailEditTokenView.Recipient>();
            
           
            
            
            MailEditTokenView.Recipient recipient = new MailEditTokenView.Recipient();
            // The trimmed keyword is compared with the default account's email without regard to
            // case; on a match the typed row becomes TYPE_MYSELF.
            String addr = com.melletix.k9.Preferences.getPreferences(activity).getDefaultAccount().getEmail();
            if (keyword.toLowerCase().equals(addr.toLowerCase())) {
				recipient.setName(keyword);
            	recipient.setSelected(true);
            	// The unique key is a fixed label followed by the quoted keyword, and getView
            	// shows it as the row's name.
            	recipient.setUniqueKey("使用\"" + keyword + "\"");
            	recipient.setType("TYPE_MYSELF");
            	recipient.setAddress(keyword);
            }else {
                recipient.setType("TYPE_DEFAULT");
                recipient.setUniqueKey("使用\"" + keyword + "\"");
            	recipient.setSelected(true);
            	recipient.setName(keyword);
            	recipient.setAddress(keyword);
			}
          
            
            // A contact found by exact email changes only the type and name of the typed row; its
            // address and unique key stay as the keyword.
            Object object = GroupDataService.getInstance().findContactByEmail(keyword);
            if (object != null) {
				
                if (object instanceof GroupUser) {
                    // Without a current user, a matching user cannot be compared with the session,
                    // so it is always treated as a workmate.
                    if (UserSession.getCurrentUser() == null) {
                        recipient.setType("TYPE_WORKMATE");
                        GroupUser user = (GroupUser) object;
                        recipient.setName(user.getNickname());
					}else {
						GroupUser user = (GroupUser) object;
	                	if (user.getUser_id().equals(UserSession.getCurrentUser().getId())) {//自己
	                		recipient.setType("TYPE_MYSELF");
	                        recipient.setName(user.getNickname());
	                	}else { //同事
	                		recipient.setType("TYPE_WORKMATE");
	                        recipient.setName(((GroupUser) object).getNickname());
	                	}
					}
                	
                }else if (object instanceof CustomerItemContent){ //客户
                	
                	recipient.setType("TYPE_CUSTOMER");
                    recipient.setName(((CustomerItemContent)object).getName());
                }
            }
            
            filteredItems.add(recipient);
            
            // Users give one row each, carrying their email, and are marked TYPE_MYSELF when their
            // id matches the session user. For a customer, only the email loop adds rows: a
            // customer with three emails, one of them empty, gives two rows, and one with no
            // non-empty email gives none.
            for (int i = 0; i < size; i++) {
            	MailEditTokenView.Recipient recipient2 = new MailEditTokenView.Recipient();
            	list.get(i);
            	if(list.get(i) instanceof GroupUser ){//同事

                   GroupUser user = (GroupUser) list.get(i);
                   if (UserSession.getCurrentUser() != null && user.getUser_id().equals(UserSession.getCurrentUser().getId())) {
                	   recipient2.setType("TYPE_MYSELF");
				}else {
					recipient2.setType("TYPE_WORKMATE");
				}
                	recipient2.setSearchKey(user.getUser_id());
					recipient2.setName(user.getNickname());
                	recipient2.setUniqueKey(user.getNickname());
                	recipient2.setAddress(user.getEmail());
	            	filteredItems.add(recipient2);
                    
				}else if (list.get(i) instanceof CustomerItemContent) { //客户
                   
                    CustomerItemContent item = (CustomerItemContent) list.get(i);
					recipient2.setSearchKey(item.getId());
                    recipient2.setName(item.getName());
                    recipient2.setUniqueKey(item.getName());
                    recipient2.setType("TYPE_CUSTOMER");
                    
                    for (String email : item.getEmails()) {
                    	if (!email.equals("")) {
                    		MailEditTokenView.Recipient emailRecipient = new MailEditTokenView.Recipient();
                    		emailRecipient.setSearchKey(item.getId());
                    		emailRecipient.setName(item.getName());
                    		emailRecipient.setUniqueKey(item.getName());
                    		emailRecipient.setType("TYPE_CUSTOMER");
                    		emailRecipient.setAddress(email);
                    		filteredItems.add(emailRecipient);
						}
					}
                    
				}
            }
        
            result.values = filteredItems;
            result.count = filteredItems.size();
            return result;

        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Replaces the list wholesale with the filter's output, which is null after an empty
            // constraint.
            contacts = (ArrayList<MailEditTokenView.Recipient>) results.values;
            if (results.count > 0)
            {
                notifyDataSetChanged();
            }
            else
            {
                notifyDataSetInvalidated();
            }
        }
    }
	public class ContactViewHolder {
		TextView nameView;
		TextView addressView;
		LinearLayout rootView;
	}
	
	/**
	 * Null until the first filter run has published results.
	 */
	private ArrayList<MailEditTokenView.Recipient> contacts;
	
    private ContactFilter filter = null;
	
    /**
     * Created lazily; the same filter instance is returned on every call.
     */
    @Override
    public Filter getFilter()
    {
        if (filter == null)
        {
            filter = new ContactFilter();
        }

        return filter;
    }

	@Override
	public int getCount() {
		if (contacts == null) {
			return 0;
		}else {
			return contacts.size();
		}
	}

	@Override
	public Object getItem(int position) {
		// Returns null when no results have been published yet, and otherwise indexes contacts
		// directly.
		if (contacts == null) {
			return null;
		}else {
			
			return contacts.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Rows are recycled through ContactViewHolder stored in the view tag.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactViewHolder holder;
		if (convertView == null) {
			holder = new ContactViewHolder();

			convertView = activity.getLayoutInflater().inflate(R.layout.listarray_mail_autocomplete, null);
			holder.nameView = (TextView)convertView.findViewById(R.id.mail_contact_name);
			holder.addressView = (TextView)convertView.findViewById(R.id.mail_address);

			holder.rootView = (LinearLayout)convertView.findViewById(R.id.mail_root);
			
			convertView.setTag(holder);
		}else {
			holder = (ContactViewHolder) convertView.getTag();
		}
		
		MailEditTokenView.Recipient recipient = (MailEditTokenView.Recipient)getItem(position);
		String nameStr = recipient.getUniqueKey();
		String addressStr = recipient.getAddress();
		
		// Only the typed-text row is marked selected, so only it hides the address line; the other
		// rows show their email under the name.
		if (recipient.isSelected()) {
			holder.addressView.setVisibility(View.GONE);
		}else {
			holder.addressView.setVisibility(View.VISIBLE);
		}
		
		if (keyword.equals("")) {
			holder.nameView.setText(nameStr);
			holder.addressView.setText(addressStr);
		}else {
			holder.addressView.setText(addressStr);
			holder.nameView.setText(nameStr);
		}
		
		return convertView;
	}
	
	
}
