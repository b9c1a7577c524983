/*
 * Collects one order's fields by element name: a caller passes each element name with its text to
 * setData, which stores it in the matching field.
 */
package com.calrenix.myfami.model;

public class OrderDataBean {
	/**
	 * No field has an initializer, so any field that setData never receives stays null.
	 */
	public String parentId , pickDate, eshopId, orderNo, sendStoreType, sendStoreID, sendStoreName, sendStoreAddress,
				  sendStorePhone, rcvStoreType, rcvStoreID, rcvStoreName, rcvStoreAddress, rcvStorePhone,
				  sendDate, sendTime, leaveDate, leaveTime, enterDate, enterTime, pickTime, pickEndDate,
				  returnDate, status, errorCode, errorMessage;
	
	/**
	 * Names are matched exactly and case-sensitively, so setData("RcvStoreID", "0123") sets
	 * rcvStoreID but "rcvStoreId" does nothing. Unknown names are ignored without error, a
	 * repeated name overwrites the earlier value, and a null element throws NullPointerException
	 * from equals.
	 */
	public void setData(String element, String value){
		if(element.equals("ParentId")){
			this.parentId = value;
		} else if (element.equals("EshopId")) {
            this.eshopId = value;
        } else if (element.equals("OrderNo")) {
            this.orderNo = value;
        } else if (element.equals("SendStoreType")) {
            this.sendStoreType = value;
        } else if (element.equals("SendStoreID")) {
            this.sendStoreID = value;
        } else if (element.equals("SendStoreName")) {
            this.sendStoreName = value;
        } else if (element.equals("SendStoreAddress")) {
            this.sendStoreAddress = value;
        } else if (element.equals("SendStorePhone")) {
            this.sendStorePhone = value;
        } else if (element.equals("RcvStoreType")) {
            this.rcvStoreType = value;
        } else if (element.equals("RcvStoreID")) {
            this.rcvStoreID = value;
        } else if (element.equals("RcvStoreName")) {
            this.rcvStoreName = value;
        } else if (element.equals("RcvStoreAddress")) {
            this.rcvStoreAddress = value;
        } else if (element.equals("RcvStorePhone")) {
            this.rcvStorePhone = value;
        } else if (element.equals("SendDate")) {
            this.sendDate = value;
        } else if (element.equals("SendTime")) {
            this.sendTime = value;
        } else if (element.equals("LeaveDate")) {
            this.leaveDate = value;
        } else if (element.equals("LeaveTime")) {
            this.leaveTime = value;
        } else if (element.equals("EnterDate")) {
            this.enterDate = value;
        } else if (element.equals("EnterTime")) {
            this.enterTime = value;
        } else if (element.equals("PickDate")) {
            this.pickDate = value;
        } else if (element.equals("PickTime")) {
            this.pickTime = value;
        } else if (element.equals("PickEndDate")) {
            this.pickEndDate = value;
        } else if (element.equals("ReturnDate")) {
            this.returnDate = value;
        } else if (element.equals("Status")) {
            this.status = value;
        } else if (element.equals("ErrorCode")) {
            this.errorCode = value;
        } else if (element.equals("ErrorMessage")) {
            this.errorMessage = value;
        }

    }
}
