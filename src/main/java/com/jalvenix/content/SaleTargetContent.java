/*
 * Holds one sale target record as strings and lists and works out two answers from it. getPercent
 * turns the real and target sums into a whole-number progress figure. isOwner decides whether a
 * user owns the target, either directly through owner_uids or, failing that, as role "2" in one of
 * its groups looked up through GroupDataService. Most string getters turn a null field into an
 * empty string, so text fields read back non-null even after a setter was given null. The list
 * getters return the stored list, or null, as it is.
 */
package com.jalvenix.content;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.service.GroupDataService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class SaleTargetContent extends BaseContent implements Serializable,Cloneable
{
	/**
	 * With a fixed serialVersionUID, serialized instances keep matching this class while the field
	 * layout stays compatible.
	 */
	private static final long serialVersionUID = 2399077404529800983L;

	private String id = "";

	private String creator_uid = "";

	private String title = "";

	private String descr = "";

	private String date_start = "";
	
	private String date_end = "";
	
	private String creator_nickname = "";

	private String date_accomplish = "";

	private String sum_target = "";

	private String sum_real = "";

	private ArrayList<String> owner_uids = null;

	private ArrayList<String> group_ids = null;

	private ArrayList<String> follower_uids = null;
	
	private String comments_count = "";
	
	private String created = "";
	
	private ArrayList<CustomerCommentsItemContent> comments = null;
	
	/**
	 * Returns the result of super.clone() cast to this type; if CloneNotSupportedException is
	 * thrown it is printed and null is returned, so the caller can receive null.
	 */
	public Object clone()
	{
		SaleTargetContent o = null;
		try
		{
			o = (SaleTargetContent) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			System.out.println(e.toString());
		}
		return o;
	}

	public ArrayList<CustomerCommentsItemContent> getComments()
	{
		return comments;
	}

	public String getComments_count()
	{
		return comments_count == null? "" : comments_count;
	}

	public String getCreated()
	{
		return created == null? "" : created;
	}

	/**
	 * Unlike most getters here, returns the field unchanged, so a null passed to
	 * setCreator_nickname comes back as null.
	 */
	public String getCreator_nickname()
	{
		return creator_nickname;
	}

	public String getCreator_uid()
	{
		return creator_uid == null? "" : creator_uid;
	}

	public String getDate_accomplish()
	{
		return date_accomplish == null? "" : date_accomplish;
	}

	public String getDate_end()
	{
		return date_end == null? "" : date_end;
	}

	public String getDate_start()
	{
		return date_start == null? "" : date_start;
	}

	public String getDescr()
	{
		return descr == null ? "" : descr;
	}

	public ArrayList<String> getFollower_uids()
	{
		return follower_uids;
	}

	public ArrayList<String> getGroup_ids()
	{
		return group_ids;
	}

	public String getId()
	{
		return id;
	}

	public ArrayList<String> getOwner_uids()
	{
		return owner_uids;
	}

	/**
	 * Both sums are parsed by GroupsHelper.parseDoubleOr with 0 as the fallback argument. A target
	 * of 0 is reported as "100". Otherwise real*100/target is truncated toward zero by the int
	 * cast: real "50" over target "200" gives "25", real "1" over "3" gives 33.33 and so "33", and
	 * real "300" over "200" gives "150" because no upper limit is applied.
	 */
	public String getPercent()
	{
		double sum_real = GroupsHelper.parseDoubleOr(getSum_real(), 0);
		double sum_target = GroupsHelper.parseDoubleOr(getSum_target(), 0);
		
		if(sum_target == 0)
			return "100";
		else
		{
			return "" + (int) (sum_real*100/sum_target);
		}
	}

	public String getSum_real()
	{
		return sum_real == null? "" : sum_real;
	}

	public String getSum_target()
	{
		return sum_target == null? "" : sum_target;
	}

	public String getTitle()
	{
		return title == null? "" : title;
	}
	
	/**
	 * Compares user_id against each stored uid with equals, in a linear scan; a null list means no
	 * followers and yields false.
	 */
	public boolean isFollower(String user_id)
	{
		if(follower_uids == null)
			return false;
		
		for(String uid : follower_uids)
		{
			if(uid.equals(user_id))
				return true;
		}

		return false;
	}

	/**
	 * Owners are checked first, and the group fallback runs only when owner_uids is null or empty.
	 * A non-empty owner list that lacks the uid therefore returns false without any group being
	 * consulted.
	 */
	public boolean isOwner(String uid)
	{
		if(owner_uids != null && !owner_uids.isEmpty())
		{
			for(String owner_uid : owner_uids)
			{
				if(owner_uid.equals(uid))
				{
					return true;
				}
			}			
		}
		else if(group_ids != null && !group_ids.isEmpty())
		{
			for(String group_id : group_ids)
			{
				// Each group id is resolved through the GroupDataService singleton, and ids it
				// cannot find are skipped.
				GroupInfoContent.GroupInfo group = GroupDataService.getInstance().findGroupInfo(group_id);
				
				if(group != null)
				{
					String role = group.getUserRole(uid);
					
					// "2" is the group admin role
					if(role.equals("2"))
					{
						return true;
					}
				}
			}		
		}
		
		return false;
	}

	public void setComments(ArrayList<CustomerCommentsItemContent> comments)
	{
		this.comments = comments;
	}

	public void setComments_count(String comments_count)
	{
		this.comments_count = comments_count;
	}

	public void setCreated(String created)
	{
		this.created = created;
	}

	public void setCreator_nickname(String creator_nickname)
	{
		this.creator_nickname = creator_nickname;
	}

	public void setCreator_uid(String creator_uid)
	{
		this.creator_uid = creator_uid;
	}

	public void setDate_accomplish(String date_accomplish)
	{
		this.date_accomplish = date_accomplish;
	}

	public void setDate_end(String date_end)
	{
		this.date_end = date_end;
	}

	public void setDate_start(String date_start)
	{
		this.date_start = date_start;
	}

	public void setDescr(String descr)
	{
		this.descr = descr;
	}

	public void setFollower_uids(ArrayList<String> follower_uids)
	{
		this.follower_uids = follower_uids;
	}

	public void setGroup_ids(ArrayList<String> group_ids)
	{
		this.group_ids = group_ids;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setOwner_uids(ArrayList<String> owner_uids)
	{
		this.owner_uids = owner_uids;
	}

	public void setSum_real(String sum_real)
	{
		this.sum_real = sum_real;
	}

	public void setSum_target(String sum_target)
	{
		this.sum_target = sum_target;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
	
	
}
