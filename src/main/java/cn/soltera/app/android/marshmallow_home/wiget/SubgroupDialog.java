/*
 * Adapts ChoiceDialog for choosing one subgroup. show turns each subgroup into a ChoiceItem that
 * carries the bean and is marked when it matches selected. The filter callback is installed only
 * if a listener was set, so setSubgroups, and normally setListener, must come before show.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;

import androidx.annotation.NonNull;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;

import java.util.ArrayList;
import java.util.List;

public class SubgroupDialog extends ChoiceDialog {
    public interface SubgroupSelectListener {
        void onSubgroupSelected(SubgroupBean subgroup);
    }

    public List<SubgroupBean> subgroups;
    public SubgroupSelectListener listener;
    public SubgroupBean selected;

    public SubgroupDialog(@NonNull Context context) {
        super(context);
    }

    public SubgroupDialog setSubgroups(List<SubgroupBean> subgroups) {
        this.subgroups = subgroups;
        return this;
    }

    public SubgroupDialog setListener(SubgroupSelectListener listener) {
        this.listener = listener;
        return this;
    }

    public SubgroupDialog setSelected(SubgroupBean bean) {
        selected = bean;
        return this;
    }

    @Override
    public void show() {
        List<ChoiceItem> cs = new ArrayList<>();
        // The loop requires a non-null subgroups list.
        for (SubgroupBean subgroup : subgroups) {
            cs.add(new ChoiceItem(subgroup, subgroup.getName(), subgroup.isSameAs(this.selected)));
        }
        setItems(cs);

        if (listener != null) {
            setFilterListener(this::onSubgroupChosen);
        }

        super.show();
    }

    private boolean onSubgroupChosen(List<ChoiceItem> choiceItems) {
        // Only the first chosen item is used. Its data is the SubgroupBean stored in show, so the
        // cast recovers it.
        selected = (SubgroupBean) choiceItems.get(0).getData();

        listener.onSubgroupSelected(selected);
        return true;
    }
}
