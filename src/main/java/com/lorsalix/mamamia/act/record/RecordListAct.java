/*
 * Shows record categories as a drag-sortable grid, three cells per row, in the saved order or
 * RecordUtils.recordNames when none is saved. Tapping a cell opens record editing (action 1, the
 * default) or reminder editing (action 0) for a result, and an OK result from either is passed
 * straight back before this screen closes. Dragging saves the new order through
 * RecordOrderAct.saveOrder. The order button opens RecordOrderAct, and its returned id array
 * replaces the grid's contents. itemStrIds is the shared state read by the grid builder, the order
 * screen and the drag handler.
 */
package com.lorsalix.mamamia.act.record;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.act.BaseActivity2;
import com.lorsalix.mamamia.act.reminder.ReminderEditAct;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.sync.EventTracker;
import com.lorsalix.mamamia.uiCustomVs.view.absListV.UIDragGridView;

import java.util.ArrayList;
import java.util.List;

public class RecordListAct extends BaseActivity2
{
    /**
     * Current category string ids in display order; replaced after a drag or after RecordOrderAct
     * returns.
     */
    private int[]                  itemStrIds;
    /**
     * Only 1 and 0 lead anywhere when a cell is tapped; any other value makes taps only log.
     */
    private int                             actionType      = 1;
    /**
     * Request codes that onActivityResult uses to tell the three child screens apart.
     */
    private static int             REQUEST_ORDER   = 123;
    private static int             REQUEST_REMINDER= 124;
    private static int             REQUEST_EDIT    = 125;
    /**
     * Each cell is the grid height divided by this, so a 1100 px grid gives 200 px cells and about
     * five and a half rows show.
     */
    private static float           ITEM_HEIGHT_DIVISOR = 5.5f;

    private void initTitleBar()
    {
        //init ActionBar
        //set left
        ImageView img = (ImageView) findViewById(R.id.leftIcon);
        img.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(this, R.drawable.ic_back));
        //set right
        TextView text = (TextView) findViewById(R.id.rightText);
        text.setVisibility(View.VISIBLE);
        text.setText(getResources().getString(R.string.order));
        text.setTextColor(ThemeDrawables.getButtonColorStateList(true));  //设置文字显示颜色
        //set click action
        View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    case R.id.leftLayout:
                        onBackPressed();
                        break;
                    case R.id.rightLayout:
                        AppMain.getInstance().getStatCollector().logEvent("UI.Click.RecordListAct.Edit");
                        EventTracker.onEvent(RecordListAct.this, "RecordListAct_Edit");

