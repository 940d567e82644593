/*
 * Maps the flat row positions of an Android list adapter onto an ordered list of titled sections.
 * Each section is one header row, then its items while expanded, then its extras rows, which stay
 * even when collapsed. getCount, getSectionForPosition and getItem walk the sections in the same
 * order with the same row arithmetic, so they must change together. getItem returns the Section
 * itself for a header row, which getItemViewType turns into HEADER_VIEW_TYPE so that getView sends
 * the row to getSectionView rather than the subclass's getChildView.
 */
package com.jalvenix.base;

import android.view.View;
import android.view.ViewGroup;

import com.jalvenix.custom.KeyedMapAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionedAdapter extends KeyedMapAdapter
{
	/**
	 * One group of rows: a title, the items shown under the header while expanded, and extras that
	 * follow the header (after the items when expanded). Setters replace the lists by reference,
	 * so the adapter uses whatever list is set at its next count or lookup.
	 */
	public class Section
	{
		private String				title;
		private ArrayList<?>		items;
		private ArrayList<Object>	extras		= null;
		private boolean				expanded	= true;

		Section(String title, ArrayList<?> items, ArrayList<Object> extras, boolean expand)
		{
			this.title = title;
			this.items = items;
			this.extras = extras;
			this.expanded = expand;
		}

		public ArrayList<Object> getExtras()
		{
			return extras;
		}

		public ArrayList<?> getItems()
		{
			return items;
		}

		public String getTitle()
		{
			return title;
		}

		public boolean isExpanded()
		{
			return expanded;
		}

		public void setExtras(ArrayList<Object> extras)
		{
			this.extras = extras;
		}

		public void setItems(ArrayList<?> items)
		{
			this.items = items;
		}

		public void setTitle(String title)
		{
			this.title = title;
		}

		public void setExpanded(boolean expanded)
		{
			this.expanded = expanded;
		}
	}

	/**
	 * getView treats any row whose type equals this value as a header, so getChildViewType must
	 * return values other than 0 for child rows.
	 */
	protected final static int	HEADER_VIEW_TYPE	= 0;
	private List<Section>		sections			= new ArrayList<Section>();

	public abstract View getChildView(int position, View convertView);

	/**
	 * Receives the object getItem returns for a child row, which is an element of a section's
	 * items or extras.
	 */
	public abstract int getChildViewType(Object item);

	public abstract View getSectionView(int position, View convertView);

	public void addSection(String title, ArrayList<?> items, Object extra)
	{
		appendSection(title, items, extra, true);
	}

	/**
	 * The extras list always exists and holds at most the one given extra, so a null extra gives
	 * an empty list and no extra row.
	 */
	public void appendSection(String title, ArrayList<?> items, Object extra, boolean expand)
	{
		ArrayList<Object> extras = new ArrayList<Object>();

		if (extra != null)
		{
			extras.add(extra);
		}

		sections.add(new Section(title, items, extras, expand));
	}

	public void clearSections()
	{
		if (sections != null)
		{
			sections.clear();
		}
	}

	public Section getSection(int index)
	{
		return sections.get(index);
	}

	/**
	 * Gathers the items of every section in section order, collapsed ones included; extras are
	 * left out.
	 */
	public ArrayList<Object> getAllItems()
	{
		ArrayList<Object> items = new ArrayList<Object>();

		for (Section section : sections)
		{
			if (section.items != null)
			{
				items.addAll(section.items);
			}
		}

		return items;
	}

	/**
	 * Counts all items of the section holding the position, whether or not that section is
	 * expanded.
	 */
	public int getSectionItemCount(int position)
	{
		Section s = getSectionForPosition(position);
		if (s == null || s.items == null)
		{
			return 0;
		}

		return s.items.size();
	}

	public int indexOfSection(Section section)
	{
		return sections.indexOf(section);
	}

	/**
	 * Example: section A expanded with 3 items and 1 extra takes rows 0 to 4 (size 5); position 6
	 * leaves i = 6 - 5 = 1 on section B, which holds it if B has a row after its header, while
	 * position 5 makes i 0 at B, its header.
	 */
	public Section getSectionForPosition(int position)
	{
		if (sections == null || sections.size() == 0)
		{
			return null;
		}

		int i = position;
		// Counts items only while the section is expanded.
		for (Section section : sections)
		{
			if (i == 0) return section;

			int size = 1;
			if (section.expanded && section.getItems() != null && !section.getItems().isEmpty())
			{
				size += section.getItems().size();
			}
			
			if (section.getExtras() != null && !section.getExtras().isEmpty())
			{
				size += section.getExtras().size();
			}

			if (i < size) return section;
			i -= size;
		}

		return null;
	}

	/**
	 * Returns the live list, so changes made through it alter counts and positions at once.
	 */
	public List<Section> getSections()
	{
		return sections;
	}

	/**
	 * Compares by reference, not equals, against the first item of the section holding the
	 * position.
	 */
	public boolean isFirstItem(Object item, int position)
	{
		Section section = getSectionForPosition(position);
		if (section == null || section.getItems() == null || section.getItems().isEmpty())
		{
			return false;
		}
		
		return section.getItems().get(0) == item;
	}

	public boolean isLastItem(Object item, int position)
	{
		Section section = getSectionForPosition(position);
		if (section == null || section.getItems() == null || section.getItems().isEmpty())
		{
			return false;
		}
		
		return section.getItems().get(section.getItems().size() - 1) == item;
	}

	/**
	 * Each section adds 1 for its header, its item count only while expanded, and its extras
	 * count; an expanded section with 3 items and 1 extra plus a collapsed one with 2 items and no
	 * extras gives 5 + 1 = 6.
	 */
	@Override
	public int getCount()
	{
		int total = 0;
		if (sections != null && !sections.isEmpty())
		{
			for (Section section : sections)
			{
				int childSection = 0;
				
				if (section.expanded && section.getItems() != null && !section.getItems().isEmpty())
				{
					childSection = section.getItems().size();
				}

				int extra = 0;
				if (section.getExtras() != null && !section.getExtras().isEmpty())
				{
					extra = section.getExtras().size();
				}

				int sectionCount = childSection + extra + 1;
				total += sectionCount;
			}
		}

		return total;
	}

	/**
	 * Every row reports id 0.
	 */
	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	/**
	 * Header rows return the Section object; item rows index items with pin - 1, and extra rows
	 * index extras with pin - 1 - itemSize, where itemSize stays 0 for a collapsed section so its
	 * extras start right after the header.
	 */
	@Override
	public Object getItem(int position)
	{
		if (sections == null || sections.size() == 0)
		{
			return null;
		}

		// adjust for the header index
		int pin = position;
		for (Section section : sections)
		{
			if (pin == 0) return section;

			int size = 1;
			int itemSize = 0;
			
			if(section.expanded)
			{
				if (section.getItems() != null && !section.getItems().isEmpty())
				{
					size += section.getItems().size();
					itemSize = section.getItems().size();
				}

				// Reached only with pin at least 1, so pin - 1 is a valid index; with null or
				// empty items size stays 1 and this test fails.
				if (pin < size)
				{
					return section.getItems().get(pin - 1);
				}
			}
			
			if (section.getExtras() != null && !section.getExtras().isEmpty())
			{
				size += section.getExtras().size();
			}
			
			if (pin < size)
			{
				// Example: with 3 items and 1 extra, pin 4 fails the item test (4 < 4) but passes
				// here, giving extras index 4 - 1 - 3 = 0.
				return section.getExtras().get(pin - 1 - itemSize);
			}
			// Moves pin past this section's rows so it counts from the next header.
			pin -= size;
		}

		return null;
	}

	@Override
	public int getItemViewType(int position)
	{
		// getItem walks the sections again, so each call is linear in the number of sections.
		Object item = getItem(position);
		if (item instanceof Section)
		{
			return HEADER_VIEW_TYPE;
		}
		else
		{
			return getChildViewType(item);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int viewType = getItemViewType(position);
		if (viewType == HEADER_VIEW_TYPE)
		{
			return getSectionView(position, convertView);
		}
		else
		{
			return getChildView(position, convertView);
		}
	}

	/**
	 * Places the new section first, shifting every existing section's rows down by the new
	 * section's row count.
	 */
	public void insertSection(String title, ArrayList<?> items, Object extra, boolean expand)
	{
		ArrayList<Object> extras = new ArrayList<Object>();

		if (extra != null)
		{
			extras.add(extra);
		}

		sections.add(0, new Section(title, items, extras, expand));
	}
}
