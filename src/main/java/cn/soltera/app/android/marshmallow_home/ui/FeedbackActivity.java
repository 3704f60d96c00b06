/*
 * Shows the feedback contact screen: it sets the title and fills the phone, website and mail rows
 * from string resources. Any row whose string is empty is hidden.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.R;

public class FeedbackActivity extends BaseActivity {
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_feedback);
      // initTitleBarViews fills the contact rows here as well as the title, so it must run after
      // setContentView.
      initTitleBarViews();
      bindClickListeners();
   }

   @Override
   public void initTitleBarViews() {
      super.initTitleBarViews();
      setTitle(R.string.feedback_title);
      String phone = getString(R.string.oem_phone);
      String email = getString(R.string.oem_mail);
      String web = getString(R.string.oem_web);

      if (TextUtils.isEmpty(phone)) {
         // GONE instead of INVISIBLE, so a missing contact leaves no blank gap in the layout.
         findViewById(R.id.tv_phone).setVisibility(View.GONE);
      } else {
         ((TextView) findViewById(R.id.tv_phone)).setText(phone);
      }
      if (TextUtils.isEmpty(web)) {
         findViewById(R.id.tv_web).setVisibility(View.GONE);
      } else {
         ((TextView) findViewById(R.id.tv_web)).setText(web);
      }
      if (TextUtils.isEmpty(email)) {
         findViewById(R.id.tv_mail).setVisibility(View.GONE);
      } else {
         ((TextView) findViewById(R.id.tv_mail)).setText(email);
      }
   }
}
