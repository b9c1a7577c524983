/*
 * Drives the card-binding flow: it opens either a camera card scan or the manual bind-card screen,
 * and routes callbacks from both screens back into that flow. A single shared instance registers
 * itself as the static delegate of both activities before starting them. Both are launched from
 * the parent activity held in the WalletSession design settings. The camera scan runs only when
 * camera permission is already granted. Otherwise, and whenever scan setup throws, is cancelled by
 * manual entry or reports an error, the manual screen opens. A successful scan opens it pre-filled
 * with the card number and expiry.
 */
package my.com.elnefen.SSMobileWalletKit.util.cardscan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import io.card.payment.CardIOApplicationState;
import io.card.payment.CreditCard;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import my.com.elnefen.SSMobileAndroidUtilEngine.common.PermissionUtil;
import my.com.elnefen.SSMobileWalletKit.R;
import my.com.elnefen.SSMobileWalletKit.SSMobileWalletKit;
import my.com.elnefen.SSMobileWalletKit.integration.internal.core.LanguageManager;
import my.com.elnefen.SSMobileWalletKit.ui.SSBindCardActivity;
import my.com.elnefen.SSMobileWalletKit.ui.SSCardIOActivity;
import my.com.elnefen.SSMobileWalletKit.vo.SSDesignVO;
import my.com.elnefen.SSMobileWalletKit.vo.internal.CardInfoVO;

import org.junit.Assert;

public class CardBindHelper implements SSBindCardActivity.SSBindCardDelegate, SSCardIOActivity.SSCardIODelegate {
    /**
     * Shared instance, created lazily by getInstance and cleared by resetInstance.
     */
    private static CardBindHelper instance = null;
    public CardBindHelper(){
        // Uses JUnit's Assert, which throws AssertionError, so constructing a second object while
        // one is held fails. After resetInstance a new one can be made.
        Assert.assertTrue("Duplication of singleton instance", instance == null);
    }
    /**
     * Double-checked lazy creation under a lock on WalletSession.class. The inner null check stops
     * two racing threads from both constructing, which would trip the constructor assertion.
     */
    public static final CardBindHelper getInstance() {

        if (instance == null) {
            synchronized(WalletSession.class) {
                if (instance == null) {
                    instance = new CardBindHelper();
                }
            }
        }

        return instance;

    }

    /**
     * Registers this object as the bind screen's delegate before launching it, so the
     * camera-button callback reaches this object. A null cardInfoVO opens an empty form; otherwise
     * the scanned number and expiry go in as extras.
     */
    private void startBindCard(CardInfoVO cardInfoVO) {
        SSBindCardActivity.setDelegate(this);
        Intent intent = new Intent(WalletSession.getInstance().getDesignVO().getParentActivity(), SSBindCardActivity.class);
        if(cardInfoVO!= null){
            intent.putExtra("BIND_CARD_INTENT_PAC", cardInfoVO.getCardNumber());
            intent.putExtra("BIND_CARD_INTENT_EXPIRY_DATE", cardInfoVO.getExpiryDate());
        }
        WalletSession.getInstance().getDesignVO().getParentActivity().startActivity(intent);
    }

    /**
     * Lets a new instance be built later; delegates already registered still point at the old
     * object.
     */
    public static final void resetInstance() {

        instance = null;

    }