                        Intent intent = new Intent(RecordListAct.this, RecordOrderAct.class);
                        // Sends the current order so the order screen starts from what the grid
                        // shows.
                        intent.putExtra("ITEMS_STR_IDS", itemStrIds);
                        startActivityForResult(intent, REQUEST_ORDER);
                        overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                        break;
                }
            }
        };
        findViewById(R.id.leftLayout).setOnClickListener(clickListener);
        findViewById(R.id.rightLayout).setOnClickListener(clickListener);
        View view = findViewById(R.id.rightIcon);
        view.setVisibility(View.GONE);
        TextView titleCaption = (TextView) findViewById(R.id.captionTitle);
        titleCaption.setText(R.string.record_categories);
    }

    private void initGrid()
    {
        final UIDragGridView gridView = (UIDragGridView) findViewById(R.id.gridView);
        gridView.setVerticalScrollBarEnabled(false);
        gridView.setHorizontalScrollBarEnabled(false);
        final UIDragGridView.GridDragAdapter adapter = new UIDragGridView.GridDragAdapter()
        {
            @Override
            protected View getItemView(int pos, View convertView, ViewGroup parent)
            {
                ViewHolder viewHolder;
                // Height, background and holder are set only when a cell is first inflated;
                // recycled views keep them.
                if (convertView == null)
                {
                    convertView = LayoutInflater.from(RecordListAct.this).inflate(R.layout.list_item_record, parent, false);
                    convertView.findViewById(R.id.bindLayout).setBackgroundDrawable(ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), ThemeDrawables.ThemeColors.getColorSixth()));
                    final View finalView = convertView;
                    final AbsListView.LayoutParams[] layoutParams = new AbsListView.LayoutParams[1];
                    // The grid reports height 0 before its first layout, so sizing is deferred to
                    // a one-shot layout listener.
                    if (gridView.getHeight() != 0)
                    {
                        if (convertView.getLayoutParams() != null)
                        {
                            layoutParams[0] = (AbsListView.LayoutParams)convertView.getLayoutParams();
                            layoutParams[0].height = (int)(gridView.getHeight() / ITEM_HEIGHT_DIVISOR);
                        }
                        else
                        {
                            layoutParams[0] = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(gridView.getHeight() / ITEM_HEIGHT_DIVISOR));
                        }
                        convertView.setLayoutParams(layoutParams[0]);
                    }
                    else
                    {
                        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                        {
                            @Override
                            public void onGlobalLayout()
                            {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                {
                                    // The listener removes itself first so it runs once for each
                                    // inflated view.
                                    gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                                else
                                {
                                    gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }

                                if (finalView.getLayoutParams() != null)
                                {
                                    layoutParams[0] = (AbsListView.LayoutParams)finalView.getLayoutParams();
                                    layoutParams[0].height = (int)(gridView.getHeight() / ITEM_HEIGHT_DIVISOR);
                                }
                                else
                                {
                                    layoutParams[0] = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(gridView.getHeight() / ITEM_HEIGHT_DIVISOR));
                                }
                                finalView.setLayoutParams(layoutParams[0]);
                            }
                        });
                    }

                    viewHolder = new ViewHolder();
                    viewHolder.icon = (ImageView)convertView.findViewById(R.id.icon);
                    viewHolder.name = (TextView)convertView.findViewById(R.id.name);
                    convertView.setTag(viewHolder);
                } else
                {
                    viewHolder = (ViewHolder)convertView.getTag();
                }

                // Null entries are the padding cells added by buildGridItems and stay blank.
                if (getItem(pos) == null)
                {
                    viewHolder.icon.setImageDrawable(null);
                    viewHolder.name.setText("");
                }
                else
                {
                    int strId = (Integer)getItem(pos);
                    viewHolder.icon.setImageDrawable(RecordUtils.toRecordType(strId).getIcon(RecordListAct.this));
                    // strId is used as a string resource id for the label.
                    viewHolder.name.setText(strId);
                }

                final int itemPos = pos;
                // Returning true consumes touches on padding cells, so they cannot be tapped or
                // dragged. Real cells return false and pass the touch on. The position is looked
                // up at touch time, so the current adapter contents decide.
                convertView.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        return getItem(itemPos) == null;
                    }
                });
                return convertView;
            }

            class ViewHolder
            {
                ImageView icon;
                TextView name;
            }
        };

        //点击子项
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
            {
                // The unboxing cast expects a real cell; padding cells consume their touches in
                // getItemView.
                final int strId = (Integer)adapter.getItem(position);
                AppMain.getInstance().getStatCollector().logEvent("UI.Click.Select.RecordListAct." +  RecordUtils.RecordNames.recordTypeName(strId));

                if (actionType == 1)
                {
                    Intent intent = new Intent(RecordListAct.this, RecordEditAct.class);
                    intent.putExtra("titleStrId", strId);
                    startActivityForResult(intent, REQUEST_EDIT);
                }
                else if (actionType == 0)
                {
                    Intent intent = new Intent(RecordListAct.this, ReminderEditAct.class);
                    intent.putExtra("strId", strId);
                    startActivityForResult(intent, REQUEST_REMINDER);
                }
            }
        });

        gridView.setOnDragReleasedListener(new UIDragGridView.DragReleaseCallback()
        {
            @Override
            public void onReleased()
            {
                // The adapter list includes the null padding cells, which are skipped so only real
                // ids are saved.
                List<Object> items = adapter.getItems();
                List<Integer> recordStrIds = new ArrayList<Integer>();
                for (Object object : items)
                {
                    if (object == null)
                    {
                        continue;
                    }
                    recordStrIds.add((Integer)object);
                }
                int[] strIds = new int[recordStrIds.size()];
                for (int i = 0; i < recordStrIds.size(); i++)
                {
                    strIds[i] = recordStrIds.get(i);
                }
                RecordOrderAct.saveOrder(strIds);
                // Updating the field keeps the order button and later rebuilds consistent with the
                // dragged order.
                itemStrIds = strIds;
            }
        });
        gridView.setAdapter(adapter);
        adapter.setItems(buildGridItems());
    }

    /**
     * Pads the list to a multiple of three so the last row is full. Example: 7 ids leave 7 % 3 =
     * 1, so two nulls are added for 9 cells; 9 ids add none.
     */
    private List<Object> buildGridItems()
    {
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < itemStrIds.length; i++)
        {
            items.add(itemStrIds[i]);
        }
        // 补齐到每行3个
        int line = items.size() % 3;
        if (line != 0)
        {
            for (int i = 0; i < 3 - line; i++)
            {
                items.add(null);
            }
        }
        return items;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled or failed child screens leave the grid and this screen unchanged.
        if (resultCode != RESULT_OK)
        {
            return;
        }

        if (requestCode == REQUEST_ORDER)
        {
            if (data == null)
            {
                return;
            }
            // The returned array replaces the order, and the adapter is refilled with fresh
            // padding.
            itemStrIds = data.getIntArrayExtra("ITEMS_STR_IDS");
            GridView grid = (GridView) findViewById(R.id.gridView);
            ((UIDragGridView.GridDragAdapter)grid.getAdapter()).setItems(buildGridItems());
        }
        else if (requestCode == REQUEST_REMINDER)
        {
            // The child's data is forwarded unchanged to this screen's caller.
            setResult(RESULT_OK, data);
            finish();
        }
        else if (requestCode == REQUEST_EDIT)
        {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        AppMain.getInstance().getStatCollector().logEvent("UI.Click.RecordListAct.Back");
        EventTracker.onEvent(this, "RecordListAct_Back");
        // Back always reports RESULT_OK with no data.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        actionType = getIntent().getIntExtra("action", 1);
        itemStrIds = RecordOrderAct.loadOrder();
        // Falls back to the default category list when no order is saved or the saved one is
        // empty.
        if (itemStrIds == null || itemStrIds.length == 0) itemStrIds = RecordUtils.recordNames;
        setContentView(R.layout.act_record_list);
        // itemStrIds must be set before initGrid, because buildGridItems reads it when the adapter
        // is filled.
        initTitleBar();
        initGrid();
    }
}
