package com.lorsalix.mamamia.data.db.tags;

import com.lorsalix.mamamia.dialogs.TagManager;

/**
 * Tag values as stored in a record's tag field. The value equals the id TagManager gives the tag
 * (the hash code of the constant name).
 */
public enum RecordTag {
    RECORD_TAG_NOT_SET_YET(TagManager.TagTypes.NotSetTag.RECORD_TAG_NOT_SET_YET.getId());

    private final int value;

    RecordTag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
