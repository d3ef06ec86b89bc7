/*
 * Tests how TagManager names, encodes, seeds and sorts diaper tags, using the app's resources and
 * tag store under Robolectric. Stored codes are turned into shown text and back. The first
 * two-argument load of a baby's tags yields the not-set entry and the three presets. After that,
 * addTag refuses names already present, and the sorted load puts custom tags after the presets.
 * The last two tests open the store through ensureDirectories before they read or write stored
 * tags.
 */
package com.lorsalix.mamamia.dialogs;

import static org.junit.Assert.*;

import android.content.Context;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils.RecordType;
import com.lorsalix.mamamia.dialogs.TagManager.TagTypes.DiaperTag;
import com.lorsalix.mamamia.dialogs.TagManager.TagTypes.NotSetTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tag rules the record and tag screens rest on, over the app's store. */
@RunWith(RobolectricTestRunner.class)
public class TagManagerTest {

    /**
     * Every test works on diaper tags, so the presets are the three record_diaper_tag_n strings.
     */
    private static final RecordType DIAPER = RecordType.RECORD_DIAPER;
    private final Context ctx = AppMain.getInstance();
    private final TagManager tags = TagManager.getInstance();

    /**
     * Looks up the string resource by name at run time, so n = 2 reads record_diaper_tag_2. An
     * unknown name gives id 0, and getString then throws Resources.NotFoundException.
     */
    private String diaperText(int n) {
        return ctx.getString(ctx.getResources().getIdentifier("record_diaper_tag_" + n, "string", ctx.getPackageName()));
    }

    @Test
    public void tagTextForPresetIdsAndCustomTags() {
        // A preset's id, passed as a string, gives back its localized text. The not-set id gives
        // the not_set_yet string.
        assertEquals(diaperText(2), tags.getTagText(DIAPER, String.valueOf(DiaperTag.RECORD_TAG_DIAPER_2.getId())));
        assertEquals(ctx.getString(R.string.not_set_yet), tags.getTagText(DIAPER, String.valueOf(NotSetTag.RECORD_TAG_NOT_SET_YET.getId())));
        // A code that is no preset id comes back unchanged, brackets included.
        assertEquals("[ Blue ]", tags.getTagText(DIAPER, "[ Blue ]"));
        // toTagCode goes the other way and turns preset text into the preset's id as a string.
        assertEquals(String.valueOf(DiaperTag.RECORD_TAG_DIAPER_3.getId()), tags.toTagCode(DIAPER, diaperText(3)));
    }

    @Test
    public void presetsAreWrittenOnceAndAddTagRefusesDuplicates() {
        AppMain.getInstance().ensureDirectories();   // opens the store, as LoadingAct does
        String baby = "B1";
        // The two-argument load returns the not-set entry first and then presets 1 to 3.
        String[] presets = tags.loadTags(baby, DIAPER);
        assertArrayEquals(new String[] { ctx.getString(R.string.not_set_yet), diaperText(1), diaperText(2), diaperText(3) }, presets);
        // The sorted load gives the same order, and isMissingTags stays false while only the
        // presets are stored.
        assertArrayEquals(presets, tags.loadTags(baby, DIAPER, true));
        assertFalse(tags.isMissingTags(baby, DIAPER));

        // The text of a preset or of the not-set entry counts as present, so addTag returns false
        // for it.
        assertFalse(tags.addTag(baby, DIAPER, diaperText(2)));
        assertFalse(tags.addTag(baby, DIAPER, ctx.getString(R.string.not_set_yet)));
        assertTrue(tags.addTag(baby, DIAPER, "Blue"));
        // "Blue" is accepted once. The second add is refused, and isMissingTags turns true once a
        // custom tag is stored.
        assertFalse(tags.addTag(baby, DIAPER, "Blue"));
        assertTrue(tags.isMissingTags(baby, DIAPER));

        // Sorted: not-set first, presets by order, custom tags after them.
        String[] sorted = tags.loadTags(baby, DIAPER, true);
        // Five entries: not-set, three presets, then the custom tag, which is shown as "[ Blue ]".
        assertEquals(5, sorted.length);
        assertEquals("[ Blue ]", sorted[4]);
        assertEquals(diaperText(1), sorted[1]);
        // B2 was never loaded through the two-argument form, and its sorted load returns no tags.
        assertEquals(0, tags.loadTags("B2", DIAPER, true).length);

        // A preset picked again is stored by its id, not as text.
        tags.saveTag(baby, DIAPER, diaperText(1));
        String[] contents = tags.listTags(baby, DIAPER);
        // Still five entries, so saving a preset that is already stored adds no row. Index 1 holds
        // preset 1's id, not its text.
        assertEquals(5, contents.length);
        assertEquals(String.valueOf(DiaperTag.RECORD_TAG_DIAPER_1.getId()), contents[1]);
    }

    @Test
    public void aCustomTagOfDigitsShowsItsText() {
        AppMain.getInstance().ensureDirectories();
        tags.saveTag("B1", DIAPER, "42");
        // Only "42" comes back, unbracketed, and getTagText also returns it unchanged. A digit
        // string saved this way is kept as its own text rather than read as a preset code.
        assertArrayEquals(new String[] { "42" }, tags.loadTags("B1", DIAPER, true));
        assertEquals("42", tags.getTagText(DIAPER, "42"));
    }
}
