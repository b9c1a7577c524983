package my.com.elnefen.SSMobileWalletKit.vo.internal;

import java.io.Serializable;

/**
 * Stand-in for the wallet SDK's card data (the vendor SDK is not served).
 */
public class CardInfoVO implements Serializable {

    private String cardNumber;
    private String expiryDate;

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }
}
