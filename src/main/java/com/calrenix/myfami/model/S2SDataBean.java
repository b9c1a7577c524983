/*
 * Carries the sender, receiver, store, order, bank and pricing values of a store-to-store shipment
 * as plain strings, with the chosen store kept as a ShopInfoBean.
 */
package com.calrenix.myfami.model;

public class S2SDataBean {
    public String fromName = "";
    public String fromPhone = "";
    public String toName = "";
    public String toPhone = "";
    public String area = "";
    public String counties = "";
    public String orderNumber = "";
    public String weekday = "";
    public String ecOrderNumber = "";
    public String errorCode = "";
    public String errorMessage = "";
    public String name = "";
    public String bankNo = "";
    public String bankName = "";
    public String branckNo = "";
    public String branckName = "";
    public String countryName = "";
    public String no = "";
    public String type = "";
    public String typeName = "";
    public String price = "";
    /**
     * Unlike the string fields, which start empty, shopInfo has no initializer and stays null
     * until assigned.
     */
    public ShopInfoBean shopInfo;

}