    /**
     * Builds a fully styled card.io scan intent from the design settings and launches it. Any
     * exception during setup, such as a failed drawable cast, falls back to the manual bind
     * screen.
     */
    private void startCardScan(){
        try {

            SSCardIOActivity.setDelegate(this);
            String language = LanguageManager.getInstance().getLanguage();
            SSDesignVO designVO = WalletSession.getInstance().getDesignVO();
            // The close-button resource must be a StateListDrawable; a different type throws
            // ClassCastException and leads to the manual fallback.
            StateListDrawable drawable = (StateListDrawable) designVO.getParentActivity().getResources().getDrawable(R.drawable.custom_btn_close);
            CardIOApplicationState.getInstance().setBtnBackStateListDrawable(drawable);
            // Logo chosen by exact language code: "zh-Hant" picks logo_cub, "zh_CN" picks
            // logo_cub_cn, and any other code, including "en", keeps logo_cub_eng.
            int logo_logo_cub = R.drawable.logo_cub_eng;
            if(language.equals("zh-Hant")){
                logo_logo_cub = R.drawable.logo_cub;
            } else if(language.equals("zh_CN")){
                logo_logo_cub = R.drawable.logo_cub_cn;
            }
            // The logo is sent as PNG bytes because a Bitmap resource is passed through the intent
            // as a byte array extra.
            Bitmap icon = BitmapFactory.decodeResource(designVO.getParentActivity().getResources(), logo_logo_cub);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            Intent scanIntent = new Intent(designVO.getParentActivity(), SSCardIOActivity.class)

                    // hide CardIO's logo
                    .putExtra("Intent_Hide_CardIO_Logo", true)
                    .putExtra("Intent_Use_CardIO_Logo", true)
                    .putExtra("Intent_Guide_Color", ContextCompat.getColor(designVO.getParentActivity(), R.color.ssmobilewalletkit_general_green_text))
                    // hide CardIO confirmation screen
                    .putExtra("Intent_Suppress_Confirmation", true)
                    // request expiry date is required
                    .putExtra("Intent_Require_Expiry", true)
                    .putExtra("Intent_Scan_Expiry", true)
                    .putExtra("Intent_Scan_Instructions", "")
                    // keep using current app theme
                    .putExtra("Intent_Keep_Application_Theme", true)
                    //return a bitmap--cardImage
                    .putExtra("Intent_Return_Card_Image", true)
                    // disable freely rotating card guide
                    .putExtra("Intent_Allow_Freely_Rotating_Card_Guide", false)
                    .putExtra("Intent_Design_Img_Logo",byteArray);
            // Top-bar styling is optional; without it the scan screen gets no navigation-bar
            // extras.
            if(designVO!=null && designVO.getTopBarDesign()!=null){

                scanIntent.putExtra("Intent_Design_Nav_Bar_Bg_Color", designVO.getTopBarDesign().getColor());

                // A custom title view takes precedence over title text; it must be a
                // BitmapDrawable so its bitmap can be PNG-encoded.
                if(designVO.getTopBarDesign().getCustomView()!=null){
                    Bitmap bitmap = ((BitmapDrawable)designVO.getTopBarDesign().getCustomView()).getBitmap();
                    ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream2);
                    scanIntent.putExtra("Intent_Design_Nav_Bar_Title_Custom_View", stream2.toByteArray());
                }else if(designVO.getTopBarDesign().getTitle()!=null){
                    scanIntent.putExtra("Intent_Design_Nav_Bar_Title_Text", designVO.getTopBarDesign().getTitle().getText());
                    // Text colour, size and font are each sent only when set, so the scan screen's
                    // own defaults apply to the rest.
                    if(designVO.getTopBarDesign().getTitle().getFont()!=null){
                        scanIntent.putExtra("Intent_Design_Nav_Bar_Title_Text_Color", designVO.getTopBarDesign().getTitle().getFont().getColor());
                        if(designVO.getTopBarDesign().getTitle().getFont().getSize()!=null){
                            scanIntent.putExtra("Intent_Design_Nav_Bar_Title_Text_Size", designVO.getTopBarDesign().getTitle().getFont().getSize());
                        }
                        if(designVO.getTopBarDesign().getTitle().getFont().getFamilyName()!=null){
                            scanIntent.putExtra("Intent_Design_Nav_Bar_Title_Text_Font", designVO.getTopBarDesign().getTitle().getFont().getFamilyName());
                        }
                    }
                }

                // The back-button image is handled independently of the title branch and also must
                // be a BitmapDrawable.
                if(designVO.getTopBarDesign().getBackButtonImageView()!=null){
                    Bitmap bitmap = ((BitmapDrawable)designVO.getTopBarDesign().getBackButtonImageView()).getBitmap();
                    ByteArrayOutputStream stream3 = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream3);
                    scanIntent.putExtra("Intent_Design_Nav_Bar_Btn_Back", stream3.toByteArray());
                }


            }

