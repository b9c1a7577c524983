package my.com.elnefen.SSMobileWalletKit.vo;

import android.app.Activity;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the wallet SDK's screen design settings (the vendor SDK is not served): the
 * activity that hosts the binding and an optional top bar design.
 */
public class SSDesignVO {

    private final Activity parentActivity;
    private TopBarDesign topBarDesign;

    public SSDesignVO(Activity parentActivity) {
        this.parentActivity = parentActivity;
    }

    public Activity getParentActivity() {
        return parentActivity;
    }

    public TopBarDesign getTopBarDesign() {
        return topBarDesign;
    }

    public void setTopBarDesign(TopBarDesign topBarDesign) {
        this.topBarDesign = topBarDesign;
    }

    public static class TopBarDesign {
        public int color;
        public Drawable customView;
        public Title title;
        public Drawable backButtonImageView;

        public int getColor() {
            return color;
        }

        public Drawable getCustomView() {
            return customView;
        }

        public Title getTitle() {
            return title;
        }

        public Drawable getBackButtonImageView() {
            return backButtonImageView;
        }
    }

    public static class Title {
        public String text;
        public Font font;

        public String getText() {
            return text;
        }

        public Font getFont() {
            return font;
        }
    }

    public static class Font {
        public int color;
        public Float size;
        public String familyName;

        public int getColor() {
            return color;
        }

        public Float getSize() {
            return size;
        }

        public String getFamilyName() {
            return familyName;
        }
    }
}
