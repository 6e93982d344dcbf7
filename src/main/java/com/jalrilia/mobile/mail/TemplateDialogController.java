/*
 * Shows templates in a dialog as a fully expanded grouped list and reports the one the user taps.
 * The constructor wires a TemplateExpandableListAdapter into an ExpandableListView, expands every
 * group and wraps the list in an AlertDialog with a single neutral button. Callers then call show.
 * A child click looks up the template through the adapter, passes it to the listener if one is
 * set, and dismisses the dialog.
 */
package com.jalrilia.mobile.mail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ExpandableListView;

import ford.direct.mobile.R;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TemplateDialogController
{
    /**
     * Layout and view ids handed to the adapter, which inflates these layouts and writes group
     * labels and template names into these text views.
     */
    protected static final int ID_GROUP_LAYOUT = R.layout.expandable_list_group;
    protected static final int ID_ITEM_LAYOUT = R.layout.expandable_list_item;
    protected static final int ID_GROUP_TEXT = R.id.group;
    protected static final int ID_ITEM_TEXT = R.id.item;
    
    private static final Log log = LogFactory.getLog(TemplateDialogController.class);
    
    private TemplateExpandableListAdapter adapter;
    private Dialog dialog;
    private TemplateSelectedListener listener;
    private ExpandableListView view;
    
    protected TemplateDialogController(Context context,
                                       List<Template> templates,
                                       TemplateSelectedListener listener,
                                       String title,
                                       String cancel,
                                       String... typeOrder)
    {
        setListener(listener);
        
        ExpandableListView view = new ExpandableListView(context);
        TemplateExpandableListAdapter adapter = new TemplateExpandableListAdapter(templates, typeOrder);

        adapter.setGroupLayoutId(ID_GROUP_LAYOUT);
        adapter.setGroupLabelId(ID_GROUP_TEXT);
        adapter.setItemLayoutId(ID_ITEM_LAYOUT);
        adapter.setItemLabelId(ID_ITEM_TEXT);

        // The adapter and view are stored before expandAll, which reads both through the getters;
        // calling expandAll before they are set would dereference null fields.
        setAdapter(adapter);

        view.setAdapter(adapter);
        view.setClickable(true);
        view.setOnChildClickListener(getOnChildClickListener());

        setView(view);

        // List is fully expanded upon first display
        expandAll();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setView(view);
        // A null click listener still gives a working button, since AlertDialog buttons dismiss
        // the dialog by default; no template is reported in that case.
        builder.setNeutralButton(cancel, null);

        Dialog dialog = builder.create();

        setDialog(dialog);
    }

    public boolean collapseAll()
    {
        return expandOrCollapseAll(false);
    }
    
    public void dismiss()
    {
        getDialog().dismiss();
    }
    
    public boolean expandAll()
    {
        return expandOrCollapseAll(true);
    }
    
    /**
     * Uses the non-short-circuit | so every group is visited. The result is true when at least one
     * group changed state; for example, expandAll on an already fully expanded list returns false.
     */
    protected boolean expandOrCollapseAll(boolean expand)
    {
        boolean result = false;
        ExpandableListView view = getView();
        TemplateExpandableListAdapter adapter = getAdapter();
        int size = adapter.getGroupCount();

        for (int ii = 0; ii < size; ii++)
        {
            result = result | (expand ? view.expandGroup(ii) : view.collapseGroup(ii));
        }
        
        return result;
    }

    protected TemplateExpandableListAdapter getAdapter()
    {
        return adapter;
    }

    protected Dialog getDialog()
    {
        return dialog;
    }

    protected TemplateSelectedListener getListener()
    {
        return listener;
    }
    
    protected ExpandableListView.OnChildClickListener getOnChildClickListener()
    {
        return new ExpandableListView.OnChildClickListener()
        {
            public boolean onChildClick(ExpandableListView parent,
                                        View view,
                                        int groupPosition,
                                        int childPosition,
                                        long id)
            {
                TemplateSelectedListener handler = getListener();
                // Positions come straight from the click, so they index the adapter's current
                // content; replacing that content while the dialog is open changes which template
                // is returned.
                Template template = getAdapter().getTemplate(groupPosition, childPosition);

                log.info(String.format("Template at group index: %s, child index: %s selected: %s",
                                       groupPosition,
                                       childPosition,
                                       template));
                
                // With no listener, the tap still dismisses the dialog and the choice is not
                // reported anywhere.
                if (handler != null)
                {
                    handler.onTemplateSelected(template);
                }
                
                dismiss();
                
                // Returning true marks the click as handled by this listener.
                return true;
            }
        };
    }
    
    public ExpandableListView getView()
    {
        return view;
    }

    protected void setAdapter(TemplateExpandableListAdapter adapter)
    {
        this.adapter = adapter;
    }

    protected void setDialog(Dialog dialog)
    {
        this.dialog = dialog;
    }
    
    public void setListener(TemplateSelectedListener listener)
    {
        this.listener = listener;
    }

    public void setView(ExpandableListView view)
    {
        this.view = view;
    }

    public void show()
    {
        getDialog().show();
    }
    
    /**
     * Implemented by callers to receive the tapped template, which is delivered before the dialog
     * is dismissed.
     */
    public interface TemplateSelectedListener
    {
        void onTemplateSelected(Template template);
    }
    
}
