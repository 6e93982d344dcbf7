/*
 * Supplies an ExpandableListView with templates grouped under type labels. Content is a list of
 * label-and-templates pairs, either given directly or built by setContent from a flat template
 * list and an optional type order. Group and child positions index into that list. The layout and
 * label ids must be set before views are requested, because getGroupView and getChildView inflate
 * and fill views from them. Views passed back for reuse are refilled rather than inflated again.
 */
package com.jalrilia.mobile.mail;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TemplateExpandableListAdapter extends BaseExpandableListAdapter
{
    /**
     * Resource ids stay 0 until their setters are called.
     */
    private int groupLayoutId;
    private int groupLabelId;
    private int itemLayoutId;
    private int itemLabelId;
    /**
     * Starts as an empty list, so counts are zero before any content is set; setContent with a
     * null template list leaves it unchanged.
     */
    private List<Pair<String, List<Template>>> content = Collections.emptyList();

    /* Returns a map keyed by template type and which contains each type's label */
    protected static Map<String, String> getTypeLabelMap(List<Template> templates)
    {
        // Insertion order keeps types in the order they first appear, and only the first template
        // of each type decides its label. A null label falls back to the type itself, while blank
        // types are left out entirely.
        Map<String, String> map = new LinkedHashMap<String, String>();

        if (templates != null)
        {
            for (Template template : templates)
            {
                String type = template.getType();
                String label = template.getTypeLabel();

                if (StringUtils.isNotBlank(type) && !map.containsKey(type))
                {
                    map.put(type, StringUtils.defaultString(label, type));
                }
            }
        }

        return map;
    }
    
    public TemplateExpandableListAdapter()
    {
    }
    
    public TemplateExpandableListAdapter(List<Pair<String, List<Template>>> content)
    {
        setContent(content);
    }
    
    public TemplateExpandableListAdapter(List<Template> templates, String... typeOrder)
    {
        setContent(templates, typeOrder);
    }

    public Object getChild(int groupPosition, int childPosition)
    {
        return getTemplates(groupPosition).get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    public int getChildrenCount(int groupPosition)
    {
        return getTemplates(groupPosition).size();
    }
    
    public View getChildView(int groupPosition,
                             int childPosition,
                             boolean isLastChild,
                             View view,
                             ViewGroup group)
    {
        // Reuses the recycled view when one is given, so the label must be set again for every
        // call.
        view = resolve(view, group, getItemLayoutId());
        
        Template template = getTemplate(groupPosition, childPosition);
        // The found view is cast to TextView, so the item label id must name a TextView inside the
        // item layout or the cast throws.
        TextView label = TextView.class.cast(view.findViewById(getItemLabelId()));
        
        label.setText(template.getName());
        
        return view;

    }
    
    public List<Pair<String, List<Template>>> getContent()
    {
        return content;
    }
    
    public Object getGroup(int groupPosition)
    {
        return getTemplates(groupPosition);
    }
    
    public int getGroupCount()
    {
        return getContent().size();
    }
    
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    public int getGroupLabelId()
    {
        return groupLabelId;
    }
    
    public int getGroupLayoutId()
    {
        return groupLayoutId;
    }
    
    public View getGroupView(int groupPosition,
                             boolean isExpanded,
                             View view,
                             ViewGroup group)
    {
        view = resolve(view, group, getGroupLayoutId());
        
        // The group label is the pair's first element, i.e. the type label built by setContent.
        Pair<String, ?> pair = getContent().get(groupPosition);
        TextView label = TextView.class.cast(view.findViewById(getGroupLabelId()));

        label.setText(pair.first);
        
        return view;
    }
    
    public int getItemLabelId()
    {
        return itemLabelId;
    }

    public int getItemLayoutId()
    {
        return itemLayoutId;
    }
    
    protected LayoutInflater getLayoutInflater(View view)
    {
        // Takes the inflater from the context of the view passed in, which is the parent list.
        return  LayoutInflater.class.cast(view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }
    
    /**
     * Returns the template at the group and child index
     */
    protected Template getTemplate(int groupPosition, int childPosition)
    {
        return getTemplates(groupPosition).get(childPosition);
    }
    
    /**
     * Returns the list of templates at the specified index
     */
    protected List<Template> getTemplates(int groupPosition)
    {
        return getContent().get(groupPosition).second;
    }
    
    public boolean hasStableIds()
    {
        return true;
    }
    
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    protected View resolve(View view, ViewGroup group, int layoutId)
    {
        // Without a recycled view, the layout is inflated with no parent, so it is not attached
        // here and layout parameters from its root are not applied.
        return (view == null) ? getLayoutInflater(group).inflate(layoutId, null) : view;
    }

    public void setContent(List<Pair<String, List<Template>>> content)
    {
        this.content = content;
    }
    
    /**
     * Sets the content of this adapter based on the specified list of templates.
     * Templates are grouped by their type.  The group labels are ordered by the
     * specified array (if any), and by the order in which the template types
     * appear in the list.
     *
     * @param templates List of templates
     * @param typeOrder String array containing hints about the order in which
     *                  the type groups should appear in the list
     */
    public void setContent(List<Template> templates, String... typeOrder)
    {
        if (templates != null)
        {
            Map<String, String> map = getTypeLabelMap(templates);
            // A LinkedHashSet keeps the first position of each type, so typeOrder entries come
            // first, duplicates collapse, and the remaining types follow in order of first
            // appearance.
            LinkedHashSet<String> typeSet = new LinkedHashSet<String>();

            if (typeOrder != null)
            {
                for (String type : typeOrder)
                {
                    if (StringUtils.isNotBlank(type))
                    {
                        typeSet.add(type);
                    }
                }
            }

            // Example: with list types b, a, b, c and typeOrder c, x, the set is c, x, b, a; x has
            // no templates and is dropped below, so the groups are c, b, a.
            typeSet.addAll(map.keySet());

            List<Pair<String, List<Template>>> content = new ArrayList<Pair<String,List<Template>>>();

            for (String type : typeSet)
            {
                List<Template> group = new ArrayList<Template>();

                // Templates whose type is null or blank never match a type in the set, so they
                // appear in no group.
                for (Template template : templates)
                {
                    if (StringUtils.equals(template.getType(), type))
                    {
                        group.add(template);
                    }
                }

                // defaultString covers types that came only from typeOrder; those have no
                // templates and are skipped below anyway.
                String label = StringUtils.defaultString(map.get(type), type);

                if (!group.isEmpty())
                {
                    // Sorting uses Template's natural ordering, so Template must be Comparable;
                    // each group is sorted on its own, not across groups.
                    Collections.sort(group);
                    content.add(new Pair<String, List<Template>>(label, group));
                }
            }

            // Only the content field is replaced; no change notification is sent from here.
            setContent(content);
        }
    }

    public void setGroupLabelId(int groupLabelId)
    {
        this.groupLabelId = groupLabelId;
    }
    
    public void setGroupLayoutId(int groupLayoutId)
    {
        this.groupLayoutId = groupLayoutId;
    }

    public void setItemLabelId(int itemLabelId)
    {
        this.itemLabelId = itemLabelId;
    }

    public void setItemLayoutId(int itemLayoutId)
    {
        this.itemLayoutId = itemLayoutId;
    }
    
}