            WalletSession.getInstance().getDesignVO().getParentActivity().startActivity(scanIntent);

        }catch (Exception ex){
            startBindCard(null);
        }
    }

    /**
     * Maps the current language code to a Locale and applies it to the JVM default and to the
     * context's resources. Matching ignores case against Locale.toString(): "en" gives ENGLISH,
     * "ja" JAPANESE, "ko" KOREAN, "th" Thai, and "zh_CN" SIMPLIFIED_CHINESE. Anything else,
     * including "zh-Hant", an empty string or a failed lookup, gives TRADITIONAL_CHINESE.
     */
    public void applyLocale(Context context){
        String language = null;
        Locale locale = Locale.TRADITIONAL_CHINESE;
        try{
            // A failure reading the language is swallowed and treated like an empty code, which
            // yields Traditional Chinese.
            language = LanguageManager.getInstance().getLanguage();
        }catch (Exception e){}

        if (language == null){
            language = "";
        }

        if(language.equalsIgnoreCase(Locale.ENGLISH.toString())) {
            locale = Locale.ENGLISH;
        } else if(language.equalsIgnoreCase(Locale.JAPANESE.toString())) {
            locale = Locale.JAPANESE;
        } else if(language.equalsIgnoreCase(Locale.KOREAN.toString())) {
            locale = Locale.KOREAN;
        } else if(language.equalsIgnoreCase("th")) {
            locale = new Locale("th");
        } else if(language.equalsIgnoreCase(Locale.SIMPLIFIED_CHINESE.toString())) {
            locale = Locale.SIMPLIFIED_CHINESE;
        }else{
            locale = Locale.TRADITIONAL_CHINESE;
        }

        // Both calls are needed: setDefault affects Locale-aware formatting elsewhere, and
        // updateConfiguration makes resource lookups on this context use the new locale.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

    }


    /**
     * Disabled buttons are dimmed to 40% opacity. enabled is unboxed, so it must not be null.
     */
    public void setButtonEnabled(Button button, Boolean enabled){
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1.0f : 0.4f);
    }


    /**
     * Checks camera permission without requesting it: only an existing GRANT starts the scan, and
     * any other state goes straight to manual entry.
     */
    public void checkCameraAndScan(){
        if(PermissionUtil.check(WalletSession.getInstance().getDesignVO().getParentActivity(), Manifest.permission.CAMERA)== PermissionUtil.PermissionState.GRANT){
            CardBindHelper.getInstance().startCardScan();
        }else{
            CardBindHelper.getInstance().startBindCard(null);
        }
    }

    @Override
    public void ssBindCardDelegateBtnCameraIsPressed() {
        ((Activity)WalletSession.getInstance().getCurrentContext()).finish();
        // Called after finishing the current bind screen so the scan, or a fresh bind screen on
        // fallback, replaces it rather than stacking on it.
        checkCameraAndScan();
    }

    @Override
    public void ssCardIODelegateBtnBackIsPressed() {
        // The current context must be an Activity, since it is cast before being passed to
        // cancelBindCard.
        SSMobileWalletKit.cancelBindCard((Activity)WalletSession.getInstance().getCurrentContext());
    }

    @Override
    public void ssCardIODelegateDidFinishScanCard(CreditCard card) {
        CardInfoVO cardInfoVO = new CardInfoVO();
        if (card.cardNumber != null) {
            cardInfoVO.setCardNumber(card.cardNumber);
        }
        // Expiry is kept only when both month and year are non-zero. The two numbers are joined
        // without padding, so month 3 adds one digit where month 11 adds two, ahead of the year
        // digits.
        if(card.expiryMonth!=0&&card.expiryYear!=0){
            cardInfoVO.setExpiryDate(String.valueOf(card.expiryMonth)+String.valueOf(card.expiryYear));
        }
        CardBindHelper.getInstance().startBindCard(cardInfoVO);
    }

    @Override
    public void ssCardIODelegateDidReceivedError() {
        CardBindHelper.getInstance().startBindCard(null);
    }

    @Override
    public void ssCardIODelegateManualEntryIsPressed() {
        CardBindHelper.getInstance().startBindCard(null);
    }
}
