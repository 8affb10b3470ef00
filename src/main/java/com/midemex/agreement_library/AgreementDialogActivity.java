/*
 * Shows a consent dialog until the user agrees, then hands off to the app's real start activity.
 * onCreate picks a light or dark layout from the manifest meta-data key AGREEMENT_STYLE_TYPE and
 * reads the "agreement" int from the "mineF" preferences. If that int is already 1, it launches
 * the activity named by START_ACTIVITY and finishes. Otherwise it builds the dialog text, whose
 * two clickable spans open WebViewActivity with URLs from the USER_AGREEMENT or PRIVACY_AGREEMENT
 * meta-data. The agree button stores 1 and forwards; the other button ends the process.
 */
package com.midemex.agreement_library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class AgreementDialogActivity extends Activity {


    private TextView mTvTips;

    private ImageView mTipsImage;

    /**
     * Flipped by checkClick to swap the checkbox image between its selected and unselected
     * drawables.
     */
    private boolean isCheck=false;

    private TextView mTvContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String type=getMetaData("AGREEMENT_STYLE_TYPE");
        // Any value other than exactly "dark" selects the light layout, including a missing key.
        // Calling equals on the literal means a null value causes no exception.
        int layoutId="dark".equals(type)? R.layout.activity_agreement_dialog_drak: R.layout.activity_agreement_dialog;
        // The immersive sticky flags hide the status and navigation bars, and the layout flags let
        // the content draw under them.
        getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        setContentView(layoutId);
        // The helper is initialised here, before the getInt below and the applyInt in
        // onRightBtnClick, which both rely on it.
        SharedPreferencesHelper.init(this,"mineF");

        int agreement=SharedPreferencesHelper.getInt("agreement",0);
        // Any stored value other than 1, including the default 0, shows the dialog. The views are
        // only looked up in this branch.
        if(agreement!=1){
            mTvContent=findViewById(R.id.agreement_dialog_content);
            mTipsImage=findViewById(R.id.agreement_dialog_check);
            initRichText();
        }else{
            openActivity();
            finish();
        }
    }


    /**
     * Matches on the view's String tag rather than its id. Only the tag "agreement_dialog_agree"
     * records consent.
     */
    public void onRightBtnClick(View view){
        String tag= (String) view.getTag();
        System.out.println(tag);
        if(tag.equals("agreement_dialog_agree")){
            // Storing 1 makes every later onCreate skip the dialog and forward at once.
            SharedPreferencesHelper.applyInt("agreement",1);
            openActivity();
            finishCurActivity();
        }
    }
    private void openActivity(){
        try {
            // The class comes from the START_ACTIVITY meta-data. If it cannot be loaded, the
            // exception is only printed and nothing starts, but both callers still finish this
            // activity.
            Class cls = getClassLoader().loadClass(getMetaData("START_ACTIVITY"));
            Intent intent=new Intent(AgreementDialogActivity.this,cls);
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
    private void finishCurActivity(){
        finish();
    }

    public void onLeftBtnClick(View view){
        // Ends the whole process, not just this activity.
        System.exit(0);
    }

    public void checkClick(View view){
        isCheck=!isCheck;
        int tipPic=isCheck? R.drawable.ic_select_s : R.drawable.ic_select_n;
        mTipsImage.setImageResource(tipPic);

    }

    public static void open(Activity act){
        Intent intent=new Intent(act,AgreementDialogActivity.class);
        act.startActivity(intent);

    }


    /**
     * The text is intro + serAgreement + and + privacyPolicy + contentTail. Each span offset is
     * the length of a prefix of that same concatenation. For an intro of length P and a
     * serAgreement of length S, the first link covers P to P+S. Editing the intro literal means
     * editing every copy of it below, or the spans shift.
     */
    private void initRichText() {

        String serAgreement= getString(R.string.ServiceAgreementTips);
        String and= getString(R.string.And);
        String privacyPolicy= getString(R.string.PrivacyPolicyTips);
        String contentTail= "内的所有条款。\n\n您点击“同意”的行为即表示您已阅读完毕并同意"+serAgreement+
                and+privacyPolicy+"的全部内容。";
        String content = "感谢您信任并选择我们游戏!\n" +
                "我们非常重视您的个人信息和隐私保护,为了保障您的个人权益,在您进入游戏前,请务必审核阅读"+serAgreement+
                and+privacyPolicy+contentTail;

        SpannableStringBuilder style = new SpannableStringBuilder(content);
        // The flag true sends clicks to the USER_AGREEMENT URL, and false to PRIVACY_AGREEMENT.
        style.setSpan(new AgreementClick(true),
                ("感谢您信任并选择我们游戏!\n" +
                        "我们非常重视您的个人信息和隐私保护,为了保障您的个人权益,在您进入游戏前,请务必审核阅读").length(),
                ("感谢您信任并选择我们游戏!\n" +
                        "我们非常重视您的个人信息和隐私保护,为了保障您的个人权益,在您进入游戏前,请务必审核阅读"+serAgreement).length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        style.setSpan(new AgreementClick(false),
                ("感谢您信任并选择我们游戏!\n" +
                        "我们非常重视您的个人信息和隐私保护,为了保障您的个人权益,在您进入游戏前,请务必审核阅读"+serAgreement+and).length(),
                ("感谢您信任并选择我们游戏!\n" +
                        "我们非常重视您的个人信息和隐私保护,为了保障您的个人权益,在您进入游戏前,请务必审核阅读"+serAgreement+and+privacyPolicy).length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        //设置协议链接的文字大小
        int linkTextSize = (int) (4 *this.getResources().getDisplayMetrics().density + 0.5f);
        // At density 2.0, linkTextSize is (int)8.5 = 8. The true flag makes the span read that 8
        // as dp.
        style.setSpan(new AbsoluteSizeSpan(linkTextSize, true),
                ("感谢您信任并选择我们游戏!\n" +
                        "我们非常重视您的个人信息和隐私保护,为了保障您的个人权益,在您进入游戏前,请务必审核阅读").length(),
                ("感谢您信任并选择我们游戏!\n" +
                        "我们非常重视您的个人信息和隐私保护,为了保障您的个人权益,在您进入游戏前,请务必审核阅读"+serAgreement).length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // content minus contentTail ends right after privacyPolicy, so this end matches the privacy
        // link's end.
        style.setSpan(new AbsoluteSizeSpan(linkTextSize, true),
                ("感谢您信任并选择我们游戏!\n" +
                        "我们非常重视您的个人信息和隐私保护,为了保障您的个人权益,在您进入游戏前,请务必审核阅读"+serAgreement+and).length(),
                (content.length()-contentTail.length()),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // Null only if the layout lacks the content id.
        if (mTvContent != null) {
            // A transparent highlight stops a tapped link from flashing a background colour.
            mTvContent.setHighlightColor(getResources().getColor(android.R.color.transparent));
            // Without LinkMovementMethod, the ClickableSpans would never receive taps.
            mTvContent.setMovementMethod(LinkMovementMethod.getInstance());
            mTvContent.setText(style);
        }

    }

    private class AgreementClick extends ClickableSpan {

        boolean isUserAgreement;
        public AgreementClick(boolean isUserAgreement) {
            this.isUserAgreement = isUserAgreement;
        }

        @Override
        public void onClick(View widget) {
            // The url is null when the chosen meta-data key is absent, and it is passed on as is.
            String title=null;
            String url=null;
            if(isUserAgreement){
                title= getString(R.string.UserAgreementTips);
                url=getMetaData("USER_AGREEMENT");
            }else {
                title= getString(R.string.PrivacyPolicyTips);
                url=getMetaData("PRIVACY_AGREEMENT");
            }
            WebViewActivity.open(AgreementDialogActivity.this,title,url);
        }


        @Override
        public void updateDrawState(TextPaint ds) {
            // super applies the default link colour and underline, which the next two calls
            // override.
            super.updateDrawState(ds);

            //去掉下划线
            ds.setUnderlineText(false);
            // 设置字体颜色
            ds.setColor(getResources().getColor(R.color.agreementBtnColor));
        }
    }

    /**
     * Reads a string from this package's manifest meta-data. It returns null when the key is
     * absent or the package lookup fails.
     */
    private String getMetaData(String name){
        try {
            ApplicationInfo appInfo=getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getString(name);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

}
