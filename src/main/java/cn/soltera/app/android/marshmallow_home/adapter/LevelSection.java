/*
 * List item for a sectioned adapter that marks itself as header or child and carries one untyped
 * payload, which callers cast back.
 */
package cn.soltera.app.android.marshmallow_home.adapter;

import com.chad.library.adapter.base.entity.JSectionEntity;

// 分组列表项：头部（如房间）或其下的条目（如设备）
public class LevelSection extends JSectionEntity {

    private final boolean header;
    private final Object object;

    public LevelSection(boolean isHeader, Object object) {
        this.header = isHeader;
        this.object = object;
    }

    @Override
    public boolean isHeader() {
        return header;
    }

    public Object getObject() {
        return object;
    }
}
