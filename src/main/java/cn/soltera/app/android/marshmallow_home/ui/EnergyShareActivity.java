package cn.soltera.app.android.marshmallow_home.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import common.ClipboardUtil;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.bean.EnergyShareBean;
import cn.soltera.app.android.marshmallow_home.util.ServerUrls;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.util.ImageUtils;
import cn.soltera.app.android.marshmallow_home.util.LoginUtils;
import cn.soltera.app.android.marshmallow_home.util.ResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.CommonEditTextDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DateTimePickerDialog;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import json.JsonParser;

/**
 * 节能分享
 */
public class EnergyShareActivity extends BaseActivity {
   public final int REQUEST_SAVE = 1;

   public final int REQUEST_URL = 2;

   public final int REQUEST_CONFIG = 3;

   public EnergyShareBean shareBean;

   public String shareUrl = null;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_energy_share);
      initTitleBarViews();
      bindClickListeners();
      loadShareUrl();
      requestConfig();
   }

   public final boolean checkUrlReady() {
      if (TextUtils.isEmpty(shareUrl)) {
         showShortToast(R.string.loading);
         loadShareUrl();
         return false;
      }
      return true;
   }

   public final void copyUrl() {
      if (!checkUrlReady()) {
         return;
      }
      ClipboardUtil.copy(shareUrl);
      showLongToast(R.string.copy_success);
   }

   public final void requestConfig() {
      HttpRequest request = new HttpRequest(this);
      String url = ServerUrls.getEnvAuthInfoUrl(LoginUtils.getCurrentPlaceKey());
      request.get(url, REQUEST_CONFIG);
   }

   public final void showConfigError(String errMsg) {
      showLongToast(errMsg != null ? errMsg : getString(R.string.err_get_config));
   }

   public final void onConfigLoaded() {
      refreshShareInfo();
   }

   public final void loadShareUrl() {
      HttpRequest request = new HttpRequest(this);
      String url = ServerUrls.getEnergySavingWebUrl();
      request.get(url, REQUEST_URL);
   }

   public final void showUrlError(String errMsg) {
      showLongToast(errMsg != null ? errMsg : getString(R.string.energy_share_url_err));
   }

   public final void setShareUrl(String urlStr) {
      if (urlStr != null && !urlStr.contains("envKey=")) {
         String tag = urlStr.contains("?") ? "&" : "?";
         urlStr += tag + "envKey=" + LoginUtils.getCurrentPlaceKey();
      }
      this.shareUrl = urlStr;
      TextView tvUrl = findViewById(R.id.tv_url);
      tvUrl.setText(shareUrl);
   }

   public final void submitShareCode() {
      if (shareBean != null && shareBean.getExpireTime() > 0) {
         if (TextUtils.isEmpty(shareBean.getCode())) {
            showLongToast(R.string.energy_share_code_verification_err);
            return;
         }

         Map<String, String> args = new HashMap<>();
         args.put("envKey", LoginUtils.getCurrentPlaceKey());
         args.put("code", shareBean.getCode());
         args.put("expireTime", shareBean.getExpireTimeText());

         showLoading();
         HttpRequest request = new HttpRequest(this);
         String url = ServerUrls.getResetEnvCodeAuthInfoUrl();
         request.post(url, args, REQUEST_SAVE);
      } else {
         showLongToast(R.string.energy_share_code_expiration_err);
      }
   }

   public final void showSaveError(String errMsg) {
      showLongToast(errMsg != null ? errMsg : getString(R.string.err_save));
   }

   public final void showSaveSuccess() {
      showLongToast(R.string.save_success);
   }

   public final void showExpirationPicker() {
      if (shareBean == null) {
         shareBean = EnergyShareBean.createDefault();
      }
      new DateTimePickerDialog(this).setTitle(getString(R.string.energy_share_code_expiration))
            .setShowSeconds(false)
            .setYearsBefore(0)
            .setOnDateTimeSetListener((timeMillis, year, month, day, hour, minute, second) -> {
               saveExpiration(timeMillis, year, month, day, hour, minute, second);
            })
            .setTimeMillis(shareBean.getExpireTime())
            .show();
   }

   private void saveExpiration(long timeMillis, int year, int month, int day, int hour, int minute,
         int second) {
      shareBean.setExpireTime(timeMillis);
      refreshShareInfo();
   }

   public final void showVerificationDialog() {
      if (shareBean == null) {
         shareBean = EnergyShareBean.createDefault();
      }
      new CommonEditTextDialog<>(this).setTitleText(
                  getString(R.string.energy_share_code_verification))
            .setSingleLine()
            .setText(shareBean.getCode())
            .setMaxLength(10)
            .setEmptyError(R.string.energy_share_code_verification_err)
            .setConfirmListener(this::saveVerificationCode)
            .show();
   }

   private boolean saveVerificationCode(String code) {
      shareBean.setCode(code);
      refreshShareInfo();
      return true;
   }

   public final void shareToWechat(int shareScene) {
      if (!checkUrlReady()) {
         return;
      }
      // 分享至微信
      WXWebpageObject webpage = new WXWebpageObject();
      webpage.webpageUrl = shareUrl;
      WXMediaMessage msg = new WXMediaMessage(webpage);
      msg.title = getString(R.string.energy_share_wechat_title);
      msg.description = getString(R.string.energy_share_wechat_msg);

      Bitmap thumb = BitmapFactory.decodeResource(this.getResources(), R.mipmap.energy_share);
      msg.thumbData = ImageUtils.compressToLimit(thumb, Bitmap.CompressFormat.WEBP, 32 * 1024);

      SendMessageToWX.Req req = new SendMessageToWX.Req();
      req.transaction = "webpage" + System.currentTimeMillis();
      req.message = msg;
      req.scene = shareScene;
      WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true)
            .sendReq(req);
   }

   public final void refreshShareInfo() {
      TextView tvExpiration = findViewById(R.id.tv_expiration);
      tvExpiration.setText(shareBean.getExpireTimeText());
      TextView tvVerification = findViewById(R.id.tv_verification);
      tvVerification.setText(shareBean.getCode());
   }

   @Override
   public void onClick(View v) {
      super.onClick(v);
      int id = v.getId();
      if (id == R.id.tv_verification) {
         showVerificationDialog();
      } else if (id == R.id.tv_expiration) {
         showExpirationPicker();
      } else if (id == R.id.btn_submit) {
         submitShareCode();
      } else if (id == R.id.btn_share_session) {
         shareToWechat(SendMessageToWX.Req.WXSceneSession);
      } else if (id == R.id.btn_share_timeline) {
         shareToWechat(SendMessageToWX.Req.WXSceneTimeline);
      } else if (id == R.id.btn_copy_url) {
         copyUrl();
      }
   }

   @Override
   public boolean onHttpFailure(HttpRequest.RequestInfo requestInfo, Exception e) {
      if (!super.onHttpFailure(requestInfo, e)) {
         return false;
      }
      dismissLoading();
      int reqCode = requestInfo.getRequestCode();
      if (reqCode == REQUEST_URL) {
         showUrlError(null);
      } else if (reqCode == REQUEST_CONFIG) {
         showConfigError(null);
      } else if (reqCode == REQUEST_SAVE) {
         showSaveError(null);
      }
      return true;
   }

   @Override
   public boolean onHttpSuccess(HttpRequest.RequestInfo requestInfo, Object obj) {
      if (!super.onHttpSuccess(requestInfo, obj)) {
         return false;
      }
      dismissLoading();
      int reqCode = requestInfo.getRequestCode();
      if (reqCode == REQUEST_URL) {
         BaseBean result = new JsonParser().fromJson(obj.toString(), BaseBean.class);
         if (result.code == 200) {
            JSONObject data = (JSONObject) obj;
            setShareUrl(data.optString("data"));
         } else {
            showUrlError(result.msg);
         }
      } else if (requestInfo.getRequestCode() == REQUEST_CONFIG) {
         BaseBean result = new JsonParser().fromJson(obj.toString(), BaseBean.class);
         shareBean = ResponseParser.parseEnergyShare(obj);
         if (result.code == 200 && shareBean != null) {
            onConfigLoaded();
         } else {
            showConfigError(result.msg);
         }
      } else if (requestInfo.getRequestCode() == REQUEST_SAVE) {
         BaseBean result = new JsonParser().fromJson(obj.toString(), BaseBean.class);
         if (result.code == 200) {
            showSaveSuccess();
         } else {
            showSaveError(result.msg);
         }
      }
      return true;
   }

   @Override
   public void bindClickListeners() {
      super.bindClickListeners();
      findViewById(R.id.tv_verification).setOnClickListener(this);
      findViewById(R.id.tv_expiration).setOnClickListener(this);
      findViewById(R.id.btn_submit).setOnClickListener(this);
      findViewById(R.id.btn_share_session).setOnClickListener(this);
      findViewById(R.id.btn_share_timeline).setOnClickListener(this);
      findViewById(R.id.btn_copy_url).setOnClickListener(this);
   }

   @Override
   public void initTitleBarViews() {
      super.initTitleBarViews();
      setTitle(R.string.energy_share_title);
   }
}
