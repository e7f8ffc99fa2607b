/*
 * Plain value holder for one order row: identifiers, topic, date string, project and payment
 * status, and an integer chat value. It is filled once through the constructor and read through
 * getters.
 */
package com.elrorel.base;

public class OrderItem {
    String topic, id, orderCode, projectStatus, payStatus, ddate;
    int adminChatValue;

    /**
     * The parameter order is id, orderCode, topic, ddate, projectStatus, adminChatValue,
     * paystatus, which differs from the field declaration order, so callers must follow this
     * signature.
     */
    public OrderItem(String id, String orderCode, String topic, String ddate, String projectStatus, int adminChatValue, String paystatus) {
        this.id = id;
        this.orderCode = orderCode;
        this.topic = topic;
        this.ddate = ddate;
        this.projectStatus = projectStatus;
        this.adminChatValue = adminChatValue;
        this.payStatus = paystatus;
    }

    public String getTopic() {
        return topic;
    }

    public String getProject_status() {
        return projectStatus;
    }

    public String getOrder_code() {
        return orderCode;
    }

    public String getId() {
        return id;
    }

    public String getDdate() {
        return ddate;
    }

    /**
     * Getter names keep underscores while the fields are camelCase, so searching by field name
     * will not find the getters.
     */
    public int getAdmin_chat_value() {
        return adminChatValue;
    }

    public String getPay_status() {
        return payStatus;
    }
}
