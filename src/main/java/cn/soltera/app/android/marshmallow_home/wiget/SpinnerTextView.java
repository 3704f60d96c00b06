/*
 * Checked text view from AppCompat with no added members beyond a constructor.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import androidx.appcompat.widget.AppCompatCheckedTextView;

/**
 * 下拉选择文本视图
 * 功能：自定义下拉选择文本视图，支持选中状态
 */
public class SpinnerTextView extends AppCompatCheckedTextView {
	
	protected SpinnerTextView() {
		super(null, null);
	}

}
