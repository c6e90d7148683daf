package com.dornetor.sdk.pgbase.data.payment;

import java.io.Serializable;

/**
 * One purchase as the payment fragments fill it and DornetorSdkActivity reports it.
 */
public class PurchaseInfo implements Serializable {

    /**
     * Bumping this makes earlier serialized PurchaseInfo objects unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**金額*/
    private int price;
    /**訂單編號*/
    private String orderNo;
    /**商品代碼*/
    private String itemCode;
    private String email;
    /**付款方式*/
    private String paymentMethodCode;
    private String phone;
    private String gender;

    /**
     * Price is a whole int and is 0 until set.
     */
    public int getPrice() {
        return this.price;
    }

    public void setPrice(final int price) {
        this.price = price;
    }

    public String getOrderNo() {
        return this.orderNo;
    }

    public void setOrderNo(final String orderNo) {
        this.orderNo = orderNo;
    }

    public String getItemCode() {
        return this.itemCode;
    }

    public void setItemCode(final String itemCode) {
        this.itemCode = itemCode;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    /**
     * paymentMethodCode, phone and gender have setters only. They are read nowhere here, but they
     * still travel with the object when it is serialized.
     */
    public void setPaymentMethodCode(final String paymentMethodCode) {
        this.paymentMethodCode = paymentMethodCode;
    }

    public void setPhone(final String phone) {
        this.phone = phone;
    }

    public void setGender(final String gender) {
        this.gender = gender;
    }
}
