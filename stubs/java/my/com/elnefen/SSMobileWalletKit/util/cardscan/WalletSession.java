package my.com.elnefen.SSMobileWalletKit.util.cardscan;

import android.content.Context;

import my.com.elnefen.SSMobileWalletKit.vo.SSDesignVO;

/**
 * Stand-in for the wallet SDK's session (the vendor SDK is not served): the design settings and
 * the screen the binding currently runs in.
 */
public class WalletSession {

    private static WalletSession instance;
    private SSDesignVO designVO;
    private Context currentContext;

    public static synchronized WalletSession getInstance() {
        if (instance == null) {
            instance = new WalletSession();
        }
        return instance;
    }

    public SSDesignVO getDesignVO() {
        return designVO;
    }

    public void setDesignVO(SSDesignVO designVO) {
        this.designVO = designVO;
    }

    public Context getCurrentContext() {
        return currentContext;
    }

    public void setCurrentContext(Context currentContext) {
        this.currentContext = currentContext;
    }
}
