/*
 * Builds the tag list either from the "tagArray" extra or from TagManager's store. reloadTags
 * rebuilds it from the store and appends unstoredTag again while the store still lacks it. The
 * tags array is shared by the adapter and both click listeners, so each change made while the
 * screen stays open is followed by notifyDataSetChanged. selected decides which row shows the
 * check, unstoredTag marks the one listed tag that isn't stored, and changed decides whether Back
 * returns the list. Adding goes through TagManager.addTag, while removing rewrites the type's
 * entries through the app's cache manager.
 */
package com.lorsalix.mamamia.act.record;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.BaseActivity2;
import com.lorsalix.mamamia.dialogs.DialogHelper;
import com.lorsalix.mamamia.dialogs.TagManager;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;

import java.util.Arrays;

/**
 * Picks, adds or removes the tags of one record type for the current baby. Tapping a tag returns
 * it as "tag" (its text) with the current list as "tagArray". Back returns only the list, and only
 * when tags were added or removed. Preset tags can't be removed; added ones are stored as
 * "[ text ]" by TagManager.
 */
public class RecordTagAct extends BaseActivity2 {

    /**
     * Read once, when the activity object is built, with "baby" as the default when no current
     * baby is set.
     */
    private final String babyId = SettingsStore.getInstance().getString("CURRENT_BABY_ID", "baby");
    private RecordUtils.RecordType type;
    private String[] tags;
    private String selected;
    /**
     * With tagRemoved the caller appends the record's tag, which is no longer stored, to the list.
     */
    private String unstoredTag;
    private boolean changed;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_simple_list);

        Intent intent = getIntent();
        // The record type is derived from the title resource, so a missing extra means the diaper
        // type.
        int titleStrId = intent.getIntExtra("titleStrId", R.string.record_diaper);
        type = RecordUtils.toRecordType(titleStrId);
        String semiTag = intent.getStringExtra("semiTag");
        // The record's stored tag is turned into its display text so it can be compared with each
        // row. With no semiTag, "" only matches an empty tag.
        selected = semiTag == null ? "" : TagManager.getInstance().getTagText(type, semiTag);
        tags = intent.getStringArrayExtra("tagArray");
        // A missing or empty list from the caller is replaced by the stored tags.
        if (tags == null || tags.length == 0) {
            reloadTags();
        } else if (intent.getBooleanExtra("tagRemoved", false)) {
            // When tagRemoved is set, the record's own tag is the last element of the list.
            unstoredTag = tags[tags.length - 1];
            // Only the record's tag came: nothing is stored for this type yet, so the presets are written first.
            if (tags.length == 1) {
                // reloadTags then appends unstoredTag again if the store doesn't hold it, or
                // clears unstoredTag if the store does.
                reloadTags();
            }
        }

        initTitleBar(titleStrId, R.drawable.ic_nav_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });

        ListView listView = (ListView) findViewById(R.id.listView);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return tags.length;
            }

            @Override
            public Object getItem(int position) {
                return tags[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(RecordTagAct.this).inflate(R.layout.list_item_option, parent, false);
                    convertView.setBackgroundDrawable(ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), 0));
                    ((ImageView) convertView.findViewById(R.id.check)).setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(RecordTagAct.this, R.drawable.ic_check));
                }
                ((TextView) convertView.findViewById(R.id.name)).setText(tags[position]);
                // The check shows only on an exact text match. INVISIBLE rather than GONE keeps
                // the row's layout the same size on every row.
                convertView.findViewById(R.id.check).setVisibility(tags[position].equals(selected) ? View.VISIBLE : View.INVISIBLE);
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String tag = tags[position];
                // Picking the tag that was removed from the list stores it again.
                if (tag.equals(unstoredTag)) {
                    // reloadTags then finds the tag stored and clears unstoredTag, so the returned
                    // tagArray is the reloaded list.
                    TagManager.getInstance().saveTag(babyId, type, tag);
                    reloadTags();
                }
                setResult(RESULT_OK, new Intent().putExtra("tag", tag).putExtra("tagArray", tags));
                finish();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final String tag = tags[position];
                // Returning false leaves the long press unhandled, so neither the unstored tag nor
                // any tag that findTag knows for this type can be deleted.
                if (tag.equals(unstoredTag) || TagManager.getInstance().findTag(type, tag) != null) {
                    return false;
                }
                final Dialog[] dialogs = new Dialog[1];
                dialogs[0] = DialogHelper.showIosListDialog(RecordTagAct.this, new int[][]{{R.string.delete}, {R.string.cancel}},
                        new AdapterView.OnItemClickListener[]{new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                // The first group holds only "delete", so any tap in it removes
                                // the tag.
                                dialogs[0].cancel();
                                removeTag(tag);
                            }
                        }, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                dialogs[0].cancel();
                            }
                        }});
                return true;
            }
        });
    }

    /**
     * Reads the stored tags. A type with nothing stored yet gets its presets written first.
     */
    private void reloadTags() {
        // If reading the stored tags gives nothing, the two-argument loadTags writes the presets
        // and the list is read again.
        tags = TagManager.getInstance().loadTags(babyId, type, true);
        if (tags.length == 0) {
            TagManager.getInstance().loadTags(babyId, type);
            tags = TagManager.getInstance().loadTags(babyId, type, true);
        }
        // For example, stored [A, B] with unstoredTag C gives [A, B, C]. If C is already stored,
        // unstoredTag becomes null, and C is then handled like any other tag.
        if (unstoredTag != null && !Arrays.asList(tags).contains(unstoredTag)) {
            tags = Arrays.copyOf(tags, tags.length + 1);
            tags[tags.length - 1] = unstoredTag;
        } else {
            unstoredTag = null;
        }
    }

    private void showAddDialog() {
        final Dialog[] dialogs = new Dialog[1];
        dialogs[0] = DialogHelper.showRenameDialog(this, "", new DialogHelper.TextInputCallback() {
            @Override
            public void onTextSubmit(String text) {
                text = RecordUtils.trimSpaces(text);
                // Blank input is ignored and the dialog stays open.
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                // addTag returning false means the tag already exists; a toast is shown and the
                // dialog stays open for another try.
                if (!TagManager.getInstance().addTag(babyId, type, text)) {
                    Toast.makeText(RecordTagAct.this, R.string.tag_exists, Toast.LENGTH_SHORT).show();
                    return;
                }
                dialogs[0].dismiss();
                // Marks the list as changed so that Back returns it.
                changed = true;
                reloadTags();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onConfirm() {
                dialogs[0].dismiss();
            }
        });
    }

    /**
     * The store can only clear a type's entries, so the others are written back in their order.
     */
    private void removeTag(String tag) {
        // If the cache isn't ready, nothing is removed, no message is shown and changed stays
        // false.
        if (!AppMain.getInstance().isCacheReady()) {
            return;
        }
        // The contents are read before the clear, which erases them. Entries are compared by their
        // display text, so every stored entry with the same text is dropped, including duplicates.
        String[] contents = TagManager.getInstance().listTags(babyId, type);
        AppMain.getInstance().getCacheManager().clearEntries(babyId, type.getCode());
        for (String content : contents) {
            if (tag.equals(TagManager.getInstance().getTagText(type, content))) {
                continue;
            }
            RecordUtils.RecordDraft entry = new RecordUtils.RecordDraft();
            // The entry's title field holds the baby id, which ties the entry to the current baby.
            entry.title = babyId;
            entry.recordType = type;
            entry.content = content;
            AppMain.getInstance().getCacheManager().addEntry(entry);
        }
        changed = true;
        reloadTags();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Without a change no result is set, so the caller gets the default RESULT_CANCELED and no
        // extras.
        if (changed) {
            setResult(RESULT_OK, new Intent().putExtra("tagArray", tags));
        }
        finish();
    }
}
