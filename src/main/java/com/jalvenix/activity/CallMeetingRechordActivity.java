/*
 * Shows a meeting record: it binds the title bar, meeting details and a person list, then fills
 * the list with the ten strings "0" to "9" through PersonAdapter. This activity handles clicks for
 * the title bar and bill row: back finishes, and the bill row opens BillActivity in the summary
 * kind.
 */
package com.jalvenix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class CallMeetingRechordActivity extends GroupsBaseActivity implements View.OnClickListener
{
    private LinearLayout titleLeftLayout;
    private LinearLayout titleRightButton;
    private TextView meetingNameText;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView personNumText;
    private RelativeLayout billLayout;
    private ListView personList;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_recording);
        
        // Runs before loadPersonList, which needs personList to be bound.
        bindViews();
        
        /**
         * 加载参会人员
         */
        loadPersonList();
    }
    
    private void bindViews()
    {
        titleLeftLayout = (LinearLayout)findViewById(R.id.bill_titlebar_left_layout);
        titleLeftLayout.setOnClickListener(this);
        
        titleRightButton = (LinearLayout)findViewById(R.id.bill_titlebar_right_btn);
        titleRightButton.setOnClickListener(this);
        
        meetingNameText = (TextView)findViewById(R.id.meeting_name);
        startTimeText = (TextView)findViewById(R.id.start_meeting_time);
        endTimeText = (TextView)findViewById(R.id.end_meeting_time);
        personNumText = (TextView)findViewById(R.id.meeting_person_num);
        
        billLayout = (RelativeLayout)findViewById(R.id.call_meeting_bill);
        billLayout.setOnClickListener(this);
        
        personList = (ListView)findViewById(R.id.meeting_person_list);
    }
    
    /**
     * Builds the names "0" through "9" and hands the list to a new PersonAdapter, which keeps the
     * same list object.
     */
    private void loadPersonList()
    {
        ArrayList<String> list = new ArrayList<String>();
        for(int i = 0; i < 10; i++)
        {
            list.add("" + i);
        }
        
        PersonAdapter adapter = new PersonAdapter(this,list);
        personList.setAdapter(adapter);
    }
    
    @Override
    public void onCurrentUserChanged(boolean logout)
    {
        
    }

    @Override
    public void onClick(View view)
    {
       int id = view.getId();
       switch (id)
       {
            case R.id.bill_titlebar_left_layout:
                finish();
                break;
            case R.id.call_meeting_bill:
            {
                // Uses the same literal extra key that BillActivity reads, so the bill opens in
                // the summary kind.
                final Intent intent = new Intent(this,BillActivity.class);
                intent.putExtra("GlobalDefine.BILL_KIND", BillActivity.KIND_SUMMARY);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Draws one TextView row per name and keeps the row's TextView in the view tag so recycled
     * rows skip findViewById.
     */
    class PersonAdapter extends BaseAdapter
    {

        private ArrayList<String> names;
        
        private LayoutInflater inflater;
        
        public PersonAdapter(Context context,ArrayList<String> names)
        {
            super();
            this.names = names;
            this.inflater = LayoutInflater.from(context);
        }
        
        @Override
        public int getCount()
        {
            return names.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TextView nameText = null; 
            if(convertView == null)
            {
                // Inflating with a null parent means the item layout's root layout parameters are
                // not applied; the TextView is stored as the tag right away.
                convertView = inflater.inflate(R.layout.call_meeting_person_item, null);
                nameText = (TextView)convertView.findViewById(R.id.name);
                convertView.setTag(nameText);
            }
            else
            {
                // A recycled row already carries its TextView in the tag from its first inflation.
                nameText = (TextView)convertView.getTag();
            }
            
            nameText.setText(names.get(position));
            
            return convertView;
        }
        
    }

}
